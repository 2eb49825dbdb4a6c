/*
 * A background loyalty-server call for one line: it can be polled with isPending, waited on with a
 * timeout, read through getResult and ended with finish.
 */
package unnamed;

// A request to the loyalty server for one line, answered in the background.
public interface PendingRequest {

    void finish();

    RequestResult getResult();

    void waitForResponse(long timeout) throws RuleException;

    boolean isPending();
}
