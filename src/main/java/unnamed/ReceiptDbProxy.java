/*
 * Runs receipt, document, payment form and report operations against the database on behalf of
 * ReceiptProcessor callers, each one on a new thread while the caller blocks until it finishes.
 * Most public methods follow one shape: obtain a Callback from AppContext.createConnection, build
 * a task that gets this proxy, the arguments and the callback, start a new Thread on the task,
 * wait on the callback, then rethrow any error the task stored and read its result. Database
 * failures and interrupted operations are logged at SEVERE and, in most methods, rethrown wrapped
 * in StorageException with a message for that operation. A few methods call DataAccess2 directly
 * on the caller's thread instead: counter reads and increments, payment form lookup by code,
 * non-strict frozen bill release, and the connection and type checks. The paymentForms list, built
 * at construction with the executor, backs getPaymentForms.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.CompanyProfile;
import pl.com.galnolix.pos72db.DocumentSummary;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;

/**
 * Dostęp do dokumentów w bazie danych. Każda operacja wykonywana jest w
 * osobnym wątku, a wywołujący czeka na jej zakończenie.
 */
public class ReceiptDbProxy implements ReceiptProcessor
{
    /**
     * Data access layer called directly by the thread-free methods (counters, lookup by code,
     * connection and type checks, non-strict release) and by reload; every task is also handed
     * this proxy as its first constructor argument.
     */
    DataAccess2 dataAccess = null;
    /**
     * In-memory payment form list read by getPaymentForms, which walks it by index and skips
     * entries for which isDeleted reports true.
     */
    PaymentFormList paymentForms = null;
    /**
     * Only passed on to PaymentFormList in the constructor; the operations below start their own
     * Thread and do not submit work to this executor.
     */
    ExecutorService executor;
    private boolean enabled = false;

    /**
     * Creates the payment form list at construction with the shared logger and the same executor,
     * so paymentForms is set before any method can read it.
     */
    public ReceiptDbProxy( DataAccess2 dataAccess, ExecutorService executor )
    {
        this.dataAccess = dataAccess;
        this.executor = executor;
        this.paymentForms = new PaymentFormList( AppContext.getLogger(), executor );
    }

    void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * Returns at once: the reload is only registered, through reloadInBackground, as a listener on
     * the data access layer, so nothing is reloaded on the calling thread.
     */
    public void reload()
    {
        reloadInBackground();
    }

    private void reloadInBackground()
    {
        // Each call registers a new ReloadTask object built around this proxy; what triggers it
        // and when it runs is decided by DataAccess2.
        dataAccess.addListener( new ReloadTask( this ) );
    }

    /**
     * Deletes a payment form by reference and returns nothing, so success is signalled only by the
     * absence of an exception; the steps below are the pattern repeated by nearly every method in
     * the class.
     */
    @Override
    public void deletePaymentForm( ProductRef2 ref )
        throws StorageException
    {
        try
        {
            // A fresh Callback per call is handed to the task and then waited on, so each
            // operation has its own completion signal.
            Callback c = AppContext.createConnection();
            DeletePaymentFormTask task = new DeletePaymentFormTask( this, ref, c );
            // A plain Thread is started for every call rather than going through executor, so each
            // operation runs on one short-lived thread that ends when the task's run ends.
            Thread th = new Thread( task );
            th.start();
            // Blocks the calling thread on the callback the task was given; the catch of
            // InterruptedOperationException below treats an interrupted operation the same as a
            // database failure.
            c.waitForCompletion();
            // An exception thrown inside another thread's run never reaches the thread that
            // started it, so the task keeps its failure in error; rethrowing it here moves that
            // failure onto the caller's thread, where the catch clauses wrap it.
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            // Both failure kinds are logged at SEVERE with the same message and wrapped with an
            // empty second argument, so callers see either one only as StorageException.
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas usuwania formy płatności", ex );
            throw new StorageException( "Błąd podczas usuwania formy płatności", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas usuwania formy płatności", iex );
            throw new StorageException( "Błąd podczas usuwania formy płatności", "", iex );
        }
    }

    /**
     * Produces a document number for the given kind, date, unit and fiscal printer number; the
     * work runs on the task's thread but the number is returned synchronously.
     */
    @Override
    public String createDocumentNumber( DataRequest documentKind, DatePeriod documentDate, int unitId, int controlPrinterNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            CreateDocumentNumberTask task = new CreateDocumentNumberTask( this, documentKind, documentDate, unitId, controlPrinterNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            // A new String is built from the task's result after the error check, so the caller
            // always gets its own String object; a null result would throw NullPointerException,
            // which neither catch clause handles.
            return new String( task.result );
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas utworzenia numeru dokumentu", ex );
            throw new StorageException( "Błąd utworzenia numeru dokumentu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas utworzenia numeru dokumentu", iex );
            throw new StorageException( "Błąd utworzenia numeru dokumentu", iex );
        }
    }

    /**
     * Reads the counter directly through DataAccess2 on the caller's thread, with no task or
     * callback; catching Throwable means runtime exceptions and Errors also come back as
     * StorageException after logging.
     */
    @Override
    public int readDocumentCounter( DataRequest documentKind, int unitId, DatePeriod documentDate )
        throws StorageException
    {
        try
        {
            return dataAccess.readCounter( documentKind, unitId, documentDate );
        } catch( Throwable ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu wartości licznika dokumentu", ex );
            throw new StorageException( "Błąd odczytu wartości licznika dokumentu", ex );
        }
    }

    /**
     * Declares ProductLookupException rather than StorageException, so callers of this lookup
     * handle a different checked type than the save methods do.
     */
    @Override
    public PaymentForm readPaymentForm( ProductRef2 ref )
        throws ProductLookupException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadPaymentFormTask task = new ReadPaymentFormTask( this, ref, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            // The raw task result is converted by AppContext2.toPaymentForm only after the error
            // check, so a failed read never reaches the conversion.
            return AppContext2.toPaymentForm( task.result );
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas idczytu formy płatności", ex );
            throw new ProductLookupException( "Błąd odczytu formy płatności", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas idczytu formy płatności", iex );
            throw new ProductLookupException( "Błąd odczytu formy płatności", iex );
        }
    }

    /**
     * Thread-free lookup by payment code; any Throwable, including one raised inside
     * toPaymentForm, is logged and rethrown as a plain Exception, so callers must catch Exception
     * itself.
     */
    @Override
    public PaymentForm readPaymentFormByCode( String paymentCode )
        throws Exception
    {
        try
        {
            return AppContext2.toPaymentForm( dataAccess.findPaymentForm( paymentCode ) );
        } catch( Throwable ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu formy płatności", ex );
            throw new Exception( "Błąd odczytu formy płatności", ex );
        }
    }

    /**
     * Passes both ReceiptSource values and the payment list to the task as they are; nothing is
     * returned, so a normal return is the only sign of success.
     */
    @Override
    public void activateReceipt( ReceiptSource otype, ReceiptSource wtype, ArrayList<ReceiptLotBatch> paymentList )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ActivateReceiptTask task = new ActivateReceiptTask( this, otype, wtype, paymentList, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", ex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", iex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", iex );
        }
    }

    /**
     * Saves the handle's record through a task and then writes the task's result back into the
     * same handle.
     */
    @Override
    public void saveDocument( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveDocumentTask task = new SaveDocumentTask( this, documentHandle.getRecord(), c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            // Reached only when the task stored no error, so the handle receives a save result
            // only after a successful save; a RecordException from any step of the try, getRecord
            // and setSaveResult included, is logged and wrapped like a database failure.
            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Same flow as saveDocument with three extra values (related receipt id, its kind and the
     * unpaid flag) passed to the task; note that the callback sits in the third position of this
     * task's constructor, not the last.
     */
    @Override
    public void saveCancelledDocument( PrintableDocumentHandle documentHandle,
        int relatedReceiptId,
        RelatedDocumentKind relatedDocumentKind, boolean unpaid )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveCancelledDocumentTask task = new SaveCancelledDocumentTask( this, documentHandle.getRecord(), c,
                relatedReceiptId, relatedDocumentKind, unpaid );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Updates the payment stored for the receipt named by ref; the payment object goes to the task
     * unchanged and nothing comes back to the caller.
     */
    @Override
    public void updatePaymentForReceipt( ReceiptPayment payment, ProductRef2 ref )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            UpdatePaymentTask task = new UpdatePaymentTask( this, payment, ref, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas update'u płatności dla paragonu", ex );
            throw new StorageException( "Błąd podczas update'u płatności dla paragonu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas update'u płatności dla paragonu", iex );
            throw new StorageException( "Błąd podczas update'u płatności dla paragonu", "", iex );
        }
    }

    /**
     * Reads, for one fiscal printer number, the date of the last daily report; getResult is called
     * only after the error check, so a failed read never hands back a value.
     */
    @Override
    public DatePeriod readLastDailyReportDate( int controlPrinterNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadLastDailyReportDateTask task = new ReadLastDailyReportDateTask( this, controlPrinterNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty ostatniego raportu dobowego", ex );
            throw new StorageException( "Błąd podczas odczytu daty ostatniego raportu dobowego", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty ostatniego raportu dobowego", iex );
            throw new StorageException( "Błąd podczas odczytu daty ostatniego raportu dobowego", "", iex );
        }
    }

    /**
     * Returns the task's count as an int; because the error check comes first, a count is only
     * returned from a run that stored no error.
     */
    @Override
    public int countPaymentHistory( ProductRef2 ref )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            CountPaymentHistoryTask task = new CountPaymentHistoryTask( this, ref, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu ilości wpisów w historii płatności dla paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu ilości wpisów w historii płatności dla paragonu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu ilości wpisów w historii płatności dla paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu ilości wpisów w historii płatności dla paragonu", "", iex );
        }
    }

    /**
     * Reads the creation date of the receipt named by ref through its own task, in the same
     * wait-and-check sequence as the other reads.
     */
    @Override
    public DatePeriod readReceiptCreationDate( ProductRef2 ref )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadReceiptCreationDateTask task = new ReadReceiptCreationDateTask( this, ref, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty utworzenia paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu daty utworzenia paragonu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty utworzenia paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu daty utworzenia paragonu", "", iex );
        }
    }

    /**
     * Saves a release document together with an optional related pay-in document in a single task,
     * then distributes the one result to both objects.
     */
    @Override
    public void saveDocumentWithRelated( PrintableDocumentHandle documentHandle, final PayInDocument relatedPayment )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            // relatedPayment is optional: with null, the task receives a null related record and
            // no pay-in result is applied afterwards.
            final DataRecord pr = relatedPayment != null ? relatedPayment.getRecord() : null;
            // Saved under DataRequest.EXTERNAL_RELEASE; saveExternalRelease uses the same task
            // class with RECEIPT_EXTERNAL_RELEASE and no related record, so the two methods store
            // different document kinds.
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), pr, c, DataRequest.EXTERNAL_RELEASE );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            // The main result goes to the document handle first; the pay-in result is then taken
            // from the nested record named ResultPayIn inside that same result, and a
            // RecordException from that lookup is caught below.
            documentHandle.setSaveResult( task.result );
            // wynik zapisu powiązanej wpłaty
            if( relatedPayment != null )
                relatedPayment.setSaveResult( task.result.getRecord( "ResultPayIn" ) );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Uses SaveReleaseDocumentTask with no related record and the RECEIPT_EXTERNAL_RELEASE kind;
     * apart from that constant it matches saveDomesticRelease, saveGiftRelease,
     * saveUsedPackagingReceipt and saveDebitNote.
     */
    @Override
    public void saveExternalRelease( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), null, c, DataRequest.RECEIPT_EXTERNAL_RELEASE );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            // The save result is applied to the handle only after a run with no stored error, the
            // same rule as in the other release saves.
            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Same release save as saveExternalRelease with DOMESTIC_RELEASE as the document kind; the
     * kind constant is the only thing telling these saves apart in the database.
     */
    @Override
    public void saveDomesticRelease( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), null, c, DataRequest.DOMESTIC_RELEASE );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Same release save with the WYDANIE_PREZENTU kind and no related record; the result is
     * written back to the handle as in the other release saves.
     */
    @Override
    public void saveGiftRelease( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), null, c, DataRequest.WYDANIE_PREZENTU );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Takes only a reference, not a handle, so there is no record to pass and no save result to
     * write back; success is the absence of an exception.
     */
    @Override
    public void saveReceipt( ProductRef2 ref )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReceiptTask task = new SaveReceiptTask( this, ref, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Same release save with the PRZYJECIE_ZUZYTYCH_OPAKOWAN kind; the handle's record is read
     * before the thread starts, so an exception from getRecord leaves no task running.
     */
    @Override
    public void saveUsedPackagingReceipt( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), null, c, DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu anulowanego dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu anulowanego dokumentu", "", iex );
        }
    }

    /**
     * Saves the form's record and applies the task's result to the PaymentForm object passed in,
     * only after a run with no stored error.
     */
    @Override
    public void savePaymentForm( PaymentForm paymentForm )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SavePaymentFormTask task = new SavePaymentFormTask( this, paymentForm.getRecord(), c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            paymentForm.applySaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu formy płatności", ex );
            throw new StorageException( "Błąd podczas zapisu formy płatności", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu formy płatności", ex );
            throw new StorageException( "Błąd podczas zapisu formy płatności", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu formy płatności", iex );
            throw new StorageException( "Błąd podczas zapisu formy płatności", "", iex );
        }
    }

    /**
     * Answered by whether the data access layer accepts the PAYMENT_FORM data type; no task,
     * thread or database wait is involved.
     */
    @Override
    public boolean isPaymentFormEnabled()
    {
        return dataAccess.acceptsType( DataType.PAYMENT_FORM );
    }

    /**
     * Builds one DataMap describing up to three print results and writes it with a single task;
     * external print data, when present, is saved separately and synchronously before that task
     * starts.
     */
    @Override
    public void updatePrintedReceiptInfo( ProductRef2 ref, FiscalPrintResult primary,
        FiscalPrintResult secondary, ExternalPrintResult external )
        throws StorageException
    {

        try
        {
            Callback c;

            DataMap updateMap = new DataMap();

            // A missing primary result is stored as not applicable and not successful, with
            // receipt and report numbers 0, so all four Primary fields are written either way.
            if( primary == null )
            {
                updateMap.put( "PrimaryApplicable", false );
                updateMap.put( "PrimaryReceiptNumber", 0 );
                updateMap.put( "PrimaryReportNumber", 0 );
                updateMap.put( "PrimarySuccessful", false );
            } else
            {
                updateMap.put( "PrimaryApplicable", primary.isApplicable() );
                updateMap.put( "PrimaryReceiptNumber", primary.getReceiptNumber() );
                updateMap.put( "PrimaryReportNumber", primary.getReportNumber() );
                updateMap.put( "PrimarySuccessful", primary.isSuccessful() );
                // PrimaryUniqueNumber is put only when non-empty, so an empty number leaves the
                // key out instead of writing an empty value; getUniqueNumber must not return null
                // here, since isEmpty is called on it. Example: applicable primary, receipt 15,
                // report 3, successful, unique number empty gives true, 15, 3, true and no
                // PrimaryUniqueNumber key.
                if( !primary.getUniqueNumber().isEmpty() )
                {
                    updateMap.put( "PrimaryUniqueNumber", primary.getUniqueNumber() );
                }
            }

            // The secondary result follows exactly the same rules as the primary one, under
            // Secondary-prefixed keys, including the zeros and false values when it is null.
            if( secondary == null )
            {
                updateMap.put( "SecondaryApplicable", false );
                updateMap.put( "SecondaryReceiptNumber", 0 );
                updateMap.put( "SecondaryReportNumber", 0 );
                updateMap.put( "SecondarySuccessful", false );
            } else
            {
                updateMap.put( "SecondaryApplicable", secondary.isApplicable() );
                updateMap.put( "SecondaryReceiptNumber", secondary.getReceiptNumber() );
                updateMap.put( "SecondaryReportNumber", secondary.getReportNumber() );
                updateMap.put( "SecondarySuccessful", secondary.isSuccessful() );
                if( !secondary.getUniqueNumber().isEmpty() )
                {
                    updateMap.put( "SecondaryUniqueNumber", secondary.getUniqueNumber() );
                }
            }

            // With no external result no Ext key is put at all; with one, its printer number is
            // always put, whether or not it carries print data.
            if( external != null )
            {
                updateMap.put( "ExtPrinterNumber", external.getPrinterNumber() );
                if( external.getPrintData() != null )
                {
                    try
                    {
                        // The ref is turned into an int array by IdentifierFactories and elements
                        // 0 and 1 become the two ids; the ref must yield at least two ints,
                        // otherwise the indexing throws ArrayIndexOutOfBoundsException, which no
                        // catch clause in this method handles.
                        RecordFactory.getInstance().getDocumentService().saveExternalData( external.getPrintData(),
                            IdentifierFactories.create().getIntArrayValue( ref )[ 0 ],
                            IdentifierFactories.create().getIntArrayValue( ref )[ 1 ] );
                    } catch( RecordException ex )
                    {
                        // A failure saving the external data is only printed as a stack trace; the
                        // update task below still runs, so the printer fields can be stored
                        // without that data.
                        ex.printStackTrace();
                    }

                }
            }

            // The connection is created only once the map is complete, so an exception while
            // building the map leaves no task started.
            c = AppContext.createConnection();
            UpdatePrintedReceiptInfoTask task = new UpdatePrintedReceiptInfoTask( this, ref, updateMap, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas uzupełniania informacji o wydrukowanym paragonie", ex );
            throw new StorageException( "Błąd podczas uzupełnia informacji o wydrukowanym paragonie", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas uzupełniania informacji o wydrukowanym paragonie", iex );
            throw new StorageException( "Błąd podczas uzupełnia informacji o wydrukowanym paragonie", iex );
        }
    }

    /**
     * Returns the task's int result; the wrapped StorageException reuses the cause's own message,
     * while the fixed text appears only in the log entry.
     */
    @Override
    public int readReceiptSystemNumber()
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadReceiptSystemNumberTask task = new ReadReceiptSystemNumberTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu numeru systemowego paragonu", ex );
            throw new StorageException( ex.getMessage(), ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu numeru systemowego paragonu", iex );
            throw new StorageException( iex.getMessage(), iex );
        }
    }

    /**
     * Works only on the in-memory paymentForms list, with no task or database call, converting
     * each entry still in use with toPaymentForm(true).
     */
    @Override
    public PaymentForm[] getPaymentForms()
    {
        // Two passes: the first counts entries not marked deleted so the array can be sized
        // exactly, the second fills it in index order. Example: five entries with indices 1 and 3
        // deleted give n = 3 and an array built from indices 0, 2 and 4.
        int n = 0;
        for( int i = 0; i < paymentForms.size(); i++ )
        {
            if( paymentForms.isDeleted( i ) == false )
                n++;
        }
        PaymentForm[] rslt = new PaymentForm[ n ];

        // n is reused as the write position into rslt, starting again from the first slot.
        n = 0;
        for( int i = 0; i < paymentForms.size(); i++ )
        {
            if( paymentForms.isDeleted( i ) == false )
            {
                rslt[ n++ ] = paymentForms.get( i ).toPaymentForm( true );
            }
        }
        return rslt;
    }

    /**
     * Stores the given record through a task and returns the task's DataRecord result unchanged,
     * without any conversion.
     */
    @Override
    public DataRecord storeDocument( DataRecord sourceRecord )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            StoreDocumentTask task = new StoreDocumentTask( this, sourceRecord, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Takes no key or argument, so which record comes back is decided inside LoadDocumentTask; the
     * DataRecord is returned as the task produced it.
     */
    @Override
    public DataRecord loadDocument()
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            LoadDocumentTask task = new LoadDocumentTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Writes the given record through a task and returns nothing; failures are logged and wrapped
     * like those of the save methods.
     */
    @Override
    public void updateDocument( final DataRecord record )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            UpdateDocumentTask task = new UpdateDocumentTask( this, record, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Błędy są tylko logowane.
     */
    @Override
    public void logDrawerOpening()
    {
        // Same wait-and-check sequence as elsewhere, but both catch clauses end after logging, so
        // a failed drawer-opening entry never reaches the caller for these two exception types.
        try
        {
            Callback c = AppContext.createConnection();
            LogDrawerOpeningTask task = new LogDrawerOpeningTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu informacji o otwarciu szuflady", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu informacji o otwarciu szuflady", iex );
        }
    }

    /**
     * The task receives documentSummary.getData(), not the summary object, and that call happens
     * before the thread starts, so a null summary fails on the caller's thread.
     */
    @Override
    public void saveDocumentSummary( DocumentSummary documentSummary )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveDocumentSummaryTask task = new SaveDocumentSummaryTask( this, documentSummary.getData(), c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Creates a record through a task and returns it as the task produced it; no argument shapes
     * the new document here.
     */
    @Override
    public DataRecord createNewDocument()
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            CreateNewDocumentTask task = new CreateNewDocumentTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Freezes the bill held in the given record and returns the task's FrozenBillResult, read with
     * getResult only after the error check.
     */
    @Override
    public FrozenBillResult freezeBill( DataRecord record )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            FreezeBillTask task = new FreezeBillTask( this, record, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zamrażania rachunku w bazie danych", ex );
            throw new StorageException( "Błąd podczas zamrażania rachunku w bazie danych", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zamrażania rachunku w bazie danych", iex );
            throw new StorageException( "Błąd podczas zamrażania rachunku w bazie danych", "", iex );
        }
    }

    /**
     * strict selects the path: false calls DataAccess2.releaseFrozenBill directly on the caller's
     * thread with no wait, true runs ReleaseFrozenBillTask on its own thread and waits for it;
     * DatabaseException and InterruptedOperationException are wrapped the same way on both paths.
     */
    @Override
    public void releaseFrozenBill( ProductRef2 ref, boolean strict )
        throws StorageException
    {
        try
        {
            if( !strict )
            {
                dataAccess.releaseFrozenBill( ref );
            } else
            {
                Callback c = AppContext.createConnection();
                ReleaseFrozenBillTask task = new ReleaseFrozenBillTask( this, ref, c );
                Thread th = new Thread( task );
                th.start();
                c.waitForCompletion();
                if( task.error != null )
                    throw task.error;
            }
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas dezaktywowania/usuwania zamrożonego rachunku w bazie danych", ex );
            throw new StorageException( "Błąd podczas dezaktywowania/usuwania zamrożonego rachunku w bazie danych", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas dezaktywowania/usuwania zamrożonego rachunku w bazie danych", iex );
            throw new StorageException( "Błąd podczas dezaktywowania/usuwania zamrożonego rachunku w bazie danych", "", iex );
        }
    }

    /**
     * Zamrożenie rachunku
     */
    @Override
    public DataRecord freezeBillFromReceipt( ProductRef2 ref, boolean exclusive )
        throws StorageException
    {
        // Passes the callback in second position, before ref and the exclusive flag, and returns
        // the task's DataRecord after the error check.
        try
        {
            Callback c = AppContext.createConnection();
            FreezeBillFromReceiptTask task = new FreezeBillFromReceiptTask( this, c, ref, exclusive );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zamrażania rachunku w bazie danych", ex );
            throw new StorageException( "Błąd podczas zamrażania rachunku w bazie danych", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zamrażania rachunku w bazie danych", iex );
            throw new StorageException( "Błąd podczas zamrażania rachunku w bazie danych", "", iex );
        }
    }

    @Override
    public void updateFrozenBillItem( DataRecord record )
        throws StorageException
    {
        // Updates one frozen bill item from the given record; nothing is returned, so a normal
        // return means the task stored no error.
        try
        {
            Callback c = AppContext.createConnection();
            UpdateFrozenBillItemTask task = new UpdateFrozenBillItemTask( this, record, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktualizacji pozycji zamrożonego rachunku", ex );
            throw new StorageException( "Błąd podczas aktualizacji pozycji zamrożonego rachunku", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktualizacji pozycji zamrożonego rachunku", iex );
            throw new StorageException( "Błąd podczas aktualizacji pozycji zamrożonego rachunku", "", iex );
        }
    }

    /**
     * Stores a refund invoice as saveDocument stores a document, through DataAccess2.writeRefundInvoice.
     */
    @Override
    public void saveRefundInvoice( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        // Saves the handle's record with SaveRefundInvoiceTask and hands the task's result back to
        // the handle, only after a run with no stored error.
        try
        {
            Callback c = AppContext.createConnection();
            SaveRefundInvoiceTask task = new SaveRefundInvoiceTask( this, documentHandle.getRecord(), c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu faktury do zwrotu", ex );
            throw new StorageException( "Błąd podczas zapisu faktury do zwrotu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu faktury do zwrotu", iex );
            throw new StorageException( "Błąd podczas zapisu faktury do zwrotu", "", iex );
        }
    }

    /**
     * Saves the source record and returns the record the task gives back through getResult, so
     * callers receive the stored version rather than the record they passed in.
     */
    @Override
    public DataRecord saveAndReturnDocument( DataRecord sourceRecord )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveAndReturnDocumentTask task = new SaveAndReturnDocumentTask( this, sourceRecord, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    @Override
    public boolean readDocumentFlag()
        throws StorageException
    {
        // Takes no argument; the boolean comes from the task's getResult, read only after the
        // error check.
        try
        {
            Callback c = AppContext.createConnection();
            ReadDocumentFlagTask task = new ReadDocumentFlagTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu dokumentu", ex );
            throw new StorageException( "Błąd podczas odczytu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu dokumentu", iex );
            throw new StorageException( "Błąd podczas odczytu dokumentu", "", iex );
        }
    }

    /**
     * Metoda nie deklaruje wyjątków, ale {@link StorageException} jest
     * przekazywany dalej bez opakowania.
     */
    @Override
    public CompanyRecord readStoreInfo()
    {
        // The inner try turns database and interruption failures into StorageException as
        // readCompanyInfo does; the outer catch of Throwable then lets that checked exception
        // leave a method that declares none.
        try
        {
            try
            {
                Callback c = AppContext.createConnection();
                // The same task class serves readCompanyInfo with true; here false is passed, and
                // the task's data is converted with CompanyRecords.fromData in both methods.
                ReadCompanyInfoTask task = new ReadCompanyInfoTask( this, c, false );
                Thread th = new Thread( task );
                th.start();
                c.waitForCompletion();
                if( task.error != null )
                    throw task.error;
                CompanyRecord store = CompanyRecords.fromData( task.getResult() );

                return store;
            } catch( DatabaseException ex )
            {
                AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o sklepie", ex );
                throw new StorageException( "Błąd podczas odczytu informacji o sklepie", "", ex );
            } catch( InterruptedOperationException iex )
            {
                AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o sklepie", iex );
                throw new StorageException( "Błąd podczas odczytu informacji o sklepie", "", iex );
            }
        } catch( Throwable undeclared )
        {
            // rethrowUnchecked never returns normally; the throw keyword only tells the compiler
            // that this path ends, and the object thrown is the original one, not a new wrapper.
            throw rethrowUnchecked( undeclared );
        }
    }

    /**
     * Reads one field, chosen by fieldId, for the unit unitId and returns the task's String result
     * after the error check.
     */
    @Override
    public String readStoreInfoField( int unitId, int fieldId )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadStoreInfoFieldTask task = new ReadStoreInfoFieldTask( this, c, unitId, fieldId );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            return task.getResult();
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o sklepie", ex );
            throw new StorageException( "Błąd podczas odczytu informacji o sklepie", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o sklepie", iex );
            throw new StorageException( "Błąd podczas odczytu informacji o sklepie", "", iex );
        }
    }

    /**
     * Like readStoreInfo but with true passed to ReadCompanyInfoTask, and it declares
     * StorageException normally instead of rethrowing it unchecked.
     */
    @Override
    public CompanyRecord readCompanyInfo()
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadCompanyInfoTask task = new ReadCompanyInfoTask( this, c, true );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            CompanyRecord store = CompanyRecords.fromData( task.getResult() );

            return store;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o firmie", ex );
            throw new StorageException( "Błąd podczas odczytu informacji o firmie", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o firmie", iex );
            throw new StorageException( "Błąd podczas odczytu informacji o firmie", "", iex );
        }
    }

    /**
     * Passes the CompanyRecord object itself to the task rather than a record extracted from it,
     * and returns nothing.
     */
    @Override
    public void saveCompanyInfo( CompanyRecord company )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveCompanyInfoTask task = new SaveCompanyInfoTask( this, company, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", ex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu dokumentu", iex );
            throw new StorageException( "Błąd podczas zapisu dokumentu", "", iex );
        }
    }

    /**
     * Odczyt listy paragonów z okresu dateFrom - dateTo.
     */
    @Override
    public ResultList listReceipts( DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 group )
        throws StorageException
    {
        // Lists documents of kind RECEIPT between the two dates, with group passed on unchanged to
        // narrow the list.
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsByTypeTask task = new ListDocumentsByTypeTask( this, DataRequest.RECEIPT, dateFrom, dateTo, c, group );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", ex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", iex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", iex );
        }
    }

    @Override
    public ResultList listReceiptDeliveries( DatePeriod dateFrom, DatePeriod dateTo, ProductRef2 group )
        throws StorageException
    {
        // Same list task as listReceipts with RECEIPT_DELIVERY as the kind; dates and group are
        // passed through unchanged.
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsByTypeTask task = new ListDocumentsByTypeTask( this, DataRequest.RECEIPT_DELIVERY, dateFrom, dateTo, c, group );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", ex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", iex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", iex );
        }
    }

    /**
     * Reads the receipt, with quick passed to the task, and converts the result with
     * AppContext2.toReceipt; all five caught exception types get the same message, so a conversion
     * failure and a database failure look alike to the caller.
     */
    @Override
    public Receipt readReceipt( ProductRef2 ref, boolean quick )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadReceiptTask task = new ReadReceiptTask( this, ref, c, quick );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return AppContext2.toReceipt( task.result );
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( ReceiptAccessException rex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", rex );
            throw new StorageException( "Błąd podczas odczytu paragonu", rex );
        } catch( SaleLoadException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        }
    }

    /**
     * A single catch of Exception covers every checked and runtime exception from the wait, the
     * rethrown task error and the result, all logged and wrapped in StorageException.
     */
    @Override
    public ProductRef2 readLastReceipt( int controlPrinterNumber, int dailyReportNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadLastReceiptTask task = new ReadLastReceiptTask( this, controlPrinterNumber, dailyReportNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( Exception ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu ostatniego dokumentu", ex );
        }
    }

    /**
     * Looks a receipt up by fiscal printer number and daily report number and converts it with
     * AppContext2.toReceipt, with the same five caught exception types as readReceipt.
     */
    @Override
    public Receipt readReceiptByNumber( int controlPrinterNumber,
        int dailyReportNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadReceiptByNumberTask task = new ReadReceiptByNumberTask( this, controlPrinterNumber,
                dailyReportNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return AppContext2.toReceipt( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( ReceiptAccessException rex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", rex );
            throw new StorageException( "Błąd podczas odczytu paragonu", rex );
        } catch( SaleLoadException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        }
    }

    /**
     * Returns the DataRecord produced for the given request kind as it is, with no conversion
     * after the error check.
     */
    @Override
    public DataRecord readDocumentByType( DataRequest documentId )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadDocumentByTypeTask task = new ReadDocumentByTypeTask( this, documentId, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        }
    }

    /**
     * Passes the request kind, the view flag and the pars array unchanged to the task; nothing is
     * returned.
     */
    @Override
    public void applyReceiptOptions( DataRequest dt, boolean view, String[] pars )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ApplyReceiptOptionsTask task = new ApplyReceiptOptionsTask( this, dt, view, pars, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        }
    }

    /**
     * Saves the refundable sale through a task, then applies the task's result to the same object
     * with setSaveResult.
     */
    @Override
    public void saveReturn( RefundableSale rs )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReturnTask task = new SaveReturnTask( this, rs, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            rs.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", ex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", ex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", iex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", iex );
        }
    }

    /**
     * Answered directly by the data access layer, with no task or thread.
     */
    @Override
    public boolean isConnected()
    {
        return dataAccess.isConnected();
    }

    /**
     * Lists documents of kind PAY_IN between the two dates through the shared list task, with no
     * group filter.
     */
    @Override
    public ResultList listInvoices( DatePeriod dateFrom, DatePeriod dateTo )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsByTypeTask task = new ListDocumentsByTypeTask( this, DataRequest.PAY_IN, dateFrom, dateTo, c, null );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy faktur", ex );
            throw new StorageException( "Błąd podczas odczytu listy faktur z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy faktur", iex );
            throw new StorageException( "Błąd podczas odczytu listy faktur z bazy", iex );
        }
    }

    /**
     * Also lists PAY_IN documents, but through ListInvoicesCachedTask rather than the generic list
     * task, and with no group argument.
     */
    @Override
    public ResultList listInvoicesCached( final DatePeriod dateFrom, final DatePeriod dateTo )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListInvoicesCachedTask task = new ListInvoicesCachedTask( this, DataRequest.PAY_IN, dateFrom, dateTo, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy faktur", ex );
            throw new StorageException( "Błąd podczas odczytu listy faktur z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy faktur", iex );
            throw new StorageException( "Błąd podczas odczytu listy faktur z bazy", iex );
        }
    }

    /**
     * Filters receipts by hexId and amount through its own task; both values are passed on as they
     * are.
     */
    @Override
    public ResultList listReceiptsByFilter( String hexId, Amount amount )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListReceiptsByFilterTask task = new ListReceiptsByFilterTask( this, hexId, amount, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", ex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy paragonów", iex );
            throw new StorageException( "Błąd podczas odczytu listy paragonów z bazy", iex );
        }
    }

    /**
     * Lists documents of kind RECEIPT_REFUND between the two dates, with no group filter.
     */
    @Override
    public ResultList listRefunds( DatePeriod dateFrom, DatePeriod dateTo )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsByTypeTask task = new ListDocumentsByTypeTask( this, DataRequest.RECEIPT_REFUND, dateFrom, dateTo, c, null );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy zwrotów", ex );
            throw new StorageException( "Błąd podczas odczytu listy zwrotów z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy zwrotów", iex );
            throw new StorageException( "Błąd podczas odczytu listy zwrotów z bazy", iex );
        }
    }

    /**
     * Lists documents of kind RECEIPT_REFUND_INVOICE between the two dates, with no group filter.
     */
    @Override
    public ResultList listRefundInvoices( DatePeriod dateFrom, DatePeriod dateTo )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsByTypeTask task = new ListDocumentsByTypeTask( this, DataRequest.RECEIPT_REFUND_INVOICE, dateFrom, dateTo, c, null );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy faktur do zwrotów", ex );
            throw new StorageException( "Błąd podczas odczytu listy  listy faktur do zwrotów z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy  listy faktur do zwrotów", iex );
            throw new StorageException( "Błąd podczas odczytu listy  listy faktur do zwrotów z bazy", iex );
        }
    }

    /**
     * Reads a return by id and converts it with AppContext2.toRefundableSale; readReturnDocument
     * relies on this method for the base receipt's sale.
     */
    @Override
    public RefundableSale readReturn( ProductRef2 id )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadReturnTask task = new ReadReturnTask( this, id, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return AppContext2.toRefundableSale( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu zwrotu do paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu zwrotu do paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu zwrotu do paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu zwrotu do paragonu", ex );
        } catch( ReceiptAccessException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu zwrotu do paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu zwrotu do paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu zwrotu do paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu zwrotu do paragonu", iex );
        }
    }

    /**
     * Returns the invoice DataRecord for the given receipt id unchanged; readReturnDocument calls
     * it only when the base receipt has an invoice reference.
     */
    @Override
    public DataRecord readInvoiceInfo( ProductRef2 receiptID )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadInvoiceInfoTask task = new ReadInvoiceInfoTask( this, receiptID, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", ex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", iex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", iex );
        }
    }

    /**
     * Reads an invoice description identified by printer number, daily report number and invoice
     * id, returning the task's result as it is.
     */
    @Override
    public Pos72ReceiptDescription readInvoiceDescription( int controlPrinterNumber, int dailyReportNumber, int invoiceId )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadInvoiceDescriptionTask task = new ReadInvoiceDescriptionTask( this, controlPrinterNumber, dailyReportNumber, invoiceId, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", ex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", iex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", iex );
        }
    }

    /**
     * indexBegin and indexEnd are passed to the task unchecked, so any range check is left to the
     * task or the database.
     */
    @Override
    public DocumentLink readInvoiceDetails( int controlPrinterNumber, int dailyReportNumber, int invoiceId, int indexBegin, int indexEnd )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadInvoiceDetailsTask task = new ReadInvoiceDetailsTask( this, controlPrinterNumber, dailyReportNumber, invoiceId, indexBegin, indexEnd, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", ex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu informacji o fakturze", iex );
            throw new StorageException( "Błąd podczas odczytu informacji o fakturze z bazy", iex );
        }
    }

    /**
     * Saves a recipe for a product row, tagged with forDocumentId, and returns the list the task
     * builds.
     */
    @Override
    public ArrayList<ReceiptLotBatch> saveRecipeForReceipt( final ProductQuery prodRow, DataRequest forDocumentId )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveRecipeTask task = new SaveRecipeTask( this, prodRow, forDocumentId, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu receptury wystawionej do pozycji paragonu", ex );
            throw new StorageException( "Błąd podczas zapisu Receptury", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", iex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", iex );
        }
    }

    /**
     * Passes the ReturnDocumentHandle itself to the task, not its record, and then writes the
     * task's result back into it.
     */
    @Override
    public void saveReturnDocument( ReturnDocumentHandle handle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReturnDocumentTask task = new SaveReturnDocumentTask( this, handle, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            handle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", ex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", ex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu zwrotu paragonu", iex );
            throw new StorageException( "Błąd podczas zapisu zwrotu paragonu", iex );
        }
    }

    @Override
    public ReturnDocumentHandle readReturnDocument( ProductRef2 prodRow )
        throws StorageException
    {
        // Builds a return document in steps: read the sales map, find the base receipt, read its
        // return, read its invoice when there is one, then assemble them with
        // AppContext2.toReturnDocument.
        try
        {

            Callback c = AppContext.createConnection();
            ReadReturnDocumentTask task = new ReadReturnDocumentTask( this, prodRow, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            DataMap documentSales = task.result;

            // The first element of the BaseReceipt list is taken as the base receipt; an empty
            // list makes get(0) throw, which the Throwable catch turns into StorageException.
            RecordList baseReceiptList = documentSales.getList( "BaseReceipt" );
            DataMap baseReceiptMap = (DataMap) baseReceiptList.get( 0 );
            ProductRef2 baseReceiptRef = baseReceiptMap.getRef( "DocId" );

            // readReturn runs its own thread and wait, so this method makes at least two
            // sequential round trips, three when there is an invoice.
            RefundableSale sale = readReturn( baseReceiptRef );

            // faktura do paragonu bazowego, jeśli istnieje
            ProductRef2 invoiceRef = sale.getHeader().getInvoiceRef();
            // H is true only for a non-null, non-empty invoice reference; when false, rslt and
            // invoiceDocument both stay null and toReturnDocument receives a null invoice.
            final boolean H = invoiceRef != null && !invoiceRef.isEmpty();
            DataRecord rslt = null;
            if( H )
                rslt = readInvoiceInfo( invoiceRef );
            InvoiceDocument invoiceDocument = null;
            if( H )
                invoiceDocument = new InvoiceDocument( rslt, false, CompanyProfile.getInvoiceHeader(), CompanyProfile.getInvoiceFooter() );

            ReturnDocumentHandle result = AppContext2.toReturnDocument( prodRow, documentSales, sale, invoiceDocument );
            return result;
        } catch( Throwable ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu zwrotu do paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu zwrotu do paragonu", ex );
        }
    }

    /**
     * Increments the counter directly through DataAccess2 on the caller's thread; unlike
     * readDocumentCounter it also takes the fiscal printer number.
     */
    @Override
    public void incrementDocumentCounter( DataRequest documentKind, int unitId, DatePeriod documentDate, int controlPrinterNumber )
        throws StorageException
    {
        try
        {
            dataAccess.incrementCounter( documentKind, unitId, documentDate, controlPrinterNumber );
        } catch( Throwable ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu i inkrementacji wartości licznika dokumentu", ex );
            throw new StorageException( "Błąd odczytu i inkrementacji wartości licznika dokumentu", ex );
        }
    }

    @Override
    public Amount activateReceiptWithRules( ProductRef2 orderGate, Amount a, ProductRef2 receiptGate, ProductRef2 productGate )
        throws StorageException
    {
        // The setting decides which arguments matter: with product activation on, only a and
        // productGate are used; otherwise only orderGate, a and receiptGate reach
        // activateReceiptInternal.
        if( AppSettings.getInstance().getSettings().isProductActivation() )
        {
            return activateReceiptByItem( a, productGate );
        } else
        {
            return activateReceiptInternal( orderGate, a, receiptGate );
        }
    }

    /**
     * Public, so callers can activate by item directly whatever the product activation setting;
     * returns the task's Amount after the error check.
     */
    @Override
    public Amount activateReceiptByItem( Amount a, ProductRef2 productGate )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ActivateReceiptByItemTask task = new ActivateReceiptByItemTask( this, a, productGate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", ex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", iex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", iex );
        }
    }

    /**
     * Reached only through activateReceiptWithRules when product activation is off; returns the
     * Amount computed by the task.
     */
    private Amount activateReceiptInternal( ProductRef2 orderGate,
        Amount a, ProductRef2 receiptGate )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ActivateReceiptInternalTask task = new ActivateReceiptInternalTask( this, orderGate, a, receiptGate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", ex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", iex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", iex );
        }
    }

    /**
     * Activates from a document's data and returns the task's Amount; p, data and orderGate reach
     * the task in the same order.
     */
    @Override
    public Amount activateReceiptFromDocument( ProductRef2 p, DataRecord data, ProductRef2 orderGate )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ActivateReceiptFromDocumentTask task = new ActivateReceiptFromDocumentTask( this, p, data, orderGate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", ex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas aktywowania paragonu", iex );
            throw new StorageException( "Błąd podczas aktywowania paragonu", iex );
        }
    }

    /**
     * Stores the kitchen order number for the order referenced by the first argument; nothing is
     * returned.
     */
    @Override
    public void saveKitchenOrderNumber( ProductRef2 bonownikGate, String kitchenNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveKitchenOrderNumberTask task = new SaveKitchenOrderNumberTask( this, bonownikGate, kitchenNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu nr zamówienia kuchennego", ex );
            throw new StorageException( "Błąd podczas zapisu nr zamówienia kuchennego", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu nr zamówienia kuchennego", iex );
            throw new StorageException( "Błąd podczas zapisu nr zamówienia kuchennego", "", iex );
        }
    }

    /**
     * Another release save through SaveReleaseDocumentTask, here with the NOTA_OBCIAZENIOWA kind
     * and its own log message.
     */
    @Override
    public void saveDebitNote( PrintableDocumentHandle documentHandle )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SaveReleaseDocumentTask task = new SaveReleaseDocumentTask( this, documentHandle.getRecord(), null, c, DataRequest.NOTA_OBCIAZENIOWA );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            documentHandle.setSaveResult( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu noty obciążeniowej", ex );
            throw new StorageException( "Błąd podczas zapisu noty obciążeniowej", "", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu noty obciążeniowej", ex );
            throw new StorageException( "Błąd podczas zapisu noty obciążeniowej", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu noty obciążeniowej", iex );
            throw new StorageException( "Błąd podczas zapisu noty obciążeniowej", "", iex );
        }
    }

    /**
     * Sets the status of the document named by source through a task; no status value is passed
     * from this side.
     */
    @Override
    public void setDocumentStatus( ProductRef2 source )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            SetDocumentStatusTask task = new SetDocumentStatusTask( this, source, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas ustawiania statusu aktualizowanego dokuemntu", ex );
            throw new StorageException( "Błąd podczas ustawiania statusu aktualizowanego dokuemntu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas ustawiania statusu aktualizowanego dokuemntu", iex );
            throw new StorageException( "Błąd podczas ustawiania statusu aktualizowanego dokuemntu", iex );
        }
    }

    /**
     * Lists fuel transactions between the two dates through a dedicated task and returns its
     * result.
     */
    @Override
    public ResultList listFuelTransactions( DatePeriod dateFrom, DatePeriod dateTo )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListFuelTransactionsTask task = new ListFuelTransactionsTask( this, dateFrom, dateTo, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy transakcji paliwowych", ex );
            throw new StorageException( "Błąd podczas odczytu listy transakcji paliwowych z bazy", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu listy transakcji paliwowych", iex );
            throw new StorageException( "Błąd podczas odczytu listy transakcji paliwowych z bazy", iex );
        }
    }

    /**
     * Declares no exception: ServiceException and InterruptedOperationException both make it
     * return null without logging, so callers must treat null as a failed read.
     */
    @Override
    public ResultList listDocuments(
        int[] inputDocumentTypes, DatePeriod dateFrom,
        DatePeriod dateTo, RecordAction listOption,
        ProductRef2 gateId, Integer ownerId,
        ReceiptFilter filter )
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsTask task = new ListDocumentsTask( this,
                inputDocumentTypes, dateFrom, dateTo,
                c, listOption, gateId, ownerId, filter );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( ServiceException ex )
        {
            return null;
        } catch( InterruptedOperationException iex )
        {
            return null;
        }
    }

    /**
     * Reads the bill items linked to the order bill whose id is given as a String, returning the
     * task's list.
     */
    @Override
    public ResultList listLinkedBillItems( String orderBillId )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ListLinkedBillItemsTask task = new ListLinkedBillItemsTask( this, orderBillId, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu powiązanych pozycji rachunku", ex );
            throw new StorageException( "Błąd podczas odczytu powiązanych pozycji rachunku", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu powiązanych pozycji rachunku", iex );
            throw new StorageException( "Błąd podczas odczytu powiązanych pozycji rachunku", iex );
        }
    }

    /**
     * Reads one bill item identified by document id, fiscal printer number and daily report
     * number.
     */
    @Override
    public DataRecord readBillItem( int documentId, int controlPrinterNumber, int dailyReportNumber )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadBillItemTask task = new ReadBillItemTask( this, documentId,
                controlPrinterNumber, dailyReportNumber, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu pozycji rachunku", ex );
            throw new StorageException( "Błąd podczas odczytu pozycji rachunku", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu pozycji rachunku", iex );
            throw new StorageException( "Błąd podczas odczytu pozycji rachunku", iex );
        }
    }

    /**
     * Reads bill items from sourceGate starting at dateFrom; onlyPrepayment is passed to the task
     * unchanged.
     */
    @Override
    public DataRecord readBillItems( ProductRef2 sourceGate, DatePeriod dateFrom, boolean onlyPrepayment )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadBillItemsTask task = new ReadBillItemsTask( this, sourceGate, dateFrom, onlyPrepayment, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu pozycji rachunku", ex );
            throw new StorageException( "Błąd podczas odczytu pozycji rachunku", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu pozycji rachunku", iex );
            throw new StorageException( "Błąd podczas odczytu pozycji rachunku", iex );
        }
    }

    /**
     * Reads the date of the last stored fiscal report through a task and returns it after the
     * error check.
     */
    @Override
    public DatePeriod readLastFiscalReportDate()
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            ReadLastFiscalReportDateTask task = new ReadLastFiscalReportDateTask( this, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty ostatnio zapisanego raportu fiskalnego", ex );
            throw new StorageException( "Błąd podczas odczytu daty ostatnio zapisanego raportu fiskalnego", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu daty ostatnio zapisanego raportu fiskalnego", iex );
            throw new StorageException( "Błąd podczas odczytu daty ostatnio zapisanego raportu fiskalnego", "", iex );
        }
    }

    /**
     * Computes the fiscal report lines for the given month through a task and returns its list.
     */
    @Override
    public ArrayList<FiscalReportLine> calculateFiscalReport( DatePeriod dateMonth )
        throws StorageException
    {
        try
        {
            Callback c = AppContext.createConnection();
            CalculateFiscalReportTask task = new CalculateFiscalReportTask( this, c, dateMonth );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas obliczania raportu fiskalnego z lokalnej bazy danych", ex );
            throw new StorageException( "Błąd podczas obliczania raportu fiskalnego z lokalnej bazy danych", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas obliczania raportu fiskalnego z lokalnej bazy danych", iex );
            throw new StorageException( "Błąd podczas obliczania raportu fiskalnego z lokalnej bazy danych", "", iex );
        }
    }

    /**
     * Both failure kinds are only logged, so callers never learn that deactivation failed; the
     * thread is the one in this class started with an explicit name.
     */
    @Override
    public void deactivateDiscountRules()
    {
        try
        {
            Callback c = AppContext.createConnection();
            DeactivateDiscountRulesTask task = new DeactivateDiscountRulesTask( this, c );
            Thread th = new Thread( task, "RemoveAllDiscountRemove" );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas dezaktywacji reguł rabatowych", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas dezaktywacji reguł rabatowych", iex );
        }
    }

    @Override
    public PayInDocument readReceiptDocument( ProductRef2 receiptID )
        throws StorageException
    {
        // Reads a receipt as a pay-in document via AppContext2.toPayInDocument;
        // ReceiptFormatException is the one case wrapped without being logged first.
        try
        {
            Callback c = AppContext.createConnection();
            ReadReceiptDocumentTask task = new ReadReceiptDocumentTask( this, receiptID, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;

            return AppContext2.toPayInDocument( task.result );

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( RecordException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( ReceiptAccessException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( SaleLoadException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu paragonu", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu paragonu", iex );
        } catch( ReceiptFormatException formatEx )
        {
            throw new StorageException( "Błąd podczas odczytu paragonu", formatEx );
        }
    }

    @Override
    public CashMovement readCashMovement( DataRequest dataRequest, ProductRef2 movementGate )
        throws StorageException
    {
        // The task takes movementGate before dataRequest, the reverse of this method's parameters;
        // the cashier is looked up from the OperatorId ref in the result and both go to
        // CashMovements.create.
        try
        {
            Callback c = AppContext.createConnection();
            ReadCashMovementTask task = new ReadCashMovementTask( this, movementGate, dataRequest, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            Cashier cs = AppSettings.getInstance().getCashiers().find( task.result.getRef( "OperatorId" ) );

            return CashMovements.create( dataRequest, task.result, cs );

        } catch( Exception ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu wpłaty/wypłaty", ex );
            throw new StorageException( "Błąd podczas odczytu wpłaty/wypłaty", ex );
        }
    }

    @Override
    public CashMovementDetails readCashMovementDetails( ProductRef2 gateRef )
        throws StorageException
    {
        // The cashier is found from the OperatorId ref and set on the document after it is built;
        // the catch of Exception wraps every failure, including one in that lookup.
        try
        {
            Callback c = AppContext.createConnection();
            ReadCashMovementDetailsTask task = new ReadCashMovementDetailsTask( this, gateRef, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();
            if( task.error != null )
                throw task.error;
            Cashier cs = AppSettings.getInstance().getCashiers().find( task.result.getRef( "OperatorId" ) );

            CashMovementDocument result = CashMovementDocuments.create( task.result );
            result.setCashier( cs );
            return result;

        } catch( Exception ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu wpłaty/wypłaty", ex );
            throw new StorageException( "Błąd podczas odczytu wpłaty/wypłaty", ex );
        }
    }

    @Override
    public DatePeriod readLastReceiptUpdate( ProductRef2 sourceRef )
        throws StorageException
    {
        // Reads when the receipt named by sourceRef was last updated and returns it through
        // getResult after the error check.
        try
        {
            Callback c = AppContext.createConnection();
            ReadLastReceiptUpdateTask task = new ReadLastReceiptUpdateTask( this, sourceRef, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;
            return task.getResult();

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu czasu ostatniej aktualizacji paragonu", ex );
            throw new StorageException( "Błąd podczas odczytu ostatniej aktualizacji paragonu", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu ostatniej aktualizacji paragonu", iex );
            throw new StorageException( "Błąd podczas odczytu ostatniej aktualizacji paragonu", "", iex );
        }
    }

    @Override
    public void setOrderStatus( ProductRef2 orderGate, int orderActive )
        throws StorageException
    {
        // Passes orderActive unchanged to the task; the two catch clauses build their
        // StorageException with different constructors.
        try
        {
            Callback c = AppContext.createConnection();
            SetOrderStatusTask task = new SetOrderStatusTask( this, orderGate, orderActive, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zmiany statusu dokumentu zamówienia", ex );
            throw new StorageException( "Błąd podczas zmiany statusu dokumentu zamówienia", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zmiany statusu dokumentu zamówienia", iex );
            throw new StorageException( "Błąd podczas zmiany statusu dokumentu zamówienia", "", iex );
        }
    }

    @Override
    public void clearEditFlag( ProductRef2 orderGate )
        throws StorageException
    {
        // Clears the edit flag of the order referenced by orderGate; nothing is returned.
        try
        {
            Callback c = AppContext.createConnection();
            ClearEditFlagTask task = new ClearEditFlagTask( this, orderGate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas kasowania flagi edycji w Bonowniku", ex );
            throw new StorageException( "Błąd podczas kasowania flagi edycji w Bonowniku", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas kasowania flagi edycji w Bonowniku", iex );
            throw new StorageException( "Błąd podczas kasowania flagi edycji w Bonowniku", "", iex );
        }
    }

    @Override
    public boolean readEditFlag( final ProductRef2 orderGate )
        throws StorageException
    {
        // Reads the edit flag of the order referenced by orderGate and returns it through
        // getResult after the error check.
        try
        {
            Callback c = AppContext.createConnection();
            ReadEditFlagTask task = new ReadEditFlagTask( this, orderGate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.getResult();

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu flagi edycji w Bonowniku", ex );
            throw new StorageException( "Błąd podczas odczytu flagi edycji w Bonowniku", "", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu flagi edycji w Bonowniku", iex );
            throw new StorageException( "Błąd podczas odczytu flagi edycji w Bonowniku", "", iex );
        }
    }

    @Override
    public ResultList listDocumentsSimple(
        final int[] inputDocumentTypes,
        final DatePeriod dateFrom, final DatePeriod dateTo,
        final RecordAction listOption,
        final ReceiptFilter filter )
    {
        // Declares no exception: both failure kinds are logged with a message from Messages'
        // bundle and turned into a null result, which callers must check for.
        try
        {
            Callback c = AppContext.createConnection();
            ListDocumentsSimpleTask task = new ListDocumentsSimpleTask( this,
                inputDocumentTypes, dateFrom, dateTo,
                c, listOption, filter );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;
        } catch( ServiceException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, Messages.getBundle().getString( "TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow" ), ex );
            return null;
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, Messages.getBundle().getString( "TMiniMarketDatabase.Wystapil_blad_podczas_odczytu_listy_dokumentow" ), iex );
            return null;
        }
    }

    @Override
    public boolean hasDocumentsBeforeDate( final int type,
        final ProductRef2 gateId, final DatePeriod closeDate )
        throws StorageException
    {
        // Returns the task's boolean answering whether documents of the given type exist for
        // gateId before closeDate.
        try
        {
            Callback c = AppContext.createConnection();
            HasDocumentsBeforeDateTask task = new HasDocumentsBeforeDateTask( this, type, gateId, closeDate, c );
            Thread th = new Thread( task );
            th.start();
            c.waitForCompletion();

            if( task.error != null )
                throw task.error;

            return task.result;

        } catch( DatabaseException ex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Bład podczas sprawdzania istnienia dokumentów z przed daty", ex );
            throw new StorageException( "Bład podczas sprawdzania istnienia dokumentów z przed daty", ex );
        } catch( InterruptedOperationException iex )
        {
            AppContext.getLogger().log( Level.SEVERE, "Bład podczas sprawdzania istnienia dokumentów z przed daty", iex );
            throw new StorageException( "Bład podczas sprawdzania istnienia dokumentów z przed daty", iex );
        }
    }

    /**
     * Przekazuje dowolny wyjątek dalej bez deklarowania go w sygnaturze.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown )
        throws T
    {
        // The cast to T is erased at runtime, so it checks nothing and the original Throwable is
        // thrown as is; at the call site T is inferred as an unchecked type, which lets the
        // compiler accept a checked exception leaving a method that does not declare it.
        throw (T) thrown;
    }

}
