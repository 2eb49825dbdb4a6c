/*
 * Holds, for one shift name, its position in the cashier arrays and whether it is shown.
 * VisibilityMap creates and stores these entries.
 */
package pl.com.galnolix.pcpos7.application.main;

class VisibilityEntry {

	private String name = "";
	private int index = 0;
	boolean visible = false;

	String getName() {
		return name;
	}

	void setName(String value) {
		name = value;
	}

	int getIndex() {
		return index;
	}

	void setIndex(int value) {
		index = value;
	}

	boolean isVisible() {
		return visible;
	}

	void setVisible(boolean value) {
		visible = value;
	}

}
