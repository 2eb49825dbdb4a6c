/*
 * Decides whether an operator may perform a named operation by comparing privilege levels, ranked
 * through privilegeLevel. Static rights and levels are built once by initActions and
 * initPrivileges. The constructor then loads each right's required level from the "Privileges"
 * configuration section into privilegeMap. authorize grants at once when no level is stored for a
 * right, or when the current operator (or the receipt owner, if configured) ranks high enough;
 * otherwise it reads operator codes until one ranks high enough. Every grant by authorize is
 * recorded through the CashierService, while checkAccess only reports availability.
 */
package pl.com.galnolix.pcpos7.application.main;

import java.util.HashMap;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.OperatorDao;
import unnamed.AccessState;
import unnamed.AuthorizationRequest;
import unnamed.Cashier;
import unnamed.CashierService;
import unnamed.ConfigException2;
import unnamed.LotServiceException;
import unnamed.NotFoundException;
import unnamed.OperationRight;
import unnamed.OperatorAccessException;
import unnamed.OperatorCodes;
import unnamed.OperatorListException;
import unnamed.PrivilegeLevel;
import unnamed.ProductLookupException;
import unnamed.ProductRef2;
import unnamed.RightsBase;
import unnamed.RightsChecker;
import unnamed.Settings;

public class PrivilegeController extends RightsBase implements RightsChecker {
	
	/**
	 * Keyed by action.getKey(), not by the OperationRight object, so rights with the same key share one
	 * entry.
	 */
	private HashMap<String, PrivilegeLevel> privilegeMap = new HashMap<String, PrivilegeLevel>();
	
	/**
	 * authorizer records granted authorisations and looks up cashiers by the codes read during
	 * authorize; userContext supplies the logged-in operator.
	 */
	protected CashierService authorizer = null;
	protected UserContext userContext = null;
	/**
	 * These static rights are shared by all instances. They stay null until initActions runs, and
	 * each is identified by the key passed to createRight.
	 */
	public static OperationRight 
			salesAction = null, 
			stornoLastItemAction = null,
			stornoAnyItemAction = null,
			receiptCancelAction = null, 
			discountReceiptDefinedValueAction = null,
			discountReceiptAnyValueAction = null,
			discountItemDefinedValueAction = null,
			discountItemAnyValueAction = null,
			itemPriceChangeAction = null,
			itemValueChangeAction = null,
			openDrawerAction = null,
			openDrawerOnReceiptFinishAction = null,
			cashInAction = null,
			cashOutAction = null,
			cashierShiftCloseAction = null,
			cashCheckingAction = null,
			fiscalDailyReportAction = null,
			fiscalPeriodReportAction = null,
			programExitAction = null, 
            cardSaleAction = null,
            cardRefundAction = null,
			inventoryAction = null,
			databaseReportsAction = null, 
			receiptRefundAction = null,
			receiptInvoiceAction = null,
			customerAddAction = null,
			customerEditAction = null,
			customerDeleteAction = null,
			reprintShiftReportAction = null,
                        
                        petrolFreeDispenserAction = null,
                        petrolForceUnlockDispenserAction = null,
                        petrolForceLockRdyDispAction = null,
                        petrolForceLockWrkDispAction = null,
                        petrolChgDayNightModeAction = null,
            petrolPricesProgrAction = null,
            
			changeDateOnInvoiceAction = null, 
            hideButtonsWithUnavailableAction;
	
	
	/**
	 * allActions lists the rights whose required level is read from configuration. allPrivileges
	 * lists the levels, but not in privilegeLevel's rank order: service comes before manager.
	 */
	public static OperationRight[] allActions = null;
	public static PrivilegeLevel[] allPrivileges = null;
	public static PrivilegeLevel  
			cashierPrivilege = null,
			supervisorPrivilege = null,
			managerPrivilege = null,
			servicePrivilege = null,
			nonePrivilege = null;

	/**
	 * Creates the five levels. It must run before loadStoredPrivileges, whose fallback level is
	 * cashierPrivilege.
	 */
	public static void initPrivileges() {
		cashierPrivilege = createLevel( "CASHIER", Messages.getBundle().getString( "TPrivilegeController.Kasjer" ) );
		supervisorPrivilege = createLevel( "SUPERVISOR", Messages.getBundle().getString( "TPrivilegeController.Nadzorca" ) );
		managerPrivilege = createLevel( "MANAGER", Messages.getBundle().getString( "TPrivilegeController.Menadzer" ) );
		servicePrivilege = createLevel( "SERVICE", Messages.getBundle().getString( "TPrivilegeController.Serwis" ) );
		nonePrivilege = createLevel( "NONE", Messages.getBundle().getString( "TPrivilegeController.Brak_uprawnien" ) );
		
		allPrivileges = new PrivilegeLevel[5];
		allPrivileges[0] = nonePrivilege;
		allPrivileges[1] = cashierPrivilege;
		allPrivileges[2] = supervisorPrivilege;
		allPrivileges[3] = servicePrivilege;
		allPrivileges[4] = managerPrivilege;

		// The profile list given to OperatorDao puts cashier, supervisor, manager and service at
		// indices 0 to 3, the same numbers privilegeLevel and privilegeForLevel use for them, with
		// none last.
		PrivilegeLevel[] profileTypes = new PrivilegeLevel[5];
		profileTypes[0] = cashierPrivilege;
		profileTypes[1] = supervisorPrivilege;
		profileTypes[2] = managerPrivilege;
		profileTypes[3] = servicePrivilege;
		profileTypes[4] = nonePrivilege;
		OperatorDao.setProfileTypes(profileTypes);
	}
	
	
	/**
	 * Creates every right first and only then the list, because createActionList copies the static
	 * fields as they are at that moment.
	 */
	public static void initActions() {
		salesAction = createRight( "Sales" );
		stornoLastItemAction = createRight( "StornoLastItem" );
		stornoAnyItemAction = createRight( "StornoAnyItem" );
		receiptCancelAction = createRight( "ReceiptCancel" );
		discountReceiptDefinedValueAction = createRight( "DiscountReceiptDefinedValue" );
		discountReceiptAnyValueAction = createRight( "DiscountReceiptAnyValue" );
		discountItemDefinedValueAction = createRight( "DiscountItemDefinedValue" );
		discountItemAnyValueAction = createRight( "DiscountItemAnyValue" );
		itemPriceChangeAction = createRight( "ItemPriceChange" );
		itemValueChangeAction = createRight( "ItemValueChange" );
		openDrawerAction = createRight( "OpenDrawer" );
		openDrawerOnReceiptFinishAction = createRight( "OpenDrawerOnReceiptFinish" );
		cashInAction = createRight( "CashIn" );
		cashOutAction = createRight( "CashOut" );
		cashierShiftCloseAction = createRight( "CashierShiftClose" );
		cashCheckingAction = createRight( "CashChecking" );
		fiscalDailyReportAction = createRight( "FiscalDailyReport" );
		fiscalPeriodReportAction = createRight( "FiscalPeriodReport" );
		programExitAction = createRight( "ProgramExit" );
        cardSaleAction = createRight( "CardSale" );
        cardRefundAction = createRight( "CardRefund" );
		inventoryAction = createRight( "Inventory" );
        databaseReportsAction = createRight( "DatabaseReports" );
		receiptRefundAction = createRight( "ReceiptRefund" );
		receiptInvoiceAction = createRight( "ReceiptInvoice" );
		customerAddAction = createRight( "CustomerAdd" );
		customerEditAction = createRight( "CustomerEdit" );
		customerDeleteAction = createRight( "CustomerDelete" );
		reprintShiftReportAction = createRight( "ReprintShiftReport" );
		petrolFreeDispenserAction = createRight( "PetrolFreeDispenser" );
		petrolForceUnlockDispenserAction = createRight( "PetrolForceUnlockDispenser" );
		petrolForceLockRdyDispAction = createRight( "PetrolForceLockRdyDisp" );
		petrolForceLockWrkDispAction = createRight( "PetrolForceLockWrkDisp" );
		petrolChgDayNightModeAction = createRight( "PetrolChgDayNightMode" );
                petrolPricesProgrAction = createRight("PetrolPricesProgr");
		changeDateOnInvoiceAction = createRight( "ChangeDateOnInvoice" );
                hideButtonsWithUnavailableAction = createRight("HideButtonsWithUnavailableAction");
		
		allActions = createActionList();
	}
	
	
	/**
	 * Assigns the static allActions as well as returning it. The 37 slots follow their own order,
	 * not the declaration order, and any right not yet created ends up as a null slot.
	 */
	public static OperationRight[] createActionList() {
                allActions = new OperationRight[37];
		allActions[0] =  salesAction; 
		allActions[1] =  stornoLastItemAction; 
		allActions[2] =  stornoAnyItemAction; 
		allActions[3] =  receiptCancelAction; 
		allActions[4] =  discountReceiptDefinedValueAction; 
		allActions[5] =  discountReceiptAnyValueAction; 
		allActions[6] =  discountItemDefinedValueAction; 
		allActions[7] =  discountItemAnyValueAction; 
		allActions[8] =  itemPriceChangeAction; 
		allActions[9] =  openDrawerAction; 
		allActions[10] =  cashInAction; 
		allActions[11] =  cashOutAction; 
		allActions[12] =  cashierShiftCloseAction; 
        allActions[13] =  cashCheckingAction;
        allActions[14] =  fiscalDailyReportAction;
		allActions[15] =  fiscalPeriodReportAction; 
		allActions[16] =  programExitAction; 
        allActions[17] =  cardSaleAction; 
        allActions[18] =  cardRefundAction; 
        allActions[19] =  inventoryAction; 
		allActions[20] =  databaseReportsAction; 
		allActions[21] =  receiptRefundAction; 
		allActions[22] =  receiptInvoiceAction; 
		allActions[23] =  customerAddAction;
		allActions[24] =  reprintShiftReportAction;

		allActions[25] =  petrolFreeDispenserAction; 
		allActions[26] =  petrolForceUnlockDispenserAction; 
		allActions[27] =  petrolForceLockRdyDispAction;
		allActions[28] =  petrolForceLockWrkDispAction; 
		allActions[29] =  petrolChgDayNightModeAction; 
                allActions[30] =  petrolPricesProgrAction;
                
                allActions[31] =  changeDateOnInvoiceAction; 
                allActions[32] =  itemValueChangeAction;
		allActions[33] =  customerEditAction;
		allActions[34] =  customerDeleteAction;
                allActions[35] =  hideButtonsWithUnavailableAction;
		allActions[36] =  openDrawerOnReceiptFinishAction;
		
		return allActions;
	}
	

	/**
	 * The first instance creates the static rights and levels. Rights come first, because
	 * loadStoredPrivileges iterates allActions and may fall back to cashierPrivilege. Passing
	 * false leaves privilegeMap empty, so every action counts as undefined and is allowed.
	 */
	public PrivilegeController( CashierService authorizer, UserContext userContext, boolean importPrivileges ) {
		super();
		if( allActions == null ) initActions();
		if( allPrivileges == null ) initPrivileges();
		
		this.authorizer = authorizer;
		this.userContext = userContext;
		if( importPrivileges ) loadStoredPrivileges();
	}


	public PrivilegeController( CashierService authorizer, UserContext userContext ) {
		this( authorizer, userContext, true );
	}


	/**
	 * A later call for an action with the same key replaces the earlier level.
	 */
	public synchronized void setRequiredPrivilege( OperationRight action, PrivilegeLevel level ) {
		privilegeMap.put( action.getKey(), level );
	}
	
	
	/**
	 * Does nothing; all setup happens in the constructor.
	 */
	@Override
	public void init() throws Exception {
		
	}


	/**
	 * Returns true as soon as one check passes, after recording the grant. The checks run in this
	 * order: no stored level for the key, then the current operator's level, then codes read from
	 * autorizer. For example, with MANAGER required, a SUPERVISOR operator (rank 1 against 2)
	 * falls through to the codes, which are read until a manager's or service cashier's code comes
	 * up.
	 */
	@Override
	public synchronized boolean authorize( OperationRight action, String referenceId, AuthorizationRequest autorizer ) {
		
		String actionKey = action.getKey();
		// wymagane minimum dla akcji niezdefiniowanych
		PrivilegeLevel privilegeRequired = PrivilegeController.nonePrivilege;
		// uprawnienia operatora
		PrivilegeLevel privilegeActual = PrivilegeController.nonePrivilege;

		// sprawdzic czy akcja zdefiniowana
		if( ! privilegeMap.containsKey( actionKey ) ) {
			// pobrac zalogowanego operatora
			ProductRef2 cashierRef = null;
			try {
				// A failed operator lookup is only logged; the grant still goes through and is
				// recorded with a null cashier.
				cashierRef = userContext.getCurrentOperator().getId();
			}
			catch( Throwable ex ) {
				AppSettings.getLogger().log( Level.SEVERE, Messages.getBundle().getString( "TPrivilegeController.Blad_bazodanowy_podczas_autoryzacji" ), ex );
			}
			
			authorizer.saveAuthorisation( action, cashierRef, referenceId );
			// akcja niezdefiniowana: zezwolic
			return true;
		} 
		else {
			// pobrac wymagany poziom uprawnien
			privilegeRequired = privilegeMap.get( actionKey );
			
			// pobrac operatora
			try {
				ProductRef2 cashierRef = userContext.getCurrentOperator().getId();
				privilegeActual = userContext.getCurrentOperator().getPrivilege();
				
				// When UseReceiptOwnerPrivileges is on (it defaults to false) and setReceiptOwner
				// supplied a cashier, that cashier's level and id replace the logged-in operator's
				// for both the check and the record.
				if( delegate != null && Settings.getInstance().get( "UseReceiptOwnerPrivileges", false ) ) {
					privilegeActual = delegate.getPrivilege();
					cashierRef = delegate.getId(); 
				}
				
				if( isAtLeast( privilegeActual, privilegeRequired ) ) {
					authorizer.saveAuthorisation( action, cashierRef, referenceId );
					return true;
				}
			}
			catch( NotFoundException nnfe ){
				// brak operatora: uprawnienia kasjera
				if( isAtLeast( cashierPrivilege, privilegeRequired ) ) {
					// This is reached when reading the operator throws NotFoundException: cashier
					// level stood in for the check, and the grant carries no cashier id.
					authorizer.saveAuthorisation( action, null, referenceId );
					return true;
				}
			}
			
			// Reaching this point means the required level was not met, so each code from
			// autorizer is looked up in turn.
			try {
				// The loop has no exit condition of its own and ends only by returning true or
				// when an exception leaves it. OperatorListException and LotServiceException lead
				// to the denial below. A cashier with too little privilege, or a failed lookup,
				// only shows a message and the next code is read.
				OperatorCodes codes = autorizer.getOperatorCodes();
				// pobierac kolejnych uzytkownikow
				while( true ) {
					try {
						String code = codes.nextCode();						
						
						Cashier cashier = authorizer.findCashierByCode( code );
						if( isAtLeast( cashier.getPrivilege(), privilegeRequired ) ) {
							authorizer.saveAuthorisation( action, cashier.getId(), referenceId );
							return true;
						}
						else {
							// uprawnienia uzytkownika sa za niskie
							AppSettings.showMessage( "", Messages.getBundle().getString( "TPrivilegeController.Ten_uzytkownik_nie_ma_odpowiednich_uprawnien" ) );
						}
					}
					catch( ProductLookupException e ) {
						AppSettings.showMessage( "", e.getMessage() );
					}
					catch( OperatorAccessException e ) {
						AppSettings.showError( "", e.getMessage() );
					}
				}
			}
			catch( OperatorListException e ) {
				AppSettings.showError( "", e.getMessage() );
			}
			catch( LotServiceException e ) {
				AppSettings.getLogger().log( Level.SEVERE, Messages.getBundle().getString( "TPrivilegeController.Blad_bazodanowy_podczas_autoryzacji" ), e );
				AppSettings.showError( "", e.getMessage() );
			}
		}
		
		// odmowic dostepu
		return false;
	}

	
	/**
	 * Ranks levels by key, ignoring case: NONE is -1, CASHIER 0, SUPERVISOR 1, MANAGER 2 and
	 * SERVICE 3. Any other key also ranks -1, the same as NONE.
	 */
	public static int privilegeLevel( PrivilegeLevel level ) {			
		if( level.getKey().equalsIgnoreCase( "NONE" ) ) return -1;
		else if( level.getKey().equalsIgnoreCase( "CASHIER" ) ) return 0;
		else if( level.getKey().equalsIgnoreCase( "SUPERVISOR" ) ) return 1;
		else if( level.getKey().equalsIgnoreCase( "MANAGER" ) ) return 2;
		else if( level.getKey().equalsIgnoreCase( "SERVICE" ) ) return 3;
		else return -1;
	}


	/**
	 * This is the inverse of privilegeLevel for 0 to 3; any other number, including -1, gives
	 * nonePrivilege. So privilegeForLevel(privilegeLevel(x)) returns the static level for each of
	 * the five keys.
	 */
	public static PrivilegeLevel privilegeForLevel( int privilegeLevel ) {
		if( privilegeLevel == 0 ) return cashierPrivilege;
		
		if( privilegeLevel == 2 ) return managerPrivilege;
		if( privilegeLevel == 3 ) return servicePrivilege;
		
		if( privilegeLevel == 1 ) return supervisorPrivilege;
		
		return nonePrivilege;
	}
	
	
	/**
	 * Equal ranks pass, so a required CASHIER level is met by CASHIER and every higher level, and
	 * a required NONE level is met by any level.
	 */
	private boolean isAtLeast( PrivilegeLevel current, PrivilegeLevel minimum ) {			
		if( privilegeLevel( current ) >= privilegeLevel( minimum ) ) return true;
		else return false;
	}
	
	
	/**
	 * A right whose stored level cannot be read gets no map entry, so both authorize and
	 * checkAccess treat it as undefined and allow it.
	 */
	private void loadStoredPrivileges() {
		for( OperationRight action : allActions ) {
			PrivilegeLevel level = readStoredPrivilege( action );
			if( level != null )
				setRequiredPrivilege( action, level );
		}
	}
	
	
	/**
	 * Reads "Privileges/<key>" as an integer rank and maps it through privilegeForLevel, so "2"
	 * gives manager and an out-of-range number gives none. On ConfigException2, the cashier rank
	 * "0" is written back and cashierPrivilege is returned, even if that write fails. Any other
	 * exception, such as a non-numeric value, is logged and null is returned.
	 */
	private PrivilegeLevel readStoredPrivilege( OperationRight action ) {
		PrivilegeLevel level = null;
		
		// odczytac z konfiguracji
		try {
			String stored = AppSettings.getConfig().getValue( "Privileges", action.getKey() );
			return level = privilegeForLevel( new Integer( stored ).intValue() );
		}
		catch( ConfigException2 e ) {
			// wartosc domyslna, zapisywana do konfiguracji
			// nowe to cashierPrivilege
			level = cashierPrivilege;
			try {
				AppSettings.getConfig().setValue( "Privileges", action.getKey(), new Integer( privilegeLevel( cashierPrivilege ) ).toString() );
				AppSettings.getLogger().log( Level.INFO, Messages.getBundle().getString( "TPrivilegeController.Dodano_parametr" ) + 
						"Privileges/" + action.getKey() );
			}
			catch( ConfigException2 e2 ) { AppSettings.getLogger().log( Level.WARNING, e.getMessage(), e ); }
		}
		catch( Exception e ) { AppSettings.getLogger().log( Level.WARNING, e.getMessage(), e ); }
		
		return level;
	}
	
	
	/**
	 * Follows authorize's first two checks but reads no codes, records nothing and ignores the
	 * receipt owner. It reports AVAILABLE when no level is stored, or when the current operator is
	 * high enough (cashier level if NotFoundException is thrown), and AUTORIZATION otherwise.
	 */
	@Override
	public AccessState checkAccess( OperationRight action ) {		
		String actionKey = action.getKey();
		// wymagane minimum dla akcji niezdefiniowanych
		PrivilegeLevel privilegeRequired = PrivilegeController.nonePrivilege;
		// uprawnienia operatora
		PrivilegeLevel privilegeActual = PrivilegeController.nonePrivilege;

		// sprawdzic czy akcja zdefiniowana
		if( ! privilegeMap.containsKey( actionKey ) ) {
			// akcja niezdefiniowana: zezwolic
			return AccessState.AVAILABLE;
		} 
		else {
			// pobrac wymagany poziom uprawnien
			privilegeRequired = privilegeMap.get( actionKey );
			
			// pobrac operatora
			try {
				privilegeActual = userContext.getCurrentOperator().getPrivilege();
				if( isAtLeast( privilegeActual, privilegeRequired ) ) {
					return AccessState.AVAILABLE;
				}
			}
			catch( NotFoundException nnfe ) {
				// brak operatora: uprawnienia kasjera
				if( isAtLeast( cashierPrivilege, privilegeRequired ) ) {
					return AccessState.AVAILABLE;
				}
			}
		}
		
		// wymaga autoryzacji
		return AccessState.AUTORIZATION;
	}
	
	/**
	 * The receipt owner is set through setReceiptOwner. authorize uses it only when
	 * UseReceiptOwnerPrivileges is true; checkAccess never reads it.
	 */
	protected Cashier delegate = null;
	
	@Override
	public void setReceiptOwner( Cashier receiptOwner ) {
		delegate = receiptOwner;
	}
	
}
