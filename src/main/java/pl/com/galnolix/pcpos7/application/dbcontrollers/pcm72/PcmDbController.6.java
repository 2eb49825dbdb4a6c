package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import unnamed.ReceiptLotBatch;
import unnamed.ReceiptSource;
import unnamed.CacheMode;
import unnamed.DataRequest;
import unnamed.DataType;
import unnamed.DataAccessException;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.Callback;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ReadException;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.LineCalculator;
import unnamed.SalesDocument;
import unnamed.DocumentLine;
import unnamed.OperatorQueries;
import unnamed.ProgressUnit;
import unnamed.IdentifierFactory;

class PcmDbController
  implements DbController
{
  private DbLocation dbMode = DbLocation.REMOTE_DB;
  private boolean cacheEnabled2 = false;
  private PcmDbController delegate = null;
  private Integer defaultId = NO_ID;
  private ProductRef2 operator = null;
  String docPrefix = "";
  String code = "";
  private String pathPrefix = "";
  private String schemaName = "";
  private CacheMode scope = CacheMode.ALL;
  private Boolean autoFlush = Boolean.valueOf(true);
  private boolean enabledK = true;
  private Integer cashRegisterId = Integer.valueOf(0);
  private static Integer count = Integer.valueOf(0);
  private ConnectionProvider connectionProvider = null;
  final int maxRetries = 12;
  int counter = 0;
  IdentifierFactory idResolver = null;
  String description;
  /**
   * Also used as the demo limit on product ids.
   */
  final Integer batchSize = Integer.valueOf(2000);
  private boolean flagAc = false;

  /**
   * The map is created on first use and keyed by the decimal string of the id.
   */
  private void putPending(int id, int timestamp)
  {
    if (this.cache == null) {
      this.cache = new HashMap();
    }
    this.cache.put(Integer.toString(id), new Integer(timestamp));
  }

  /**
   * Returns -1 when nothing is pending and removes the entry, so a second call for the same id
   * also returns -1; a stored timestamp of -1 reads the same as absent.
   */
  private int removePending(int id) {
    if (this.cache == null) {
      return -1;
    }
    Integer obj = this.cache.get(Integer.toString(id));
    if (obj == null) return -1;

    int timestamp2 = obj.intValue();
    this.cache.remove(Integer.toString(id));
    return timestamp2;
  }

  static final Integer NO_ID = Integer.valueOf(-1);

  SchedulePriceBuffer resultCache = null; private static boolean cacheEnabled = false; private boolean forced = false; private HashMap<String, Integer> cache = null;
  /**
   * Matches the pattern used for the "Towar" sync watermark.
   */
  private final String dateTimeFormat = "yyyyMMddHHmmss";

  private int createDocument(DbConnection3 session, DataRecord document, DataRequest dr, int id)
    throws DbException
  {
    // Only receipts and refunds carry currencies and document totals; customer code is optional
    // here and defaults to empty.
    if ((dr == DataRequest.RECEIPT) || (dr == DataRequest.INACTIVE_RECEIPT) || (dr == DataRequest.RECEIPT_REFUND))
    {
      String customerCode = "";
      if (document.hasValue("CustomerCode")) {
        customerCode = document.getString("CustomerCode");
      }
      SalesDocument sv = new SalesDocument(getLastIdQuery());

      addCurrencies(document, sv);
      LineCalculator lineCalc = new LineCalculator(document);

      addItems(document.getList("DocItems"), sv, lineCalc, dr);

      if ((dr == DataRequest.RECEIPT) || (dr == DataRequest.INACTIVE_RECEIPT)) {
        sv.setDocumentType(10);
      }
      if (dr == DataRequest.RECEIPT_REFUND) {
        sv.setDocumentType(11);
      }
      sv.setPrinterId(this.idResolver.toDbId(getPrinter()));
      sv.setCustomerCode(customerCode);
      sv.setDateTime(DateUtils.toDatePeriod(document.getDate("DateTime")));
      sv.setOperatorInfo(operatorInfo(document, session));
      sv.setReceiptNumber(formatReceiptId(id));
      sv.setTotalDiscount(document.getDecimal("totalDiscount"));
      sv.setTotalToPay(document.getDecimal("totalToPay"));
      sv.setDepositSold(document.getDecimal("DepositSold"));
      sv.setDepositReturned(document.getDecimal("DepositReturned"));
      sv.save(session, false);
      return sv.getDocumentId();
    }
    else {
      // Here CustomerCode is read without a presence check, and TotalToPay holds the loyalty-point
      // total while net, VAT and discount are zero.
      if ((dr == DataRequest.WYDANIE_PREZENTU) || (dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN)) {
        String customerCode = document.getString("CustomerCode");
        SalesDocument sv = new SalesDocument(getLastIdQuery());

        LineCalculator lineCalc = new LineCalculator(document);

        addItems(document.getList("DocItems"), sv, lineCalc, dr);
        if (dr == DataRequest.WYDANIE_PREZENTU) {
          sv.setDocumentType(12);
        }
        if (dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
          sv.setDocumentType(13);
        }
        sv.setPrinterId(this.idResolver.toDbId(getPrinter()));
        sv.setCustomerCode(customerCode);
        sv.setDateTime(DateUtils.toDatePeriod(document.getDate("DateTime")));
        sv.setOperatorInfo(operatorInfo(document, session));
        sv.setReceiptNumber(formatReceiptId(id));
        sv.setTotalNet(AmountFactory.ZERO);
        sv.setTotalToPay(document.getDecimal("TotalLoyaltyPoints"));
        sv.setTotalVat(AmountFactory.ZERO);
        sv.setTotalDiscount(AmountFactory.ZERO);
        sv.save(session, false);
        return sv.getDocumentId();
      }
      else
      {
        // Any other request type writes nothing and returns -1.
        return -1;
      }
    }
  }

  private void addCurrencies(DataRecord document, SalesDocument sv)
  {
    RecordList currencyInfo = document.getList("CurrencyInfo");
    for (int i = 0; i < currencyInfo.size(); i++) {
      DataRecord currencyRec = (DataRecord)currencyInfo.get(i);
      int currencyId = this.idResolver.toDbId(currencyRec.getRecord("Currency").getRef("CurrencyId"));
      boolean isDefaultCurrency = currencyRec.getRecord("Currency").getBoolean("IsDefaultCurrency");
      Amount currencyRate = AmountFactory.of(currencyRec.getDecimal("CurrencyRate"));
      // Amounts are stored net of change; Total 100 with Change 20 records 80.
      Amount total = AmountFactory.of(currencyRec.getDecimal("Total")).subtract(AmountFactory.of(currencyRec.getDecimal("Change")));

      Amount totalInCurrency = AmountFactory.of(currencyRec.getDecimal("TotalInCurrency")).subtract(AmountFactory.of(currencyRec.getDecimal("ChangeInCurrency")));

      Amount change = AmountFactory.of(currencyRec.getDecimal("Change"));

      sv.addCurrency(currencyId, currencyRate, totalInCurrency, total);

      // A foreign currency is booked as one payment of its net total, while the default currency
      // is booked as its change plus each payment form.
      if (!isDefaultCurrency) {
        sv.addForeignCurrencyPayment(total);
      } else {
        // change given in the default currency is booked as a negative cash payment
        if (!change.isZero()) {
          sv.addCashPayment(AmountFactory.ZERO.subtract(change));
        }
        RecordList paymentFormList = currencyRec.getList("PaymentForms");
        for (int j = 0; j < paymentFormList.size(); j++) {
          DataRecord paymentRec = (DataRecord)paymentFormList.get(j);
          int type = paymentRec.getRecord("PaymentForm").getInteger("type").intValue();
          Amount value = AmountFactory.of(paymentRec.getDecimal("Value"));
          // Types 1 and 2 both book a card payment; any type outside 0 to 6 is skipped.
          if (type == 0)
            sv.addCashPayment(value);
          else if (type == 1)
            sv.addCardPayment(value);
          else if (type == 2)
            sv.addCardPayment(value);
          else if (type == 3)
            sv.addCreditPayment(value);
          else if (type == 4)
            sv.addVoucherPayment(value);
          else if (type == 5)
            sv.addTransferPayment(value);
          else if (type == 6)
            sv.addCouponPayment(value);
        }
      }
    }
  }

  /**
   * Discount and gross come from the calculator only after selectLine(i), because it computes per
   * selected line.
   */
  private void addItems(RecordList items, SalesDocument sv, LineCalculator lineCalc, DataRequest dr)
  {
    for (int i = 0; i < items.size(); i++) {
      DataRecord item = (DataRecord)items.get(i);
      lineCalc.selectLine(i);
      int productId = this.idResolver.toDbId(item.getRef("ProductId"));
      int productType = item.getInteger("ProductType").intValue();
      Amount quantity = AmountFactory.of(item.getDecimal("Quantity"));
      // The VAT rate is scaled to an integer and truncated; a tax-free item overrides it with -1
      // whatever VatRateValue holds.
      int vatRate = AmountFactory.of(item.getDecimal("VatRateValue")).multiply(AmountFactory.VAT_SCALE).intValue();

      if (item.getInteger("VatRateTaxFree").intValue() == 1)
      {
        vatRate = -1;
      }
      boolean isReturn = item.getInteger("IsReturn").intValue() == 1;
      Amount price = lineCalc.lineDiscount(quantity, AmountFactory.of(item.getDecimal("BasePrice")));
      Amount value = lineCalc.lineGross(quantity);
      int eType;
      // Gift issue and used-packaging intake lines are always type 3, with zero discount and the
      // item's loyalty points as value.
      if ((dr == DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN) || (dr == DataRequest.WYDANIE_PREZENTU))
      {
        eType = 3;
        price = AmountFactory.ZERO;
        value = AmountFactory.of(item.getDecimal("LoyaltyPointsValue"));
      } else {
        // A zero calculated discount or gross falls back to the item's own TotalDiscount or
        // TotalBrutto.
        if (price.isZero()) {
          price = AmountFactory.of(item.getDecimal("TotalDiscount"));
        }
        if (value.isZero()) {
          value = AmountFactory.of(item.getDecimal("TotalBrutto"));
        }
        // Product type 2 gives line type 3; type 1 gives 2 when returned and 1 otherwise; any
        // other type gives 0.
        if (productType == 2)
          eType = 3;
        else if ((productType == 1) && (isReturn))
          eType = 2;
        else if ((productType == 1) && (!isReturn)) {
          eType = 1;
        }
        else
          eType = 0;
      }
      DocumentLine pl = new DocumentLine();
      pl.setLineType(eType);
      pl.setProductId(productId);
      pl.setVatRate(vatRate);
      pl.setQuantity(quantity);
      pl.setDiscount(price);
      pl.setValue(value);

      sv.addLine(pl);
    }
  }

  private String formatReceiptId(int id) {
    // count is static and shared by all instances; with count 0 and id 57 this yields "Z:0000
    // P:000000000057".
    return "Z:" + padLeft(new StringBuilder().append("").append(count).toString(), "0", 4) + " P:" + padLeft(new StringBuilder().append("").append(id).toString(), "0", 12);
  }

  /**
   * Pads only up to size and never truncates, so a 13-digit id stays 13 digits.
   */
  private String padLeft(String s, String pad, int size)
  {
    int l = 0; if (s != null) l = s.length();
    for (int i = 0; i < size - l; i++) {
      s = pad + s;
    }
    return s;
  }

  /**
   * Returns an empty string when the operator is not found or its lookup fails; errors are
   * printed, not thrown.
   */
  private String operatorInfo(DataRecord document, DbConnection3 session) {
    String operatorField = "";
    try {
      int operatorId = this.idResolver.toDbId(document.getRef("OperatorId"));
      DataRecord operator = OperatorQueries.findOperator(operatorId, session, false);
      if (operator != null)
        operatorField = "N:" + padLeft(new StringBuilder().append("").append(operator.getInteger("NrKasjera")).toString(), "0", 3) + " I:" + padLeft(new StringBuilder().append("").append(operatorId).toString(), "0", 9);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    } catch (DbException dbe) {
      dbe.printStackTrace();
    }
    return operatorField;
  }

  @Override
  public DataRecord writeDeletedReceipt(DataRecord document, boolean sendDocument)
    throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.DELETED_RECEIPT);
  }

  @Override
  public DataRecord writeExternalRelease(DataRecord document, DataRecord externalObject)
    throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.EXTERNAL_RELEASE);
  }

  @Override
  public DataRecord writeReceiptExternalRelease(DataRecord document)
    throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.RECEIPT_EXTERNAL_RELEASE);
  }

  @Override
  public DataRecord writeDomesticRelease(DataRecord document)
    throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.DOMESTIC_RELEASE);
  }

  @Override
  public DataRecord writeDebitNote(DataRecord document) throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.NOTA_OBCIAZENIOWA);
  }

  @Override
  public DataRecord writeUsedPackagingIntake(DataRecord document) throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.PRZYJECIE_ZUZYTYCH_OPAKOWAN);
  }

  @Override
  public DataRecord writeGiftIssue(DataRecord document) throws DatabaseException, ConfigException
  {
    return externalRelease(document, DataRequest.WYDANIE_PREZENTU);
  }

  @Override
  public void writeReceiptSources(ReceiptSource sh, ReceiptSource sv, ArrayList<ReceiptLotBatch> positions)
    throws DatabaseException, ConfigException
  {
    // Only the first source is stored, with no date, so the database session date is used.
    if (sh != null)
      writeDocumentText(sh.getId(), null, sh.getInfo());
  }

  public void writeDocument(ProductRef2 id, DatePeriod businessDate)
    throws DatabaseException, ConfigException
  {
    writeDocumentText(id, businessDate, "");
  }

  private void writeDocumentText(ProductRef2 id, DatePeriod date, String beginInfo) throws DatabaseException, ConfigException
  {
    DbConnection3 session = this.connectionProvider.openSession();
    try {
      beginTransaction(session);
      Integer productId = this.idResolver.toDbId(id);
      DatePeriod seanceDate = DbQueries.readSessionDate(session);
      // The given date replaces the session date only when timezone adjustment is on and a date
      // was passed.
      if ((isAdjustTimezone()) && (date != null))
        seanceDate = DateUtils.normalize(date);
      DbQueries.insertDocumentEntry(session, productId, beginInfo, this.cashRegisterId.toString(), seanceDate, this.forced, this.flagAc ? 1 : 0, getLastIdQuery());

      commitQuietly(session);
    }
    catch (ConfigException ce) {
      rollbackQuietly(session);
      throw ce;
    } catch (DatabaseException e) {
      rollbackQuietly(session);
      throw e;
    } catch (RecordException e1) {
      rollbackQuietly(session);
      throw new DatabaseException(e1.getMessage(), e1);
    } finally {
      // The session is closed on every path, after any rollback.
      session.close();
    }
  }

  @Override
  public DataRecord storeProduct(DataRecord product)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    return writeProduct(product, false);
  }

  public DataRecord storeProduct(DataRecord product, boolean skipChain)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    return writeProduct(product, skipChain);
  }

  @Override
  public void productsPrintLabelWrite(HashSet<ProductRef2> sortedProducts)
    throws DatabaseException {
    // Always throws on this database, as do the two label reads below.
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsPrintLabelWrite");
  }

  @Override
  public HashSet<ProductRef2> productsNotPrintLabelRead()
    throws DatabaseException
  {
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsNotPrintLabelRead");
  }

  @Override
  public HashSet<ProductRef2> productsGroupPrintLabelRead()
    throws DatabaseException
  {
    throw new DatabaseException(" Metoda nie obsługiwana na bazie PCM 7.3: productsGroupPrintLabelRead");
  }

  /**
   * Returns 0 when progressCount is 0; 250 of 1000 gives 25, truncated toward zero.
   */
  private int percent(int i, int progressCount)
  {
    int percent = 0;
    if (progressCount != 0) {
      // The 100.0 factor makes the division floating point, so 1 of 3 gives 33 rather than 0.
      double v = 100.0 * i / progressCount;
      percent = (int)v;
    }
    return percent;
  }

  /**
   * Records carrying a PackageId are held back and written after all others, each in its own
   * transaction; everything else is committed in batches sized by the batchSize parameter, which
   * shadows the field of the same name.
   */
  public int synchronizeProducts(RecordCursor cursor, Callback connection, DatePeriod lastChangeDateTmp, DbController controller, Boolean isTestTransfer, int batchSize, int progressCount)
    throws DatabaseException, ConfigException, ReadException
  {
    DbConnection3 session = this.connectionProvider.openSession();
    DatePeriod lastChangeDate = lastChangeDateTmp;
    int counter = 0;
    ArrayList toRemove = new ArrayList();
    ArrayList toRemove2 = new ArrayList();
    try {
      int itemsLoaded = 0;
      if (connection != null) {
        connection.setProgress(ProgressUnit.PERCENT, 0);
      }
      applyScope(SyncScope.TOWAR, session);
      while (cursor.hasNext()) {
        DataRecord product = cursor.nextRecord();
        // A transaction is opened lazily on the first record after each commit, so an empty cursor
        // never opens one.
        if (itemsLoaded == 0) {
          beginTransaction(session);
        }
        // itemsLoaded also counts deferred and failed records, but the batch commit below is
        // reached only after a successful write, so a batch can hold more than batchSize records.
        itemsLoaded++;
        ProductRef2 packageId = product.getRef("PackageId");
        if ((packageId != null) && (!packageId.isEmpty())) {
          // products bound to a package are written after the main pass
          ProductRef2 tmp = product.getRef("ProductId");
          DbQueries.writeSetting(session, "POSSynchronizacjaTowarBlad", new Integer(this.idResolver.toDbId(tmp)).toString(), "");
          toRemove2.add(product);
        }
        else {
          try {
            writeProductRecord(product, true, session, false, isTestTransfer.booleanValue());
            // The sync watermark advances only on records written without error, so a failed
            // record does not move it.
            lastChangeDate = DateUtils.toDatePeriod(product.getDate("Zmiana"));
          }
          catch (ReadException rex) {
            ProductRef2 tmp = product.getRef("ProductId");
            DbQueries.writeSetting(session, "POSSynchronizacjaTowarBlad", new Integer(this.idResolver.toDbId(tmp)).toString(), "");
            toRemove2.add(product);
            continue;
          } catch (DataAccessException daex) {
            continue;
          }
          counter++;
          if ((connection != null) && (counter % 100 == 0)) {
            connection.setProgress(ProgressUnit.PERCENT, percent(counter, progressCount));
          }
          // The "Towar" and "Towar_ms" watermark rows are written inside the same transaction as
          // the products they cover, so the stored resume point always matches committed data.
          if (itemsLoaded >= batchSize) {
            DbQueries.writeSetting(session, "POSSynchronizacja", "Towar", lastChangeDate.format("yyyyMMddHHmmss"));
            DbQueries.writeSetting(session, "POSSynchronizacja", "Towar_ms", lastChangeDate.format("SSS"));
            commitQuietly(session);
            itemsLoaded = 0;
          }
        }
      }
      // This flushes the last partial batch; with batchSize 2000 and 4500 plain records it commits
      // the final 500.
      if (itemsLoaded > 0) {
        DbQueries.writeSetting(session, "POSSynchronizacja", "Towar", lastChangeDate.format("yyyyMMddHHmmss"));
        DbQueries.writeSetting(session, "POSSynchronizacja", "Towar_ms", lastChangeDate.format("SSS"));
        commitQuietly(session);
      }
      toRemove.clear();

      System.out.println("Ile opakowań:" + toRemove2.size());
      // Each pass takes from the head and re-queues failures at the tail, so the loop runs until
      // every deferred product has been written or skipped by a DataAccessException.
      while (toRemove2.size() > 0) {
        DataRecord product = (DataRecord)toRemove2.remove(0);
        try {
          // tr is true here, so each deferred product commits or rolls back on its own, unlike the
          // batched first pass.
          writeProductRecord(product, true, session, true, false);
        }
        catch (ReadException rx)
        {
          // retry later, after trying to write the package product first
          toRemove2.add(product);
          ProductRef2 packageId = product.getRef("PackageId");
          if ((packageId != null) && (!packageId.isEmpty()))
          {
            try
            {
              DataRecord item = controller.findProduct(packageId, false);
              writeProductRecord(item, true, session, true, false);
            } catch (DataAccessException dataAccessException) {
            }
          }
          continue;
        } catch (DataAccessException daex2) {
          continue;
        }
        // counter counts successful writes from both passes and is the method's return value.
        counter++;
        if ((connection != null) && (counter % 100 == 0)) {
          connection.setProgress(ProgressUnit.PERCENT, percent(counter, progressCount));
        }

      }

      releaseScope(SyncScope.TOWAR, session);
    }
    catch (RecordException rovex) {
      rollbackQuietly(session);
      throw new DatabaseException(new StringBuilder().append("[TPcmDbController:productSynchronizedWrite]").append(describe()).append("Błąd przy odczycie danych towaru ").toString(), rovex);
    }
    catch (ConfigException w) {
      rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      rollbackQuietly(session);
      throw w;
    }
    finally {
      session.close();
      // The cursor is closed even when synchronization fails, because this method takes ownership
      // of it.
      if (cursor != null)
        cursor.close();
    }
    return counter;
  }

  /**
   * Opens and always closes its own session, and runs the write in its own transaction.
   */
  private DataRecord writeProduct(DataRecord product, boolean skipChain)
    throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    DbConnection3 session = this.connectionProvider.openSession();
    DataRecord item = null;
    try {
      item = writeProductRecord(product, skipChain, session, true, false);
      return item;
    } finally {
      session.close();
    }
  }

  /**
   * When tr is true this call owns the transaction and commits or rolls back itself; when false,
   * the caller's open transaction is used and left open.
   */
  private DataRecord writeProductRecord(DataRecord product, boolean skipChain, DbConnection3 session, boolean tr, boolean updateTime) throws DatabaseException, ConfigException, DataAccessException, ReadException
  {
    DataRecord item = null;
    try {
      if (tr)
        beginTransaction(session);
      if (!this.flagAc) {
        item = DbQueries.saveProduct(session, product, ProductSqlBuilder.insertProductSql(product), ProductSqlBuilder.insertProductValuesSql(product, this.idResolver), ProductSqlBuilder.productDetailsSql(product, this.idResolver), ProductSqlBuilder.deleteDetailsSql(), ProductSqlBuilder.productGroupsSql(product, this.idResolver), ProductSqlBuilder.productPricesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deletePricesSql(), ProductSqlBuilder.productBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deleteBarcodesSql(), ProductSqlBuilder.productStockSql(product, skipChain), ProductSqlBuilder.deleteStockSql(), ProductSqlBuilder.deletePackagesSql(), ProductSqlBuilder.productPackagesSql(product), ProductSqlBuilder.productExtrasSql(product), false, getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
      }
      else
      {
        ProductRef2 id = product.getRef("ProductId");
        // With flagAc set, an empty ProductId always takes the insert path; a non-empty one is
        // written by id.
        if (id.isEmpty())
          item = DbQueries.saveProduct(session, product, ProductSqlBuilder.insertProductSql(product), ProductSqlBuilder.insertProductValuesSql(product, this.idResolver), ProductSqlBuilder.productDetailsSql(product, this.idResolver), ProductSqlBuilder.deleteDetailsSql(), ProductSqlBuilder.productGroupsSql(product, this.idResolver), ProductSqlBuilder.productPricesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deletePricesSql(), ProductSqlBuilder.productBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deleteBarcodesSql(), ProductSqlBuilder.productStockSql(product, skipChain), ProductSqlBuilder.deleteStockSql(), ProductSqlBuilder.deletePackagesSql(), ProductSqlBuilder.productPackagesSql(product), ProductSqlBuilder.productExtrasSql(product), false, getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
        else {
          Integer productId = this.idResolver.toDbId(id);

          Boolean recordExists = Boolean.valueOf(false);
          // With updateTime set the existence check is skipped and recordExists stays false, so
          // the product is written as a new row and saveProduct receives true as its new-record
          // flag.
          if (!updateTime)
            recordExists = DbQueries.recordExists(session, ProductSqlBuilder.existsSql(), productId, "Towar");
          else
            recordExists = Boolean.valueOf(false);
          item = DbQueries.saveProduct(session, product, ProductSqlBuilder.writeProductSql(recordExists), ProductSqlBuilder.writeProductValuesSql(product, recordExists, this.idResolver), ProductSqlBuilder.productDetailsSql(product, this.idResolver), ProductSqlBuilder.deleteDetailsSql(), ProductSqlBuilder.productGroupsSql(product, this.idResolver), ProductSqlBuilder.productPricesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deletePricesSql(), ProductSqlBuilder.productBarcodesSql(product, skipChain, this.idResolver), ProductSqlBuilder.deleteBarcodesSql(), ProductSqlBuilder.productStockSql(product, skipChain), ProductSqlBuilder.deleteStockSql(), ProductSqlBuilder.deletePackagesSql(), ProductSqlBuilder.productPackagesSql(product), ProductSqlBuilder.productExtrasSql(product), !recordExists.booleanValue(), getLastIdQuery(), this.idResolver, skipChain, this.enabledK);
        }
      }

      // the demo version accepts only a limited number of products
      if (isReady()) {
        ProductRef2 id = item.getRef("ProductId");
        Integer productId = Integer.valueOf(this.idResolver.toDbId(id));
        // The limit is checked after saving, so an id above batchSize (2000) throws and, when tr
        // is set, rolls back the product just written.
        if (productId.compareTo(this.batchSize) > 0) {
          throw new DataAccessException(new StringBuilder().append("Program w wersji demo nie obsługuje więcej towarów niż ").append(this.batchSize).toString());
        }
      }
      // Listeners are told before the commit, and only when skipChain is false.
      if (!skipChain) {
        notifyListeners(RecordUtils.asCursor(item), DataType.PRODUCT, false);
      }
      if (tr)
        commitQuietly(session);
    }
    catch (ConfigException w) {
      if (tr)
        rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      if (tr)
        rollbackQuietly(session);
      throw w;
    }
    catch (RecordException rovex)
    {
      if (tr)
        rollbackQuietly(session);
      throw new DatabaseException(new StringBuilder().append("[TPcmDbController:productWrite]").append(describe()).append("Błąd przy odczycie ID towaru ").toString(), rovex);
    } catch (ReadException ex) {
      if (tr)
        rollbackQuietly(session);
      throw ex;
    }
    catch (DataAccessException ex) {
      if (tr)
        rollbackQuietly(session);
      throw ex;
    }
    return item;
  }

  @Override
  public DataRecord writeProductById(ProductRef2 id)
    throws DatabaseException, ConfigException
  {
    DbConnection3 session = this.connectionProvider.openSession();
    DataRecord product;
    try
    {
      beginTransaction(session);
      Integer productId = this.idResolver.toDbId(id);
      product = DbQueries.writeProductById(session, id, ProductSqlBuilder.updateProductSql(), ProductSqlBuilder.productIdFilterSql(productId));
      notifyListeners(RecordUtils.asCursor(product), DataType.PRODUCT, false);

      commitQuietly(session);
    }
    catch (ConfigException w) {
      rollbackQuietly(session);
      throw w;
    }
    catch (DatabaseException w) {
      rollbackQuietly(session);
      throw w;
    } catch (RecordException e) {
      rollbackQuietly(session);
      throw new DatabaseException(e.getMessage(), e);
    } finally {
      session.close();
    }
    return product;
  }

  @Override
  public DataRecord findProductCached(ProductRef2 id) throws DatabaseException, DataAccessException
  {
    // The buffer is built on the first call and refreshed on every later one, each time through a
    // new session; while caching is off resultCache stays null and the lookup gets no buffer.
    if (cacheEnabled) {
      if (this.resultCache == null)
        this.resultCache = SchedulePriceBuffer.create(this.connectionProvider.openSession(), this.idResolver, true);
      else {
        SchedulePriceBuffer.refresh(this.connectionProvider.openSession(), this.resultCache, this.idResolver, true);
      }
    }
    return findProductWith(id, this.resultCache, true);
  }

  @Override
  public DataRecord findProduct(ProductRef2 id, boolean cache)
    throws DatabaseException, DataAccessException
  {
    return findProductWith(id, null, cache);
  }

  private DataRecord findProductWith(ProductRef2 id, SchedulePriceBuffer pbn, boolean useCache)
    throws DatabaseException, DataAccessException
  {
    Integer productId = Integer.valueOf(0);
    try {
      productId = this.idResolver.toDbId(id);
    }
    catch (RecordException e)
    {
      throw new DatabaseException(e.getMessage(), e);
    }
    // The demo limit is checked before any session is opened, so ids above 2000 never reach the
    // database.
    if ((isReady()) && (productId.compareTo(this.batchSize) > 0)) {
      throw new DataAccessException(new StringBuilder().append("Program w wersji demo nie obsługuje więcej towarów niż ").append(this.batchSize).toString());
    }
    DbConnection3 session = this.connectionProvider.openSession();

    String specialCode = "";
    String sql = "";

    // Either flag selects the product query that ignores the cash register; otherwise the query is
    // bound to cashRegisterId.
    if ((this.cacheEnabled2) || (this.flagAc))
      sql = ProductSqlBuilder.selectProductSql(useCache);
    else {
      sql = ProductSqlBuilder.selectRegisterProductSql(this.cashRegisterId.toString(), useCache);
    }

    return DbQueries.readProduct(session, productId, sql, this.idResolver, pbn);
  }

  @Override
  public DataRecord findProductGroup(ProductRef2 id)
    throws DatabaseException
  {
    DbConnection3 session = this.connectionProvider.openSession();
    Integer groupId = Integer.valueOf(0);
    try {
      groupId = this.idResolver.toDbId(id);
    }
    catch (RecordException e) {
      throw new DatabaseException(e.getMessage(), e);
    }
    return DbQueries.readRecord(session, ProductGroupDao.selectByIdSql(groupId), new ProductGroupRowMapper(this.idResolver), "Brak asortymentu w bazie", true);
  }

  @Override
  public RecordCursor readProductGroups() throws DatabaseException
  {
    return DbQueries.readCursor(this.connectionProvider.openSession(), ProductGroupDao.selectSql("", true), new ProductGroupRowMapper(this.idResolver));
  }
}
