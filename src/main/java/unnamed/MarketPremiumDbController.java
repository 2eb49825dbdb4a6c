/*
 * Reads and writes point-of-sale documents, dictionary records, lots and document counters through
 * up to three database connections: primary, an optional secondary and an auxiliary one. Most
 * methods open a session on the primary or the "active" connection and hand it, with the shared
 * identifier mapper, document series and NORMAL currency mode, to static DAO helpers, wrapping
 * their failures in ServiceException. Dictionary and header writes then publish the stored record
 * to the listeners registered for that data type. Multi-step saves (lines, reason documents,
 * reissue, finalization, reconciliation) run in one explicit transaction, committed at the end or
 * rolled back. The constructor resolves the pos id, default warehouse, last document number and
 * settings flags that later calls rely on.
 */
package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.CustomerCardFormatDb;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DiscountConfigDao;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.DiscountLevelDao;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.FormulaDao;
import pl.com.galnolix.pos72db.PosDbOperator;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumDocumentDb;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.ProductDbAccess;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.StockCache;
import pl.com.galnolix.pcpos7.application.main.PremiumSettings;
import pl.com.galnolix.pcpos7.application.main.AppSettings;
import pl.com.galnolix.pos72db.CashRegisterDao;
import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.CurrencyWriteMode;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentNumberFormats;
import pl.com.galnolix.pos72db.ItemLinkDao;
import pl.com.galnolix.pos72db.LotBalance;
import pl.com.galnolix.pos72db.LotClear;
import pl.com.galnolix.pos72db.LotPairKey;
import pl.com.galnolix.pos72db.LotQueries;
import pl.com.galnolix.pos72db.LotStore;
import pl.com.galnolix.pos72db.Operator;
import pl.com.galnolix.pos72db.Pos72Receipt;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ProductDbLib;
import pl.com.galnolix.pos72db.ProductGroupDao;
import pl.com.galnolix.pos72db.ReceiptDao;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.ReceiptItem2;
import pl.com.galnolix.pos72db.ReceiptTotalsDao;
import pl.com.galnolix.pos72db.SystemOption;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;

public class MarketPremiumDbController implements PremiumDbInterface {

  /**
   * Set only through setBusy; reloadSettings sets it to true and nothing here sets it back.
   */
  private boolean running = false;
  /**
   * Static tri-state cache of the stock-cache setting, shared by all instances: 2 means not read
   * yet, 1 enabled, 0 disabled. Only useLocalDb changes it.
   */
  private static int localModeState = 2;
  /**
   * Lazily filled copy of the discount-enabled setting; null until isDiscountEnabled runs for the
   * first time.
   */
  private Boolean cachedFlag = null;
  /**
   * When true, saveDocumentLines links a lot batch to each saved receipt item, and
   * saveDocumentAndSync and syncStock pass manageStock=false to the warehouse writer.
   */
  private boolean suppressStockUpdate = false;
  /**
   * Taken from the primary connection in the constructor and also returned by getDefaultIdMapper,
   * so both refer to the same mapper.
   */
  private IdentifierFactory idMapper = null;
  /**
   * Resolved by loadPosId from the primary connection's pos record named connectionName; stays
   * null when no such record exists.
   */
  private ProductRef2 posId;
  /**
   * Read once in initHeaders (pos type 2), from the secondary or the primary connection depending
   * on secondary mode at construction time.
   */
  private ProductRef2 defaultWarehouseId;
  private boolean hasSecondaryDb = false;
  /**
   * Name of the pos record that loadPosId looks up; the constructor assigns it before that lookup.
   */
  private String connectionName = "";
  /**
   * Static and overwritten by every constructor call, so all instances and createStore see the
   * value passed to the most recent construction.
   */
  private static int receiptNumberSeq = 0;
  /**
   * Number field of the discount configuration read at construction, or 0 when that read fails;
   * passed unchanged to every document write.
   */
  private int lastDocNumber;
  /**
   * Set in the constructor to integer identifier 1; used as the template/warehouse id for price
   * reads, stock corrections, formulas, lot clearing and syncStock.
   */
  private ProductRef2 templateId = null;
  /**
   * Defaults to true and is overwritten from settings in the constructor; passed to every product
   * price read.
   */
  private boolean discountWhilePromotion = true;
  private DbConnection primaryDb = null;
  private Config settings = null;
  private DbConnection secondaryDb = null;
  private DbConnection auxDb = null;
  /**
   * Listener registry: addListener keeps each listener once by identity, and notifyListeners scans
   * it for the matching data type.
   */
  private ArrayList<ResultListener> listeners = new ArrayList<>();
  /**
   * When true, finalizeReceipt skips stock corrections even when manageStock is requested.
   */
  private boolean exchangeStockQuantity;
  private LoyaltyHelper loyaltyHelper;
  /**
   * Dereferenced by saveDocumentLines (writeSource) and by saveDocumentWithReasons when
   * IdExternalReceiptIssue is set, so setPremiumHandler must run before those paths.
   */
  private PospremiumDbController premiumHandler = null;
  /**
   * Built by the first loadPriceDocument call in local mode and refreshed in place on later calls;
   * otherwise it stays null and null is passed to the price read.
   */
  StockCache premiumCache;

  /**
   * Shares the instance monitor with notifyListeners, so a flag change waits for a running
   * notification to finish.
   */
  synchronized void setBusy(boolean flag) {
    running = flag;
  }

  DbConnection getPrimaryDb() {
    return primaryDb;
  }

  /**
   * Duplicates are detected by reference identity, not equals, so two distinct listeners that are
   * equal to each other are both kept.
   */
  public void addListener(ResultListener listener) {
    for (int i = 0; i < listeners.size(); i++) {
      ResultListener l = listeners.get(i);
      if (l == listener) {
        return;
      }
    }
    listeners.add(listener);
  }

  /**
   * Reads the barcode format through PremiumDocumentDb on a new primary session, publishes it to
   * BARCODE_FORMAT listeners and then returns it; both library exception types become
   * ServiceException with the same message.
   */
  @Override
  public DataRecord loadBarcodeDocument(ProductRef2 f) throws ServiceException {
    DataRecord outputDr = null;
    try {
      outputDr = PremiumDocumentDb.loadDocument(f, primaryDb.openSession(), true);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (ConfigException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }

    notifyListeners(RecordUtils.toCursor(outputDr), DataType.BARCODE_FORMAT);

    return outputDr;
  }

  /**
   * Saves with the current document series and NORMAL currency mode; listeners receive the record
   * returned by the DAO, not the input record.
   */
  @Override
  public DataRecord saveBarcodeDocument(DataRecord outputDr) throws ServiceException {
    try {
      DataRecord retVal = PremiumDocumentDb
          .saveDocument(outputDr, primaryDb.openSession(), getDocumentSeries(), getNormalCode(), false, true);
      notifyListeners(RecordUtils.toCursor(retVal), DataType.BARCODE_FORMAT);
      return retVal;
    } catch (ConfigException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Stores one receipt description row: idDoc becomes the pos id, idWKas the receipt id, idRek the
   * type and linia the text. The session is closed even when the save throws.
   */
  public void printReceiptDescription(Integer idDoc, Integer idWKas, Integer idRek,
      String linia) throws ServiceException {
    DbConnection3 db = null;
    try {
      db = primaryDb.openSession();
      Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
      rec.setPosId(idDoc);
      rec.setReceiptId(idWKas);
      rec.setType(idRek);
      rec.setValue(linia);
      rec.save(db, "", false, new String[0]);
    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Passes the identifier to UnitNameDao.deleteById and publishes the returned record to UNIT_NAME
   * listeners before returning it.
   */
  @Override
  public DataRecord loadUnitDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = UnitNameDao.deleteById(f, primaryDb.openSession(), true);
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.UNIT_NAME);
      return outputDr;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Read-only: unlike the save and delete paths for unit names, no listener is notified.
   */
  @Override
  public DataRecord loadDocumentById(ProductRef2 id) throws ServiceException {
    try {
      return UnitNameDao.readById(id, primaryDb.openSession(), idMapper, true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Writes with the document series and NORMAL mode, then notifies UNIT_NAME listeners with the
   * stored record.
   */
  @Override
  public DataRecord saveUnitDocument(DataRecord outDoc) throws ServiceException {
    try {
      DataRecord retVal = UnitNameDao.write(outDoc, primaryDb.openSession(), getDocumentSeries(), getNormalCode(), false, true);
      notifyListeners(RecordUtils.toCursor(retVal), DataType.UNIT_NAME);
      return retVal;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Calls VatRateDao.delete on a primary session and publishes the returned record to VAT_RATE
   * listeners.
   */
  @Override
  public DataRecord loadVatRateDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = VatRateDao.delete(f, primaryDb.openSession());
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.VAT_RATE);
      return outputDr;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadVatRateView(ProductRef2 id) throws ServiceException {
    try {
      return VatRateDao.readById(id, primaryDb.openSession(), getDefaultIdMapper(), true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord saveVatRateDocument(DataRecord outputDr) throws ServiceException {
    try {
      DataRecord retVal = VatRateDao
          .save(outputDr, primaryDb.openSession(), getDocumentSeries(), getNormalCode(), false, true);
      notifyListeners(RecordUtils.toCursor(retVal), DataType.VAT_RATE);
      return retVal;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Calls the category delete helper with the default mapper and publishes its result to CATEGORY
   * listeners.
   */
  @Override
  public DataRecord loadCategoryDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = CategoryDbFactory.deleteCategoryById(f, primaryDb.openSession(), getDefaultIdMapper(), true);
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.CATEGORY);
      return outputDr;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord saveCategoryDocument(DataRecord outputDr) throws ServiceException {
    try {
      DataRecord retVal = CategoryDbFactory
          .writeCategory(outputDr, primaryDb.openSession(), getDocumentSeries(), getNormalCode(), false,
              getDefaultIdMapper(), true);
      notifyListeners(RecordUtils.toCursor(retVal), DataType.CATEGORY);
      return retVal;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Calls deleteProductGroup; commit and connection failures are reported the same way as database
   * failures.
   */
  @Override
  public DataRecord loadProductGroupDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = ProductGroupDao.deleteProductGroup(f, primaryDb.openSession(), true);
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.PRODUCT_GROUP);
      return outputDr;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException | ConnectionException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadProductGroupView(ProductRef2 f) throws ServiceException {
    try {
      return ProductGroupDao.readProductGroupById(idMapper, f, primaryDb.openSession(), true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Returns the DAO's open cursor; this method does not close it.
   */
  @Override
  public RecordCursor loadProductGroupList() throws ServiceException {
    try {
      return ProductGroupDao.getProductGroupList(idMapper, primaryDb.openSession(), true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Writes the group with NORMAL currency mode and notifies PRODUCT_GROUP listeners with the
   * stored record.
   */
  @Override
  public DataRecord saveProductGroupDocument(DataRecord outputDr) throws ServiceException {
    try {
      DataRecord retVal = ProductGroupDao.writeProductGroup(outputDr, primaryDb.openSession(), true, getNormalCode(), true);
      notifyListeners(RecordUtils.toCursor(retVal), DataType.PRODUCT_GROUP);
      return retVal;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbCommitException | ConnectionException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * With the stock-cache setting on, the shared cache is built by the first call and updated in
   * place by later calls before the product is read. With it off, premiumCache keeps its current
   * value (null unless built earlier) and is passed as is. The read also receives the template id,
   * the promotion flag and the cached discount flag.
   */
  @Override
  public DataRecord loadPriceDocument(ProductRef2 f) throws ServiceException {
    try {
      if (useLocalDb()) {
        if (premiumCache == null) {
          premiumCache = StockCache.load(primaryDb.openSession(), getDefaultIdMapper(), true);

        } else {
          StockCache.refresh(primaryDb.openSession(), premiumCache, getDefaultIdMapper(), true);
        }
      }

      return ProductDbAccess.readProductById(
          idMapper,
          f,
          primaryDb.openSession(),
          true,
          templateId,
          premiumCache,
          discountWhilePromotion,
          true,
          null,
          isDiscountEnabled());
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  public int getLastDocNumber() {
    return lastDocNumber;
  }

  /**
   * Writes the customer card format with NORMAL mode; no listener notification.
   */
  public DataRecord savePriceDocument(DataRecord output) throws ServiceException {
    try {
      return CustomerCardFormatDb.writeFormat(primaryDb.openSession(), output, getNormalCode(), true, idMapper);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Passes the identifier to CustomerCardFormatDb.deleteFormat and returns its record without
   * notifying listeners.
   */
  public DataRecord loadPriceView(ProductRef2 f) throws ServiceException {
    try {
      return CustomerCardFormatDb.deleteFormat(primaryDb.openSession(), f);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadDiscountLevelDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = DiscountLevelDao.discountLevelDelete(primaryDb.openSession(), f, idMapper);
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.DISCOUNT_LEVEL);
      return outputDr;
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadDiscountLevelView(ProductRef2 f) throws ServiceException {
    try {
      return DiscountLevelDao.discountLevelRead(primaryDb.openSession(), f, true, idMapper);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Only levels below 10 are written and announced. For example, LevelNumber 12 skips the DAO
   * call, notifies nobody and returns null.
   */
  @Override
  public DataRecord saveDiscountLevelDocument(DataRecord outputDr) throws ServiceException {
    DataRecord retVal = null;
    try {
      if (outputDr.getInt("LevelNumber").intValue() < 10) {
        retVal = DiscountLevelDao.discountLevelWrite(primaryDb.openSession(), outputDr, getNormalCode(), true, idMapper);
        notifyListeners(RecordUtils.toCursor(retVal), DataType.DISCOUNT_LEVEL);
      }
      return retVal;
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Deletes the customer through CustomerDataExchange and publishes the returned record to
   * CUSTOMER listeners.
   */
  @Override
  public DataRecord loadCustomerDocument(ProductRef2 f) throws ServiceException {
    try {
      DataRecord outputDr = CustomerDataExchange.deleteCustomerById(f, primaryDb.openSession(), true, idMapper);
      notifyListeners(RecordUtils.toCursor(outputDr), DataType.CUSTOMER);
      return outputDr;
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Saves only the header, on the active connection, with the default warehouse as the first id
   * and the pos id as the second, and saveScan=true. No explicit transaction is opened here.
   */
  @Override
  public DataRecord saveDocumentWithPayment(DataRecord dr, Callback dpc) throws ServiceException {
    DbConnection3 db = getActiveDb().openSession();

    return saveDocumentHeader(dr, getDefaultWarehouseId(), getPosId(), db, true, dpc);
  }

  /**
   * Wraps saveDocumentLines in one transaction on the active connection. The inner catches roll
   * back and rethrow, keeping a ServiceException unchanged. The outer catches handle
   * DbTransactionException and SQLException raised by beginTransaction, commit or rollback
   * themselves. The session is closed on every path.
   */
  @Override
  public DataRecord saveDocumentItems(DataRecord paymentDataMap, ArrayList<ReceiptEntry> toSave, Callback completion) throws ServiceException {
    DbConnection3 db = getActiveDb().openSession();
    DataRecord outputDr;

    try {
      try {
        db.beginTransaction();
        // Argument order matters: the default warehouse id goes in as saveDocumentLines' posId,
        // the pos id as its pId, and an empty lot-pair list is supplied.
        DataRecord saved = saveDocumentLines(paymentDataMap, toSave, getDefaultWarehouseId(), getPosId(), new ArrayList(), completion, db);
        db.commit();
        outputDr = saved;
      } catch (DbTransactionException ex) {
        db.rollback();
        throw new ServiceException(ex);
      } catch (DbCommitException ex) {
        db.rollback();
        throw new ServiceException(ex);
      } catch (DbException ex) {
        db.rollback();
        throw new ServiceException(ex);
      } catch (RecordException ex) {
        db.rollback();
        throw new ServiceException(ex);
      } catch (ServiceException ex) {
        db.rollback();
        throw ex;
      } catch (DatabaseException ex) {
        db.rollback();
        throw new ServiceException(ex);
      } catch (RuntimeException ex) {
        db.rollback();
        throw new ServiceException(ex);
      }
    } catch (DbTransactionException ex) {
      throw new ServiceException(ex);
    } catch (SQLException ex) {
      throw new ServiceException(ex);
    } finally {
      if (db != null) {
        db.close();
      }
    }
    return outputDr;
  }

  /**
   * Saves the header first inside the caller's transaction with saveScan=false. Unless
   * DisableWriteDocItems is true, it then reads each entry's lot batches, sets status 20 on the
   * product/document pair and, when stock updates are suppressed, links one batch to the saved
   * item. Finally it writes all collected batches as the document source through premiumHandler
   * and returns the saved header.
   */
  private DataRecord saveDocumentLines(DataRecord dr, ArrayList<ReceiptEntry> toSave, ProductRef2 posId, ProductRef2 pId, List<LotPairKey> lotPairKeys, Callback toRegisterTransactionUUID, DbConnection3 db) throws ServiceException, DatabaseException, DbException, RecordException {

    DataRecord receiptDataMap = saveDocumentHeader(dr, posId, pId, db, false, toRegisterTransactionUUID);
    ProductRef2 docId = receiptDataMap.getRef("DocId");

    ArrayList lotEntries = new ArrayList<>();

    boolean processItems = true;
    if (dr.hasField("DisableWriteDocItems") && dr.getBoolean("DisableWriteDocItems") == true) {
      processItems = false;
    }

    if (processItems) {
      // Maps each saved line's original ItemId to the id it got when saved, so an entry can find
      // its stored counterpart through getItemId. With duplicate ItemIds, the last line's id wins.
      HashMap<Integer, ProductRef2> originalContractorIds = new HashMap<Integer, ProductRef2>();
      RecordList documentEntryLines = receiptDataMap.getList("DocItems");
      for (int i = 0; i < documentEntryLines.size(); i++) {
        DataRecord item = (DataRecord) documentEntryLines.get(i);
        originalContractorIds.put(item.getInteger("ItemId"), item.getRef("SavedReceiptItemId"));
      }

      for (ReceiptEntry entry : toSave) {
        // Batches are collected for every entry, whether or not a link is made, because
        // writeSource below receives the full list.
        ArrayList ref = PosDbOperator.readLotBatches(entry, false, db, pId, getDocumentSeries());

        ProductRef2 pId1 = entry.getLine().getProductId();
        lotEntries.addAll(ref);

        ReceiptQueries.updateDocExtStatus(pId1, docId, 20, db, getDefaultIdMapper());

        int originalItemId = entry.getLine().getItemId();
        // Only the first batch that has a lot and the same product as the entry is linked (type
        // 16) to the saved item; continue skips the other batches and break stops after the first
        // link.
        if (suppressStockUpdate) {
          for (ReceiptLotBatch romLotBatch : (ArrayList<ReceiptLotBatch>) ref) {
            if (romLotBatch.getLot() == null || entry.getLine().getProductId().compareTo(romLotBatch.getProductId()) != 0) {
              continue;
            }

            ItemPriceInfo cmDocItemInfo = ItemIndexFactory.create(romLotBatch.getProductId(), romLotBatch.getLot().getId().intValue(),
                    romLotBatch.getDocNumber(), DateUtils.now(), null);
            ProductRef2 savedReceiptItemId = originalContractorIds.get(originalItemId);

            ItemLinkDao.link(
                    cmDocItemInfo.getRelatedInfo(),
                    16,
                    docId,
                    savedReceiptItemId,
                    db,
                    getDefaultIdMapper(),
                    false);
            break;
          }
        }

      }
    }

    // The source carries the saved document id and the caller's lot-pair keys. writeSource gets
    // the same session, so it is part of the caller's transaction.
    ReceiptSource docSource = new ReceiptSource(docId, "", true, lotPairKeys);
    premiumHandler.writeSource(docSource, lotEntries, true, db);

    return receiptDataMap;
  }

  /**
   * In one transaction on the primary connection, saves the receipt with its lines, an optional
   * udrObrotOpakowaniami document, the security header, the links between them, lot clears, cash
   * transfers and a description row. Any Throwable rolls everything back and is rethrown as
   * ServiceException. The result is the security header plus keys such as obrotOpakDocId,
   * OONumber, ResultPayIn and ResultWZ.
   */
  @Override
  public DataRecord saveDocumentWithReasons(DataRecord receiptDr, ArrayList<ReceiptEntry> cc,
          DataRecord securityDr, DataRecord secDescriptionDr, DataRecord mwDocumentDr, ProductRef2 lpPclOnPointsId, ProductRef2 lpPclMobileId, List<LotPairKey> lotPairKeys, Callback completionCommand) throws ServiceException {

    DbConnection3 db = getPrimaryDb().openSession();
    DataMap outputParams;

    try {
      beginTransactionOrThrow(db);

      // Any earlier receipt recorded under the same TransactionUUID is cancelled before the new
      // one is written.
      if (secDescriptionDr != null) {
        int[] receiptId = Pos72ReceiptDescription.findByTransaction(db, secDescriptionDr.getString("TransactionUUID"), false);

        if (receiptId != null) {
          ReceiptDao.cancelDocument(
                  db,
                  getPosId(),
                  getDefaultIdMapper().createIntArrayIdentifier(receiptId),
                  false,
                  false);
        }
      }

      // External data from the handler is merged into the receipt only when a handler is set.
      if (premiumHandler != null) {
        receiptDr = ReceiptDao.applyExternalData(receiptDr, premiumHandler.getExternalData());
      }

      // The pos id is passed as both ids here, unlike in saveDocumentItems.
      DataRecord outputDr = saveDocumentLines(receiptDr, cc, getPosId(), getPosId(), lotPairKeys, completionCommand, db);

      DataRecord obrotOpakMPDr = null;
      if (securityDr.hasValue("udrObrotOpakowaniami")) {
        obrotOpakMPDr = saveDocumentHeader(securityDr.getRecord("udrObrotOpakowaniami"), getPosId(), getPosId(),
                db, false, completionCommand);
      }

      ProductRef2 mwCscDocId = outputDr.getRef("DocId");
      ProductRef2 mwObrotOpakDocId = null;
      String idCsz = "";

      // The security header is saved with a null second id. Its DocId, ShiftId and DocNumber feed
      // the links, cash transfers and description below.
      outputParams = RecordUtils.toMap(saveDocumentHeader(securityDr, getPosId(), null, db, false, completionCommand));
      ProductRef2 docId = outputParams.getRef("DocId");
      ProductRef2 wkasId = outputParams.getRef("ShiftId");
      String docNumber = outputParams.getString("DocNumber");

      if (obrotOpakMPDr != null && obrotOpakMPDr.hasValue("DocId")) {
        mwObrotOpakDocId = obrotOpakMPDr.getId("DocId");

        outputParams.put("obrotOpakDocId", mwObrotOpakDocId);
        outputParams.put("OONumber", obrotOpakMPDr.getString("DOCNUMBER"));
        outputParams.put("OOTotalBrutto", obrotOpakMPDr.getAmount("TOTALRETAILBRUTTO"));
        outputParams.put("OOTotalToPay", obrotOpakMPDr.getAmount("TotalToPay"));
      }

      if (obrotOpakMPDr != null && obrotOpakMPDr.hasValue("DocNumber")) {
        idCsz = obrotOpakMPDr.getString("DocNumber");
      }

      // Links the security document to the receipt with type 17, and to the udrObrotOpakowaniami
      // document with type 25 when that document was saved.
      ReceiptQueries.linkDocuments(
              docId,
              mwCscDocId,
              17,
              db,
              getDefaultIdMapper());

      if (mwObrotOpakDocId != null) {
        ReceiptQueries.linkDocuments(
                docId,
                mwObrotOpakDocId,
                25,
                db,
                getDefaultIdMapper());
      }

      // Runs after both documents are saved, because it reads their items through this same
      // session.
      copyLotClears(db, docId, mwCscDocId);

      // The first cash transfer refers to the security document's id and number and uses its
      // shift. A failure here aborts the whole transaction.
      if (mwDocumentDr != null) {
        DataMap dm = RecordUtils.toMap(mwDocumentDr);

        dm.put("ReasonDocId", docId);
        dm.put("ReasonDescription", docNumber);

        boolean deviceIsOffline = AppSettings.getInstance().getDevice().isOffline();
        outputParams.put("ResultPayIn", DbLibDocument.writeCashTransfer(dm, getDocumentSeries(), getPosId(), wkasId, db, true, false, false, deviceIsOffline));
      }

      // This payment refers to the udrObrotOpakowaniami document. An exception is only printed, so
      // the transaction still commits, just without ResultPayInObrotOpakowaniami.
      if (mwDocumentDr != null && mwDocumentDr.hasValue("udrPaymentObrotOpakowaniami")) {
        try {
          DataMap dm = RecordUtils.toMap(mwDocumentDr.getRecord("udrPaymentObrotOpakowaniami"));

          dm.put("ReasonDocId", mwObrotOpakDocId);
          dm.put("ReasonDescription", idCsz);

          boolean deviceIsOffline = AppSettings.getInstance().getDevice().isOffline();
          outputParams.put("ResultPayInObrotOpakowaniami", DbLibDocument.writeCashTransfer(dm, getDocumentSeries(), getPosId(), wkasId, db, true, false, false, deviceIsOffline));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (lpPclOnPointsId != null) {
        ReceiptDao.confirmDocument(lpPclOnPointsId, db);
      }

      // premiumHandler is used here without a null check, so this branch needs a handler to be
      // set.
      if (securityDr.hasField("IdExternalReceiptIssue") && securityDr.getValue("IdExternalReceiptIssue") != null) {
        premiumHandler.postDocumentById(securityDr.getId("IdExternalReceiptIssue"), false);
      }

      outputParams.put("ResultWZ", outputDr);

      // Splits the security document id into its pos and receipt parts (indices 0 and 1) and
      // stores the previous card code as description type 141.
      if (securityDr.hasValue("PreviousCardCodePCLForPointsInvoiceVat")) {
        Pos72ReceiptDescription rec = new Pos72ReceiptDescription();
        int[] ids = IdentifierFactories.create().getIntArrayValue(docId);
        rec.setPosId(Integer.valueOf(ids[0]));
        rec.setReceiptId(Integer.valueOf(ids[1]));
        rec.setType(Integer.valueOf(141));
        rec.setValue(securityDr.getString("PreviousCardCodePCLForPointsInvoiceVat"));
        rec.save(db, "", false, new String[0]);
      }

      commitQuietly(db);
    } catch (Throwable e) {
      rollbackQuietly(db);
      throw new ServiceException(e);
    } finally {
      if (db != null) {
        db.close();
      }
    }
    return outputParams;
  }

  /**
   * A narrower version of saveDocumentWithReasons: in one transaction it writes only the optional
   * udrObrotOpakowaniami document, its payment and the points confirmation. The earlier receipt
   * for the TransactionUUID is cancelled only when isTransaction is true. The payment's shift
   * comes from the udrObrotOpakowaniami document, so without that document csWkasId is null.
   */
  @Override
  public DataRecord saveCompositeDocument(ArrayList<ReceiptEntry> cc, DataRecord securityDr, DataRecord secDescriptionDr, DataRecord mwDocumentDr, ProductRef2 lpPclOnPointsId, boolean isTransaction, Callback completionCommand) throws ServiceException {
    DbConnection3 db = getPrimaryDb().openSession();
    DataMap outputParams = new DataMap();

    try {
      beginTransactionOrThrow(db);

      if (isTransaction && secDescriptionDr != null) {
        int[] receiptId = Pos72ReceiptDescription.findByTransaction(db, secDescriptionDr.getString("TransactionUUID"), false);

        if (receiptId != null) {
          ReceiptDao.cancelDocument(
                  db,
                  getPosId(),
                  getDefaultIdMapper().createIntArrayIdentifier(receiptId),
                  false,
                  false);
        }
      }

      DataRecord obrotOpakMPDr = null;
      if (securityDr.hasValue("udrObrotOpakowaniami")) {
        obrotOpakMPDr = saveDocumentHeader(securityDr.getRecord("udrObrotOpakowaniami"), getPosId(), getPosId(),
                db, false, completionCommand);
      }

      ProductRef2 obrotOpakMwDocId = null;
      String idCsz = "";
      if (obrotOpakMPDr != null && obrotOpakMPDr.hasValue("DocId")) {
        obrotOpakMwDocId = obrotOpakMPDr.getId("DocId");

        outputParams.put("obrotOpakDocId", obrotOpakMwDocId);
        outputParams.put("OONumber", obrotOpakMPDr.getString("DOCNUMBER"));
        outputParams.put("OOTotalBrutto", obrotOpakMPDr.getAmount("TOTALRETAILBRUTTO"));
        outputParams.put("OOTotalToPay", obrotOpakMPDr.getAmount("TotalToPay"));
      }

      if (obrotOpakMPDr != null && obrotOpakMPDr.hasValue("DocNumber")) {
        idCsz = obrotOpakMPDr.getString("DocNumber");
      }

      ProductRef2 csWkasId = null;
      if (obrotOpakMPDr != null) {
        csWkasId = obrotOpakMPDr.getId("ShiftId");
      }

      if (mwDocumentDr != null && mwDocumentDr.hasValue("udrPaymentObrotOpakowaniami")) {
        try {
          DataMap dm = RecordUtils.toMap(mwDocumentDr.getRecord("udrPaymentObrotOpakowaniami"));

          dm.put("ReasonDocId", obrotOpakMwDocId);
          dm.put("ReasonDescription", idCsz);

          boolean deviceIsOffline = AppSettings.getInstance().getDevice().isOffline();
          outputParams.put("ResultPayInObrotOpakowaniami", DbLibDocument.writeCashTransfer(dm, getDocumentSeries(), getPosId(), csWkasId, db, true, false, false, deviceIsOffline));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

      if (lpPclOnPointsId != null) {
        ReceiptDao.confirmDocument(lpPclOnPointsId, db);
      }

      commitQuietly(db);
    } catch (Throwable e) {
      rollbackQuietly(db);

      throw new ServiceException(e);
    } finally {
      if (db != null) {
        db.close();
      }
    }

    return outputParams;
  }

  private void copyLotClears(DbConnection3 db, ProductRef2 toDocId, ProductRef2 fromDocId)
          throws Exception {

    int toPosId = getDefaultIdMapper().getIntArrayValue(toDocId)[0];
    int toReceiptId = getDefaultIdMapper().getIntArrayValue(toDocId)[1];

    List<ReceiptItem> fromItemsList = ReceiptItem.readItems(db, getDefaultIdMapper().getIntArrayValue(fromDocId)[0], getDefaultIdMapper().getIntArrayValue(fromDocId)[1], true, false);
    List<ReceiptItem> toItemsList = ReceiptItem.readItems(db, toPosId, toReceiptId, true, false);

    if (fromItemsList.size() != toItemsList.size()) {
      return;
    }

    for (int i = 0; i < toItemsList.size(); i++) {
      ReceiptItem fromItem = fromItemsList.get(i);
      ReceiptItem toItem = toItemsList.get(i);
      if ((fromItem.getProductId().compareTo(toItem.getProductId()) == 0)
              && fromItem.getQuantity().compareTo(toItem.getQuantity()) == 0) {
        ArrayList<LotClear> lotClears = LotClear.findLotClears(
                db,
                fromItem.getPosId().intValue(),
                fromItem.getReceiptId().intValue(),
                fromItem.getReceiptItemId().intValue(),
                false);

        for (int j = 0; j < lotClears.size(); j++) {
          LotClear lc = (LotClear) lotClears.get(j);

          lc.setPosId(toItem.getPosId().intValue());
          lc.setReceiptId(toItem.getReceiptId());
          lc.setReceiptItemId(toItem.getReceiptItemId());
          lc.setType(LotClear.TYPE_UPDATED);
          lc.setQuantity(lc.getQuantity().copy());
          lc.save(true, db, false);
        }
      }
    }
  }

  /**
   * Derives the status, the renumber flag and the digipos flag from the document type and marker
   * fields, formats a number for the type and writes the header through
   * ReceiptQueries.writeDocument on the given session. DOCUMENT listeners are notified right after
   * the write, even while the caller's transaction is still open. loyaltyHelper is only created at
   * the end of the constructor, so this must not run before then.
   */
  public DataRecord saveDocumentHeader(DataRecord dr, ProductRef2 posId, ProductRef2 pId, DbConnection3 db, boolean saveScan, Callback completion) throws ServiceException {
    DataRecord outputDr;
    try {
      int docType = dr.getInt("DocumentType");
      // Status rules apply in this order and the last match wins: 4 by default, 2 for loyalty
      // pending types, 0 when a PcmUpdate field exists, 2 when an IsPending field exists. Example:
      // with both PcmUpdate and IsPending the status is 2. Only the presence of these two fields
      // is tested, not their values.
      int status = 4;

      if (loyaltyHelper.isPendingDocumentType(docType)) {
        status = 2;
      }

      // Renumbering is off for types 1006, 1003, 1012, 31 and 33, when PcmUpdate is present, and
      // when PonownyWydruk or ZapisWZIRecepturyWJednejTransakcji is true.
      boolean changeDocNumber = true;

      if (docType == 1006 || docType == 1003 || docType == 1012
              || docType == 31 || docType == 33) {
        changeDocNumber = false;
      }

      if (dr.hasField("PcmUpdate")) {
        changeDocNumber = false;
        status = 0;
      }

      if (dr.hasField("IsPending")) {
        status = 2;
      }

      if (dr.hasField("PonownyWydruk") && dr.getBoolean("PonownyWydruk") == true) {
        changeDocNumber = false;
      }

      if (dr.hasField("ZapisWZIRecepturyWJednejTransakcji") && dr.getBoolean("ZapisWZIRecepturyWJednejTransakcji") == true) {
        changeDocNumber = false;
      }

      // digipos is false when DisableWriteDocItems is true and for types 33, 1003 and 1012.
      // Otherwise it is true while lot settings are off. With lots on, type 1018 gets true, and
      // other types get true only when a non-null DocId exists and canClearLots allows it.
      // Example: type 1001 with lots on and no DocId gives false.
      boolean digipos = true;
      if (dr.hasField("DisableWriteDocItems") && dr.getBoolean("DisableWriteDocItems") == true) {
        digipos = false;

      } else if (docType != 33 && docType != 1003 && docType != 1012) {
        if (AppSettings.getInstance().getLotSettings().isEnabled()) {
          digipos = false;

          if (docType != 1018 && docType != 1003) {
            if (dr.hasField("DocId") && dr.getRef("DocId") != null && !dr.getRef("DocId").isNull()
                    && ReceiptQueries.canClearLots(db, dr.getRef("DocId"), getDefaultIdMapper())) {
              digipos = true;
            }
          } else {
            digipos = true;
          }
        }
      } else {
        digipos = false;
      }

      String prefix = "";

      int extType = 0;
      if (dr.hasField("ExtType")) {
        extType = dr.getInt("ExtType");
      }

      // The number is formatted even when changeDocNumber is false; both values are passed to
      // writeDocument.
      String newDocNumber = formatDocNumber(docType, extType, db, false);
      outputDr = ReceiptQueries.writeDocument(
              dr,
              posId,
              pId,
              newDocNumber,
              db,
              getDocumentSeries(),
              getDefaultIdMapper(),
              status,
              prefix,
              changeDocNumber,
              lastDocNumber,
              saveScan,
              saveScan,
              completion,
              receiptNumberSeq,
              digipos,
              AppSettings.getInstance().getLotSettings().isEnabled(),
              false);

    } catch (ConfigException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }

    notifyListeners(RecordUtils.toCursor(outputDr), DataType.DOCUMENT);

    return outputDr;
  }

  /**
   * Builds the full document on a primary session; loadDocumentForReport makes the same call with
   * the same flags.
   */
  @Override
  public DataRecord loadDocumentForPrint(ProductRef2 docId, Callback completionCommand) throws ServiceException {
    try {
      return ReceiptQueries.buildDocument(
              docId,
              primaryDb.openSession(),
              idMapper,
              false,
              true,
              completionCommand);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadDocumentForReport(ProductRef2 docId, Callback dpc) throws ServiceException {
    try {
      return ReceiptQueries.buildDocument(
              docId,
              primaryDb.openSession(),
              idMapper,
              false,
              true,
              dpc);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Closes its own session once the list is built, unlike the cursor-returning loaders.
   */
  @Override
  public List<DataRecord> loadDocumentList(DocumentQuery filter) throws ServiceException {
    DbConnection3 db = null;

    try {
      db = primaryDb.openSession();
      return ReceiptQueries.findReceiptList(filter, db);
    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  @Override
  public DataRecord loadDocumentSummary(ProductRef2 docId) throws ServiceException {
    try {
      return ReceiptQueries.loadDocument(
              docId,
              primaryDb.openSession(),
              idMapper,
              true);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RuntimeException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Counters are keyed by the first day of the year, so any date becomes January 1 of its year. If
   * that date cannot be built, the given date is used unchanged. Both failure types are reported
   * with the same localized message.
   */
  @Override
  public int readDocumentCounter(int documentInitialType, DatePeriod documentInitialDate) throws ServiceException {
    DatePeriod paramDate = null;
    try {
      paramDate = DateUtils.of(documentInitialDate.getYear(), 1, 1);
    } catch (DateException ex) {
      paramDate = documentInitialDate;
      ex.printStackTrace();
    }

    try {
      return ReceiptDao.readCounter(documentInitialType, 0, paramDate, primaryDb.openSession(), true, true);
    } catch (DbException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_odczytu_licznika_dokumentow"),
              ex);
    } catch (ServiceException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_odczytu_licznika_dokumentow"),
              ex);
    }
  }

  /**
   * Both failure types are reported with the method tag, the error prefix and the cause's message.
   */
  @Override
  public int readTotalDocCount() throws ServiceException {
    try {
      return ReceiptDao.countDocuments(primaryDb.openSession(), true);
    } catch (DbException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<readTotalMinimarketDocCount>]" + getErrorPrefix() + ex.getMessage(),
              ex);
    } catch (ServiceException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<readTotalMinimarketDocCount>]" + getErrorPrefix() + ex.getMessage(),
              ex);
    }
  }

  /**
   * Passes enforce=true, whereas header saves format numbers with enforce=false.
   */
  @Override
  public String getDocNumberText(int docType) throws ServiceException {
    return formatDocNumber(docType, 0, primaryDb.openSession(), true);
  }

  /**
   * RecordException is rethrown with its message only, without the cause attached.
   */
  String formatDocNumber(int num, int num2, DbConnection3 db, boolean enforce) throws ServiceException {
    try {
      return DbLibDocument.getDocumentNumber(num, num2, db, enforce);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage());
    }
  }

  @Override
  public RecordCursor loadItemsByDocTypes(int[] docTypes, DatePeriod date, DatePeriod date2,
          boolean allDocs, RecordAction filter, ProductRef2 selectedCashRegister,
          Integer shiftNumberFilter, ReceiptFilter rf2) throws ServiceException {
    try {
      return ReceiptQueries.buildReceiptQuery(
              primaryDb.openSession(),
              docTypes,
              date,
              date2,
              allDocs,
              getDefaultIdMapper(),
              filter,
              selectedCashRegister,
              shiftNumberFilter,
              false,
              rf2);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public RecordCursor loadReceiptsForPeriod(int documentType, DatePeriod date, DatePeriod date2,
          RecordAction filter, ProductRef2 contractor, ReceiptFilter rf2) throws ServiceException {
    try {
      return ReceiptQueries.findReceipts(
              primaryDb.openSession(),
              documentType,
              date,
              date2,
              getDefaultIdMapper(),
              filter,
              contractor,
              rf2);

    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Static factory with the constructor's arguments, so the same static receiptNumberSeq side
   * effect applies.
   */
  public static MarketPremiumDbController create(
          DbConnection secondaryDb,
          DbConnection primaryDb,
          DbConnection auxDb,
          Config settings,
          IdentifierFactory idMapper,
          boolean useLocalDb,
          String cashPointDataMapName,
          boolean setLocalConnection,
          int receiptNumberSeq) throws ServiceException {

    return new MarketPremiumDbController(secondaryDb, primaryDb, auxDb, settings,
            idMapper, useLocalDb, cashPointDataMapName, setLocalConnection, receiptNumberSeq);

  }

  /**
   * Builds the store from the static receiptNumberSeq, that is the value from the latest
   * constructed controller, or 0 if none has been constructed.
   */
  public static DocumentStore createStore(Config settings, boolean pendingOk) throws ServiceException {
    try {
      return new DocumentStoreImpl(settings, pendingOk, receiptNumberSeq, AppSettings.getInstance().getStoreContext());
    } catch (LotServiceException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Order matters here: connectionName is set before loadPosId, idMapper before initHeaders and
   * the template id, and hasSecondaryDb before anything that chooses the active connection.
   */
  MarketPremiumDbController(DbConnection secondaryDb, DbConnection primaryDb, DbConnection auxDb, Config settings,
          IdentifierFactory idMapper, boolean useLocalDb, String cashPointDataMapName, boolean setLocalConnection, int receiptNumberSeq) throws ServiceException {

    connectionName = cashPointDataMapName;
    MarketPremiumDbController.receiptNumberSeq = receiptNumberSeq;
    this.settings = settings;
    this.primaryDb = primaryDb;
    this.secondaryDb = secondaryDb;
    this.auxDb = auxDb;

    hasSecondaryDb = this.secondaryDb != null;
    this.idMapper = this.primaryDb.getIdMapper();

    loadPosId(setLocalConnection);
    initHeaders();

    // lastDocNumber comes from the discount configuration's Number field on the active connection.
    // On record or database errors it falls back to 0 and construction continues.
    try {
      DbConnection3 db = getActiveDb().openSession();
      lastDocNumber = DiscountConfigDao.read(db, false).getInt("Number");
      db.close();
    } catch (RecordException ex) {
      ex.printStackTrace();
      lastDocNumber = 0;
    } catch (DatabaseException ex) {
      ex.printStackTrace();
      lastDocNumber = 0;
    }

    templateId = getDefaultIdMapper().createIntIdentifier(1);
    // Settings keys: ExchangeEngine/Pcm72ImportStockQuantity with default false, and
    // DefaultLoyaltyService/DiscountWhilePromotion with default true.
    exchangeStockQuantity = settings.getBoolean("ExchangeEngine", "Pcm72ImportStockQuantity", false);
    discountWhilePromotion = settings.getBoolean("DefaultLoyaltyService", "DiscountWhilePromotion", true);
    loyaltyHelper = new LoyaltyHelper(settings);
  }

  public void setSuppressStockUpdate(boolean flag) {
    suppressStockUpdate = flag;
  }

  /**
   * An UnsatisfiedLinkError while reaching the primary database is reported as a connection error,
   * and record or database errors as a failure to read the pos. A missing record leaves posId null
   * without an error.
   */
  private void loadPosId(boolean setLocalConnection) throws ServiceException {
    try {
      DataRecord connectionDr = primaryDb.findPosRecord(connectionName);
      if (connectionDr != null) {
        posId = connectionDr.getId("PosId");
      }
    } catch (UnsatisfiedLinkError e) {
      throw new ServiceException(
              "[TMiniMarketDbController:initLocalConnection]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_podczas_laczenia_z_baza_pospremium") + ": "
              + e.getMessage(),
              e);
    } catch (RecordException | DatabaseException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_podczas_pobierania_stanowiska_kasowego_z_bazy_pospremium") + ": "
              + ex.getMessage(),
              ex);
    }
  }

  /**
   * Follows the same rule as getActiveDb: the secondary label is used only when a secondary
   * connection exists and secondary mode is on.
   */
  String getDocumentSeries() {
    if (hasSecondaryDb && AppSettings.isSecondaryDbMode()) {
      return secondaryDb.getLabel();
    }
    return primaryDb.getLabel();
  }

  ProductRef2 getPosId() {
    return posId;
  }

  ProductRef2 getDefaultWarehouseId() {
    return defaultWarehouseId;
  }

  String getErrorPrefix() {
    return "[MarketPremium]";
  }

  IdentifierFactory getDefaultIdMapper() {
    return idMapper;
  }

  /**
   * Hands the same cursor to each listener registered for this data type. If none matched, the
   * cursor is closed here; otherwise it is left open.
   */
  synchronized void notifyListeners(RecordCursor headersDrs, DataType lt) {
    Object records = null;
    Boolean processed = false;
    ResultListener listener;
    for (int i = 0; i < listeners.size(); i++) {
      listener = listeners.get(i);
      if (listener.getType() == lt) {
        processed = true;
        listener.onResult(headersDrs);
      }
    }
    if (processed == false) {
      headersDrs.close();
    }
  }

  /**
   * Marks the controller busy and stops the primary connection; the busy flag is not cleared here.
   */
  public void reloadSettings() {
    setBusy(true);
    primaryDb.stop();
  }

  // Closes the pools of the three databases (MiniMarketDatabase.shutdown).
  public void close() {
    for (DbConnection db : new DbConnection[] {primaryDb, secondaryDb, auxDb}) {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Checked on every call, so the choice follows secondary mode as it changes at run time.
   */
  private DbConnection getActiveDb() {
    return hasSecondaryDb && AppSettings.isSecondaryDbMode() ? secondaryDb : primaryDb;
  }

  private DbConnection getAuxDb() {
    return auxDb;
  }

  private CurrencyWriteMode getNormalCode() {
    return CurrencyWriteMode.NORMAL;
  }

  /**
   * Reads the stock-cache setting once per process. State 2 becomes 1 or 0 on the first call, and
   * later calls from any instance reuse that state even if settings change.
   */
  private boolean useLocalDb() {
    if (localModeState == 2) {
      if (PremiumSettings.isStockCacheEnabled(settings) == true) {
        localModeState = 1;
      } else {
        localModeState = 0;
      }
    }
    if (localModeState == 1) {
      return true;
    }
    return false;
  }

  /**
   * Reads the discount setting once per instance and keeps it in the Boolean field.
   */
  private boolean isDiscountEnabled() {
    if (cachedFlag == null) {
      cachedFlag = PremiumSettings.isDiscountEnabled(settings);
    }
    return cachedFlag;
  }

  /**
   * Also passes the handler to ReceiptQueries.setPosPremium, so both places hold the same handler.
   */
  public void setPremiumHandler(PospremiumDbController handler) {
    premiumHandler = handler;
    ReceiptQueries.setPosPremium(premiumHandler);
  }

  /**
   * Pending receipts of the default warehouse, restricted to the given ids, read on the active
   * connection.
   */
  @Override
  public RecordCursor loadItemsByIds(int[] ids) throws ServiceException {
    try {
      return PendingReceiptDao.findPending(getActiveDb().openSession(),
              getDefaultWarehouseId(),
              ids,
              idMapper);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadPendingReceipt(ProductRef2 docId) throws ServiceException {
    return PendingReceiptDao.loadPending(primaryDb.openSession(), docId, idMapper, true);
  }

  /**
   * localShiftFix selects the auxiliary connection; otherwise the active one is used.
   */
  @Override
  public void updateDocumentDates(ProductRef2 docId, DatePeriod reportDate,
          DatePeriod operationDate, boolean localShiftFix) throws ServiceException {
    DbConnection3 db;

    if (localShiftFix) {
      db = getAuxDb().openSession();
    } else {
      db = getActiveDb().openSession();
    }

    try {
      ReceiptQueries.updateDeliveryDate(
              db,
              docId,
              idMapper,
              reportDate,
              operationDate,
              true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Splits the document id into its pos and receipt parts, replaces the stored receipt text and
   * sets printer number -1 before saving. The session is closed on every path.
   */
  public void updateReceiptText(ProductRef2 cscDocId, String fromPrinterLayoutReceiptToSapReceipt) throws ServiceException {
    DbConnection3 db = null;
    try {
      db = getActiveDb().openSession();

      Pos72Receipt receipt = Pos72Receipt.load(db,
              IdentifierFactories.create().getIntArrayValue(cscDocId)[0],
              IdentifierFactories.create().getIntArrayValue(cscDocId)[1], false);
      receipt.setReceiptText(fromPrinterLayoutReceiptToSapReceipt);
      receipt.setPrinterNumber(Integer.valueOf(-1));
      receipt.save("", db, false, new String[0]);
    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Has two paths. If the source has no external number, or one that differs case-insensitively
   * from its own number, and objectId is given, the receipt is only finalized and the result holds
   * that number, the original id and an empty ItemIdTab. Otherwise, in one transaction, the source
   * is closed, a copy is written as a new document with status 4, and each original item's lots
   * move to the matching new item.
   */
  @Override
  public DataRecord reissueDocument(ProductRef2 docId, ProductRef2 objectId, ProductRef2 wId,
          boolean registeredMode, boolean register, int type, RecordList export,
          int reissueMode) throws ServiceException {

    DataMap outputMap = new DataMap();
    DbConnection3 db = primaryDb.openSession();
    try {
      DataRecord sourceDocument = ReceiptQueries.buildDocument(
              docId,
              db,
              getDefaultIdMapper(),
              false, false, null);
      String docNumber = sourceDocument.getString("DocNumber");
      String extDocNumber = sourceDocument.getString("ExternalDocNumber");

      // docNumber must not be null here, because equalsIgnoreCase is called on it.
      if ((extDocNumber == null || !docNumber.equalsIgnoreCase(extDocNumber)) && objectId != null) {
        outputMap.put("MpDocNumber",
                finalizeReceipt(docId, objectId, registeredMode, true, type, export, null));
        outputMap.put("MpId", docId);
        outputMap.put("ItemIdTab", new DataList(ValueType.STRUCT));
        return outputMap;
      }

      beginTransactionOrThrow(db);

      int[] mwDocId = getDefaultIdMapper().getIntArrayValue(docId);
      List<ReceiptItem> mwRi = ReceiptItem.readItems(db, mwDocId[0], mwDocId[1], true, false);

      // Type used to close the source: 1024 and 1023 stay as they are, and any other type becomes
      // 1002.
      int docType = sourceDocument.getInt("DocumentType");
      if (docType == 1024) {
        docType = 1024;
      } else if (docType != 1023) {
        docType = 1002;
      }

      PendingReceiptDao.closeDocument(db, docId, getDefaultIdMapper(), 4, 0, objectId, docType, false);

      // Type of the new document: 1023 becomes 1002, 1024 becomes 1001, and other types keep the
      // source type. Example: a 1023 source is closed as 1023 and reissued as 1002.
      docType = sourceDocument.getInt("DocumentType");
      if (docType == 1023) {
        docType = 1002;
      } else if (docType == 1024) {
        docType = 1001;
      }

      ProductRef2 mwPos = sourceDocument.getRef("docId");
      DatePeriod dDate = DateUtils.fromDate(sourceDocument.getDate("DeliveryDateTime"));
      String newDocNumber = formatDocNumber(docType, 0, db, false);

      DataMap newMwReceiptRecord = RecordUtils.toMap(sourceDocument);
      newMwReceiptRecord.remove("DocId");
      newMwReceiptRecord.remove("ExternalId");
      newMwReceiptRecord.put("DocumentType", Integer.valueOf(docType));
      // With neither operator nor warehouse given, the source's StoreId is parsed as an amount and
      // its integer value becomes the warehouse id. Otherwise wId is used, even when it is null.
      if (objectId == null && wId == null) {
        ProductRef2 storeId = IdentifierFactories
                .create().createIntIdentifier(
                        AmountFactory.parse(sourceDocument.getValue("StoreId").toString()).intValue());
        newMwReceiptRecord.put("wareHouseId", storeId);
      } else {
        newMwReceiptRecord.put("wareHouseId", wId);
      }
      newMwReceiptRecord.remove("DocNumber");
      newMwReceiptRecord.put("Status", Integer.valueOf(0));
      newMwReceiptRecord.put("IsActive", Boolean.valueOf(true));

      // With no operator given, the operator found for pos type 3 is used, or null when none
      // exists.
      if (objectId == null) {
        AppSettings.getLogger()
                .log(Level.FINEST, "Wczytuje operatora dla automatycznego MP...");
        Operator operatorRow = Operator.findByPosType(
                db,
                3,
                false);

        if (operatorRow != null) {
          AppSettings.getLogger()
                  .log(Level.FINEST, "Wczytany operatorId dla automatycznego MP => "
                          + operatorRow.getId());
          newMwReceiptRecord.put("OperatorId", IdentifierFactories
                  .create().createIntIdentifier(operatorRow.getId()));
        } else {
          newMwReceiptRecord.put("OperatorId", (ProductRef2) null);
        }
      } else {
        newMwReceiptRecord.put("OperatorId", objectId);
      }

      newMwReceiptRecord.put("CustomerDocumentNumber", "");

      RecordList sourceReceiptItems = sourceDocument.getList("DocItems");
      DataMap mwReceiptItemRecord;
      DataList mwReceiptDataTable = new DataList(ValueType.STRUCT);
      // Each copied line gets an ItemRelatedInfo built from the source's docId field, the third
      // part (index 2) of its receiptitemid, the source number and the delivery date.
      for (int i = 0; i < sourceReceiptItems.size(); i++) {
        mwReceiptItemRecord = RecordUtils
                .toMap((DataRecord) sourceReceiptItems.get(i));
        mwReceiptItemRecord
                .put(
                        "ItemRelatedInfo",
                        ItemIndexFactory
                        .create(
                                mwPos,
                                getDefaultIdMapper().getIntArrayValue(mwReceiptItemRecord.getRef(
                                                "receiptitemid"))[2], docNumber,
                                dDate, null).getRelatedInfo());

        mwReceiptDataTable.add(mwReceiptItemRecord);
      }
      newMwReceiptRecord.remove("DocItems");
      newMwReceiptRecord.put("DocItems", mwReceiptDataTable);

      // A single connected-document row of type 0 points the new document back at the source.
      DataList mwDtsContractor = new DataList(ValueType.STRUCT);
      DataMap newMwDtContractor = new DataMap();
      newMwDtContractor.put(
              "DocId",
              docId);
      newMwDtContractor.put("Type", Integer.valueOf(0));
      mwDtsContractor.add(newMwDtContractor);
      newMwReceiptRecord.put("ConnectedDocumentTable",
              mwDtsContractor);

      DataList descriptionTable = new DataList(ValueType.STRUCT);
      // export must not be null on this path; each row's Type and Desc become a description of the
      // new document.
      for (int i = 0; i < export.size(); i++) {
        DataRecord ctrDat = (DataRecord) export.get(i);
        DataMap descRow = new DataMap();
        descRow.put("Type", ctrDat.getInt("Type"));
        descRow.put("Description", ctrDat.getString("Desc"));
        descriptionTable.add(descRow);
      }
      newMwReceiptRecord.put("Descriptions", descriptionTable);

      // Passed in the argument position that saveDocumentHeader uses for digipos; it is false when
      // lot settings are on.
      boolean readFormat = true;
      if (AppSettings.getInstance().getLotSettings().isEnabled()) {
        readFormat = false;
      }

      DataRecord retVal = ReceiptQueries.writeDocument(
              newMwReceiptRecord,
              getDefaultWarehouseId(),
              null,
              newDocNumber,
              db,
              getDocumentSeries(),
              getDefaultIdMapper(),
              4,
              "",
              true,
              lastDocNumber,
              false,
              false,
              null,
              receiptNumberSeq,
              readFormat,
              AppSettings.getInstance().getLotSettings().isEnabled(),
              false);

      mwDocId = getDefaultIdMapper().getIntArrayValue(retVal.getRef("DocId"));
      outputMap.put("MpDocNumber",
              retVal.getString("DocNumber"));
      outputMap.put("MpId", retVal.getId("DocId"));
      DataList itemIdTable = new DataList(ValueType.STRUCT);

      // New items are matched to original items by list index, so both reads must return the same
      // count in the same order.
      List<ReceiptItem> toRi = ReceiptItem.readItems(db, mwDocId[0], mwDocId[1], true, false);
      for (int i = 0; i < mwRi.size(); i++) {

        Integer originalProductId = mwRi.get(i).getReceiptItemId();
        ProductRef2 originalProductUUID = getDefaultIdMapper().createIntIdentifier(originalProductId.intValue());
        ArrayList<LotStore> ls = LotStore.findByReceiptItem(db, docId, originalProductUUID, getDefaultIdMapper(), true, false);

        int newProductId = toRi.get(i).getReceiptItemId();
        DataMap itemRow = new DataMap();
        itemRow.put("MpItemId", idMapper.createIntIdentifier(newProductId));
        itemRow.put("MwItemId", idMapper.createIntIdentifier(originalProductId.intValue()));

        // With lot pairs, each pair is handled unless the product's LotBalance exists with count
        // 0. The old clear is deleted. The lot store moves to the new item when it belongs to the
        // source item, otherwise its quantity is restored. The clear is then saved again against
        // the new item as TYPE_CREATED, dated now.
        ArrayList<LotPair> pairs = findLotPairs(db, docId, originalProductUUID, getDefaultIdMapper(), true, false);
        if (pairs.size() > 0) {
          for (int j = 0; j < pairs.size(); j++) {

            LotBalance lotBalance = LotBalance.find(db, mwRi.get(i).getProductId().intValue(), false);
            if (lotBalance == null || lotBalance.getCount().intValue() != 0) {
              LotPair pair = (LotPair) pairs.get(j);
              LotClear lotClear = pair.lotClear;
              LotStore lotStore = pair.lotStore;
              boolean newLot = LotStore.belongsTo(lotStore, docId, originalProductUUID, idMapper);

              LotClear.delete(db, lotClear.getLotId(), lotClear.getPosId(), lotClear.getReceiptItemId().intValue(), lotClear
                      .getReceiptId().intValue(), lotClear.getType(), false);

              if (newLot) {
                lotStore.setPosId(Integer.valueOf(mwDocId[0]));
                lotStore.setReceiptId(Integer.valueOf(mwDocId[1]));
                lotStore.setReceiptItemId(Integer.valueOf(newProductId));
                lotStore.setDocNr((String) null);
                lotStore.setStatus(LotStore.STATUS_SETTLED);
                lotStore.save(true, db, false);
              } else {
                LotQueries.restoreQuantity(
                        idMapper.createIntIdentifier(lotStore.getId()), lotClear.getQuantity()
                        .toBigDecimal(), false, idMapper, db, false);
              }

              lotClear.setPosId(mwDocId[0]);
              lotClear.setReceiptId(Integer.valueOf(mwDocId[1]));
              lotClear.setReceiptItemId(Integer.valueOf(newProductId));
              lotClear.setType(LotClear.TYPE_CREATED);
              DatePeriod today = DateUtils.now();
              lotClear.setDate(today);
              lotClear.setModified(today);
              lotClear.save(false, db, false);
            }
          }
        } else {
          // Without pairs, each lot store of the original item moves to the new item and is
          // settled. A TYPE_CREATED clear is added when none exists yet for that store and item.
          for (int j = 0; j < ls.size(); j++) {

            LotBalance lotBalance = LotBalance.find(db, mwRi.get(i).getProductId().intValue(), false);
            if (lotBalance == null || lotBalance.getCount().intValue() != 0) {
              LotStore lotStore = (LotStore) ls.get(j);
              lotStore.setPosId(Integer.valueOf(mwDocId[0]));
              lotStore.setReceiptId(Integer.valueOf(mwDocId[1]));
              lotStore.setReceiptItemId(Integer.valueOf(newProductId));
              lotStore.setDocNr((String) null);
              lotStore.setStatus(LotStore.STATUS_SETTLED);
              lotStore.save(true, db, false);

              if (LotClear.find(db, lotStore
                      .getPosId().intValue(), lotStore.getReceiptId().intValue(), lotStore.getReceiptItemId().intValue(), lotStore
                      .getId(), false) == null) {
                LotClear lotClear = new LotClear();
                lotClear.setDate(lotStore.getDate());
                lotClear.setLotId(lotStore.getId());
                lotClear.setPosId(mwDocId[0]);
                lotClear.setQuantity(lotStore.getQuantity());
                lotClear.setReceiptId(Integer.valueOf(mwDocId[1]));
                lotClear.setReceiptItemId(Integer.valueOf(newProductId));
                lotClear.setType(LotClear.TYPE_CREATED);
                lotClear.save(false, db, false);
              }
            }
          }
        }

        itemIdTable.add(itemRow);
      }

      outputMap.put("ItemIdTab", itemIdTable);
      commitQuietly(db);
      return outputMap;

    } catch (ConfigException ex) {
      rollbackQuietly(db);
      ex.printStackTrace();
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      rollbackQuietly(db);
      ex.printStackTrace();
      throw new ServiceException(ex.getMessage(), ex);
    } catch (Exception ex) {
      rollbackQuietly(db);
      ex.printStackTrace();
      throw new ServiceException(ex.getMessage(), ex);
    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  /**
   * Joins LotStore with LotClear for one receipt item of docId, binding pos, receipt and item
   * numbers as named parameters, and returns one pair per row ordered by item id. The lot store is
   * built from the full row and the clear from the aliased columns. When autoCommit is true, the
   * given connection is closed afterwards.
   */
  private ArrayList<LotPair> findLotPairs(DbConnection3 pDb, ProductRef2 docId, ProductRef2 objectId,
          IdentifierFactory idMapper,
          boolean released, boolean autoCommit) throws Exception {

    RecordCursor drs = null;
    try {
      String likeStatement = "";
      String sql = "SELECT LotStore.*,  ";
      sql += " LotClear.LotId as lotClearLotid, LotClear.PosId as lotClearPosId, LotClear.ReceiptItemId as lotClearReceiptItemId, LotClear.ReceiptId as lotClearReceiptId, LotClear.Type as lotClearType, LotClear.Quantity as lotClearQuantity ";
      sql += " FROM LotStore ";
      sql += " JOIN LotClear ON (LotStore.LotId = LotClear.lotId) ";
      sql += " WHERE LotClear.posId = :posId AND LotClear.receiptId = :receiptId AND LotClear.receiptItemId = :receiptItemId ";
      sql += " ORDER BY LotClear.ReceiptItemId asc";

      ArrayList queryParams = NamedQueryParams.newParams();

      int[] mwDocId = idMapper.getIntArrayValue(docId);
      int mwReceiptItem = idMapper.toInt(objectId);

      queryParams.add(NamedQueryParams.param("posId", mwDocId[0]));
      queryParams.add(NamedQueryParams.param("receiptId", mwDocId[1]));
      queryParams.add(NamedQueryParams.param("receiptItemId", mwReceiptItem));
      drs = NamedQueryParams.query(pDb, sql, queryParams, (QueryOptions) null, false);
      ArrayList pairs = new ArrayList<>();

      while (drs.next()) {
        DataRecord dr = drs.current();

        LotStore lotStore = new LotStore(dr);
        LotClear lotClear = new LotClear();
        lotClear.setLotId(dr.getInt("lotClearLotId").intValue());
        lotClear.setPosId(dr.getInt("lotClearPosId").intValue());
        lotClear.setReceiptId(dr.getInt("lotClearReceiptId"));
        lotClear.setReceiptItemId(dr.getInt("lotClearReceiptItemId"));
        lotClear.setType(dr.getInt("lotClearType").intValue());
        lotClear.setQuantity(AmountFactory.of(dr.getAmount("LotClearQuantity")));
        pairs.add(new LotPair(this, lotStore, lotClear));
      }
      return pairs;
    } catch (DbException ex) {
      throw new Exception(ex.getMessage(), ex);
    } finally {
      if (drs != null) {
        drs.close();
      }
      if (autoCommit) {
        pDb.close();
      }
    }
  }

  /**
   * In one transaction on the active connection, finalizes the pending document, repairs lot
   * clears for types 1001, 1002 and 1023, stores the receipt text and export descriptions,
   * optionally creates the warehouse document and applies stock corrections. Returns the created
   * document's text when exchangeWarehouse is true, otherwise the receipt's own number.
   */
  @Override
  public String finalizeReceipt(ProductRef2 docId, ProductRef2 objectId, boolean manageStock,
          boolean exchangeWarehouse, int wType, RecordList export,
          String receiptText) throws ServiceException {
    String sapDocNumber = "";
    DbConnection3 db = getActiveDb().openSession();
    try {
      beginTransactionOrThrow(db);

      PendingReceiptDao.finalizeDocument(db, docId, idMapper, wType, objectId, false);

      int mwPosId = getDefaultIdMapper().getIntArrayValue(docId)[0];
      int mwReceiptId = getDefaultIdMapper().getIntArrayValue(docId)[1];
      Pos72Receipt srcDataRecord = Pos72Receipt
              .load(db, mwPosId, mwReceiptId, false);

      if (srcDataRecord.getDocType().intValue() == 1001
              || srcDataRecord.getDocType().intValue() == 1002
              || srcDataRecord.getDocType().intValue() == 1023) {

        List<ReceiptItem> mwRi = ReceiptItem.readItems(db, mwPosId, mwReceiptId, false, false);
        for (int i = 0; i < mwRi.size(); i++) {
          ArrayList<LotStore> ls = LotStore.findByReceiptItem(
                  db,
                  docId,
                  getDefaultIdMapper()
                  .createIntIdentifier(mwRi.get(i).getReceiptItemId().intValue()),
                  getDefaultIdMapper(), false, false);
          for (int j = 0; j < ls.size(); j++) {
            LotStore lotStore = ls.get(j);
            LotClear lotClear;

            lotClear = LotClear.find(
                    db,
                    lotStore
                    .getPosId().intValue(), lotStore.getReceiptId().intValue(), lotStore.getReceiptItemId().intValue(),
                    lotStore.getId(), false);

            // A clear of TYPE_DELETED is removed, the store's remaining is reset to its full
            // quantity and a new TYPE_CREATED clear is written. An active store is settled only
            // after such a reset. Example: quantity 5 with a deleted clear gives remaining 5, a
            // new clear of 5 and a settled store.
            boolean receiptItemRefreshed = false;
            if (lotClear != null && lotClear.getType() == LotClear.TYPE_DELETED) {
              LotClear.delete(
                      db,
                      lotClear.getLotId(),
                      lotClear.getPosId(),
                      lotClear.getReceiptItemId().intValue(),
                      lotClear.getReceiptId().intValue(),
                      lotClear.getType(),
                      false);
              lotStore.setRemaining(lotStore.getQuantity());
              lotClear = null;
              receiptItemRefreshed = true;
            }

            if (lotClear == null) {
              lotClear = new LotClear();
              lotClear.setDate(lotStore.getDate());
              lotClear.setLotId(lotStore.getId());
              lotClear.setPosId(lotStore.getPosId().intValue());
              lotClear.setQuantity(lotStore.getQuantity());
              lotClear.setReceiptId(lotStore.getReceiptId());
              lotClear.setReceiptItemId(lotStore.getReceiptItemId());
              lotClear.setType(LotClear.TYPE_CREATED);
              lotClear.save(false, db, false);
            }

            if (lotStore.getStatus() == LotStore.STATUS_ACTIVE && receiptItemRefreshed) {
              lotStore.setStatus(LotStore.STATUS_SETTLED);
              lotStore.save(true, db, false);
            }
          }
        }

        // The text is stored as description type 0 only when no type-0 text exists yet, so an
        // existing title is kept.
        if (receiptText != null && receiptText.length() > 0) {
          String docTitle = DbLibDocument.readReceiptDescriptionText(db, docId, 0, getDefaultIdMapper(), false);
          if (docTitle == null || docTitle.length() == 0) {
            DbLibDocument.writeReceiptDescription(db, docId, docId, 0, receiptText, false, false);
          }
        }
      }

      String localMagazineText = srcDataRecord.getDocNumber();
      int docType = DbLibDocument.readDocumentTypeId(db, docId, false);

      String docNumber = formatDocNumber(docType, 0, db, false);

      int[] docIdArray = idMapper.getIntArrayValue(docId);
      ProductRef2 posDocId = idMapper.createIntIdentifier(docIdArray[0]);
      // Each export row replaces the description of its type: the old one is deleted first, then
      // the new one is written.
      if (export != null) {
        for (int i = 0; i < export.size(); i++) {
          DataRecord ctrDat = (DataRecord) export.get(i);
          DbLibDocument.deleteReceiptDescription(
                  db,
                  docId,
                  ctrDat.getInt("Type").intValue(),
                  getDefaultIdMapper(),
                  false);
          DbLibDocument.writeReceiptBillByIndex(
                  db,
                  docId,
                  ctrDat.getInt("Type").intValue(),
                  ctrDat.getString("Desc"),
                  "",
                  false,
                  false);
        }
      }

      if (exchangeWarehouse == true) {
        localMagazineText = ReceiptQueries.createDocument(
                db,
                docId,
                docType,
                posDocId,
                docNumber,
                idMapper,
                lastDocNumber,
                false,
                receiptNumberSeq);
      }

      // Corrections run only when requested and stock-quantity import is off; type 1009 is
      // corrected as a non-sale.
      if (manageStock == true && !exchangeStockQuantity) {
        boolean isSale = true;
        if (docType == 1009) {
          isSale = false;
        }

        StockService.applyDocumentCorrections(docId, templateId, db, getDefaultIdMapper(), isSale, false, false);
      }

      commitQuietly(db);
      sapDocNumber = localMagazineText;

    } catch (RecordException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);
    } catch (ConfigException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } finally {
      db.close();
    }
    return sapDocNumber;
  }

  /**
   * Reads the default warehouse (pos type 2) from the secondary connection in secondary mode,
   * otherwise from the primary one.
   */
  private void initHeaders() throws ServiceException {
    try {
      if (hasSecondaryDb && AppSettings.isSecondaryDbMode()) {
        defaultWarehouseId = PosDbOperator.readPosIdByType(getDefaultIdMapper(),
                secondaryDb.openSession()
                , 2, true, AppSettings.isSecondaryDbMode());
      } else {
        defaultWarehouseId = PosDbOperator.readPosIdByType(getDefaultIdMapper(),
                primaryDb.openSession(),
                2, true, AppSettings.isSecondaryDbMode());
      }

    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public RecordCursor loadReportByDate(DatePeriod date) throws ServiceException {
    try {
      return ReceiptQueries.queryReceipts(
              getActiveDb().openSession(),
              getDefaultIdMapper(),
              date, true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public RecordCursor loadReportByDateWithError(DatePeriod date) throws ServiceException {
    try {
      return ReceiptQueries.queryContracts(
              getActiveDb().openSession(),
              getDefaultIdMapper(),
              date, true);
    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public RecordCursor loadReportByType(int reportType) throws ServiceException {
    try {
      return ReceiptQueries.findPendingReceipts(getActiveDb().openSession(), reportType, true);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (RuntimeException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Never returns an empty array: with no links it returns a single null identifier.
   */
  @Override
  public ProductRef2[] findDocumentIds(ProductRef2 wkasId, boolean local, int documentsStatusToIgnore) throws ServiceException {
    RecordList rl = null;
    DataRecord dr;

    try {
      rl = DbLibDocument.readReceiptLinks(
              wkasId,
              getActiveDb().openSession(),
              idMapper, documentsStatusToIgnore,
              local,
              true);

      if (rl.size() > 0) {
        ProductRef2[] ids = new ProductRef2[rl.size()];
        for (int i = 0; i < rl.size(); i++) {
          dr = (DataRecord) rl.get(i);
          ids[i] = dr.getId("DocId");
        }
        return ids;
      } else {
        return new ProductRef2[]{idMapper.createNullIdentifier()};
      }

    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord loadDocumentByNumber(String docNumber) throws ServiceException {
    try {
      return ReceiptQueries.findReceiptByDocNr(docNumber, primaryDb.openSession(), idMapper, false, true);
    } catch (RecordException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DatabaseException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Updates the document on one active session, then runs the warehouse writer for its WarehouseId
   * on a second session, following suppressStockUpdate. DOCUMENT listeners are notified only after
   * both steps succeed.
   */
  @Override
  public DataRecord saveDocumentAndSync(DataRecord inputDr, Callback completionCommand) throws ServiceException {
    new DataMap();
    DataRecord outputDr;
    try {
      outputDr = ReceiptQueries.updateReceiptDocument(
              inputDr,
              getActiveDb().openSession(),
              getDefaultIdMapper(),
              false);

      DbConnection3 db = getActiveDb().openSession();
      boolean manageStock = !suppressStockUpdate;

      WarehouseWriter.write(
              db,
              inputDr.getId("WarehouseId"),
              getDefaultIdMapper(),
              true,
              completionCommand,
              manageStock);

    } catch (Exception ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }

    notifyListeners(RecordUtils.toCursor(outputDr), DataType.DOCUMENT);

    return outputDr;
  }

  /**
   * Uses the same year normalization as readDocumentCounter, so the counter is written under
   * January 1 of the date's year.
   */
  @Override
  public void writeDocumentCounter(int theType, DatePeriod date, int nextDocumentNumber) throws ServiceException {
    DatePeriod paramDate = null;
    try {
      paramDate = DateUtils.of(date.getYear(), 1, 1);
    } catch (DateException ex) {
      paramDate = date;
      ex.printStackTrace();
    }

    try {
      ReceiptDao.writeCounter(
              theType,
              0,
              paramDate,
              nextDocumentNumber,
              primaryDb.openSession(),
              true,
              true);

    } catch (DbException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_zapisu_licznika_dokumentow"),
              ex);
    } catch (ServiceException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_zapisu_licznika_dokumentow"),
              ex);
    } catch (DbCommitException ex) {
      throw new ServiceException(
              "[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_zapisu_licznika_dokumentow"),
              ex);
    }
  }

  /**
   * Catalog type 2 lists the formulas of one product; any other value lists all formulas.
   */
  @Override
  public RecordCursor loadFormulaList(int catalogType, ProductRef2 productId) throws ServiceException {
    try {
      if (catalogType == 2) {
        return FormulaDao.readForProduct(productId, getActiveDb().openSession(), true);
      }
      return FormulaDao.readAll(getActiveDb().openSession(), true);
    } catch (DatabaseException ex) {
      throw new ServiceException("[TMiniMarketDbController:<init>]" + getErrorPrefix()
              + Messages.getBundle().getString("TMiniMarketDbController.blad_odczytu_listy_formul"),
              ex);
    }
  }

  /**
   * Computes formulas for the input using the pos id, the input's ShiftId and the template id.
   */
  @Override
  public DataRecord loadDocumentForShift(DataRecord inputDr) throws ServiceException {
    try {
      ProductRef2 cashShiftId = inputDr.getRef("ShiftId");
      return ReceiptQueries.calculateFormula(
              inputDr,
              getPosId(),
              cashShiftId,
              templateId, getActiveDb()
              .openSession(),
              getDocumentSeries(),
              getDefaultIdMapper(),
              true);
    } catch (RecordException ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);
    }
  }

  @Override
  public DataRecord loadDocumentWithTotals(ProductRef2 docId) throws ServiceException {
    try {
      return ReceiptTotalsDao.load(
              docId,
              getActiveDb().openSession(),
              true);
    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  @Override
  public DataRecord saveDocumentAndNotify(DataRecord recDr) throws ServiceException {
    new DataMap();
    DataRecord retVal;

    try {
      retVal = ReceiptQueries.updateReceiptDocument(
              recDr,
              getActiveDb().openSession(),
              getDefaultIdMapper(),
              true);

    } catch (ConfigException ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }

    notifyListeners(RecordUtils.toCursor(retVal), DataType.DOCUMENT);

    return retVal;
  }

  @Override
  public RecordCursor loadCashRegisterList() throws ServiceException {
    try {
      return CashRegisterDao.readAll(getActiveDb().openSession(), getDefaultIdMapper(), true);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);

    }
  }

  @Override
  public RecordCursor loadCashRegisterShifts(ProductRef2 cashPointId, DatePeriod date) throws ServiceException {
    try {
      return CashRegisterDao.readShifts(
              getActiveDb().openSession(),
              getDefaultIdMapper(),
              cashPointId,
              date, true);
    } catch (Exception ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);
    }
  }

  /**
   * Runs the warehouse writer for the template id on the active connection; manageStock is the
   * inverse of suppressStockUpdate.
   */
  @Override
  public void syncStock(Callback completionCommand) throws ServiceException {
    try {
      boolean manageStock = !suppressStockUpdate;

      WarehouseWriter.write(
              getActiveDb().openSession(),
              templateId,
              getDefaultIdMapper(),
              true,
              completionCommand,
              manageStock);

    } catch (DbException ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);

    } catch (RecordException ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);

    } catch (DatabaseException ex) {
      ex.printStackTrace();
      throw new ServiceException(ex.getLocalizedMessage(), ex);

    }
  }

  @Override
  public DataRecord loadDocumentByDate(DatePeriod date, ProductRef2 cashPoint) throws ServiceException {
    return CashRegisterDao.readDocument(getActiveDb().openSession(), date, cashPoint, getDefaultIdMapper());
  }

  /**
   * Turns transaction-start failures into ConfigException, which the callers' catch blocks handle
   * by rolling back and reporting.
   */
  private static void beginTransactionOrThrow(DbConnection3 db) throws ConfigException {
    try {
      db.beginTransaction();
    } catch (DbCommitException e) {
      throw new ConfigException(e.getMessage(), e);
    } catch (DbTransactionException e) {
      throw new ConfigException(e.getMessage(), e);
    }
  }

  /**
   * Commit errors are rethrown unchecked, so the caller's catch blocks roll back and report them.
   */
  private static void commitQuietly(DbConnection3 db) {
    try {
      db.commit();
    } catch (java.sql.SQLException e) {
      throw new DbCommitException(e.getMessage(), e);
    } catch (DbTransactionException ex) {
      throw new DbCommitException(ex.getMessage(), ex);
    }
  }

  /**
   * Rollback failures are printed and swallowed, so the caller's original exception is the one
   * that propagates.
   */
  private static void rollbackQuietly(DbConnection3 db) {
    try {
      db.rollback();
    } catch (java.sql.SQLException e) {
      e.printStackTrace();
    } catch (DbTransactionException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Sets status 2 on the active connection. On failure it attempts a rollback, and the session is
   * closed on every path.
   */
  @Override
  public void closeDocumentSession(ProductRef2 docId) throws ServiceException {
    DbConnection3 db = getActiveDb().openSession();
    try {
      ReceiptQueries.setPendingStatus(
              db,
              docId,
              2,
              idMapper,
              false);
    } catch (RecordException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);

    } catch (DbException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);

    } finally {
      db.close();
    }
  }

  /**
   * Same steps as closeDocumentSession, but on the auxiliary connection, with the caller's status
   * and the last flag set to true.
   */
  @Override
  public void updateDocumentStatus(ProductRef2 docId, int status) throws ServiceException {
    DbConnection3 db = getAuxDb().openSession();
    try {
      ReceiptQueries.setPendingStatus(
              db,
              docId,
              status,
              idMapper,
              true);
    } catch (RecordException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);

    } catch (DbException ex) {
      rollbackQuietly(db);
      throw new ServiceException(ex.getMessage(), ex);

    } finally {
      db.close();
    }
  }

  /**
   * Database errors are printed and null is returned instead of an exception.
   */
  @Override
  public DataRecord loadDocumentByRef(SystemOption systemOption) throws ServiceException {
    DbConnection3 db = getActiveDb().openSession();
    DataRecord receiptDr = null;
    try {
      receiptDr = DocumentNumberFormats.find(db, systemOption, true);
    } catch (DbException ex) {
      ex.printStackTrace();
    }
    finally {
      if (db != null) {
        db.close();
      }
    }

    return receiptDr;

  }

  /**
   * Replays a local document and related records into the auxiliary connection in one transaction.
   * It saves lastReceipt's header, then the local header, removes the local document's lot stores
   * and links when lots are on, and rebuilds its lines from DocItems2. It then saves the remote
   * receipt headers, applies envelope stock changes and commits. Success and failure are logged
   * with the number, operation date and local id.
   */
  @Override
  public void reconcileDocuments(DataRecord localDocument, DataRecord lastReceipt, DataRecord[] remoteReceipts,
          int remoteEnvelopesDocType, RecordList envelopeEntryLines,
          Callback completion) throws ServiceException {
    boolean simpleReceipt = AppSettings.getInstance().getLotSettings().isEnabled();
    String mwNumber = localDocument.getString("DocNumber");
    Date operationDate = localDocument.getDate("OperationDate");
    ProductRef2 savedDocId = localDocument.getRef("DocId");
    DbConnection3 db = getAuxDb().openSession();

    try {
      ReceiptQueries.beginTransaction(db);

      saveDocumentHeader(lastReceipt, getDefaultWarehouseId(), null, db, false, completion);

      Integer useDocType = localDocument.getInt("DocumentType");
      saveDocumentHeader(localDocument, getDefaultWarehouseId(), null, db, false, completion);

      if (AppSettings.getInstance().getLotSettings().isEnabled()) {
        LotStore.deleteForDocument(db, savedDocId, getDefaultIdMapper(), false);
        ReceiptQueries.deleteReceiptLinks(savedDocId, db, getDefaultIdMapper());
      }

      String itemsKey = "DocItems2";

      // Lines are rebuilt only when DocItems2 exists. For types 33 and 1003, each line's
      // ReceiptItemId becomes its linked item id, and afterwards deleteReceiptItemsAfter gets the
      // highest rebuilt item number, for example 3 when items 1 to 3 were rebuilt.
      if (localDocument.hasField(itemsKey)) {
        int maxItemNumber = 0;

        RecordList dt = localDocument.getList(itemsKey);
        for (int i = 0; i < dt.size(); i++) {
          DataRecord dr = (DataRecord) dt.get(i);

          Integer linkedItemId = null;

          if ((useDocType.intValue() == 33 || useDocType.intValue() == 1003) && dr.getId("ReceiptItemId") != null) {
            linkedItemId = IdentifierFactories
                  .create().getIntValue(dr.getRef("ReceiptItemId"));
          }

          ReceiptItem2 mwRi = ReceiptQueries.buildReceiptItem(dr, savedDocId, useDocType.intValue(), db, "", getDefaultIdMapper(),
                  Integer.valueOf(receiptNumberSeq), Integer.valueOf(lastDocNumber), new HashMap<String, String>(), false, linkedItemId);
          if (mwRi.getReceiptItemId().intValue() > maxItemNumber) {
            maxItemNumber = mwRi.getReceiptItemId();
          }
          // clearLots runs for each line only while lot settings are on, using the line's
          // LotStoreTable and the template id as an integer.
          if (simpleReceipt) {
            ReceiptQueries.clearLots(
                    localDocument,
                    dr.getList("LotStoreTable"),
                    savedDocId,
                    useDocType.intValue(), mwRi, db,
                    getDefaultIdMapper(),
                    Integer.valueOf(getDefaultIdMapper().toInt(templateId)));
          }
        }

        if ((useDocType.intValue() == 33 || useDocType.intValue() == 1003) && maxItemNumber > 0) {
          ReceiptQueries.deleteReceiptItemsAfter(
                  savedDocId,
                  maxItemNumber, db, IdentifierFactories
                  .create());
        }
      }

      // Each remote receipt header is saved with the default warehouse and then logged at SEVERE
      // with its number and id.
      for (DataRecord rec : remoteReceipts) {
        saveDocumentHeader(rec, getDefaultWarehouseId(), null, db, false, completion);
        String docNumber = rec.getString("DocNumber");
        ProductRef2 docId = rec.getRef("DocId");
        AppSettings.getLogger().log(
                Level.SEVERE, "Aktualizacja dokumentu rozbie\u017cno\u015bci | Numer " + docNumber
                + " | Identyfikator w bazie lokalnej: " + docId + " |");
      }

      // Envelope lines are applied as one stock document of the remote type. The log lists the
      // ProductId of each line whose IsActive equals 1, separated by semicolons.
      if (envelopeEntryLines.size() > 0) {
        DataMap stockDataMap = new DataMap();
        stockDataMap.put("DocItems", envelopeEntryLines);
        stockDataMap.put("DocumentType", Integer.valueOf(remoteEnvelopesDocType));
        StockService.processDocument(stockDataMap, templateId, db, idMapper, false, false);

        String ids = "";
        for (int i = 0 ; i < envelopeEntryLines.size() ; i++) {
          DataRecord d = (DataRecord) envelopeEntryLines.get(i);
          if (d.getInt("IsActive").intValue() == 1) {
            ids += d.getId("ProductId") + ";";
          }
        }
        // drop the trailing separator, if any product was listed
        if (ids.length() > 0) {
          ids = ids.substring(0, ids.length() - 1);
        }
        AppSettings.getLogger().log(Level.SEVERE, "Aktualizacja dokumentu | Zmiana stanu magazynowego produkt\u00f3w [" + ids + "]");
      }

      // Commits through ReceiptQueries; success is logged only after the commit returns.
      ReceiptQueries.commitTransaction(db);
      logUpdateSuccess(mwNumber, operationDate, savedDocId);
    } catch (RecordException ex) {
      ex.printStackTrace();
      logUpdateFailure(mwNumber, operationDate, savedDocId);
      ReceiptQueries.rollbackTransaction(db);

      throw new ServiceException(ex.getMessage(), ex);
    } catch (ServiceException ex) {
      ex.printStackTrace();
      logUpdateFailure(mwNumber, operationDate, savedDocId);
      ReceiptQueries.rollbackTransaction(db);
      throw new ServiceException(ex.getMessage(), ex);
    } catch (ConfigException ex) {
      ex.printStackTrace();
      logUpdateFailure(mwNumber, operationDate, savedDocId);
      throw new ServiceException(ex.getMessage(), ex);
    } catch (DbException ex) {
      ex.printStackTrace();
      logUpdateFailure(mwNumber, operationDate, savedDocId);
      throw new ServiceException(ex.getMessage(), ex);

    } finally {
      if (db != null) {
        db.close();
      }
    }
  }

  private void logUpdateFailure(String mwNumber, Date operationDate, ProductRef2 savedDocId) {
    AppSettings.getLogger().log(Level.SEVERE,
            "Aktualizacja dokumentu zako\u0144czona niepoprawnie | Numer " + mwNumber
            + " | Data wystawienia: " + operationDate
            + " | Identyfikator w bazie lokalnej: " + savedDocId + " | ");
  }

  private void logUpdateSuccess(String mwNumber, Date operationDate, ProductRef2 savedDocId) {
    AppSettings.getLogger()
            .log(Level.SEVERE,
            "Aktualizacja dokumentu zako\u0144czona | Numer " + mwNumber
            + " | Data wystawienia: " + operationDate
            + " | Identyfikator w bazie lokalnej: " + savedDocId + " | ");
  }
}
