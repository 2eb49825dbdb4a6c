package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import unnamed.ConnectionHolder;
import unnamed.DataAccess2;
import unnamed.DataType;
import unnamed.DatabaseException;
import unnamed.Callback;
import unnamed.ConfigException;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;

/**
 * Routes each DataAccess2 call to the local or the remote PcmDbController, based on the mode
 * checks, and retries on DatabaseException with a short pause. Reads and document writes can end
 * on the local controller. Customer and currency changes go only to the remote controller.
 */
public class MainDbController implements DataAccess2 {

    Callback cache2 = null;
    private boolean localMode = false;
    private PcmDbController remoteController;
    private PcmDbController localController;
    private ConnectionHolder listener = null;
    private Boolean autoCommit = true;
    private Boolean autoConnect = true;
    /**
     * Added to the attempt number, not multiplied by it, to give each pause between attempts in
     * milliseconds.
     */
    private Integer retryDelay = 50;
    /**
     * Attempt limit for document writes, writeData, writeCustomerDirect and the release and
     * packaging calls.
     */
    private Integer retryCount = 3;
    /**
     * Attempt limit for reads and for customer and currency changes. At 1, each of these calls
     * makes exactly one attempt.
     */
    private Integer localRetryCount = 1;
    /**
     * Appended to the method tag in the exception thrown when a change is requested in local-only
     * mode or when no mode check matches.
     */
    private final String localWriteError = "Program pracuje na bazie lokalnej. Nie mo\u017cna zapisa\u0107 zmian";
    private final String localDeleteError = "Program pracuje na bazie lokalnej. Nie mo\u017cna usun\u0105\u0107 danych";

    // Each call goes to the local controller, to the remote one only, or to the remote one
    // with a fall back to the local controller once the remote connection is found invalid.
    @Override
    public DataRecord[] getProductDetails(ProductRef2[] contractors) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.getProductDetails(contractors);
                } catch (DatabaseException ee) {
                    // retryNo is an int, so == unboxes the Integer limit and compares values.
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        // The pause is retryNo plus retryDelay milliseconds, not their product.
                        // With retryDelay 50 the waits would be 51 ms, then 52 ms. With
                        // localRetryCount 1 this loop makes a single attempt and never reaches the
                        // pause. An interrupt only ends the pause early, and the next attempt
                        // follows at once.
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.getProductDetails(contractors);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        // Remote-only mode never falls back to the local controller. On the last
                        // failure the connection is flagged down if invalid, and the error is
                        // always rethrown.
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.getProductDetails(contractors);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // Fallback happens only after the last attempt, and only when the
                            // remote connection reports itself invalid. A remote error on a valid
                            // connection is rethrown unchanged.
                            return localController.getProductDetails(contractors);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        // Reached when no mode check matches. It is also reached when localRetryCount is zero or
        // less, because the loops then make no attempt.
        return localController.getProductDetails(contractors);

    }

    /**
     * Routed like getProductDetails. forEdit is passed through unchanged on every route, including
     * the local fallback.
     */
    @Override
    public DataRecord readCustomer(ProductRef2 contractor, boolean forEdit) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCustomer(contractor, forEdit);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.readCustomer(contractor, forEdit);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.readCustomer(contractor, forEdit);
    }

    /**
     * Remote-only change. On success the change is announced as a SAVE of DataType.CUSTOMER, keyed
     * by the returned record.
     */
    @Override
    public DataRecord saveCustomer(DataRecord contractor) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            // Customer and currency changes are refused outright in local-only mode. The local
            // controller is never called.
            throw new DatabaseException("[TMainDbController:customerWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.saveCustomer(contractor);
                    // The change is announced only after the remote call returns. The key comes
                    // from the returned record, not from the argument.
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    // A RecordException leaves the loop at once, with no retry and no validity
                    // check. If it comes from extractKey or notifyChange, the remote save has
                    // already gone through when this is thrown.
                    throw new DatabaseException("[TMainDbController:customerWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.saveCustomer(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        // The remote connection is flagged down when it is invalid. Unlike reads,
                        // saves never fall back to the local controller: both branches rethrow the
                        // remote error.
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        // Reached when no mode check matches, or when localRetryCount is zero or less so the loop
        // never runs. In both cases the change is reported as refused.
        throw new DatabaseException("[TMainDbController:customerWrite]" + localWriteError);
    }

    /**
     * Mirrors saveCustomer, but announces a DELETE and uses the delete message in every refusal.
     */
    @Override
    public DataRecord deleteCustomerById(ProductRef2 contractor) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:customerDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.deleteCustomerById(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.deleteCustomerById(contractor);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CUSTOMER, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:customerDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:customerDeleteById]" + localDeleteError);
    }

    /**
     * Routed like getProductDetails. A final failure on an invalid remote connection returns the
     * local currency record instead.
     */
    @Override
    public DataRecord readCurrency(ProductRef2 currencySymbol) throws DatabaseException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return localController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                try {
                    return remoteController.readCurrency(currencySymbol);
                } catch (DatabaseException ee) {

                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.readCurrency(currencySymbol);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.readCurrency(currencySymbol);
    }

    /**
     * Mirrors saveCustomer for DataType.CURRENCY. There is no local fallback, even when the remote
     * connection is invalid.
     */
    @Override
    public DataRecord writeCurrency(DataRecord currency) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:currencyWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.writeCurrency(currency);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.writeCurrency(currency);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.SAVE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyWrite]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:currencyWrite]" + localWriteError);
    }

    /**
     * Mirrors deleteCustomerById for DataType.CURRENCY.
     */
    @Override
    public DataRecord removeCurrency(ProductRef2 currencyRef) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:currencyDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.removeCurrency(currencyRef);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        } else if (isRemote()) {
            while (retryNo < localRetryCount) {
                retryNo++;
                DataRecord ret;
                try {
                    ret = remoteController.removeCurrency(currencyRef);
                    notifyChange(RecordUtils.extractKey(ret), DataType.CURRENCY, ChangeInfo.DELETE);
                    return ret;
                } catch (DatabaseException ee) {
                    if (retryNo == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            throw ee;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:currencyDeleteById]Błąd podczas aktualizacji danych lokalnych");
                }
            }
        }
        throw new DatabaseException("[TMainDbController:currencyDeleteById]" + localDeleteError);
    }

    /**
     * Document writes use retryCount rather than localRetryCount, so they get up to three attempts
     * before any fallback.
     */
    @Override
    public DataRecord writeBilledDocument(DataRecord customer) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        // With retryCount 3, a failing document write is tried three times. It
                        // pauses 51 ms after the first failure and 52 ms after the second. The
                        // third failure is handled above, without a pause.
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeBilledDocument(customer);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // The document is written locally only when the remote connection is
                            // invalid after all retryCount attempts. A valid connection rethrows
                            // the last remote error.
                            return localController.writeBilledDocument(customer);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        // When no mode check matches, or retryCount is zero or less, documents go to the local
        // controller. Customer saves in the same situation are refused instead.
        return localController.writeBilledDocument(customer);
    }

    /**
     * Returns normally on success. Its failure path differs from the other document writes: on an
     * invalid remote connection it records fiscal info locally instead of rethrowing.
     */
    @Override
    public void writeData(ReceiptSource wz, ReceiptSource mz, ArrayList<ReceiptLotBatch> lines) throws DatabaseException, ConfigException {
        int retryNo;
        // A null wz does nothing in every mode. No controller is called and nothing is thrown.
        if (wz == null) {
            return;
        }
        // The reference is read before the mode is chosen because the fallback branch and the
        // localMode branch both use it.
        ProductRef2 contractorRef = wz.getRef();
        if (isLocalOnly()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    // Only wz is forwarded. mz and lines never reach a controller: every attempt
                    // passes null and a new empty list in their place.
                    localController.writeData(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    remoteController.writeData(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isRemoteAvailable()) {
            retryNo = 0;
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    remoteController.writeData(wz, null, new ArrayList<ReceiptLotBatch>());
                    return;
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            // After the last remote failure on an invalid connection, the local
                            // controller gets only writeFiscalInfo for the reference taken from
                            // wz, not a full writeData. The method then returns normally, so the
                            // caller sees no exception.
                            localController.writeFiscalInfo(contractorRef);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else {
            // Reached when no mode check matches, or when retryCount is zero or less. With
            // localMode set, only the fiscal info is written. Otherwise the local controller gets
            // writeData with a null wz.
            if (localMode) {
                localController.writeFiscalInfo(contractorRef);
            } else {
                localController.writeData(null, null, new ArrayList<ReceiptLotBatch>());
            }
        }

    }

    /**
     * mauNewGid is passed unchanged to whichever controller handles the call, including the local
     * fallback.
     */
    @Override
    public DataRecord writeCustomerDirect(DataRecord contractor, boolean mauNewGid) throws DatabaseException, ConfigException {
        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.writeCustomerDirect(contractor, mauNewGid);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.writeCustomerDirect(contractor, mauNewGid);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.writeCustomerDirect(contractor, mauNewGid);
    }

    /**
     * Both records go to the same controller. A local fallback repeats the call with the same
     * arguments after all remote attempts have failed.
     */
    @Override
    public DataRecord externalRelease(DataRecord wz, DataRecord amz) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.externalRelease(wz, amz);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.externalRelease(wz, amz);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.externalRelease(wz, amz);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.externalRelease(wz, amz);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.externalRelease(wz, amz);
    }

    /**
     * Routed like externalRelease with a single record.
     */
    @Override
    public DataRecord receiptExternalRelease(DataRecord rw) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.receiptExternalRelease(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.receiptExternalRelease(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.receiptExternalRelease(rw);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.receiptExternalRelease(rw);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.receiptExternalRelease(rw);
    }

    /**
     * Routed like externalRelease with a single record. It ends on the local controller when no
     * mode check matches.
     */
    @Override
    public DataRecord acceptUsedPackaging(DataRecord rw) throws DatabaseException, ConfigException {

        int retryNo = 0;
        if (isLocalOnly()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return localController.acceptUsedPackaging(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.acceptUsedPackaging(rw);
                } catch (DatabaseException ee) {
                    if (retryNo == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ee;
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }

                }
            }
        } else if (isRemoteAvailable()) {
            while (retryNo < retryCount) {
                retryNo++;
                try {
                    return remoteController.acceptUsedPackaging(rw);
                } catch (DatabaseException ee) {

                    if (retryNo == retryCount) {
                        if (remoteController.isValid()) {
                            throw ee;
                        } else {
                            setRemoteConnection(false);
                            return localController.acceptUsedPackaging(rw);
                        }
                    }
                    try {
                        Thread.sleep(retryNo + retryDelay);
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }
        return localController.acceptUsedPackaging(rw);
    }

}
