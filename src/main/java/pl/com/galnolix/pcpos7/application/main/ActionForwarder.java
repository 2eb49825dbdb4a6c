/*
 * Adapts a TableListener to the CategoryListener interface. Only onFinish is passed on to the
 * wrapped listener; start, message, status and event callbacks are dropped.
 * OperatorTableAdapter.setListener creates one whenever a non-null listener is set.
 */
package pl.com.galnolix.pcpos7.application.main;

import unnamed.TableListener;
import unnamed.CategoryListener;
import unnamed.CategoryEvent;

/** Przekazuje zakończenie operacji tabeli do <code>TableListener</code>. */
class ActionForwarder implements CategoryListener {
	final TableListener callback;
	final OperatorTableAdapter owner;

	ActionForwarder(OperatorTableAdapter adapter, TableListener listener) {
		super();
		owner = adapter;
		callback = listener;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onMessage(String text) {
	}

	@Override
	public void onStatus(String text) {
	}

	@Override
	public void onEvent(String text, CategoryEvent event) {
	}

	@Override
	public void onFinish() {
		callback.onFinish();
	}
}
