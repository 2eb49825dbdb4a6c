package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.ConfigException;
import unnamed.Callback;
import unnamed.DataAccess2;
import unnamed.DataAccessException;
import unnamed.DataType;
import unnamed.ConnectionHolder;
import unnamed.ConnectionListener;
import unnamed.DatabaseException;
import unnamed.Callback;
import unnamed.DatePeriod;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;

/**
 * Sends every DataAccess2 call to either the local controller or the remote one. The mode checks
 * always run in the same order: local-only, then remote-only, then whether the server can be used
 * now. Only when none of them holds does a call reach the code after the chain. That code reads
 * locally or refuses a write.
 */
public class MainDbController implements DataAccess2 {

    Callback dbConnection = null;
    private boolean initialized = false;
    private ArrayList<ConnectionListener> listeners = new ArrayList<>();
    private PcmDbController remoteController;
    private PcmDbController localController;
    private PcmDbController backupController;
    private ConnectionHolder connectionHolder = null;
    private Boolean autoCommit = true;
    private Boolean autoConnect = true;
    /**
     * Base pause in milliseconds between attempts. The pause used is retry + retryDelay, so with
     * 50 the waits are 51 ms, then 52 ms, and so on.
     */
    private Integer retryDelay = 50;
    /**
     * Number of attempts for writeCashTransfer and saveFiscalReport. With 3 and the default delay,
     * a failing call makes three attempts and waits 51 ms and then 52 ms between them, about 103
     * ms of pauses in all.
     */
    private Integer retryCount = 3;
    /**
     * Number of attempts for every other retried call, remote calls included. With 1, a call makes
     * a single attempt with no pause. With 0 or less the loops never run, and the call goes
     * straight to the fallback after the mode chain.
     */
    private Integer localRetryCount = 1;
    
    /**
     * Reads a unit name from the local or the remote controller. In the remote branches, a final
     * failure falls back to local data only when remoteController reports itself invalid. A
     * failure on a connection that is still valid is rethrown instead.
     */
    @Override
    public DataRecord getUnitName(ProductRef2 unitNameRef)throws DatabaseException {
        
        // jeśli pracujemy zawsze w trybie offline to, wykonujemy polecenie 
        // na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            // retry runs from 1 to localRetryCount. If the count is 0 or less the loop is skipped,
            // and the read at the end runs once without retries.
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return localController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    // Only the last attempt's exception reaches the caller. Earlier ones only
                    // cause a pause. An interrupt during the pause only shortens it, and the next
                    // attempt still runs.
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Remote-only mode never falls back to local data. The connection is
                        // marked lost only when the controller is invalid, so a failure on a live
                        // connection leaves the connection state unchanged.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.getUnitName(unitNameRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // The validity check comes before the state change. A rethrow here leaves
                        // the connection marked as up.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // setRemoteConnection(false) runs before this local read, so listeners
                        // hear of the disconnection before the local result is returned. If this
                        // read throws, the connection stays marked lost.
                        return localController.getUnitName(unitNameRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }

        // Reached when the server cannot be used, or when localRetryCount is 0 or less. This is a
        // single local attempt with no retries.
        return localController.getUnitName(unitNameRef);
        
    }
        
    /**
     * Saves go only through the remote controller; there is no local write path. Local-only mode
     * and an unusable server both end in a DatabaseException. Listeners are told of the save only
     * after the remote write has returned.
     */
    @Override
    public DataRecord writeUnitName(DataRecord unitNameRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:unitNameWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // notifyChange receives a snapshot of the record returned by the remote write,
                    // not the record passed in.
                    DataRecord ref = remoteController.writeUnitName(unitNameRecord);
                    // wszyscy dowiadują się, że jednostka została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    // A RecordException is not retried. It ends the call at once as a
                    // DatabaseException. If it comes from the snapshot or from notifyChange, the
                    // remote write has already been made.
                    throw new DatabaseException("[TMainDbController:unitNameWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writeUnitName(unitNameRecord);
                    // wszyscy dowiadują się, że jednostka została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Both outcomes rethrow. The validity check only decides whether the
                        // connection is marked lost first.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when no remote mode applies, or when localRetryCount is 0 or less and the loop
       // never runs.
       throw new DatabaseException("[TMainDbController:unitNameWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");        
     }

    
    /**
     * The delete is carried out through remoteController.updateUnitName. Listeners then receive
     * the returned record with ChangeInfo.DELETE. The mode and retry rules are the same as in
     * writeUnitName: nothing is deleted locally.
     */
    @Override
    public DataRecord deleteUnitName(ProductRef2 unitNameRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:unitNameDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // notifyChange runs only after this call has returned.
                    DataRecord ref = remoteController.updateUnitName(unitNameRef);
                    
                    // wszyscy dowiadują się, że jednostka została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateUnitName(unitNameRef);
                    
                    // wszyscy dowiadują się, że jednostka została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.UNIT_NAME, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:unitNameDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:unitNameDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }
    
    /**
     * There is no local-only branch. In that mode, and whenever the server cannot be used, the
     * read goes straight to the local call at the end without retries.
     */
    @Override
    public DataRecord readPrepaidUser(ProductRef2 paymentFormRef)throws DatabaseException {
        
          if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPrepaidUser(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPrepaidUser(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // On a still-valid connection the error is rethrown rather than answered
                        // from local data.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.readPrepaidUser(paymentFormRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt: local-only mode, unusable server, or a skipped loop.
        return localController.readPrepaidUser(paymentFormRef);
        
    }
    
    /**
     * Saves an operator through the remote controller only. Local-only mode and an unusable server
     * both throw. Listeners get a snapshot of the saved record with ChangeInfo.SAVE.
     */
    @Override
    public DataRecord writeOperator(DataRecord operatorRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:operatorWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The notification below runs only if this write returns without an exception.
                    DataRecord ref = remoteController.writeOperator(operatorRecord);
                    
                    // wszyscy dowiadują się, że obsługujący został zapisany
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    // Not retried; converted at once.
                    throw new DatabaseException("[TMainDbController:operatorWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writeOperator(operatorRecord);
                    
                    // wszyscy dowiadują się, że obsługujący został zapisany
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // The validity check only decides whether the connection is marked lost.
                        // The exception is rethrown in both cases.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when the server cannot be used or the loop never runs.
       throw new DatabaseException("[TMainDbController:operatorWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
    }
    
    /**
     * The delete is carried out through remoteController.updateOperator. Listeners receive the
     * returned record with ChangeInfo.DELETE. Nothing is deleted locally.
     */
    @Override
    public DataRecord deleteOperatorById(ProductRef2 operatorRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:operatorDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateOperator(operatorRef);
                    
                    // wszyscy dowiadują się, że obsługujący został usunięty
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updateOperator(operatorRef);
                    
                    // wszyscy dowiadują się, że obsługujący został usunięty
                    notifyChange(RecordUtils.snapshot(ref), DataType.OPERATOR, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:operatorDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:operatorDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }

    
    /**
     * Returns a cursor from whichever controller answered. The rules are the same as in
     * getUnitName: local retries in local-only mode, no fallback in remote-only mode, and a local
     * fallback only when the remote controller is invalid.
     */
    @Override
    public RecordCursor loadOperators() throws DatabaseException {
        
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // Each attempt requests a new cursor, so a failed attempt leaves no partial
                    // result behind in this method.
                    return localController.loadOperators();
                } catch (DatabaseException ex) {
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadOperators();
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.loadOperators();
                } catch (DatabaseException ex) {
                    
                     // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // The local fallback runs after the connection has been marked lost.
                        return localController.loadOperators();
                    }
                                      
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt with no retries.
        return localController.loadOperators();
       
    }
    
    
    /**
     * Unlike the other writes, a cash transfer is not refused when the server is down. It uses
     * retryCount, 3 by default, and writes to the local database in local-only mode and when the
     * server cannot be used. This branch chain tests isRemoteAvailable, not isRemote.
     */
    @Override
    public DataRecord writeCashTransfer(DataRecord cashTransferRecord) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie retryCount razy
            int retry = 0;
            // Up to retryCount local attempts, with pauses of 51 ms and 52 ms at the default
            // settings.
            while (retry < retryCount) {
                retry += 1;
                try {
                    return localController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    // The exception from the third attempt (at defaults) is the one thrown.
                    if (retry == retryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    return remoteController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == retryCount) {
                        // Remote-only mode never writes the transfer locally.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            // jeśli serwer jest dostępny to operację wykonujemy
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    return remoteController.writeCashTransfer(cashTransferRecord);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // zapamiętujemy zmianę w lokalnej bazie i
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == retryCount) {
                        // If the controller is still valid, the error is rethrown and the transfer
                        // is not written locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        // The local write happens only after the connection has been marked lost.
                        // If it throws, that exception goes to the caller.
                        return localController.writeCashTransfer(cashTransferRecord);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // jeśli serwer nie jest dostępny to wykonujemy polecenie lokalnie
        return localController.writeCashTransfer(cashTransferRecord);
        
    }
    
    /**
     * Same routing as readPrepaidUser. Local-only mode has no own branch and reaches the single
     * local read at the end.
     */
    @Override
    public DataRecord readPaymentForm(ProductRef2 paymentFormRef)throws DatabaseException {
        
          if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPaymentForm(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.readPaymentForm(paymentFormRef);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // A failure on a still-valid connection is rethrown, not answered locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.readPaymentForm(paymentFormRef);
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt with no retries.
        return localController.readPaymentForm(paymentFormRef);
        
    }
    
    /**
     * Saves a payment form through the remote controller only. Local-only mode and an unusable
     * server both throw. Listeners receive a snapshot of the saved record with ChangeInfo.SAVE.
     */
    @Override
    public DataRecord writePaymentForm(DataRecord paymentFormRecord) throws DatabaseException, ConfigException {
        
        // jeśli pracujemy zawsze w lokalnym to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:paymentFormWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The notification below runs only after this call has returned.
                    DataRecord ref = remoteController.writePaymentForm(paymentFormRecord);
                    
                    // wszyscy dowiadują się, że forma płatności została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.writePaymentForm(paymentFormRecord);
                    
                    // wszyscy dowiadują się, że forma płatności została zapisana
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.SAVE);
                    
                    return ref;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormWrite]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Reached when the server cannot be used or localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:paymentFormWrite]Program pracuje na bazie lokalnej. Nie można zapisać zmian");
     }
    
    /**
     * The delete is carried out through remoteController.updatePaymentForm. Listeners receive the
     * returned record with ChangeInfo.DELETE. Nothing is deleted locally.
     */
    @Override
    public DataRecord deletePaymentFormById(ProductRef2 paymentFormRef) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updatePaymentForm(paymentFormRef);
                    
                    // wszyscy dowiadują się, że forma płatności została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        } else if (isRemote()) {
            
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    DataRecord ref = remoteController.updatePaymentForm(paymentFormRef);
                    
                    // wszyscy dowiadują się, że forma płatności została usunięta
                    notifyChange(RecordUtils.snapshot(ref), DataType.PAYMENT_FORM, ChangeInfo.DELETE);
                    
                    return ref;
                
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        // Rethrown either way. The connection is marked lost only when the
                        // controller is invalid.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                } catch (RecordException ex) {
                    
                    throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Błąd podczas aktualizacji danych lokalnych");
                    
                }
            }
        }
       // Also reached when localRetryCount is 0 or less.
       throw new DatabaseException("[TMainDbController:paymentFormDeleteById]Program pracuje na bazie lokalnej. Nie można usunąć danych");
    }

    
    /**
     * Saves a fiscal report with retryCount attempts. In every mode the report is written to one
     * of the databases, or the call throws.
     */
    @Override
    public void saveFiscalReport(DataRecord record) throws DatabaseException, ConfigException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie retryCount razy
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    localController.saveFiscalReport(record);
                    // polecenie wykonane poprawnie
                    return;
                } catch (DatabaseException ex) {
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to zgłaszamy wyjątek
                    if (retry == retryCount) throw ex;

                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less. The loop is then skipped and this returns
            // without saving anything.
            return;
        // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
        // tyle razy ile ustawiliśmy w parametrze
        } else if (isWorkOnlyRemote()) {
            
            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    remoteController.saveFiscalReport(record);
                    
                    // polecenie wykonane poprawnie
                    return;
                    
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == retryCount) {
                        // Remote-only mode never writes the report locally.
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less.
            return;
        // jeśli serwer jest dostępny wykonujemy polecenie
        // tyle razy ile ustawiliśmy w parametrze
         } else if (isRemoteAvailable()) {

            int retry = 0;
            while (retry < retryCount) {
                retry += 1;
                try {
                    remoteController.saveFiscalReport(record);
                    
                    // polecenie wykonane poprawnie
                    return;
                } catch (DatabaseException ex) {
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i powtarzamy polecenie na bazie lokalnej
                    if (retry == retryCount) {
                        // Unlike the other remote branches, this does not check isValid. After the
                        // last failure the report is always saved locally, even if the connection
                        // is still valid.
                        localController.saveFiscalReport(record);

                        // This runs after the local save. If the local save throws, the exception
                        // reaches the caller and the connection is not marked lost.
                        setRemoteConnection(false);
                        return;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
            // Reached only when retryCount is 0 or less.
            return;
        }
        
        // Reached when the server cannot be used. This is a single local attempt with no retries.
        localController.saveFiscalReport(record);

    }

    
    /**
     * A single attempt with no retries. Only the remote controller can close a shift document. A
     * remote exception goes to the caller without the connection being marked lost.
     */
    @Override
    public ProductRef2 closeShiftDoc(DataRecord shiftRecord, boolean shiftClosing) throws DatabaseException {
        
        // jeśli pracujemy zawsze w trybie offline to,
        // zgłaszamy wyjątek
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:shiftClearingDocWrite]Nieobsługiwane polecenie na bazie lokalnej");
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // na bazie serwera
            return remoteController.closeShiftDoc(shiftRecord, shiftClosing);

        } else if (isRemoteAvailable()) {
            
            return remoteController.closeShiftDoc(shiftRecord, shiftClosing);

             }
        
       // Reached when the server cannot be used at the moment.
       throw new DatabaseException("[TMainDbController:shiftClearingDocWrite]Nieobsługiwane polecenie na bazie lokalnej");        

    }

    /**
     * In local-only mode the document is read locally. In the other modes only the remote
     * controller is used: there are no retries, and an unusable server causes this call to throw,
     * not a local read.
     */
    @Override
    public DataRecord loadDocument(ProductRef2 shiftStatusRef, DatePeriod transactionBufferDate, Callback callback) throws DatabaseException {

        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenie na bazie lokalnej
        if (isLocalOnly()) {
            // The local path applies only to local-only mode, not to a passing loss of the server.
            return localController.loadDocument(shiftStatusRef, transactionBufferDate, callback);
         } else if (isWorkOnlyRemote()) {
            
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // na bazie serwera
            return remoteController.loadDocument(shiftStatusRef, transactionBufferDate, callback);

        } else if (isRemoteAvailable()) {
            
            return remoteController.loadDocument(shiftStatusRef, transactionBufferDate, callback);

             }
        
       // Reached when the server cannot be used at the moment, outside local-only mode.
       throw new DatabaseException("[TMainDbController:shiftGetCompleteInfo]Nieobsługiwane polecenie na bazie lokalnej");        

    }

    /**
     * Looks up products using the same routing and localRetryCount rules as loadOperators. A local
     * fallback after remote failures happens only when the remote controller is invalid.
     */
    @Override
    public ProductRef2[] findProducts(String productId, boolean ordered) throws DatabaseException, DataAccessException{
        // jeśli pracujemy zawsze w trybie offline to,
        // wykonujemy polecenia na bazie lokalnej
        if (isLocalOnly()) {
            // próbujemy wykonać polecenie localRetryCount razy
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    // The same arguments are passed to both controllers, so a fallback answers the
                    // same query.
                    return localController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    if (retry == localRetryCount) throw ex;
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            // jeśli zawsze pracujemy na bazie serwera wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    
                    // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i zgłaszamy wyjątek
                    if (retry == localRetryCount) {
                        if(!remoteController.isValid()) setRemoteConnection(false);
                        throw ex;
                    }
                    
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        } else if (isRemote()) {
            // jeśli serwer jest dostępny wykonujemy polecenie
            // tyle razy ile ustawiliśmy w parametrze
            int retry = 0;
            while (retry < localRetryCount) {
                retry += 1;
                try {
                    return remoteController.findProducts(productId, true);
                } catch (DatabaseException ex) {
                    
                     // jeśli wykorzystaliśmy liczbę prób na wykonanie polecenia, 
                    // to informujemy wszystkich o odłączeniu bazy i pracujemy dalej lokalnie
                    if (retry == localRetryCount) {
                        // On a still-valid connection the error is rethrown, not answered locally.
                        if(remoteController.isValid()) throw ex;
                        setRemoteConnection(false);
                        return localController.findProducts(productId, true);
                    }
                                      
                    try {
                        // odczekujemy retry + retryDelay ms przed ponowną próbą
                        Thread.sleep(retry + retryDelay);
                    } catch (InterruptedException ex1) {
                    }
                }
            }
        }
        
        // A single local attempt when the server cannot be used or the loop never runs.
        return localController.findProducts(productId, true);

    }

    @Override
    public ProductRef2[] searchProducts(String productId, String productSort, boolean ordered, boolean normalized) {
        return new ProductRef2[0];
    }

    @Override
    public ProductRef2[] listProducts(Integer catalogId) {
        return new ProductRef2[0];
    }
    
}
