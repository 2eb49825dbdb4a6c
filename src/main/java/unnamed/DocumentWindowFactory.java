/*
 * Builds and shows the back-office document browsing windows: receipt list, pack-docs list,
 * multi-receipt invoice list, fiscal document list and cashier clearing list. Each builder loads a
 * list definition from the config, adds filter options and creates a loader, a summary dialog and
 * a handler. It then creates a named DocumentWorker, a controller and the DocumentWindow, and
 * hands the window back to the loader. Station data, where used, goes into an id-keyed map shared
 * by the posid filter and the loader. Only the pack-docs window is kept in a static field and
 * reused.
 */
package unnamed;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import pl.com.galnolix.pcpos7.application.main.AdminPrivileges;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pcpos7.application.main.IconIds;
import pl.com.galnolix.pcpos7.application.main.PosPrivileges;
import pl.com.galnolix.pcpos7.application.main.UiKeys;

public class DocumentWindowFactory {

    /**
     * Holds the last window built by getOrCreatePackDocsWindow. It is shared by every caller and
     * replaced on each rebuild.
     */
    private static DocumentWindow cachedWindow = null;

    /**
     * Private and called only at the start of createMultiReceiptInvoiceWindow. It registers the UI
     * mode keys with FieldRegistry and copies the document printer and its name from Settings into
     * the static PrintConfig fields.
     */
    private static void initSettings() {
        FieldRegistry.register(UiKeys.CASHIER_MODE, UiKeys.INVOICING_MODE,
        UiKeys.REVIEW_MODE, UiKeys.FORMULA_MODE,
        UiKeys.REFUNDS_MODE, UiKeys.BILL_MODE, UiKeys.REBATE_MODE,
        UiKeys.FORMULA_CORRECTION_MODE, UiKeys.INVOICE_CORRECTION_MODE,
        UiKeys.REVERSE_FORMULA_MODE, UiKeys.FORMULA_FORBIDDEN_MODE,
        UiKeys.REVERSE_CHARGE_MODE_AUTO, UiKeys.INVOICE_VAT_MODE,
        UiKeys.PROFORMA_MODE, UiKeys.REFUND_INVOICE_MODE,
        UiKeys.BILL_MODE);
        PrintConfig.docPrinter = Settings.getInstance().getDocPrinter();
        PrintConfig.docPrinterName = Settings.getInstance().getDocPrinterName();
    }

    /**
     * Builds and shows the receipt list window. Stations are limited to the three POS and
     * back-office types, so the posid filter and the loader's station map cover only those.
     */
    public static DocumentWindow createReceiptListWindow(ButtonFactory buttonFactory, ReceiptContext context, Config config, Logger logger) {

        IdentifierFactory identifierFactory = IdentifierFactories.create();
        HashMap<String, Station> posLookup = new HashMap<String, Station>();
        try {
            for (Station station : context.getStations().list(false)) {
                if (station.getType() == StationType.PosPrinter || station.getType() == StationType.PosAdminBackOffice || station.getType() == StationType.MinimarketBackOffice) {
                    posLookup.put(station.getId().toString(), station);
                }
            }
        } catch(StationListException ex) {
            // Station errors are only logged and the window is still built, so the posid filter
            // and the station map may be empty.
            logger.log(Level.SEVERE, "", ex);
        }

        // Type filter options are kept in insertion order, keyed by the numeric type code as a
        // string. Codes 1, 2, 3, 4, 8, 9, 12 and 31 match cases in ReceiptData.getDocType, while 0
        // and 1015 map there to DataRequest.NONE.
        LinkedHashMap<String, String> receiptTypes = new LinkedHashMap<String, String>();
        receiptTypes.put(String.valueOf(0), "Paragony uszkodzone");
        receiptTypes.put(String.valueOf(1), "Paragony");
        receiptTypes.put(String.valueOf(2), "Paragony anulowane");
        receiptTypes.put(String.valueOf(3), "Wpłaty");
        receiptTypes.put(String.valueOf(4), "Wypłaty");
        receiptTypes.put(String.valueOf(8), "Zwroty do paragonu");
        receiptTypes.put(String.valueOf(9), "Faktury do paragonu");
        receiptTypes.put(String.valueOf(12), "Faktury kor. do paragonu");
        receiptTypes.put(String.valueOf(31), "Faktury VAT");
        receiptTypes.put(String.valueOf(1015), "Wydania zewnętrzne");

        ListDefinition listLoader = ConfigLoader.load(config, "PosAdminDocumentList", "RecLi");
        DocumentListModel listModel = new DocumentListModel(listLoader, logger);
        listModel.addFilter("type", "Dokumenty", receiptTypes);
        listModel.addFilter("operatorid", "Użytkownicy", buildOptionMap(AppSettings.getInstance().getOperators(), logger));
        listModel.addFilter("posid", "Stanowiska", buildPosOptions(posLookup.values()));
        // Operator names come from a ref-to-name lookup built from the same cashier list as the
        // operatorid filter. The loader runs on its own single-thread executor.
        DocumentLoader dataProvider = new DocumentLoader(buildLookup(AppSettings.getInstance().getOperators()), AppSettings.getInstance().getDefaultPos(), posLookup, 25000, logger, Executors.newSingleThreadExecutor());

        BaseSummaryDialog summaryDialog = new ReceiptSummaryDialog(buttonFactory, config, logger, "PaReceiptDialog", new Dimension(1, 1));
        DocumentActions actions = new DocumentActions(dataProvider, buttonFactory, context);

        // The worker's allowed list copies the data of the summary dialog's field entries, so
        // changing the dialog's configured fields changes the list the worker receives.
        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ListEntry entry : summaryDialog.getFields().list()) {
            allowedTypes.add(new String(entry.getData()));
        }
        DocumentWorker worker = new DocumentWorker(listModel, context.getDocRequest(), dataProvider, allowedTypes, buttonFactory, logger);
        worker.setName("PosAdminReceiptListWorker");
        DocumentController dialog = new DocumentController(dataProvider, worker, summaryDialog, actions, identifierFactory);
        DocumentWindow documentWindow = new DocumentWindow(worker, buttonFactory, dialog);
        // The window needs the worker and the controller, and both need the loader. The loader can
        // therefore only be given its window after the window is constructed, and this happens
        // before the window is shown.
        dataProvider.setWindow(documentWindow);

        // Each action button is added only when the current privilege level is not UNAAVAILABLEE.
        // The checks run in the order invoice, refund, reprint, which is the order the buttons are
        // added.
        if (AppSettings.getPrivileges().privilegeLevel(AdminPrivileges.receiptInvoiceAction) != PrivilegeLevel.UNAAVAILABLEE) {
            documentWindow.addButton(buttonFactory.createButton(IconIds.documentIcon, IconPosition.ICON_ON_TOP), new InvoiceAction(dataProvider, context, IdentifierFactories.create().createNullIdentifier()));
        }

        if (AppSettings.getPrivileges().privilegeLevel(AdminPrivileges.receiptRefundAction) != PrivilegeLevel.UNAAVAILABLEE) {
            documentWindow.addButton(buttonFactory.createButton(IconIds.refundIcon, IconPosition.ICON_ON_TOP), new RefundAction(dataProvider, context));
        }

        if (AppSettings.getPrivileges().privilegeLevel(PosPrivileges.reprint) != PrivilegeLevel.UNAAVAILABLEE) {
            documentWindow.addButton(buttonFactory.createButton(IconIds.reprintIcon, IconPosition.ICON_ON_TOP), new ReprintAction(dataProvider, context));
        }

        documentWindow.setVisibleFlag(true);
        return documentWindow;
    }

    /**
     * Returns the pack-docs window. With visible false and a window already cached, the cached one
     * is refreshed and returned without rebuilding; otherwise a new window is built, cached and
     * returned. Example: two calls with false build once and then refresh, while every call with
     * true rebuilds and replaces the cache.
     */
    public static DocumentWindow getOrCreatePackDocsWindow(boolean visible, ButtonFactory buttonFactory, ReceiptContext context, Config config, Logger logger) {

        if (!visible && cachedWindow != null) {
            cachedWindow.refresh();
            return cachedWindow;
        }
        IdentifierFactory identifierFactory = IdentifierFactories.create();
        HashMap<String, Station> posLookup = new HashMap<String, Station>();
        try {
            // Uses all stations from list(true) with no type filter, unlike the receipt and fiscal
            // windows.
            for (Station station : context.getStations().list(true)) {
                posLookup.put(station.getId().toString(), station);
            }
        } catch(StationListException ex) {
            logger.log(Level.SEVERE, "", ex);
        }

        ListDefinition listLoader = ConfigLoader.load(config, "PosAdminDocumentList", "NdLi");
        DocumentListModel listModel = new DocumentListModel(listLoader, logger);
        listModel.addFilter("operatorid", "Użytkownicy", buildOptionMap(AppSettings.getInstance().getOperators(), logger));
        listModel.addFilter("posid", "Stanowiska", buildPosOptions(posLookup.values()));
        DocumentLoader dataProvider = new DocumentLoader(buildLookup(AppSettings.getInstance().getOperators()), AppSettings.getInstance().getDefaultPos(), posLookup, 15000, logger, Executors.newSingleThreadExecutor());
        BaseSummaryDialog summaryDialog = new NewDocSummaryDialog(buttonFactory, config,  logger, "PaNewDocDialog", new Dimension(1, 1));
        DocumentActions actions = new DocumentActions(dataProvider, buttonFactory, context);

        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ListEntry entry : summaryDialog.getFields().list()) {
            allowedTypes.add(new String(entry.getData()));
        }
        // The request taken from the context is given type 1 before it is handed to the worker.
        EditorRequest request = context.getDocRequest();
        request.setType(1);
        DocumentWorker worker = new DocumentWorker(listModel, request, dataProvider, allowedTypes, buttonFactory, logger);
        worker.setName("PosAdminPackDocsWorker");
        DocumentController dialog = new DocumentController(dataProvider, worker, summaryDialog, actions, identifierFactory);
        // Auto-refresh is enabled only on the pack-docs and multi-receipt controllers.
        dialog.setAutoRefresh(true);
        DocumentWindow documentWindow = new DocumentWindow(worker, buttonFactory, dialog);
        dataProvider.setWindow(documentWindow);

        // Multi-selection is on only for windows requested as visible.
        documentWindow.setMultiSelect(visible);
        PackDocsAction packAction = new PackDocsAction(buttonFactory, dataProvider, dialog, IdentifierFactories.create().createNullIdentifier());
        documentWindow.addButton(buttonFactory.createButton(UiKeys.PACK_DOCS_BUTTON, IconIds.documentIcon, true, Settings.getInstance().getPrinterMode(), IconPosition.ICON_ON_LEFT, packAction));
        // a window requested as visible is shown with its list loaded, as the other windows here
        if (visible) {
            documentWindow.setVisibleFlag(true);
        }
        cachedWindow = documentWindow;
        return cachedWindow;
    }

    /**
     * Builds and shows the multi-receipt invoice window. If the station cursor fails, it logs the
     * error, shows an error message and returns null. defaultDocNr must not be null, because its
     * length is read.
     */
    public static DocumentWindow createMultiReceiptInvoiceWindow(ButtonFactory buttonFactory, Config config, Logger logger, Integer customerId, Integer defaultDocType, String defaultDocNr) {
        initSettings();
        IdentifierFactory identifierFactory = IdentifierFactories.create();
        HashMap<String, Station> posLookup = new HashMap<String, Station>();
        try {
            DataRecordCursorHolder stations = AppSettings.getInstance().getStations().query(true);
            while (stations.hasNext()) {
                Station station = StationFactory.create(stations.current());
                if (station.getType() == StationType.PosPrinter || station.getType() == StationType.PosAdminBackOffice || station.getType() == StationType.MinimarketBackOffice) {
                    posLookup.put(station.getId().toString(), station);
                }
            }
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "", ex);
            buttonFactory.showError("Błąd", "Nie można odczytać listy stanowisk", ex);
            return null;
        }

        ListDefinition listLoader = ConfigLoader.load(config, "MultiReceiptInvoiceDocList", "MriDl");
        DocumentListModel listModel = new DocumentListModel(listLoader, logger);
        listModel.addFilter("operatorid", "Użytkownicy", buildOptionMap(AppSettings.getInstance().getOperators(), logger));
        listModel.addFilter("posid", "Stanowiska", buildPosOptions(posLookup.values()));
        DocumentLoader dataProvider = new DocumentLoader(buildLookup(AppSettings.getInstance().getOperators()), AppSettings.getInstance().getDefaultPos(), posLookup, 15000, logger, Executors.newSingleThreadExecutor());
        BaseSummaryDialog summaryDialog = new MultiReceiptSummaryDialog(buttonFactory, config,  logger, "PosMultiRecInvoiceDialog", new Dimension(1, 1));

        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ListEntry entry : summaryDialog.getFields().list()) {
            allowedTypes.add(new String(entry.getData()));
        }
        // The editor request from AppSettings is set to type 1, takes the customer when one is
        // given, and then gets either a document number or a document counter. A non-empty
        // defaultDocNr wins; defaultDocType is used as the counter only when the number is empty.
        // Example: an empty defaultDocNr with defaultDocType 5 calls setDocCounter(5).
        EditorRequest editor = AppSettings.getInstance().getReceiptEditor();
        editor.setType((Integer)1);
        if (customerId != null) {
            editor.setCustomerId(customerId);
        }
        if (defaultDocNr.length() > 0) {
            editor.setDocNr(defaultDocNr);
        } else if (defaultDocType != null) {
            editor.setDocCounter(defaultDocType);
        }
        DocumentWorker worker = new DocumentWorker(listModel, editor, dataProvider, allowedTypes, buttonFactory, logger);
        worker.setName("PosMultiRecInvoiceWorker");
        // A listener whose item change handler does nothing fills the controller slot that the
        // other windows give to their actions.
        MultiReceiptAdapter adapter = new MultiReceiptAdapter();
        DocumentController dialog = new DocumentController(dataProvider, worker, summaryDialog, adapter, identifierFactory);
        dialog.setAutoRefresh(true);
        DocumentWindow documentWindow = new DocumentWindow(worker, buttonFactory, dialog);
        dataProvider.setWindow(documentWindow);

        documentWindow.setMultiSelect(true);
        // defaultDocType also picks the identifier passed to PackDocsAction, whether or not a
        // document number was set. A null type gives the null identifier.
        ProductRef2 defaultPerson = defaultDocType == null ? IdentifierFactories.create().createNullIdentifier() : IdentifierFactories.create().
        createIntIdentifier(defaultDocType.intValue());
        PackDocsAction packAction = new PackDocsAction(buttonFactory, dataProvider, dialog, defaultPerson);
        documentWindow.addButton(buttonFactory.createButton(UiKeys.PACK_DOCS_BUTTON, IconIds.documentIcon, true, Settings.getInstance().getPrinterMode(), IconPosition.ICON_ON_LEFT, packAction));
        documentWindow.setVisibleFlag(true);
        return documentWindow;
    }

    /**
     * Builds and shows the fiscal document list with the same station filtering as the receipt
     * list. It uses a FiscalLoader that takes no default POS, and a FiscalController driven by the
     * fiscal request from the context.
     */
    public static DocumentWindow createFiscalDocWindow(ButtonFactory buttonFactory, ReceiptContext context, Config config, Logger logger) {
        IdentifierFactory identifierFactory = IdentifierFactories.create();
        HashMap<String, Station> posLookup = new HashMap<String, Station>();
        try {
            for (Station station : context.getStations().list(false)) {
                if (station.getType() == StationType.PosPrinter || station.getType() == StationType.PosAdminBackOffice || station.getType() == StationType.MinimarketBackOffice) {
                    posLookup.put(station.getId().toString(), station);
                }
            }
        } catch(StationListException ex) {
            logger.log(Level.SEVERE, "", ex);
        }

        ListDefinition listLoader = ConfigLoader.load(config, "PosAdminDocumentList", "FrLi");
        DocumentListModel listModel = new DocumentListModel(listLoader, logger);
        listModel.addFilter("operatorid", "Użytkownicy", buildOptionMap(AppSettings.getInstance().getOperators(), logger));
        listModel.addFilter("posid", "Stanowiska", buildPosOptions(posLookup.values()));
        FiscalLoader dataProvider = new FiscalLoader(buildLookup(AppSettings.getInstance().getOperators()), posLookup, 2000, logger, Executors.newSingleThreadExecutor());

        FiscalSummaryDialog summaryDialog = new FiscalSummaryDialog(buttonFactory, config, logger, "PaFiscalDialog", new Dimension(1, 1));
        FiscalActions actions = new FiscalActions(dataProvider, buttonFactory, context);

        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ListEntry entry : summaryDialog.getFields().list()) {
            allowedTypes.add(new String(entry.getData()));
        }

        DocumentWorker worker = new DocumentWorker(listModel, context.getFiscalRequest(), dataProvider, allowedTypes, buttonFactory, logger);
        worker.setName("PosAdminFiscalDocListWorker");
        FiscalController fiscalDialog = new FiscalController(dataProvider, worker, summaryDialog, actions, identifierFactory);
        DocumentWindow documentWindow = new DocumentWindow(worker, buttonFactory, fiscalDialog);
        dataProvider.setWindow(documentWindow);

        documentWindow.setVisibleFlag(true);
        return documentWindow;
    }

    /**
     * Builds and shows the cashier clearing list. It uses no stations: its filters are the two
     * clearing document types and the cashier, keyed by cashierid, and its actions receive the
     * given cashier.
     */
    public static DocumentWindow createCashierClearingWindow(Cashier cashierInfo, ButtonFactory buttonFactory, ReceiptContext context, Config config, Logger logger) {

        IdentifierFactory identifierFactory = IdentifierFactories.create();
        LinkedHashMap<String, String> receiptTypes = new LinkedHashMap<String, String>();
        receiptTypes.put(String.valueOf(0), "Rozliczenie");
        receiptTypes.put(String.valueOf(1), "Odbiór częściowy");

        ListDefinition listLoader = ConfigLoader.load(config, "PosAdminDocumentList", "CcLi");
        DocumentListModel listModel = new DocumentListModel(listLoader, logger);
        listModel.addFilter("type", "Dokumenty", receiptTypes);
        listModel.addFilter("cashierid", "Użytkownicy", buildOptionMap(AppSettings.getInstance().getOperators(), logger));

        CashierLoader dataProvider = new CashierLoader(buildLookup(AppSettings.getInstance().getOperators()), 2000, logger, Executors.newSingleThreadExecutor());

        BaseSummaryDialog summaryDialog = new CashClearingDialog(buttonFactory, config, logger, "PaCaClrDialog", new Dimension(1, 1));
        CashierActions actions = new CashierActions(dataProvider, buttonFactory, context, cashierInfo);

        ArrayList<String> allowedTypes = new ArrayList<String>();
        for (ListEntry entry : summaryDialog.getFields().list()) {
            allowedTypes.add(new String(entry.getData()));
        }

        DocumentWorker worker = new DocumentWorker(listModel, context.getCashierRequest(), dataProvider, allowedTypes, buttonFactory, logger);
        worker.setName("PosAdminCashierClearingListWorker");
        CashierClearingController fiscalDialog = new CashierClearingController(dataProvider, worker, summaryDialog, actions, identifierFactory);
        DocumentWindow documentWindow = new DocumentWindow(worker, buttonFactory, fiscalDialog);
        documentWindow.setFlag(false);
        dataProvider.setWindow(documentWindow);

        documentWindow.setVisibleFlag(true);
        return documentWindow;
    }

    /**
     * Turns stations into posid filter options, sorted by getOrder ascending. A station with order
     * 999 gets the fixed label and the others get the prefix plus their name. Example: orders 999,
     * 2, 1 give entries for 1, then 2, then 999. The sort is stable, so stations with equal orders
     * keep the order of the input collection.
     */
    private static LinkedHashMap<String, String> buildPosOptions(Collection<Station> posLookup) {
        ArrayList<Station> stations = new ArrayList<Station>();
        stations.addAll(posLookup);
        Collections.sort(stations, new PosComparator());
        LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
        for (Station station : stations) {
            options.put(station.getId().toString(), station.getOrder() == 999 ? "Zaplecze" : "Kasa " + station.getName());
        }
        return options;
    }

    /**
     * Maps each operator's ref string to its name, keeping the cashier collection's order, and
     * closes the collection after the loop. A DataException for one entry is logged and that entry
     * is skipped.
     */
    private static LinkedHashMap<String, String> buildOptionMap(CashierService cashierService, Logger logger) {
        LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
        CashierCollection operators = cashierService.getCashiers();
        for (int i = 0; i < operators.size(); ++i) {
            try {
                // keeps the catch of the checked DataException reachable
                if (false) {
                    throw (DataException) null;
                }
                options.put(operators.getRef(i).toString(), operators.getName(i));
            } catch (DataException ex) {
                logger.log(Level.SEVERE, "", ex);
            }
        }
        operators.close();
        return options;
    }

    /**
     * Builds the operator-name lookup for the loaders from the same cashier data as
     * buildOptionMap, but in a plain HashMap wrapped in NameLookup. A DataException prints a stack
     * trace and that entry is skipped.
     */
    private static Lookup buildLookup(CashierService cashierService) {
        HashMap<String, String> operatorLookup = new HashMap<String, String>();
        CashierCollection operators = cashierService.getCashiers();
        for (int i = 0; i < operators.size(); ++i) {
            try {
                // keeps the catch of the checked DataException reachable
                if (false) {
                    throw (DataException) null;
                }
                ProductRef2 reference = operators.getRef(i);
                String name = operators.getName(i);
                operatorLookup.put(reference.toString(), name);
            } catch (DataException ex) {
                ex.printStackTrace();
            }
        }
        operators.close();
        return new NameLookup(operatorLookup);
    }

}
