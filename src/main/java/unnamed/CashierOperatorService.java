/*
 * Gives the POS access to cashier and operator accounts: lookups by identifier or card code are
 * answered from an in-memory CashierList, and most database operations follow one pattern. A
 * method creates a Callback with AppContext.createConnection, builds a task holding this service
 * and that callback, starts the task on a new Thread, waits on the callback, then rethrows the
 * task's error field or returns its result field. DatabaseException and
 * InterruptedOperationException are logged and rewrapped into the exception each interface method
 * declares. mapOperation turns a privilege into the ControlledOperation saved with an
 * authorisation, and two private helpers build and adjust a shift report map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.main.ApplicationMode;
import pl.com.galnolix.pcpos7.application.main.AutoClearingType;
import pl.com.galnolix.pcpos7.application.main.CashierTotals;
import pl.com.galnolix.pcpos7.application.main.ControlledOperations;
import pl.com.galnolix.pcpos7.application.main.PosApplication;
import pl.com.galnolix.pcpos7.application.main.PrivilegeController;
import pl.com.galnolix.pos72db.OperatorField;

/**
 * Dostęp do informacji o operatorach i kasjerach
 */
public class CashierOperatorService implements CashierService
{
    /**
     * Data-access layer called directly on the caller's thread, without a task or callback, for
     * listener registration, the permission check, profile reads, operator loading and the
     * connection state. It is set once in the constructor and is not null-checked afterwards, so a
     * null here surfaces as NullPointerException in those methods.
     */
    DataAccess2 dataAccess = null;
    /**
     * Source of the currency and payment-form services handed to the shift-data, close-shift and
     * log-out tasks and to the shift report parser. It is read only through getCurrencyService and
     * getPaymentFormService, so it must be non-null before any of those methods run.
     */
    AppContext context = null;
    /**
     * Passed to DeviceManager when the cashier list is created; the database methods below do not
     * submit work to it and start their own Thread each time instead.
     */
    ExecutorService executor;
    /**
     * Cached cashier list read by findCashier, findCashierByCode and getCashiers and reloaded by
     * flushBuffers. applyChanges reaches it while holding this service's lock, but the lookups and
     * flushBuffers take no lock of their own.
     */
    CashierList cashiers = null;

    public CashierOperatorService( DataAccess2 da, AppContext c, ExecutorService e )
    {
        dataAccess = da;
        context = c;
        executor = e;
        // The constructor only creates the list and does not load any operators into it;
        // flushBuffers is the method here that calls cashiers.load, so the lookups see only what
        // has been loaded into the list.
        cashiers = DeviceManager.createCashierList( executor, AppContext.getLogger() );
    }

    public void refresh()
    {
        // refresh does no reading itself: it delegates to reloadCashiers, which registers a
        // listener and returns, so when the list is actually reloaded depends on that listener and
        // on dataAccess.
        reloadCashiers();
    }

    /**
     * Odczyt konta operatora o zadanym identyfikatorze
     *
     * @param cashierId
     * @return
     * @throws ProductLookupException W wypadku problemów z odczytem
     */
    @Override
    public Cashier readOperator( ProductRef2 cashierId ) throws ProductLookupException
    {
        // The cached list is tried first. A hit returns the cached Cashier instance itself, the
        // same object findCashier hands out, so a caller that changes it changes the entry other
        // lookups see.
        Cashier cashier = findCashier( cashierId );
        if( cashier != null )
        {
            return cashier;
        }

        try
        {
            // Only a cache miss reaches the database. The converted Cashier is returned to the
            // caller but not added to the cashiers list, so repeated reads of the same missing id
            // each start a new thread and wait again.
            final Callback connection = AppContext.createConnection();
            final ReadOperatorTask task = new ReadOperatorTask( this, cashierId, connection );
            // One new Thread per call instead of the executor field; because the current thread
            // then waits on the callback, the read is synchronous for whoever calls readOperator.
            new Thread( task ).start();
            // The task's error and result fields are read only after this wait returns; reading
            // them earlier would race the worker thread that fills them in.
            connection.waitForCompletion();

            if( task.error != null )
            {
                // A failure inside the worker is handed back through the error field and rethrown
                // here, so the catch blocks below log and wrap it exactly as if it had been raised
                // on this thread.
                throw task.error;
            }

            // DeviceManager.toCashier turns the task's raw result into the Cashier returned to the
            // caller; this line runs only when the task reported no error.
            return DeviceManager.toCashier( task.result );
        }
        catch( DatabaseException e )
        {
            // Database errors and an interrupted wait are both logged at SEVERE and surfaced as
            // ProductLookupException with the original exception as cause, the single checked
            // exception this method declares.
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
    }

    /**
     * Zapis konta operatora
     *
     * @param cashier
     * @throws StorageException
     */
    @Override
    public void writeOperator( Cashier cashier ) throws StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // cashier.toRecord() is evaluated before the thread starts, so a RecordException from
            // that conversion is thrown on the calling thread and reaches the RecordException
            // catch below without any worker having run.
            final SaveOperatorTask task = new SaveOperatorTask( this, cashier.toRecord(), connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            // A save error reported by the task is rethrown here and skips the update below, so on
            // failure the caller's Cashier keeps the state it had before the call.
            if( task.error != null )
            {
                throw task.error;
            }

            // The record returned by the save is merged back into the caller's object with
            // cashier.update, so after a successful call the Cashier reflects the saved record; a
            // RecordException from this merge also ends in StorageException.
            cashier.update( task.result );
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu operatora", e );
            // Only the DatabaseException branch passes separate details as the second
            // StorageException argument; the RecordException and interruption branches pass the
            // message in both places.
            throw new StorageException( e.getMessage(), e.getDetails(), e );
        }
        catch( RecordException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu operatora", e );
            throw new StorageException( e.getMessage(), e.getMessage(), e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu operatora", e );
            throw new StorageException( e.getMessage(), e.getMessage(), e );
        }
    }

    @Override
    public synchronized void applyChanges( final Callback callback )
    {
        // The synchronized modifier makes concurrent applyChanges calls reach the cashier list one
        // at a time; the callback is forwarded untouched and this method itself returns nothing.
        cashiers.applyChanges( callback );
    }

    /**
     * Usunięcie konta operatora
     *
     * @param cashierId
     * @throws StorageException
     */
    @Override
    public void deleteOperator( ProductRef2 cashierId ) throws StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // Deletion is done only through the task; the cashiers list is not changed here, so
            // findCashier and findCashierByCode keep answering from whatever the list holds until
            // it is loaded again.
            final DeleteOperatorTask task = new DeleteOperatorTask( this, cashierId, connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                // An error reported by the task is rethrown so the catches below can log it; with
                // no error the method simply returns, which is the only success signal a caller
                // gets.
                throw task.error;
            }
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas usuwania operatora", e );
            // Both failure kinds become StorageException with the original message, an empty
            // details string and the original exception as cause.
            throw new StorageException( e.getMessage(), "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas usuwania operatora", e );
            throw new StorageException( e.getMessage(), "", e );
        }
    }

    @Override
    public CashierCollection getCashiers()
    {
        // The collection is built from the live list by DeviceManager on every call; this service
        // keeps no copy of the result.
        return DeviceManager.toCashierCollection( cashiers );
    }

    private void reloadCashiers()
    {
        // The listener gets a reference to this service; registering it with dataAccess is the
        // entire effect of refresh.
        dataAccess.addListener( new ReloadCashiersTask( this ) );
    }

    @Override
    public boolean hasOperatorPermission()
    {
        // Permission here is only whether the data-access layer accepts the OPERATOR data type; no
        // check against a particular cashier is made.
        return dataAccess.acceptsType( DataType.OPERATOR );
    }

    @Override
    public CashierChangeListener newChangeListener()
    {
        // Every call builds a new listener bound to this service; nothing in this class keeps or
        // reuses the instances it hands out.
        return new CashierChangeListenerImpl( this );
    }

    @Override
    public CashierProfile readCashierProfile( ProductRef2 operatorId ) throws DatabaseException,
        ConfigException
    {
        // Read directly through dataAccess on the calling thread, with no task or callback, and
        // its DatabaseException and ConfigException propagate unchanged.
        return dataAccess.readCashierProfile( operatorId );
    }

    /**
     * Odczyt danych operatora na podstawie kodu karty kasjerskiej
     *
     * @param cardCode
     * @return
     * @throws ProductLookupException
     */
    @Override
    public Cashier findCashierByCode( String cardCode ) throws ProductLookupException
    {
        // Linear scan of the cached list in index order. The first cashier whose card code
        // compares equal wins, so if two cashiers share a card code the one at the lower index is
        // always returned.
        for( int i = 0; i < cashiers.size(); i++ )
        {
            Cashier operator = cashiers.get( i );

            try
            {
                // A cashier whose getCardCode throws CardCodeException falls into the empty catch
                // below and the scan simply moves on to the next index.
                if( operator.getCardCode().compareTo( cardCode ) != 0 )
                {
                    continue;
                }

                // A match is returned as copy(true) rather than as the cached instance that
                // findCashier returns; the meaning of the true argument is defined by Cashier.
                return operator.copy( true );
            }
            catch( CardCodeException e )
            {

            }
        }

        // Reached when no entry matches, including an empty list; this lookup reports absence with
        // ProductLookupException, whereas findCashier returns null.
        throw new ProductLookupException( "Kasjer o podanym kodzie karty nie został znaleziony" );
    }

    // Znajdź obiekt kasjera na podstawie identyfiaktora operatora
    public Cashier findCashier( ProductRef2 operatorId )
    {
        // Same linear scan, keyed on the operator identifier. Results come from the cache only:
        // there is no database fallback here, which readOperator adds on top of this method.
        for( int i = 0; i < cashiers.size(); i++ )
        {
            Cashier cashier = cashiers.get( i );
            try
            {
                // compareTo decides equality, so a match is any id comparing as 0 to operatorId. A
                // RecordException from getId only prints a stack trace, and the scan goes on, so
                // that entry can never be the match.
                if( cashier.getId().compareTo( operatorId ) != 0 )
                {
                    continue;
                }
                // The cached object itself is returned, not a copy, so callers share it with the
                // list and with readOperator.
                return cashier;
            }
            catch( RecordException ex )
            {
                ex.printStackTrace();
            }
        }
        // null signals that no entry matched, including when the list is empty; readOperator
        // relies on this null to decide to query the database.
        return null;
    }

    /**
     * Zapis autoryzacji kasjera
     *
     * @param operation
     * @param cashierId
     * @param password
     */
    @Override
    public void saveAuthorisation( final OperationRight operation, final ProductRef2 cashierId,
        final String password )
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // mapOperation runs on the calling thread before the worker starts. An operation with
            // no mapping throws a plain Exception here, so no thread is started and the final
            // catch only logs it.
            SaveAuthorisationTask task = new SaveAuthorisationTask( this, mapOperation( operation ),
                cashierId, password, connection );
            new Thread( task ).start();
            // As in the other methods, the task's error field is checked only after this wait
            // returns, so the worker has finished writing it.
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }
        }
        catch( DatabaseException e )
        {
            // No exception leaves this method: database failures, interruption and the
            // unknown-operation Exception from mapOperation are all only logged at SEVERE, so a
            // caller cannot tell from the call whether the authorisation was stored.
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu operacji autoryzacji", e );
        }
        catch( Exception e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zapisu operacji autoryzacji", e );
        }
    }

    /**
     * Tests the operation against each known constant in a fixed order and returns the first
     * branch whose matches succeeds, so the earlier branch wins whenever two constants would
     * match. For example an operation matching PrivilegeController.cashOutAction fails the card
     * refund, card sale, shift close, cash in and cash checking tests and returns CashOut at the
     * sixth. The constants come from PrivilegeController first and ControlledOperations later; an
     * operation no branch accepts ends in the Exception at the bottom.
     */
    private ControlledOperation mapOperation( OperationRight operation ) throws Exception
    {
        // The first group tests the PrivilegeController action constants covering card payments,
        // cash movements, discounts, fiscal reports, item changes, the drawer, receipts and
        // customers.
        if( operation.matches( PrivilegeController.cardRefundAction ) )
        {
            return ControlledOperation.CardRefund;
        }
        else if( operation.matches( PrivilegeController.cardSaleAction ) )
        {
            return ControlledOperation.CardSale;
        }
        else if( operation.matches( PrivilegeController.cashierShiftCloseAction ) )
        {
            return ControlledOperation.CashierShiftClose;
        }
        else if( operation.matches( PrivilegeController.cashInAction ) )
        {
            return ControlledOperation.CashIn;
        }
        else if( operation.matches( PrivilegeController.cashCheckingAction ) )
        {
            return ControlledOperation.CashChecking;
        }
        else if( operation.matches( PrivilegeController.cashOutAction ) )
        {
            return ControlledOperation.CashOut;
        }
        else if( operation.matches( PrivilegeController.discountItemAnyValueAction ) )
        {
            return ControlledOperation.DiscountItemAnyValue;
        }
        else if( operation.matches( PrivilegeController.discountItemDefinedValueAction ) )
        {
            return ControlledOperation.DiscountItemDefinedValue;
        }
        else if( operation.matches( PrivilegeController.discountReceiptAnyValueAction ) )
        {
            return ControlledOperation.DiscountReceiptAnyValue;
        }
        else if( operation.matches( PrivilegeController.discountReceiptDefinedValueAction ) )
        {
            return ControlledOperation.DiscountReceiptDefinedValue;
        }
        else if( operation.matches( PrivilegeController.fiscalDailyReportAction ) )
        {
            return ControlledOperation.FiscalDailyReport;
        }
        else if( operation.matches( PrivilegeController.fiscalPeriodReportAction ) )
        {
            return ControlledOperation.FiscalPeriodReport;
        }
        else if( operation.matches( PrivilegeController.itemPriceChangeAction ) )
        {
            return ControlledOperation.ItemPriceChange;
        }
        else if( operation.matches( PrivilegeController.itemValueChangeAction ) )
        {
            return ControlledOperation.ItemValueChange;
        }
        else if( operation.matches( PrivilegeController.openDrawerAction ) )
        {
            return ControlledOperation.OpenDrawerAuthorisation;
        }
        else if( operation.matches( PrivilegeController.openDrawerOnReceiptFinishAction ) )
        {
            return ControlledOperation.OpenDrawerOnReceiptFinish;
        }
        else if( operation.matches( PrivilegeController.programExitAction ) )
        {
            return ControlledOperation.ProgramExit;
        }
        else if( operation.matches( PrivilegeController.receiptCancelAction ) )
        {
            return ControlledOperation.ReceiptCancel;
        }
        else if( operation.matches( PrivilegeController.salesAction ) )
        {
            return ControlledOperation.Sales;
        }
        else if( operation.matches( PrivilegeController.stornoAnyItemAction ) )
        {
            return ControlledOperation.StornoAnyItem;
        }
        else if( operation.matches( PrivilegeController.stornoLastItemAction ) )
        {
            return ControlledOperation.StornoLastItem;
        }
        else if( operation.matches( PrivilegeController.inventoryAction ) )
        {
            return ControlledOperation.Inventory;
        }
        else if( operation.matches( PrivilegeController.databaseReportsAction ) )
        {
            return ControlledOperation.DatabaseReports;
        }
        else if( operation.matches( PrivilegeController.receiptRefundAction ) )
        {
            return ControlledOperation.ReceiptRefund;
        }
        else if( operation.matches( PrivilegeController.receiptInvoiceAction ) )
        {
            return ControlledOperation.ReceiptInvoice;
        }
        else if( operation.matches( PrivilegeController.customerEditAction ) )
        {
            return ControlledOperation.CustomerEdit;
        }
        else if( operation.matches( PrivilegeController.customerDeleteAction ) )
        {
            return ControlledOperation.CustomerDelete;
        }
        else if( operation.matches( PrivilegeController.reprintShiftReportAction ) )
        {
            return ControlledOperation.ReprintShiftReport;
        }

        else if( operation.matches( PrivilegeController.petrolFreeDispenserAction ) )
        {
            return ControlledOperation.PetrolFreeDispenser;
        }

        else if( operation.matches( PrivilegeController.petrolForceUnlockDispenserAction ) )
        {
            return ControlledOperation.PetrolForceUnlockDispenser;
        }
        else if( operation.matches( PrivilegeController.petrolForceLockRdyDispAction ) )
        {
            return ControlledOperation.PetrolForceLockReadyDispenser;
        }
        else if( operation.matches( PrivilegeController.petrolForceLockWrkDispAction ) )
        {
            return ControlledOperation.PetrolForceLockWorkingDispenser;
        }
        else if( operation.matches( PrivilegeController.petrolChgDayNightModeAction ) )
        {
            return ControlledOperation.PetrolChangeDayNightMode;
        }
        else if( operation.matches( PrivilegeController.petrolPricesProgrAction ) )
        {
            return ControlledOperation.PetrolPricesProgramming;
        }
        else if( operation.matches( PrivilegeController.changeDateOnInvoiceAction ) )
        {
            return ControlledOperation.ChangeDateOnInvoice;
        }
        else if( operation.matches( ControlledOperations.addItemsOutsideSupplyOnInternalDelivery ) )
        {
            return ControlledOperation.AddItemsOutsideSupplyOnInternalDelivery;
        }
        else if( operation.matches( ControlledOperations.addItemsOutsideSupplyOnExternalDelivery ) )
        {
            return ControlledOperation.AddItemsOutsideSupplyOnExternalDelivery;
        }
        else if( operation.matches( ControlledOperations.breakOperation ) )
        {
            return ControlledOperation.Break;
        }
        else if( operation.matches( ControlledOperations.cashierShiftCloseWithFrozenReceipt ) )
        {
            return ControlledOperation.CashierShiftCloseWithFrozenReceipt;
        }
        else if( operation.matches( ControlledOperations.changeCustomerInvoiceVat ) )
        {
            return ControlledOperation.ChangeCustomerInvoiceVAT;
        }
        else if( operation.matches( ControlledOperations.changeCustomerInvoiceVatNew ) )
        {
            return ControlledOperation.ChangeCustomerInvoiceVATNew;
        }
        else if( operation.matches( ControlledOperations.changeCustomerOnWz ) )
        {
            return ControlledOperation.ChangeCustomerOnWZ;
        }
        else if( operation.matches( ControlledOperations.changeCustomerOnWzPetrol ) )
        {
            return ControlledOperation.ChangeCustomerOnWZPetrol;
        }
        else if( operation.matches( ControlledOperations.changeRefuelingInformationOnWzPetrol ) )
        {
            return ControlledOperation.ChangeRefuelingInformationOnWZPetrol;
        }
        else if( operation.matches( ControlledOperations.changeRefuelingInformationOnInvoiceVat ) )
        {
            return ControlledOperation.ChangeRefuelingInformationOnInvoiceVat;
        }
        else if( operation.matches( ControlledOperations.changePaymentMethodForAnyReceipt ) )
        {
            return ControlledOperation.ChangePaymentMethodForAnyReceipt;
        }
        else if( operation.matches( ControlledOperations.changePaymentMethodForLastReceipt ) )
        {
            return ControlledOperation.ChangePaymentMethodForLastReceipt;
        }
        else if( operation.matches( ControlledOperations.changeTaxPayerForReceiptInvoice ) )
        {
            return ControlledOperation.ChangeTaxPayerForReceiptInvoice;
        }
        else if( operation.matches( ControlledOperations.changeTaxPayerForInvoiceVat ) )
        {
            return ControlledOperation.ChangeTaxPayerForInvoiceVAT;
        }
        else if( operation.matches( ControlledOperations.closeSafe ) )
        {
            return ControlledOperation.CloseSafe;
        }
        else if( operation.matches( ControlledOperations.configurationButtonOnPanel ) )
        {
            return ControlledOperation.ConfigurationButtonOnPanel;
        }
        else if( operation.matches( ControlledOperations.contractList ) )
        {
            return ControlledOperation.ContractList;
        }
        else if( operation.matches( ControlledOperations.customerCardAdd ) )
        {
            return ControlledOperation.CustomerCardAdd;
        }
        else if( operation.matches( PrivilegeController.customerAddAction ) )
        {
            return ControlledOperation.CustomerAdd;
        }
        else if( operation.matches( ControlledOperations.customerPercentDiscount ) )
        {
            return ControlledOperation.CustomerPercentDiscount;
        }
        else if( operation.matches( ControlledOperations.disabledRuleOnPcm ) )
        {
            return ControlledOperation.DisabledRuleOnPCM;
        }
        else if( operation.matches( ControlledOperations.editOrderFromCustomerStatus ) )
        {
            return ControlledOperation.EditOrderFromCustomerStatus;
        }
        else if( operation.matches( ControlledOperations.editPriceFieldPackageRotation ) )
        {
            return ControlledOperation.EditPriceFieldPackageRotation;
        }
        else if( operation.matches( ControlledOperations.editPriceFieldProductShiftDocument ) )
        {
            return ControlledOperation.EditPriceFieldProductShiftDocument;
        }
        else if( operation.matches( ControlledOperations.editPriceFieldsOnExternalDelivery ) )
        {
            return ControlledOperation.EditPriceFieldsOnExternalDelivery;
        }
        else if( operation.matches( ControlledOperations.editPriceFieldWydanieZewnetrzne ) )
        {
            return ControlledOperation.EditPriceFieldWydanieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.editPriceFieldZamowienieZewnetrzne ) )
        {
            return ControlledOperation.EditPriceFieldZamowienieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.editReclamationState ) )
        {
            return ControlledOperation.EditReclamationState;
        }
        else if( operation.matches( ControlledOperations.exportDataCataloguer ) )
        {
            return ControlledOperation.ExportDataCataloguer;
        }
        else if( operation.matches( ControlledOperations.externalDeliveryContractedPriceChange ) )
        {
            return ControlledOperation.ExternalDeliveryContractedPriceChange;
        }
        else if( operation.matches( ControlledOperations.externalDeliveryCorrection ) )
        {
            return ControlledOperation.ExternalDeliveryCorrection;
        }
        else if( operation.matches( ControlledOperations.externalDeliveryCorrectionAcceptiation ) )
        {
            return ControlledOperation.ExternalDeliveryCorrectionAcceptiation;
        }
        else if( operation.matches( ControlledOperations.externalDeliveryCorrectionList ) )
        {
            return ControlledOperation.ExternalDeliveryCorrectionList;
        }
        else if( operation.equals( ControlledOperations.externalDeliveryList ) )
        {
            return ControlledOperation.ExternalDeliveryList;
        }
        else if( operation.matches( ControlledOperations.externalDeliveryProductOutOfContract ) )
        {
            return ControlledOperation.ExternalDeliveryProductOutOfContract;
        }
        else if( operation.matches( ControlledOperations.externalOrderContractedPriceChange ) )
        {
            return ControlledOperation.ExternalOrderContractedPriceChange;
        }
        else if( operation.matches( ControlledOperations.externalOrderProductOutOfContract ) )
        {
            return ControlledOperation.ExternalOrderProductOutOfContract;
        }
        else if( operation.matches( ControlledOperations.forceReloadInventories ) )
        {
            return ControlledOperation.ForceReloadInventories;
        }
        else if( operation.matches( ControlledOperations.formulaDeliveryList ) )
        {
            return ControlledOperation.FormulaDeliveryList;
        }
        else if( operation.matches( ControlledOperations.informNewExternalDelivery ) )
        {
            return ControlledOperation.InformNewExternalDelivery;
        }
        else if( operation.matches( ControlledOperations.generateCouponPcl ) )
        {
            return ControlledOperation.GenerateCouponPcl;
        }
        else if( operation.matches( ControlledOperations.informNewInternalDelivery ) )
        {
            return ControlledOperation.InformNewInternalDelivery;
        }
        else if( operation.matches( ControlledOperations.internalDeliveryCorrection ) )
        {
            return ControlledOperation.InternalDeliveryCorrection;
        }
        else if( operation.matches( ControlledOperations.internalDeliveryCorrectionList ) )
        {
            return ControlledOperation.InternalDeliveryCorrectionList;
        }
        else if( operation.matches( ControlledOperations.internalDeliveryList ) )
        {
            return ControlledOperation.InternalDeliveryList;
        }
        else if( operation.matches( ControlledOperations.internalIssueList ) )
        {
            return ControlledOperation.InternalIssueList;
        }
        else if( operation.matches( ControlledOperations.internalOrderAcceptation ) )
        {
            return ControlledOperation.InternalOrderAcceptation;
        }
        else if( operation.matches( ControlledOperations.internalOrderList ) )
        {
            return ControlledOperation.InternalOrderList;
        }
        else if( operation.matches( ControlledOperations.inventoryAcceptation ) )
        {
            return ControlledOperation.InventoryAcceptation;
        }
        else if( operation.matches( ControlledOperations.inventoryAnalise ) )
        {
            return ControlledOperation.InventoryAnalise;
        }
        else if( operation.matches( ControlledOperations.inventoryList ) )
        {
            return ControlledOperation.InventoryList;
        }
        else if( operation.matches( ControlledOperations.invoiceForReceipt ) )
        {
            return ControlledOperation.InvoiceForReceipt;
        }
        else if( operation.matches( ControlledOperations.itemQuantityChange ) )
        {
            return ControlledOperation.ItemQuantityChange;
        }
        else if( operation.matches( ControlledOperations.itemZeroValueOnReceiptAllowed ) )
        {
            return ControlledOperation.ItemZeroValueOnReceiptAllowed;
        }
        else if( operation.matches( ControlledOperations.kasowaniePoprzezKodKreskowy ) )
        {
            return ControlledOperation.KasowaniePoprzezKodKreskowy;
        }
        else if( operation.matches( ControlledOperations.labelScales ) )
        {
            return ControlledOperation.LabelScales;
        }
        else if( operation.matches( ControlledOperations.listaFakturDoParagonow ) )
        {
            return ControlledOperation.ListaFakturDoParagonow;
        }
        else if( operation.matches( ControlledOperations.listaFakturDoZwrotow ) )
        {
            return ControlledOperation.ListaFakturDoZwrotow;
        }
        else if( operation.matches( ControlledOperations.listaFakturVat ) )
        {
            return ControlledOperation.ListaFakturVAT;
        }
        else if( operation.matches( ControlledOperations.listaParagonow ) )
        {
            return ControlledOperation.ListaParagonow;
        }
        else if( operation.matches( ControlledOperations.listaPw ) )
        {
            return ControlledOperation.ListaPw;
        }
        else if( operation.matches( ControlledOperations.listaRw ) )
        {
            return ControlledOperation.ListaRw;
        }
        else if( operation.matches( ControlledOperations.listaRaportowDobowych ) )
        {
            return ControlledOperation.ListaRaportowDobowych;
        }
        else if( operation.matches( ControlledOperations.listaRwParagonowych ) )
        {
            return ControlledOperation.ListaRwParagonowych;
        }
        else if( operation.matches( ControlledOperations.listaWz ) )
        {
            return ControlledOperation.ListaWz;
        }
        else if( operation.matches( ControlledOperations.listaWzParagonowych ) )
        {
            return ControlledOperation.ListaWzParagonowych;
        }
        else if( operation.matches( ControlledOperations.listaZbiorczaDokumentow ) )
        {
            return ControlledOperation.ListaZbiorczaDokumentow;
        }
        else if( operation.matches( ControlledOperations.listaZwrotowDoParagonow ) )
        {
            return ControlledOperation.ListaZwrotowDoParagonow;
        }
        else if( operation.matches( ControlledOperations.listaWplatWyplat ) )
        {
            return ControlledOperation.ListaWplatWyplat;
        }
        else if( operation.matches( ControlledOperations.markupItemAnyValue ) )
        {
            return ControlledOperation.MarkupItemAnyValue;
        }
        else if( operation.matches( ControlledOperations.markupItemDefinedValue ) )
        {
            return ControlledOperation.MarkupItemDefinedValue;
        }
        else if( operation.matches( ControlledOperations.markupReceiptAnyValue ) )
        {
            return ControlledOperation.MarkupReceiptAnyValue;
        }
        else if( operation.matches( ControlledOperations.markupReceiptDefinedValue ) )
        {
            return ControlledOperation.MarkupReceiptDefinedValue;
        }
        else if( operation.matches( ControlledOperations.minimarketTab ) )
        {
            return ControlledOperation.MinimarketTab;
        }
        else if( operation.matches( ControlledOperations.moveOtherOperatorsReceipts ) )
        {
            return ControlledOperation.MoveOtherOperatorsReceipts;
        }
        else if( operation.matches( ControlledOperations.mPlatformRuleList ) )
        {
            return ControlledOperation.MPlatformRuleList;
        }
        else if( operation.matches( ControlledOperations.newExternalDelivery ) )
        {
            return ControlledOperation.NewExternalDelivery;
        }
        else if( operation.matches( ControlledOperations.newExternalDeliveryCorrection ) )
        {
            return ControlledOperation.NewExternalDeliveryCorrection;
        }
        else if( operation.matches( ControlledOperations.newFormulaDelivery ) )
        {
            return ControlledOperation.NewFormulaDelivery;
        }
        else if( operation.matches( ControlledOperations.newInternalDelivery ) )
        {
            return ControlledOperation.NewInternalDelivery;
        }
        else if( operation.matches( ControlledOperations.newInternalIssue ) )
        {
            return ControlledOperation.NewInternalIssue;
        }
        else if( operation.matches( ControlledOperations.newInternalOrder ) )
        {
            return ControlledOperation.NewInternalOrder;
        }
        else if( operation.matches( ControlledOperations.newInventory ) )
        {
            return ControlledOperation.NewInventory;
        }
        else if( operation.matches( ControlledOperations.newObrotOpakowaniami ) )
        {
            return ControlledOperation.NewObrotOpakowaniami;
        }
        else if( operation.matches( ControlledOperations.newPrzesuniecieTowarowPrzecenionych ) )
        {
            return ControlledOperation.NewPrzesuniecieTowarowPrzecenionych;
        }
        else if( operation.matches( ControlledOperations.newReclamation ) )
        {
            return ControlledOperation.NewReclamation;
        }
        else if( operation.matches( ControlledOperations.newWaste ) )
        {
            return ControlledOperation.NewWaste;
        }
        else if( operation.matches( ControlledOperations.newWydanieZewnetrzne ) )
        {
            return ControlledOperation.NewWydanieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.newZamowienieZewnetrzne ) )
        {
            return ControlledOperation.NewZamowienieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.newZwrotDoDostawcy ) )
        {
            return ControlledOperation.NewZwrotDoDostawcy;
        }
        else if( operation.matches( ControlledOperations.newZwrotDoDostawyWewnetrznej ) )
        {
            return ControlledOperation.NewZwrotDoDostawyWewnetrznej;
        }
        else if( operation.matches( ControlledOperations.notifyPendingDocument ) )
        {
            return ControlledOperation.NotifyPendingDocument;
        }
        else if( operation.matches( ControlledOperations.obrotOpakowanimiList ) )
        {
            return ControlledOperation.ObrotOpakowanimiList;
        }
        else if( operation.matches( ControlledOperations.openSafe ) )
        {
            return ControlledOperation.OpenSafe;
        }
        else if( operation.matches( ControlledOperations.operator ) )
        {
            return ControlledOperation.Operator;
        }
        else if( operation.equals( ControlledOperations.orderFromCustomerList ) )
        {
            return ControlledOperation.OrderFromCustomerList;
        }
        else if( operation.matches( ControlledOperations.panelsChangeDesign ) )
        {
            return ControlledOperation.PanelsChangeDesign;
        }
        else if( operation.matches( ControlledOperations.pclRuleList ) )
        {
            return ControlledOperation.PclRuleList;
        }
        else if( operation.matches( ControlledOperations.pclIdentifactionCustomerByPhoneNumber ) )
        {
            return ControlledOperation.PclIdentifactionCustomerByPhoneNumber;
        }
        else if( operation.matches( ControlledOperations.petrolSaveDocumentSs ) )
        {
            return ControlledOperation.PetrolSaveDocumentSS;
        }
        else if( operation.matches( ControlledOperations.pricePlanList ) )
        {
            return ControlledOperation.PricePlanList;
        }
        else if( operation.matches( ControlledOperations.productDelete ) )
        {
            return ControlledOperation.ProductDelete;
        }
        else if( operation.matches( ControlledOperations.printPreliminaryBill ) )
        {
            return ControlledOperation.PrintPreliminaryBill;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldFormulaDelivery ) )
        {
            return ControlledOperation.PrintPriceFieldFormulaDelivery;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldInternalDelivery ) )
        {
            return ControlledOperation.PrintPriceFieldInternalDelivery;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldInternalIssue ) )
        {
            return ControlledOperation.PrintPriceFieldInternalIssue;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldInternalOrder ) )
        {
            return ControlledOperation.PrintPriceFieldInternalOrder;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldInventory ) )
        {
            return ControlledOperation.PrintPriceFieldInventory;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldOrderFromCustomer ) )
        {
            return ControlledOperation.PrintPriceFieldOrderFromCustomer;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldPackageRotation ) )
        {
            return ControlledOperation.PrintPriceFieldPackageRotation;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldProductShiftDocument ) )
        {
            return ControlledOperation.PrintPriceFieldProductShiftDocument;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldsOnExternalDelivery ) )
        {
            return ControlledOperation.PrintPriceFieldsOnExternalDelivery;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldWaste ) )
        {
            return ControlledOperation.PrintPriceFieldWaste;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldWydanieZewnetrzne ) )
        {
            return ControlledOperation.PrintPriceFieldWydanieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.printPriceFieldZamowienieZewnetrzne ) )
        {
            return ControlledOperation.PrintPriceFieldZamowienieZewnetrzne;
        }

        else if( operation.matches( ControlledOperations.przesuniecieTowarowPrzecenionychList ) )
        {
            return ControlledOperation.PrzesuniecieTowarowPrzecenionychList;
        }
        else if( operation.matches( ControlledOperations.quantityOfProductInStoreReaport ) )
        {
            return ControlledOperation.QuantityOfProductInStoreReaport;
        }
        else if( operation.matches( ControlledOperations.reaportTab ) )
        {
            return ControlledOperation.ReaportTab;
        }
        else if( operation.matches( ControlledOperations.receiptWeight ) )
        {
            return ControlledOperation.ReceiptWeight;
        }
        else if( operation.matches( ControlledOperations.reclamationList ) )
        {
            return ControlledOperation.ReclamationList;
        }
        else if( operation.matches( ControlledOperations.reclamationAcceptList ) )
        {
            return ControlledOperation.ReclamationAcceptList;
        }
        else if( operation.matches( ControlledOperations.reduceQuantitySentToKitchenItem ) )
        {
            return ControlledOperation.ReduceQuantitySentToKitchenItem;
        }
        else if( operation.matches( ControlledOperations.reportCashHour ) )
        {
            return ControlledOperation.ReportCashHour;
        }
        else if( operation.matches( ControlledOperations.reportProductHistory ) )
        {
            return ControlledOperation.ReportProductHistory;
        }
        else if( operation.matches( ControlledOperations.reportProductDiscountedByRulePcl ) )
        {
            return ControlledOperation.ReportProductDiscountedByRulePCL;
        }
        else if( operation.matches( ControlledOperations.reportProductDiscountedByRuleMpl ) )
        {
            return ControlledOperation.ReportProductDiscountedByRuleMpl;
        }
        else if( operation.matches( ControlledOperations.reportStatisticCashiers ) )
        {
            return ControlledOperation.ReportStatisticCashiers;
        }
        else if( operation.matches( ControlledOperations.safeAcceptation ) )
        {
            return ControlledOperation.SafeAcceptation;
        }
        else if( operation.matches( ControlledOperations.safeCheckOut ) )
        {
            return ControlledOperation.SafeCheckOut;
        }
        else if( operation.matches( ControlledOperations.safeInventory ) )
        {
            return ControlledOperation.SafeInventory;
        }
        else if( operation.matches( ControlledOperations.safeOperationHistory ) )
        {
            return ControlledOperation.SafeOperationHistory;
        }
        else if( operation.matches( ControlledOperations.safePayIn ) )
        {
            return ControlledOperation.SafePayIn;
        }
        else if( operation.matches( ControlledOperations.safePayOut ) )
        {
            return ControlledOperation.SafePayOut;
        }
        else if( operation.matches( ControlledOperations.safeRelease ) )
        {
            return ControlledOperation.SafeRelease;
        }
        else if( operation.matches( ControlledOperations.saleFuelOutsideDispenser ) )
        {
            return ControlledOperation.SaleFuelOutsideDispenser;
        }
        else if( operation.matches( ControlledOperations.selfServiceServiceButtons ) )
        {
            return ControlledOperation.SelfServiceServiceButtons;
        }
        else if( operation.matches( ControlledOperations.selfServiceSaleConcessionProduct ) )
        {
            return ControlledOperation.SelfServiceSaleConcessionProduct;
        }
        else if( operation.matches( ControlledOperations.selfServiceTurnOnOffWorkMode ) )
        {
            return ControlledOperation.SelfServiceTurnOnOffWorkMode;
        }
        else if( operation.matches( ControlledOperations.selfServiceTurnOffBlockadeMaxUniqueProduct ) )
        {
            return ControlledOperation.SelfServiceTurnOffBlockadeMaxUniqueProduct;
        }
        else if( operation.matches( ControlledOperations.sellReaport ) )
        {
            return ControlledOperation.SellReaport;
        }
        else if( operation.matches( ControlledOperations.setPriceLevel ) )
        {
            return ControlledOperation.SetPriceLevel;
        }
        else if( operation.matches( ControlledOperations.showLotViewer ) )
        {
            return ControlledOperation.ShowLotViewer;
        }
        else if( operation.matches( ControlledOperations.showLotViewerFromProductList ) )
        {
            return ControlledOperation.ShowLotViewerFromProductList;
        }
        else if( operation.matches( ControlledOperations.showFrozenReceiptsFromOtherOperators ) )
        {
            return ControlledOperation.ShowFrozenReceiptsFromOtherOperators;
        }
        else if( operation.matches( ControlledOperations.showMenuButton ) )
        {
            return ControlledOperation.ShowMenuButton;
        }
        else if( operation.matches( ControlledOperations.showMPlatformRuleOnReceipt ) )
        {
            return ControlledOperation.ShowMPlatformRuleOnReceipt;
        }
        else if( operation.matches( ControlledOperations.showPcLoyaltyActivateRule ) )
        {
            return ControlledOperation.ShowPCLoyaltyActivateRule;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldFormulaDelivery ) )
        {
            return ControlledOperation.ShowPriceFieldFormulaDelivery;
        }

        else if( operation.matches( ControlledOperations.showPriceFieldInternalIssue ) )
        {
            return ControlledOperation.ShowPriceFieldInternalIssue;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldInternalOrder ) )
        {
            return ControlledOperation.ShowPriceFieldInternalOrder;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldInventory ) )
        {
            return ControlledOperation.ShowPriceFieldInventory;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldInternalDelivery ) )
        {
            return ControlledOperation.ShowPriceFieldFormulaDelivery;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldOnLotViewer ) )
        {
            return ControlledOperation.ShowPriceFieldOnLotViewer;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldOnLotViewerFromProductList ) )
        {
            return ControlledOperation.ShowPriceFieldOnLotViewerFromProductList;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldOnSellReaport ) )
        {
            return ControlledOperation.ShowPriceFieldOnSellReaport;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldOrderFromCustomer ) )
        {
            return ControlledOperation.ShowPriceFieldOrderFromCustomer;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldPackageRotation ) )
        {
            return ControlledOperation.ShowPriceFieldPackageRotation;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldProductShiftDocument ) )
        {
            return ControlledOperation.ShowPriceFieldProductShiftDocument;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldWaste ) )
        {
            return ControlledOperation.ShowPriceFieldWaste;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldWhenSelectLotOnDocuments ) )
        {
            return ControlledOperation.ShowPriceFieldWhenSelectLotOnDocuments;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldWhenSelectLotOnReceipt ) )
        {
            return ControlledOperation.ShowPriceFieldWhenSelectLotOnReceipt;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldWydanieZewnetrzne ) )
        {
            return ControlledOperation.ShowPriceFieldWydanieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.showPriceFieldZamowienieZewnetrzne ) )
        {
            return ControlledOperation.ShowPriceFieldZamowienieZewnetrzne;
        }
        else if( operation.matches( ControlledOperations.stocktakingClose ) )
        {
            return ControlledOperation.StocktakingClose;
        }
        else if( operation.matches( ControlledOperations.stocktakingExportData ) )
        {
            return ControlledOperation.StocktakingExportData;
        }
        else if( operation.matches( ControlledOperations.stornoSentToKitchenItem ) )
        {
            return ControlledOperation.StornoSentToKitchenItem;
        }
        else if( operation.matches( ControlledOperations.stornoLimit ) )
        {
            return ControlledOperation.StornoLimit;
        }
        else if( operation.matches( ControlledOperations.tworzenieLuznychZwrotow ) )
        {
            return ControlledOperation.TworzenieLuznychZwrotow;
        }
        else if( operation.matches( ControlledOperations.wasteAcceptation ) )
        {
            return ControlledOperation.WasteAcceptation;
        }
        else if( operation.matches( ControlledOperations.wasteList ) )
        {
            return ControlledOperation.WasteList;
        }
        else if( operation.matches( ControlledOperations.wydanieZewnetrzneList ) )
        {
            return ControlledOperation.WydanieZewnetrzneList;
        }
        else if( operation.matches( ControlledOperations.wystawianieRw ) )
        {
            return ControlledOperation.WystawianieRW;
        }
        else if( operation.matches( ControlledOperations.wystawianieWz ) )
        {
            return ControlledOperation.WystawianieWz;
        }
        else if( operation.matches( ControlledOperations.wystawianieWzPaliwowej ) )
        {
            return ControlledOperation.WystawianieWzPaliwowej;
        }
        else if( operation.matches( ControlledOperations.wystawianieWzParagonowej ) )
        {
            return ControlledOperation.WystawianieWzParagonowej;
        }
        else if( operation.matches( ControlledOperations.wystawianieFakturyVat ) )
        {
            return ControlledOperation.WystawianieFakturyVAT;
        }
        else if( operation.matches( ControlledOperations.zamowienieZewnetrzneList ) )
        {
            return ControlledOperation.ZamowienieZewnetrzneList;
        }
        else if( operation.matches( ControlledOperations.zwrotDoDostawcyList ) )
        {
            return ControlledOperation.ZwrotDoDostawcyList;
        }
        else if( operation.matches( ControlledOperations.zwrotDoDostawyWewnetrznejList ) )
        {
            return ControlledOperation.ZwrotDoDostawyWewnetrznejList;
        }
        else if( operation.matches( ControlledOperations.payByPaymentFormInvoice ) )
        {
            return ControlledOperation.PayByPaymentFormInvoice;
        }
        else if( operation.matches( ControlledOperations.payByPaymentFormReceipt ) )
        {
            return ControlledOperation.PayByPaymentFormReceipt;
        }

        // Reached only when no branch accepted the operation. The message ends with
        // operation.getKey() so the log written by saveAuthorisation shows which privilege has no
        // mapping.
        throw new Exception( "Nieznana wartość ControlledOperations:" + operation.getKey() );
    }

    /**
     * Awaryjne wylogowywanie kasjera
     *
     * @param cashier
     * @throws StorageException
     */
    @Override
    public void forceLogout( final Cashier cashier ) throws StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // Only the cashier's id goes to the task, and the cashiers list is not changed by a
            // forced logout; the method returns normally on success and has no result to report.
            final EmergencyLogOutTask task = new EmergencyLogOutTask( this, cashier.getId(), connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                // An error set by the worker is rethrown so the catches below can log it and
                // convert it into StorageException.
                throw task.error;
            }
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas awaryjnego wylogowywwania kasjera", e );
            // Both failures become StorageException with a fixed message, an empty details string
            // and the original exception kept as cause.
            throw new StorageException( "Błąd podczas awaryjnego wylogowywwania kasjera", "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas awaryjnego wylogowywwania kasjera", e );
            throw new StorageException( "Błąd podczas awaryjnego wylogowywwania kasjera", "", e );
        }
    }

    /**
     * Czy kasjer jest zalogowany
     *
     * @param cashier
     * @throws StorageException
     */
    @Override
    public boolean isLoggedIn( final Cashier cashier ) throws StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // The answer is fetched from the database task on every call rather than from any
            // state kept in this service, so each check costs a new thread and a wait on the
            // callback.
            final IsLoggedInTask task = new IsLoggedInTask( this, cashier.getId(), connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            // The boolean comes straight from the task's result field, read only after the wait
            // has returned and no error was reported.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas sprawdzania czy kasjer jest zalogowany", e );
            throw new StorageException( "Błąd podczas sprawdzania czy kasjer jest zalogowany", "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas sprawdzania czy kasjer jest zalogowany", e );
            throw new StorageException( "Błąd podczas sprawdzania czy kasjer jest zalogowany", "", e );
        }
    }

    /**
     * Odczyt danych do rozliczenia zmiany
     *
     * @param ShiftId
     * @param SearchRange
     * @return ShiftData
     * @throws StorageException
     */
    @Override
    public ShiftData readShiftData( final ProductRef2 ShiftId, final DatePeriod SearchRange ) throws
        StorageException
    {
        try
        {
            // This form of createConnection takes a label describing the operation; most other
            // methods here use the form without arguments.
            final Callback connection
                = AppContext.createConnection( "Pc-Pos7 Pobieranie danych do rozliczenia zmiany" );
            // The task gets this service twice and the context's currency and payment-form
            // services, so context must be non-null when this runs or the call fails with
            // NullPointerException before any thread is started.
            final ReadShiftDataTask task = new ReadShiftDataTask( this, ShiftId, SearchRange,
                connection, this, context.getCurrencyService(), context.getPaymentFormService() );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            // The ShiftData is returned exactly as the task produced it; this method adds no
            // post-processing.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            // The same log and exception text is used by several cash box and shift methods below,
            // so the message alone does not identify which read failed; the cause and stack trace
            // do.
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
    }

    @Override
    public RecordList readCashBoxState( final DatePeriod range, final int groupByType ) throws
        StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // range and groupByType are forwarded to the task untouched; this method does not
            // check groupByType, so which values are accepted is decided by the task.
            final ReadCashBoxStateTask task = new ReadCashBoxStateTask( this, range, groupByType, connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            // The RecordList is handed back as returned by the task once the wait has finished and
            // no error was set.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
    }

    @Override
    public DataRecord readCloseShiftDocument( boolean isCashier ) throws ShiftCloseDocumentException,
        StorageException
    {
        try
        {
            Callback connection = AppContext.createConnection();
            // The task receives null where ReadShiftDataTask receives a shift id and a search
            // range, plus the isCashier flag last, so it works without an explicit shift or
            // period.
            final ReadCloseShiftDocumentTask task = new ReadCloseShiftDocumentTask( this, null, null,
                connection, this, context.getCurrencyService(), context.getPaymentFormService(), isCashier );
            new Thread( task ).start();
            connection.waitForCompletion();

            // Two error fields are checked in order: a general database error takes precedence,
            // and only when none is set is the task's shiftCloseError rethrown.
            if( task.error != null )
            {
                throw task.error;
            }
            else if( task.shiftCloseError != null )
            {
                throw task.shiftCloseError;
            }

            // The DataRecord is the close-shift document produced by the task; it is returned only
            // when neither error field was set.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new StorageException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( ShiftCloseDocumentException e )
        {
            // A missing close-shift document is logged at WARNING rather than SEVERE and rethrown
            // as a new exception with a fixed message and no cause, so the original details reach
            // only the log.
            AppContext.getLogger().log( Level.WARNING, "Brak dokumentu zamknięcia zmiany w dzisiejszym dniu", e );
            throw new ShiftCloseDocumentException( "Brak dokumentu zamknięcia zmiany w dzisiejszym dniu" );
        }
    }

    @Override
    public ProductRef2 readCashierId( ProductRef2 shiftId ) throws DatabaseException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // Unlike most methods here this one declares DatabaseException itself; failures are
            // logged and rethrown as a new DatabaseException wrapping the original, and an
            // interrupted wait is converted into a DatabaseException as well.
            final ReadCashierIdTask task = new ReadCashierIdTask( this, shiftId, connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            // The cashier reference comes straight from the task's result; how a shift without a
            // cashier is represented is decided by the task.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new DatabaseException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new DatabaseException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }

    }

    @Override
    public RecordList readCashBoxStatus() throws DatabaseException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // The task takes no parameters besides this service and the callback; failures follow
            // the same DatabaseException wrapping as readCashierId.
            final ReadCashBoxStatusTask task = new ReadCashBoxStatusTask( this, connection );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            // The RecordList from the task is returned as is once the wait has finished and no
            // error was recorded.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new DatabaseException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE,
                "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera", e );
            throw new DatabaseException( "Błąd podczas pobierania danych o stanie kasetki dla danego kasjera",
                "", e );
        }
    }

    /**
     * Zalogowanie kasjera do urządzenia
     *
     * @param operatorId
     * @param loginMode
     * @param params
     * @param defferedLogin
     * @throws CashierLoginException
     */
    @Override
    public CashierSession logIn( final ProductRef2 operatorId, final LoginHandler loginMode,
        final DataRecord params, final boolean defferedLogin ) throws CashierLoginException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // The operator id, login handler, parameter record and deferred flag are forwarded
            // unchanged; this method adds nothing of its own to the login request.
            final LogInTask task = new LogInTask( this, connection, operatorId, loginMode, params,
                defferedLogin );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            if( task.error != null )
            {
                throw task.error;
            }

            // A successful login result is wrapped by DeviceManager.toCashierSession; the session
            // is returned to the caller and not recorded in this service.
            return DeviceManager.toCashierSession( task.result );
        }
        catch( CashierLoginException e )
        {
            // A CashierLoginException raised by the task is logged and rethrown as is, so the
            // caller still sees its original error code.
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zalogowywania kasjera", e );
            throw e;
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas zalogowywania kasjera", e );
            // An interrupted wait maps to LoginErrorCode.OTHER_ERROR with a fixed message; the
            // interruption itself is only logged and is not attached to the new exception.
            throw new CashierLoginException( LoginErrorCode.OTHER_ERROR, "Operacja przerwana" );
        }
    }

    /**
     * Wylogowanie kasjera
     *
     * @param cashier
     * @param closure
     * @param amounts
     * @param cashierTotals
     * @param cashCheckingAction
     * @return ShiftData - otrzymany raport zmiany
     * @throws StorageException
     */
    @Override
    public ShiftData logOut( final ProductRef2 cashier, final boolean closure,
        final DataRecord amounts, final CashierTotals cashierTotals, final boolean cashCheckingAction )
        throws
            ShiftLogOutException,
            StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // Controller totals are used only when settings select
            // ShiftTotalsSource.AmountFromShiftClose and the application runs in PosAdmin mode or
            // administration mode; in any other mode the next test forces the flag back to false.
            // For example with AmountFromShiftClose selected, a normal POS mode and administration
            // mode off, both sides of the condition are true and the flag becomes false.
            boolean fillShiftTotalsWithControllerTotals = PosApplication.getSettings().getShiftTotalsSource()
                == ShiftTotalsSource.AmountFromShiftClose;
            // isPosSysadmin is read from settings as is and passed on without being combined with
            // the mode checks.
            boolean isPosSysadmin = PosApplication.getSettings().isPosSysadmin();
            if( ( PosApplication.getMode() != ApplicationMode.PosAdmin ) && ( !PosApplication.isAdministrationMode() ) )
            {
                fillShiftTotalsWithControllerTotals = false;
            }
            // Besides the two flags the task receives the closure switch, the entered amounts, the
            // cashier totals and the cash checking flag, together with the context's currency and
            // payment-form services.
            final LogOutTask task = new LogOutTask( this, connection, cashier, closure, amounts,
                this, context.getCurrencyService(), context.getPaymentFormService(), cashierTotals,
                cashCheckingAction, fillShiftTotalsWithControllerTotals, isPosSysadmin );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            if( task.error != null )
            {
                throw task.error;
            }

            // The logout-specific error is checked after the general error field, so a database
            // error always takes precedence when both are set; the logout error itself is not
            // caught below and leaves the method as thrown.
            if( task.logOutError != null )
            {
                throw task.logOutError;
            }

            // The ShiftData returned is the shift report produced by the logout task.
            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas wylogowywania kasjera", e );
            // Both caught failures become StorageException built from the original message with
            // the original exception as cause.
            throw new StorageException( e.getMessage(), e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas wylogowywania kasjera", e );
            throw new StorageException( e.getMessage(), e );
        }
    }

    /**
     * Maps each AutoClearingType to the integer stored under AutoShiftClearingType: N gives 0,
     * WITH_NULL_VALUES 1, WITH_REAL_VALUES 2 and WITH_CASHIER_VALUES 3.
     */
    private static int autoClearingTypeCode( AutoClearingType clearingType )
    {
        switch( clearingType )
        {
            case N:
                return 0;
            case WITH_NULL_VALUES:
                return 1;
            case WITH_REAL_VALUES:
                return 2;
            case WITH_CASHIER_VALUES:
                return 3;
        }

        // Any constant without a case falls back to 0, the same code as N; a null clearingType
        // never gets here, because switching on a null enum throws NullPointerException.
        return 0;
    }

    // Buduje strukturę raportu zmiany na podstawie danych sesji kasjera
    private DataRecord buildShiftReport( DataRecord operatorRecord, ProductRef2 cashierId,
        boolean isOperatorShiftDocument, ArrayList<ProductRef2> currencies, AutoClearingType arc )
        throws RecordException
    {
        // Parses the operator record into ShiftData with ShiftReportBuilder, then copies its
        // totals into a DataMap under fixed keys and adds a CurrencyInfo list with one record per
        // shift currency. Any Throwable raised on the way, runtime exceptions and errors included,
        // leaves as RecordException carrying the original message and cause.
        try
        {
            // odczyt danych sesji
            final ShiftData shift = ShiftReportBuilder.fromRecord( operatorRecord, this,
                context.getCurrencyService(), context.getPaymentFormService() );

            // zbuduj strukturę raportu
            final DataMap report = new DataMap();
            // Keys are exact, case-sensitive strings, and their capitalisation is mixed, for
            // example totalBillValue beside TotalCashOut; renaming or recasing one changes where
            // the value is stored in the report.
            report.put( "ShiftId", shift.getShiftId().getRef() );
            report.put( "CashierId", shift.getCashier().getKey().getRef() );
            report.put( "OperatorId", shift.getOperatorId().getRef() );
            report.put( "ShiftStart", shift.getShiftStart().toDate() );
            report.put( "ShiftStop", shift.getShiftStop().toDate() );
            // The enum is stored as the integer from autoClearingTypeCode, boxed in an Integer.
            report.put( "AutoShiftClearingType", new Integer( autoClearingTypeCode( arc ) ) );
            // Money amounts are stored through toValue(), while counts are stored as their getters
            // return them.
            report.put( "totalBillValue", shift.getTotalBillValue().toValue() );
            report.put( "totalPrepaidValue", shift.getTotalPrepaidValue().toValue() );
            report.put( "totalPercentDiscount", shift.getTotalPercentDiscount().toValue() );
            report.put( "totalValueDiscount", shift.getTotalValueDiscount().toValue() );
            report.put( "totalBillCount", shift.getTotalBillCount() );
            report.put( "totalPrepaidCount", shift.getTotalPrepaidCount() );
            report.put( "TotalCashOut", shift.getTotalCashOut().toValue() );
            report.put( "TotalDiscountReceipt", shift.getTotalDiscountReceipt().toValue() );
            report.put( "TotalDiscountInvoice", shift.getTotalDiscountInvoice().toValue() );
            report.put( "TotalReceiptCount", shift.getTotalReceiptCount() );
            report.put( "TotalCanceledReceiptCount", shift.getTotalCanceledReceiptCount() );
            report.put( "TotalStornoCount", shift.getTotalStornoCount() );
            report.put( "TotalCanceledReceiptValue", shift.getTotalCanceledReceiptValue().toValue() );
            report.put( "TotalStornoValue", shift.getTotalStornoValue().toValue() );
            report.put( "TotalDeposit", shift.getTotalDeposit().toValue() );
            report.put( "TotalDepositReturned", shift.getTotalDepositReturned().toValue() );
            report.put( "TotalDrawerOpenCount", shift.getTotalDrawerOpenCount() );
            report.put( "ReceiptWithCashCount", shift.getReceiptWithCashCount() );
            report.put( "ReceiptWithCouponCount", shift.getReceiptWithCouponCount() );
            report.put( "ReceiptWithChequeCount", shift.getReceiptWithChequeCount() );
            report.put( "ReceiptWithCardCount", shift.getReceiptWithCardCount() );
            report.put( "ReceiptWithTransferCount", shift.getReceiptWithTransferCount() );
            report.put( "ReceiptWithOtherPaymentFormCount", shift.getReceiptWithOtherPaymentFormCount() );
            report.put( "ReceiptWithNonDefaultCurrencyCount", shift.getReceiptWithNonDefaultCurrencyCount() );
            report.put( "ReceiptItemCount", shift.getReceiptItemCount() );
            report.put( "ReceiptReturnedPackageItemCount", shift.getReceiptReturnedPackageItemCount() );

            // TotalReceiptItemsCount is stored through toValue() like a money amount, unlike the
            // other counts around it.
            report.put( "TotalReceiptItemsCount", shift.getTotalReceiptItemsCount().toValue() );
            report.put( "ReceiptWithDiscountCount", shift.getReceiptWithDiscountCount() );
            report.put( "InvoiceWithDiscountCount", shift.getInvoiceWithDiscountCount() );

            report.put( "TotalPCLCouponUsed", shift.getTotalPclCouponUsed() );
            report.put( "TotalDefaultCouponUsed", shift.getTotalDefaultCouponUsed() );
            report.put( "TotalPCLCouponValue", shift.getTotalPclCouponValue().toValue() );
            report.put( "TotalDefaultCouponValue", shift.getTotalDefaultCouponValue().toValue() );

            report.put( "TotalInvoiceVatCount", shift.getTotalInvoiceVatCount() );
            report.put( "TotalInvoiceVat", shift.getTotalInvoiceVat().toValue() );
            report.put( "TotalRefundToReceiptCount", shift.getTotalRefundToReceiptCount() );
            report.put( "TotalInvoiceToReceiptCount", shift.getTotalInvoiceToReceiptCount() );
            report.put( "TotalInvoiceToReceipt", shift.getTotalInvoiceToReceipt().toValue() );

            report.put( "BreakInSec", shift.getBreakInSec() );

            // dane walut
            final DataList currencyInfo = new DataList( ValueType.STRUCT );
            // One currency record is built per shift currency, in the order ShiftData returns
            // them.
            for( int i = 0; i < shift.getShiftCurrencyCount(); i++ )
            {
                // dane waluty
                final ShiftCurrency shiftCurrency = shift.getShiftCurrency( i );

                final DataMap currencyRecord = new DataMap();
                // currencyTotalCashier and currencyTotalCashierInCurrency restart at zero for each
                // currency and accumulate the per-payment-form amounts computed in the inner loop.
                Amount currencyTotalCashier
                    = AmountFactory.ZERO;
                Amount currencyTotalCashierInCurrency
                    = AmountFactory.ZERO;
                Amount totalCashDiff = AmountFactory.ZERO;
                currencyRecord.put( "CurrencyId", shiftCurrency.getCurrency().getKey().getRef() );
                currencyRecord.put( "IsDefault", shiftCurrency.getCurrency().isDefault() );

                final DataList paymentInfo = new DataList( ValueType.STRUCT );
                for( int j = 0; j < shiftCurrency.getShiftPaymentFormCount(); j++ )
                {
                    // dane formy płatności
                    final ShiftPaymentForm shiftPayment = shiftCurrency.getShiftPaymentForm( j );

                    final DataMap paymentRecord = new DataMap();

                    final ProductRef2 k = shiftPayment.getPaymentForm().getKey().getRef();

                    // currencies holds ids still lacking a record; the first entry equal to this
                    // payment form's reference is removed and the search stops. The list is the
                    // caller's own and is changed in place, so removals carry over to later
                    // currencies and are visible to the caller afterwards.
                    for( int i2 = 0; i2 < currencies.size(); i2++ )
                    {
                        if( currencies.get( i2 ).compareTo( k ) == 0 )
                        {
                            currencies.remove( i2 );
                            break;
                        }
                    }

                    paymentRecord.put( "PaymentFormId", k );
                    // totalCashierInCurrency is balance plus paymentOutOnClose, and totalCashier
                    // additionally subtracts paymentInOnOpen. For example balance 500,
                    // paymentInOnOpen 100 and paymentOutOnClose 50 give 550 and 450, and both add
                    // to the currency accumulators.
                    final Amount totalCashierInCurrency
                        = shiftPayment.getBalance().add( shiftPayment.getPaymentOutOnClose() );
                    final Amount totalCashier = shiftPayment.getBalance().subtract( shiftPayment.getPaymentInOnOpen() )
                        .add( shiftPayment.getPaymentOutOnClose() );
                    currencyTotalCashier = currencyTotalCashier.add( totalCashier );
                    currencyTotalCashierInCurrency = currencyTotalCashierInCurrency.add( totalCashierInCurrency );

                    paymentRecord.put( "Total", totalCashier.toValue() );
                    paymentRecord.put( "Description", shiftPayment.getDescription() );
                    paymentRecord.put( "Counter", shiftPayment.getCounter() );
                    paymentRecord.put( "PaymentOutToBank", shiftPayment.getPaymentOutToBank().toValue() );
                    paymentRecord.put( "PaymentOutOnRefund", shiftPayment.getPaymentOutOnRefund().toValue() );
                    paymentRecord.put( "PaymentInOnOpen", shiftPayment.getPaymentInOnOpen().toValue() );
                    paymentRecord.put( "PaymentOutOnClose", shiftPayment.getPaymentOutOnClose().toValue() );

                    // PaymentIn in the report is the sum of getPaymentIn and
                    // getAdditionalPaymentIn, so the two amounts are not reported separately.
                    paymentRecord.put( "PaymentIn",
                        shiftPayment.getPaymentIn().add( shiftPayment.getAdditionalPaymentIn() ).toValue() );
                    paymentRecord.put( "PaymentOut", shiftPayment.getPaymentOut().toValue() );
                    paymentRecord.put( "PaymentOutCount", shiftPayment.getPaymentOutCount() );
                    paymentRecord.put( "PaymentInCount", shiftPayment.getPaymentInCount() );
                    paymentRecord.put( "PaymentOutToBankCount", shiftPayment.getPaymentOutToBankCount() );
                    paymentRecord.put( "PaymentOutOnRefundCount", shiftPayment.getPaymentOutOnRefundCount() );

                    // TotalCashier carries the balance-based in-currency amount only for an
                    // operator shift document; for any other document it is zero.
                    if( isOperatorShiftDocument )
                    {
                        paymentRecord.put( "TotalCashier", totalCashierInCurrency.toValue() );
                    }
                    else
                    {
                        paymentRecord.put( "TotalCashier", AmountFactory.ZERO.toValue() );
                    }

                    paymentRecord.put( "PaymentTotalCashBackCount", shiftPayment.getTotalCashBackCount() );
                    paymentRecord.put( "PaymentTotalCashBack", shiftPayment.getTotalCashBack().toValue() );
                    paymentRecord.put( "PaymentTotalBonCardCount", shiftPayment.getTotalBonCardCount() );
                    paymentRecord.put( "PaymentTotalBonCard", shiftPayment.getTotalBonCard().toValue() );
                    paymentRecord.put( "PaymentTotalGiftCardCount", shiftPayment.getTotalGiftCardCount() );
                    paymentRecord.put( "PaymentTotalGiftCard", shiftPayment.getTotalGiftCard().toValue() );
                    paymentRecord.put( "PaymentTotalInvoiceVatCount", shiftPayment.getTotalInvoiceVatCount() );
                    paymentRecord.put( "PaymentTotalInvoiceVat", shiftPayment.getTotalInvoiceVat().toValue() );
                    paymentRecord.put( "PaymentTotalBill", shiftPayment.getTotalBill().toValue() );
                    paymentRecord.put( "PaymentTotalBillNrb", shiftPayment.getTotalBillNrb().toValue() );
                    paymentRecord.put( "PaymentTotalBillPaySafe", shiftPayment.getTotalBillPaySafe().toValue() );
                    paymentRecord.put( "PaymentTotalBillEnergy", shiftPayment.getTotalBillEnergy().toValue() );
                    paymentRecord.put( "PaymentTotalBillCount", shiftPayment.getTotalBillCount() );
                    paymentRecord.put( "PaymentTotalBillNrbCount", shiftPayment.getTotalBillNrbCount() );
                    paymentRecord.put( "PaymentTotalBillPaySafeCount", shiftPayment.getTotalBillPaySafeCount() );
                    paymentRecord.put( "PaymentTotalBillEnergyCount", shiftPayment.getTotalBillEnergyCount() );
                    paymentInfo.add( paymentRecord );
                }

                // Every id still left in currencies gets a record with the same keys as a real
                // payment form and all amounts and counters zero. This loop does not remove the
                // ids, so each later currency receives zero records for them as well.
                for( int i2 = 0; i2 < currencies.size(); i2++ )
                {
                    final DataMap paymentRecord = new DataMap();
                    paymentRecord.put( "PaymentFormId", currencies.get( i2 ) );
                    paymentRecord.put( "Total", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "Counter", new Integer( 0 ) );
                    paymentRecord.put( "Description", "" );
                    paymentRecord.put( "TotalCashier", AmountFactory.ZERO.toValue() );

                    paymentRecord.put( "PaymentIn", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentInOnOpen", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentOutOnClose", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentOut", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentOutToBank", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentOutOnRefund", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentOutCount", 0 );
                    paymentRecord.put( "PaymentInCount", 0 );
                    paymentRecord.put( "PaymentOutToBankCount", 0 );
                    paymentRecord.put( "PaymentOutOnRefundCount", 0 );
                    paymentRecord.put( "PaymentTotalCashBackCount", 0 );
                    paymentRecord.put( "PaymentTotalCashBack", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalBonCardCount", 0 );
                    paymentRecord.put( "PaymentTotalBonCard", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalBillCount", 0 );
                    paymentRecord.put( "PaymentTotalBill", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalBillNrbCount", 0 );
                    paymentRecord.put( "PaymentTotalBillNrb", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalBillPaySafeCount", 0 );
                    paymentRecord.put( "PaymentTotalBillPaySafe", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalBillEnergyCount", 0 );
                    paymentRecord.put( "PaymentTotalBillEnergy", AmountFactory.ZERO.toValue() );

                    paymentRecord.put( "PaymentTotalGiftCardCount", 0 );
                    paymentRecord.put( "PaymentTotalGiftCard", AmountFactory.ZERO.toValue() );
                    paymentRecord.put( "PaymentTotalInvoiceVatCount", 0 );
                    paymentRecord.put( "PaymentTotalInvoiceVat", AmountFactory.ZERO.toValue() );
                    paymentInfo.add( paymentRecord );
                }

                // Total is the sum of totalCashier over this currency's real payment forms; the
                // zero-filled records add nothing to it.
                currencyRecord.put( "Total", currencyTotalCashier.toValue() );

                // The currency-level TotalCashier follows the same rule for the default currency
                // and for other currencies: the summed in-currency amount for an operator shift
                // document, zero otherwise.
                if( shiftCurrency.getCurrency().isDefault() )
                {
                    if( isOperatorShiftDocument )
                    {
                        currencyRecord.put( "TotalCashier", currencyTotalCashierInCurrency.toValue() );

                    }
                    else
                    {
                        currencyRecord.put( "TotalCashier", AmountFactory.ZERO.toValue() );
                    }
                }
                else
                {
                    if( isOperatorShiftDocument )
                    {
                        currencyRecord.put( "TotalCashier", currencyTotalCashierInCurrency.toValue() );

                    }
                    else
                    {
                        currencyRecord.put( "TotalCashier", AmountFactory.ZERO.toValue() );
                    }
                }

                currencyRecord.put( "CashOnDayOpen", totalCashDiff.toValue() );
                currencyRecord.put( "PaymentForms", paymentInfo );
                currencyInfo.add( currencyRecord );
            }
            report.put( "CurrencyInfo", currencyInfo );
            // TotalCashIn is read from the shift as a whole, not summed from the currency records.
            report.put( "TotalCashIn", shift.getTotalCashIn().toValue() );

            return report;
        }
        catch( Throwable e )
        {
            throw new RecordException( e.getMessage(), e );
        }
    }

    // Uzupełnia raport o kwoty wprowadzone przez kasjera, dodając brakujące waluty i formy płatności
    private DataRecord applyCashierTotals( DataRecord report, CashierTotals totals )
    {
        // The casts require the report to be a DataMap whose CurrencyInfo is a DataList of DataMap
        // records, which is the shape buildShiftReport produces; any other shape throws
        // ClassCastException. The report is modified in place and the same object is returned.
        final DataMap resultReport = (DataMap) report;
        final DataList currencies = (DataList) resultReport.getValue( "CurrencyInfo" );

        // A null totals object or a null currency total array leaves the report untouched.
        if( ( totals != null ) && ( totals.getCurrencyTotals() != null ) )
        {

            final CashierCurrencyTotal[] currencyTotals = totals.getCurrencyTotals();
            for( int i = 0; i < currencyTotals.length; i++ )
            {

                // A currency whose entered total is zero is skipped entirely, so it neither
                // overwrites TotalCashier nor adds a record.
                if( currencyTotals[i].getTotal().isZero() )
                {
                    continue;
                }

                boolean currencyFound = false;
                for( int j = 0; j < currencies.size(); j++ )
                {
                    final DataMap currencyRecord = (DataMap) currencies.get( j );
                    final ProductRef2 currencyId = currencyRecord.getRef( "CurrencyId" );
                    // Currencies are matched by comparing the toString of both keys. For a matched
                    // currency TotalCashier is replaced by the entered in-currency total.
                    if( currencyTotals[i].getCurrency().getKey().toString().equals( currencyId.toString() ) )
                    {
                        currencyRecord.put( "TotalCashier", currencyTotals[i].getTotalInCurrency().toValue() );
                        currencyFound = true;
                        final DataList paymentForms = (DataList) currencyRecord.getValue( "PaymentForms" );

                        for( int i2 = 0; i2 < currencyTotals[i].getPaymentFormTotals().length; i2++ )
                        {

                            // Payment forms with a zero entered total are skipped in the same way
                            // as zero currency totals.
                            if( currencyTotals[i].getPaymentFormTotals()[i2].getTotal().isZero() )
                            {
                                continue;
                            }

                            boolean paymentFormFound = false;
                            // The scan does not stop at the first match, so every record with that
                            // PaymentFormId receives the entered TotalCashier and
                            // TotalCashierInCurrency.
                            for( int j2 = 0; j2 < paymentForms.size(); j2++ )
                            {
                                final DataMap paymentFormRecord = (DataMap) paymentForms.get( j2 );
                                if( currencyTotals[i].getPaymentFormTotals()[i2].getPaymentForm().getKey().toString()
                                    .equals( paymentFormRecord.getRef( "PaymentFormId" ).toString() ) )
                                {
                                    paymentFormFound = true;
                                    paymentFormRecord.put( "TotalCashier",
                                        currencyTotals[i].getPaymentFormTotals()[i2].getTotal().toValue() );
                                    paymentFormRecord.put( "TotalCashierInCurrency",
                                        currencyTotals[i].getPaymentFormTotals()[i2].getTotalInCurrency().toValue() );
                                }
                            }

                            // A payment form the cashier entered but the report lacks is appended
                            // with its entered totals and every other amount and counter at zero;
                            // these records carry TotalInCurrency and TotalCashierInCurrency but
                            // none of the PaymentTotal keys.
                            if( !paymentFormFound )
                            {
                                final DataMap paymentFormRecord = new DataMap();
                                paymentFormRecord.put( "TotalCashier",
                                    currencyTotals[i].getPaymentFormTotals()[i2].getTotal().toValue() );
                                paymentFormRecord.put( "TotalCashierInCurrency",
                                    currencyTotals[i].getPaymentFormTotals()[i2].getTotalInCurrency().toValue() );
                                paymentFormRecord.put( "PaymentFormId",
                                    currencyTotals[i].getPaymentFormTotals()[i2].getPaymentForm().getKey() );
                                paymentFormRecord.put( "Description", "" );
                                paymentFormRecord.put( "Counter", 0 );
                                paymentFormRecord.put( "Total", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "TotalInCurrency", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentIn", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentInOnOpen", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentOutOnClose", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentOut", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentOutToBank", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentOutOnRefund", AmountFactory.ZERO.toValue() );
                                paymentFormRecord.put( "PaymentOutCount", 0 );
                                paymentFormRecord.put( "PaymentInCount", 0 );
                                paymentFormRecord.put( "PaymentOutToBankCount", 0 );
                                paymentFormRecord.put( "PaymentOutOnRefundCount", 0 );
                                
                                paymentForms.add( paymentFormRecord );
                            }
                        }
                    }
                }

                // A currency missing from the report gets a new record with CashOnDayOpen and
                // Total at zero and TotalCashier from getTotal, while a matched currency takes
                // getTotalInCurrency; only its non-zero payment forms are added.
                if( !currencyFound )
                {
                    final DataMap currencyRecord = new DataMap();
                    currencyRecord.put( "CashOnDayOpen", AmountFactory.ZERO.toValue() );
                    currencyRecord.put( "Total", AmountFactory.ZERO.toValue() );
                    currencyRecord.put( "CurrencyId", currencyTotals[i].getCurrency().getKey() );
                    currencyRecord.put( "IsDefault", currencyTotals[i].getCurrency().isDefault() );
                    currencyRecord.put( "TotalCashier", currencyTotals[i].getTotal().toValue() );
                    final DataList paymentForms = new DataList( ValueType.STRUCT );

                    for( int i2 = 0; i2 < currencyTotals[i].getPaymentFormTotals().length; i2++ )
                    {

                        if( currencyTotals[i].getPaymentFormTotals()[i2].getTotal().isZero() )
                        {
                            continue;
                        }

                        final DataMap paymentFormRecord = new DataMap();
                        paymentFormRecord.put( "TotalCashier",
                            currencyTotals[i].getPaymentFormTotals()[i2].getTotal().toValue() );
                        paymentFormRecord.put( "TotalCashierInCurrency",
                            currencyTotals[i].getPaymentFormTotals()[i2].getTotalInCurrency().toValue() );

                        paymentFormRecord.put( "PaymentFormId",
                            currencyTotals[i].getPaymentFormTotals()[i2].getPaymentForm().getKey() );
                        paymentFormRecord.put( "Description", "" );
                        paymentFormRecord.put( "Counter", 0 );
                        paymentFormRecord.put( "Total", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "TotalInCurrency", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentIn", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentInOnOpen", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentOutOnClose", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentOut", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentOutToBank", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentOutOnRefund", AmountFactory.ZERO.toValue() );
                        paymentFormRecord.put( "PaymentOutCount", 0 );
                        paymentFormRecord.put( "PaymentInCount", 0 );
                        paymentFormRecord.put( "PaymentOutToBankCount", 0 );
                        paymentFormRecord.put( "PaymentOutOnRefundCount", 0 );
                        paymentForms.add( paymentFormRecord );
                    }
                    currencyRecord.put( "PaymentForms", paymentForms );
                    // The new currency is appended after all currencies built from shift data.
                    currencies.add( currencyRecord );
                }

            }
        }
        return resultReport;
    }

    @Override
    public boolean isConnected()
    {
        // The data-access layer's connection state is returned directly; no task or thread is
        // involved.
        return dataAccess.isConnected();
    }

    @Override
    public RecordCursor readShiftList( DatePeriod searchRange, DatePeriod shiftRange,
        ProductRef2 operatorRef ) throws StorageException
    {

        // Here the callback, task and thread are created before the try, so an exception while
        // setting them up is not wrapped into StorageException.
        final Callback connection
            = AppContext.createConnection( "Pc-Pos7 Pobieranie lsty zmian kasjera" );
        final ReadShiftListTask task = new ReadShiftListTask( this, connection, searchRange, shiftRange,
            operatorRef );
        new Thread( task ).start();
        try
        {
            connection.waitForCompletion();
            if( task.error != null )
            {
                throw task.error;
            }
            return task.result;
        }
        catch( InterruptedOperationException e )
        {
            // Neither failure is logged here, unlike most methods in this class; both become
            // StorageException with the same message and the original exception as cause.
            throw new StorageException( "[readShiftList] Błąd podczas pobierania danych", e );
        }
        catch( DatabaseException e )
        {
            throw new StorageException( "[readShiftList] Błąd podczas pobierania danych", e );
        }
    }

    @Override
    public void flushBuffers() throws StorageException
    {
        try
        {
            // Runs synchronously on the calling thread: the operators from dataAccess are passed
            // to cashiers.load with true, whose meaning is defined by CashierList. This is the
            // method in this class that fills the cache used by the lookups.
            final RecordCursor cursor = dataAccess.loadOperators();
            cashiers.load( cursor, true );
        }
        catch( DatabaseException e )
        {
            throw new StorageException( "Błąd podczas odświerzania buforów", e );
        }
    }

    @Override
    public RecordCursor readOperatorProfiles() throws StorageException
    {
        try
        {
            // The cursor is returned exactly as dataAccess supplies it; this method neither reads
            // nor closes it.
            return dataAccess.readOperatorProfiles();
        }
        catch( DatabaseException e )
        {
            throw new StorageException( "Błąd podczas odczytywania profili operatorów ", e );
        }
    }

    @Override
    public ReceiptSaveResult saveRcpEvent( final ProductRef2 operatorRef, final boolean start ) throws
        StorageException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // operatorRef and start are forwarded to the task unchanged, and the ReceiptSaveResult
            // returned is the task's result field.
            final SaveRcpEventTask task = new SaveRcpEventTask( this, operatorRef, start, connection );
            new Thread( task ).start();
            connection.waitForCompletion();
            if( task.error != null )
            {
                throw task.error;
            }

            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd zapisu zdarzenia RCP", e );
            // Both failures are logged at SEVERE and become StorageException with a fixed message
            // and the original as cause.
            throw new StorageException( "Błąd zapisu zdarzenia RCP", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd zapisu zdarzenia RCP", e );
            throw new StorageException( "Błąd zapisu zdarzenia RCP", e );

        }
    }

    @Override
    public DataRecord readLatestShiftAmounts( final ProductRef2 cashierId ) throws StorageException
    {

        // As in readShiftList, setup happens outside the try, and only an interrupted wait is
        // caught; an error from task.error is rethrown without logging or rewrapping.
        final Callback connection = AppContext.createConnection(
            "Pc-Pos7 Pobieranie kwot z najnowszej zmiany" );
        final ReadLatestShiftAmountsTask task = new ReadLatestShiftAmountsTask( this, connection, cashierId );
        new Thread( task ).start();
        try
        {
            connection.waitForCompletion();
            if( task.error != null )
            {
                throw task.error;
            }
            return task.result;
        }
        catch( InterruptedOperationException e )
        {
            throw new StorageException( "[readShiftList] Błąd podczas pobierania danych", e );
        }
    }

    @Override
    public String readOperatorName( ProductRef2 operatorId, OperatorField of, String subType )
        throws ProductLookupException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // of and subType are forwarded unchanged to the task, and the string returned is the
            // task's result field.
            final ReadOperatorNameTask task = new ReadOperatorNameTask( this, operatorId, connection, of,
                subType );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

            return task.result;
        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
    }

    @Override
    public void setOperatorField( ProductRef2 operatorId, OperatorField of, String value, String subType )
        throws ProductLookupException
    {
        try
        {
            final Callback connection = AppContext.createConnection();
            // value is written through the task together with of and subType; the cashiers list is
            // not updated here. Failures are logged and surfaced as ProductLookupException, as in
            // readOperatorName.
            final SetOperatorFieldTask task = new SetOperatorFieldTask( this, connection, operatorId, of, value,
                subType );
            new Thread( task ).start();
            connection.waitForCompletion();

            if( task.error != null )
            {
                throw task.error;
            }

        }
        catch( DatabaseException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
        catch( InterruptedOperationException e )
        {
            AppContext.getLogger().log( Level.SEVERE, "Błąd podczas odczytu operatora", e );
            throw new ProductLookupException( "Błąd odczytu operatora", e );
        }
    }
}
