/*
 * Wraps a ClientConnection opened through ConnectionFactory and exchanges DataRecords over it. The
 * constructor tries to connect once; if that fails, connection stays null and each sendAndReceive
 * throws. A ConnectionStateListener is given this object, and isConnected combines the null check
 * with the closed flag, which is read and written through synchronized accessors.
 */
package unnamed;

public class RemoteLoyaltyConnection implements LoyaltyConnection{

    private ConnectionSettings settings = null;

    private String address;
    private int port;
    private boolean closed = false;
    private synchronized boolean isClosed(){
        return closed;
    }
    private synchronized void setClosed(boolean value){
        closed = new Boolean(value);
    }
    private MessageProtocol protocol;
    private ClientConnection connection  = null;

    public RemoteLoyaltyConnection(String address,int port,MessageProtocol protocol,ConnectionSettings settings){
        this.address    = address;
        this.port       = port;
        this.protocol   = protocol;
        this.settings   = settings;
        try{
            connect();
        }catch(ConnectionException e){
            connection = null;
        }
    }
    /**
     * Closes any existing connection before opening a new one, so only one is held at a time.
     */
    private void connect() throws ConnectionException{
        if (connection!=null)
            connection.close();
        connection = ConnectionFactory.open(address, port,"LOYALTY", "COMARCH", protocol,null,settings,60 * 1000,true,false,"",false);
        if (connection!=null)
            connection.setListener(new ConnectionStateListener(this));
        // A null from the factory marks this object closed.
        if (connection == null)
            setClosed(true);
    }

	@Override
	public void close() {
		if (connection!=null)
			connection.close();
	}
	
	@Override
	public DataRecord sendAndReceive(DataRecord record) throws LoyaltyConnectionException {
		try {
			// With no connection, a LoyaltyConnectionException is thrown; a transport
			// ConnectionException is wrapped with its cause kept.
			if (connection == null)
				throw new LoyaltyConnectionException("[TCLPSRemoteConnection:sendAndReceive]Brak połączenia z serwerem");
	        return connection.sendAndReceive(record);
		} catch (ConnectionException e) {
			throw new LoyaltyConnectionException("[TCLPSRemoteConnection:sendAndReceive]Błąd przy wykonywaniu funkcji",e);
		}
	}

	@Override
	public boolean isConnected() {
		// True only when a connection object exists and the closed flag is not set.
		if (connection == null)
			return false;
		return !isClosed();
	}

}
