/*
 * Contract for a remote service device. Setters configure it with a Callback, a device name and a
 * Cashier listener. Exchange methods send a message, or a sale request with an amount, then read
 * the outcome through receive and getStatus. isConnected reports the link state. Every exchange
 * method reports failure as ApplicationException.
 */
package unnamed;

/**
 * Remote service.
 */
public interface RemoteService extends BaseService {
   /**
    * Sets callback class which is a listener for events triggered by remote service.
    * @param c Callback class implementing {@link Callback} interface.
    */
   void setCallback(Callback c);

   /**
    * Sets remote service device name.
    * @param name Device name.
    */
   void setName(String name);

   /**
    * Sends message to remote service.
    * @param request Request instance
    * @param amount Amount instance
    */
   void sendMessage(Request request, Amount amount) throws ApplicationException;

   /**
    * Request immediate result of previous call to remote service
    */
   Response receive() throws ApplicationException;

   /**
    * Wysłanie żądania rozpoczęcia procesu sprzedaży
    */
   void sendRequest(Amount amountToPay) throws ApplicationException;

   /**
    * Returns current process status
    * @return status process status
    */
   Status getStatus() throws ApplicationException;

   /**
    * Checks if remote service is connected.
    * @return true if remote service is connected, otherwise false
    */
   boolean isConnected();

	/**
	 * Registers a Cashier listener, kept separate from the Callback passed to setCallback.
	 */
	void setListener(Cashier listener);

}
