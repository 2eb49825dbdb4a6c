package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;
import java.util.HashSet;
import java.util.Set;
import unnamed.Callback;
import unnamed.RecordException;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductRef2;
import unnamed.DataAccessException;
import unnamed.DataRecord;
import unnamed.DataType;
import unnamed.RecordCursor;
import unnamed.RecordUtils;
import unnamed.DataAccess2;
import unnamed.Logger;
import unnamed.ReadException;

// Passes database requests on to the local or the remote controller, with retries and a switch
// between the two.
public class MainDbController implements DataAccess2 {

    Callback cache2 = null;
    private boolean localMode = false;
    private PcmDbController remoteController;
    private PcmDbController localController;
    private Boolean autoConnect = true;
    /**
     * Base pause in milliseconds between attempts. Each pause is the attempt number plus this
     * value, so with 50 the waits are 51 ms, 52 ms and so on.
     */
    private Integer retryDelay = 50;
    /**
     * Attempt budget for giftIssue, domesticRelease and liabilityNote. With 3 attempts and a delay
     * of 50, a failing call gives up after two pauses, about 103 ms in all.
     */
    private Integer retryCount = 3;
    /**
     * Attempt budget for the product, group, assortment, category and record methods. At 1 there
     * is a single attempt and no pause; the sleep branches only come into play if this is raised.
     */
    private Integer localRetryCount = 1;
    /**
     * Refusal text for product and group writes while only the local database is in use. It reads
     * that the program works on the local database and cannot save changes.
     */
    private final String localWriteError = "Program pracuje na bazie lokalnej. Nie można zapisać zmian";
    /**
     * Refusal text for product and group deletes in the same situation.
     */
    private final String localDeleteError = "Program pracuje na bazie lokalnej. Nie można usunąć danych";
    /**
     * Message used when a ConfigException other than ConfigLoadException ends a product or group
     * write or delete.
     */
    private final String localUpdateError = "Błąd podczas aktualizacji danych lokalnych";
    private final String unsupportedCommand = "Nieobsługiwane polecenie";
    private static Logger logger = null;
    private static boolean initialized = false;
    private Thread syncThread = null;

    /**
     * Routes a gift issue by mode. Local only retries on the local database. Remote only retries
     * on the remote and never falls back. Otherwise the remote is tried when available, with a
     * local write only once it stops reporting itself valid. Only ConfigLoadException is retried;
     * other exceptions are not caught here.
     */
    @Override
    public DataRecord giftIssue(DataRecord issue) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.giftIssue(issue);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            // The pause grows by one millisecond per attempt: attempt 1 waits
                            // retryDelay + 1. An interrupt only cuts the pause short; it is
                            // swallowed and the next attempt follows.
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.giftIssue(issue);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        // After the last failure an invalid remote is marked down, but the error
                        // is still thrown: this mode never writes locally.
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.giftIssue(issue);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            // A remote that is still valid failed on the request itself, so the
                            // error is passed on rather than repeated on the local database. Only
                            // a remote that has stopped reporting itself valid leads to the local
                            // write.
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                // The local write is a single attempt with no retry; its exception
                                // goes straight to the caller.
                                return localController.giftIssue(issue);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        // Reached when the fallback mode finds the remote unavailable. Also reached when a retry
        // loop ran no attempts because retryCount is zero or less; then even the remote-only mode
        // ends up writing locally.
        return localController.giftIssue(issue);
    }

    /**
     * Same routing and retry rules as giftIssue, for a domestic release, using retryCount.
     */
    @Override
    public DataRecord domesticRelease(DataRecord release) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.domesticRelease(release);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.domesticRelease(release);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.domesticRelease(release);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                return localController.domesticRelease(release);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        return localController.domesticRelease(release);
    }

    /**
     * Same routing and retry rules as giftIssue, for a liability note, using retryCount.
     */
    @Override
    public DataRecord liabilityNote(DataRecord liabilityNote) throws DatabaseException, ConfigException {
        //>>if I do local only
        if (isLocalOnly()) {
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return localController.liabilityNote(liabilityNote);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) { //>> I write only remote
            int i = 0;
            while (i < retryCount) {
                i++;
                try {
                    return remoteController.liabilityNote(liabilityNote);
                } catch (DatabaseException ex) {
                    if (i == retryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else //>>I write remote if available
        {
            if (isRemoteAvailable()) {
                int i = 0;
                while (i < retryCount) {
                    i++;
                    try {
                        return remoteController.liabilityNote(liabilityNote);
                    } catch (DatabaseException ex) {
                        if (i == retryCount) {
                            if (remoteController.isValid()) {
                                throw ex;
                            } else {
                                setRemoteConnection(false);
                                return localController.liabilityNote(liabilityNote);
                            }
                        } else {
                            try {
                                Thread.sleep(i + retryDelay);
                            } catch (java.lang.InterruptedException e) {
                            }
                        }
                    }
                }
            }
        }
        return localController.liabilityNote(liabilityNote);
    }

    /**
     * Product writes go to the remote database only. Local-only mode, and any mode that is neither
     * remote-only nor remote, is refused with localWriteError. Conversion and notifyChange sit
     * inside the retried try. If either throws ConfigLoadException it counts as a failed attempt,
     * and with more than one attempt the remote write is repeated.
     */
    @Override
    public DataRecord productWrite(DataRecord product) throws DatabaseException, ConfigException, DataAccessException, ReadException {
        //>> I work on local database only
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productWrite(product);
                    // The change notice is built from the record the remote returned, not from the
                    // record passed in.
                    ProductRef2 source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    // Other ConfigException types are not retried. They are rethrown as
                    // ConfigLoadException with localUpdateError, without the original as cause.
                    throw new DatabaseException("[TMainDbController:productWrite]" + localUpdateError);
                } catch (DataAccessException ex) {
                    // Data access and read failures are not retried. The remote is marked down
                    // only if it has stopped reporting itself valid.
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                } catch (ReadException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                }

            }
        } else //>>I write remote if available
        if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productWrite(product);
                    ProductRef2 source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    // Unlike the gift methods, a lost remote does not lead to a local write. Both
                    // paths throw, and the only difference is whether the remote is marked down.
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productWrite]" + localUpdateError);
                } catch (DataAccessException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                } catch (ReadException ex) {
                    if (!remoteController.isValid()) {
                        setRemoteConnection(false);
                    }
                    throw ex;
                }
            }
        }
        // Reached when the mode is neither remote-only nor remote, or when localRetryCount is zero
        // or less so no attempt ran.
        throw new DatabaseException("[TMainDbController:productWrite]" + localWriteError);
    }

    /**
     * Always throws: label writing is not supported on the PCM 7.3 database.
     */
    @Override
    public void writeLabels(HashSet<ProductRef2> sources) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productPrintLabelWrite");
    }

    /**
     * Always throws: reading products without printed labels is not supported on the PCM 7.3
     * database.
     */
    @Override
    public HashSet<ProductRef2> readNotPrintLabels() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
    }

    /**
     * Always throws, with the same not-supported message as readNotPrintLabels.
     */
    @Override
    public HashSet<ProductRef2> readGroupPrintLabels() throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
    }

    /**
     * Same routing as productWrite, for a delete: remote only, no local fallback, and a DELETE
     * notice after success. Local-only mode and any other mode are refused with localDeleteError.
     */
    @Override
    public DataRecord productDeleteById(ProductRef2 source) throws DatabaseException, ConfigException {
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productDeleteById(source);
                    // The delete notice is built from the record the remote returned, not from the
                    // source argument.
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    // Other ConfigException types end the delete at once, rethrown with
                    // localUpdateError and without the original as cause.
                    throw new DatabaseException("[TMainDbController:productDeleteById]" + localUpdateError);
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productDeleteById(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productDeleteById]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productDeleteById]" + localDeleteError);
    }

    /**
     * Reads a product. Unlike the write methods, a DataAccessException from a remote that no
     * longer reports itself valid is not thrown. The loop pauses and tries again, and after the
     * last attempt control falls to the local read at the end, even in remote-only mode.
     */
    @Override
    public DataRecord loadProduct(ProductRef2 criteria) throws DatabaseException, DataAccessException {
        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.loadProduct(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (DataAccessException ex) {
                    // Local data access errors are passed on without retry.
                    throw ex;
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.loadProduct(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    }
                } catch (DataAccessException ex) {
                    // A still-valid remote's data error is the answer to this request, so it is
                    // thrown. Otherwise the error is dropped, the remote is not marked down here,
                    // and the loop tries again.
                    if (remoteController.isValid()) {
                        throw ex;
                    }
                }

                // Shared pause, reached only after a failure that did not end the call. That is
                // either a ConfigLoadException before the last attempt, or a data error from a
                // remote that is no longer valid.
                try {
                    Thread.sleep(i + retryDelay);
                } catch (java.lang.InterruptedException e) {
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.loadProduct(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            // Fallback read on the local database, a single attempt whose errors
                            // go to the caller.
                            return localController.loadProduct(criteria);
                        }
                    }
                } catch (DataAccessException ex) {
                    if (remoteController.isValid()) {
                        throw ex;
                    }
                }
                try {
                    Thread.sleep(i + retryDelay);
                } catch (java.lang.InterruptedException e) {
                }

            }
        }
        // Reached in any mode other than the three above. Also reached when data errors from an
        // invalid remote used up every attempt, or when localRetryCount is zero or less and no
        // attempt ran.
        return localController.loadProduct(criteria);
    }

    /**
     * Same routing as the gift methods, but with localRetryCount. Local only, or remote only
     * without fallback, or remote with a local read once the remote stops reporting itself valid.
     */
    @Override
    public DataRecord readAssortment(ProductRef2 criteria) throws DatabaseException {
        DataRecord result = null;
        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.readAssortment(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.readAssortment(criteria);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.readAssortment(criteria);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.readAssortment(criteria);
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        // Also the path for any other mode and for a loop that ran no attempts.
        return localController.readAssortment(criteria);
    }

    /**
     * Reads all products with the same rules as readAssortment. The local read at the end covers
     * other modes and loops that ran no attempts.
     */
    @Override
    public RecordCursor readAllProducts() throws DatabaseException {

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.readAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.readAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.readAllProducts();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.readAllProducts();
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.readAllProducts();
    }

    /**
     * Same rules as productWrite for product groups, announced as PRODUCT_GROUP. Data access and
     * read errors are not caught here.
     */
    @Override
    public DataRecord productGroupWrite(DataRecord productGroup) throws DatabaseException, ConfigException {
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productGroupWrite]" + localWriteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productGroupWrite(productGroup);
                    ProductRef2 source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT_GROUP, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupWrite]" + localUpdateError);
                }

            }
        } else //>>I write remote if available
        if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    DataRecord result = remoteController.productGroupWrite(productGroup);
                    ProductRef2 source = RecordUtils.convert(result);
                    notifyChange(source, DataType.PRODUCT_GROUP, ChangeInfo.SAVE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupWrite]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productGroupWrite]" + localWriteError);
    }

    /**
     * Always throws: group label printing is not supported on the PCM 7.3 database.
     */
    @Override
    public DataRecord productGroupPrintLabels(Set<ProductRef2> list) throws DatabaseException {
        throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productGroupPrintLabelsWrite");
    }

    /**
     * Same rules as productDeleteById for product groups, announced as PRODUCT_GROUP.
     */
    @Override
    public DataRecord productGroupDeleteById(ProductRef2 source) throws DatabaseException, ConfigException {
        DataRecord result = null;
        if (isLocalOnly()) {
            throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localDeleteError);
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productGroupDeleteById(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT_GROUP, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localUpdateError);
                }
            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.productGroupDeleteById(source);
                    notifyChange(RecordUtils.convert(result), DataType.PRODUCT_GROUP, ChangeInfo.DELETE);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            throw ex;
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                } catch (RecordException ex) {
                    throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localUpdateError);
                }
            }
        }
        throw new DatabaseException("[TMainDbController:productGroupDeleteById]" + localDeleteError);
    }

    /**
     * Fetches records with the same rules as readAssortment, including the local fallback only for
     * a remote that is no longer valid.
     */
    @Override
    public RecordCursor fetchRecords() throws DatabaseException {

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        } else if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.fetchRecords();
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.fetchRecords();
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.fetchRecords();
    }

    /**
     * Reads a category by assortment reference with the same fallback rules as readAssortment.
     */
    @Override
    public DataRecord categoryRead(ProductRef2 assortmentRef) throws DatabaseException {

        DataRecord result = null;

        if (isLocalOnly()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return localController.categoryRead(assortmentRef);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }

        // A plain if, not else-if. A local-only run that leaves its loop without returning goes on
        // to these remote checks before the local read at the end. That happens only when
        // localRetryCount is zero or less.
        if (isWorkOnlyRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    result = remoteController.categoryRead(assortmentRef);
                    return result;
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (!remoteController.isValid()) {
                            setRemoteConnection(false);
                        }
                        throw ex;
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }

            }
        } else if (isRemote()) {
            int i = 0;
            while (i < localRetryCount) {
                i++;
                try {
                    return remoteController.categoryRead(assortmentRef);
                } catch (DatabaseException ex) {
                    if (i == localRetryCount) {
                        if (remoteController.isValid()) {
                            throw ex;
                        } else {
                            setRemoteConnection(false);
                            return localController.categoryRead(assortmentRef);
                        }
                    } else {
                        try {
                            Thread.sleep(i + retryDelay);
                        } catch (java.lang.InterruptedException e) {
                        }
                    }
                }
            }
        }
        return localController.categoryRead(assortmentRef);
    }
}
