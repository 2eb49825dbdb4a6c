package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController;
import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PremiumRegistry;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.DocumentLink;
import pl.com.galnolix.pos72db.PosDbOperator;

/**
 * Zapytania do bazy danych dotyczące dokumentów sprzedaży (tabela Receipt).
 */

public class ReceiptQueries {

  /**
   * Shared by all calls. While it is null, insert-path counters come from DbLibDocument.
   */
  private static PospremiumDbController premiumHandler = null;


  /**
   * Odczytuje listę dokumentów kwitujących dostawy kierowcy.
   */
  public static RecordCursor findDriverReceipts(
      DbConnection3 connection,
      DatePeriod dateFrom, DatePeriod dateTo,
      IdentifierFactory idMapper, ProductRef2 driverId) throws DbException {
    
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    String sql;
    sql = " SELECT * FROM ReceiptDescription " +
          "RIGHT JOIN Receipt ON (" +
          "Receipt.PosId = ReceiptDescription.PosId AND Receipt.ReceiptId = ReceiptDescription.ReceiptId)  " +
          "WHERE DescType = 114 And Description = :driverId";

    if (driverId != null && !driverId.isEmpty()) {
      params.add(NamedQueryParams.param("driverId", Integer.toString(idMapper.toDbId(driverId))));
    }
    String sqlCondition = "";
    sqlCondition += "";
    sqlCondition += " AND Receipt.isActive = 1 ";
    String dateFilter = "";
    String dateField = "Receipt.OperationDate";
    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));
      sqlCondition += " AND  " + dateField + " >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));
      sqlCondition += " AND " + dateField + " < :Do ";
    }
    sql += sqlCondition;
    // Newest operation date first.
    sql += " ORDER BY " + dateField + "  DESC";
    return NamedQueryParams.queryAll(connection, sql, params, null, false);
  }

  //__________________________________________________________________________
  // *** METODY POMOCNICZE ***

  private static boolean isSalesDocumentType(int documentIdObject) {
    // True only for types 1001 and 1007.
    switch (documentIdObject) {
      case 1001:
      case 1007:
        return true;
      default:
        return false;
    }
  }

  /**
   * The TaxPayerName column needs the TaxPayer join from taxPayerJoin. Both use the same list of
   * type ids and must change together.
   */
  private static String connectedReceiptColumns(DbType dbType, int documentId) {
    String sql = "";
    if (documentId == 9) {
      if (dbType == DbType.POSTGRESQL || dbType == DbType.MYSQL) {
        sql += ",(select receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc LIMIT 1 ) as ReceiptIdConnected ";
      } else {
        sql += ",(select TOP 1 receiptid2 from ReceiptToReceipt where receiptid=Receipt.ReceiptId and PosId=Receipt.PosId order by ReceiptId2 asc) as ReceiptIdConnected ";
      }
    } else if (documentId == 31
        || documentId == 14
        || documentId == 9
        || documentId == 12) {
      sql += ", TaxPayer.Name as TaxPayerName ";
    }
    return sql;
  }

  private static String taxPayerJoin(int documentId) {
    String sql = "";

    if (documentId == 31
        || documentId == 14
        || documentId == 9
        || documentId == 12) {
      sql += " LEFT JOIN Customer TaxPayer ON (Receipt.TaxPayerId = TaxPayer.CustomerId) ";
    }

    return sql;
  }

  /**
   * Odczytuje listę nagłówków dokumentów sprzedaży.
   * Kwerenda nie odczytuje wierszy dokumentów sprzedaży.
   */
  static RecordCursor findReceipts(
      DbConnection3 connection,
      int documentTypeId, DatePeriod dateFrom, DatePeriod dateTo,
      IdentifierFactory idMapper, RecordAction dateFilter, ProductRef2 customer, ReceiptFilter filter) throws DbException {

    String sqlCondition = "";

    String sql = ReceiptQueries.selectReceiptJoinedSql("", "");
    sql += " LEFT JOIN ReceiptDescription ON (Receipt.ReceiptId = ReceiptDescription.ReceiptId) ";
    ArrayList<QueryParam2> params
        = new ArrayList<QueryParam2>();
    // -1 selects the four listed types, and 0 applies no type filter. Any other value is bound as
    // :Type.
    if (documentTypeId == -1) {
      sqlCondition += " And Receipt.Type in (1001, 1007, 1005, 1002) ";
    } else if (documentTypeId != 0) {
      sqlCondition += " AND Receipt.Type = :Type ";
      params.add(NamedQueryParams.param("Type", documentTypeId));
    }

    String dateField = "";
    // The chosen column is used for both filtering and ORDER BY. DocExt columns only resolve if
    // the joined select provides the DocExt alias.
    switch (dateFilter) {
      case OperationDate:
        dateField = "Receipt.OperationDate";
        break;
      case DeliveryDateTime:
        dateField = "DocExt.DeliveryDateTime";
        break;
      case IssueDateTime:
        dateField = "DocExt.IssueDateTime";
        break;
      case LastUpdate:
        dateField = "Receipt.LastUpdate";
        break;
      default:
        // Nie ustawiono filtru na datę wystawienia dokumentu.
        dateField = "Receipt.OperationDate";
        break;
    }

    // The range is half-open, with the lower bound inclusive and the upper exclusive. From 1 March
    // to 1 April covers all of March and counts nothing at midnight of 1 April twice.
    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));
      sqlCondition += " AND  " + dateField + " >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));
      sqlCondition += " AND " + dateField + " < :Do ";
    }
    if (customer != null && !customer.isEmpty()) {
      params.add(NamedQueryParams.param("customerId",
          idMapper.toDbId(customer)));
      sqlCondition += " AND receipt.CustomerId = :customerId ";
    }

    if (filter != null) {
      // An empty status array leaves the status unfiltered.
      if (filter.getStatuses().length > 0) {
        ArrayList<Object> allowedStatuses = new ArrayList<Object>();
        for (int status : filter.getStatuses()) {
          allowedStatuses.add(status);
        }
        sqlCondition += " AND DocExt.Status IN"
            + SqlInListBuilder.toInList(allowedStatuses, false);
      }

      // An empty set adds no condition. Three ids give "(3,7,9)", because a comma is written only
      // when another element follows.
      if (filter.getOperatorIds().size() > 0) {
        Iterator<?> operators = filter.getOperatorIds().iterator();
        String operatorIdsString = "(";
        while (operators.hasNext()) {
          operatorIdsString += operators.next();
          if (operators.hasNext()) {
            operatorIdsString += ",";
          }
        }
        operatorIdsString += ")";
        sqlCondition += " AND Receipt.OperatorId IN " + operatorIdsString;

      }
      if (filter.getProductIds().size() > 0) {
        Iterator<?> products = filter.getProductIds().iterator();
        String productIdsString = "(";
        while (products.hasNext()) {
          productIdsString += products.next();
          if (products.hasNext()) {
            productIdsString += ",";
          }
        }
        productIdsString += ")";
        // EXISTS keeps one row per receipt even when several of its items match. A join with
        // ReceiptItem would repeat the receipt for each match.
        sqlCondition += " AND EXISTS (SELECT 1 FROM ReceiptItem "
            + "WHERE ReceiptItem.ProductId in "
            + productIdsString
            + " AND ReceiptItem.ReceiptId = Receipt.ReceiptId) ";
      }

    }

    // Each piece of sqlCondition starts with AND, so it can only follow a fixed WHERE clause. Any
    // new condition added above must keep that leading AND.
    sql += " WHERE Receipt.isActive = 1 "
        + " AND ReceiptDescription.DescType = 25 "
        + sqlCondition;

    // The row mapper gets these same conditions with a leading WHERE and the same params list, but
    // not the DescType = 25 condition. Every named parameter used in sqlCondition must therefore
    // already be in params at this point.
    sqlCondition = " WHERE Receipt.isActive = 1 " + sqlCondition;

    sql += " ORDER BY " + dateField + "  DESC";

    return NamedQueryParams.queryAll(connection, sql, params,
        new ReceiptTypeRowMapper(idMapper, connection, documentTypeId, sqlCondition, params), true);
  }

  /**
   * Znajduje dokument podłączony dokumentu o podanym identyfikatorze.
   */
  static ProductRef2 findConnectedReceipt(
      DbConnection3 connection, ProductRef2 receiptId, IdentifierFactory idMapper, boolean close) throws RecordException {
        try {
        String sql = "SELECT Receipt.PosId, Receipt.ReceiptId FROM Receipt "
                + "  JOIN ReceiptToReceipt  "
                + "ON (Receipt.PosId = ReceiptToReceipt.PosId "
                + "AND Receipt.ReceiptId = ReceiptToReceipt.ReceiptId ) "
                + "WHERE  ReceiptToReceipt.ReceiptId2 = :dReceiptId  "
                + " AND ReceiptToReceipt.PosId2 = :dPosId "
                + " AND ReceiptToReceipt.Type =  "
                + " :dReceiptToReceiptType "
                + " AND Receipt.Type = :dDocumentType";

        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        // toDbIds yields the pair as [PosId, ReceiptId]; index 0 is the pos and index 1 is the
        // receipt, as in every other call here. The given receipt is matched on the second side of
        // the link.
        params.add(NamedQueryParams.param("dReceiptId", idMapper.toDbIds(receiptId)[1]));
        params.add(NamedQueryParams.param("dPosId", idMapper.toDbIds(receiptId)[0]));
        params.add(NamedQueryParams.param("dReceiptToReceiptType", 9));
        params.add(NamedQueryParams.param("dDocumentType", 1017));
        DataRecord result = NamedQueryParams.queryOne(connection, sql, params, null, false);
        if (result == null) {
          return null;
        }
        return idMapper.fromDbIds(result.getInteger("PosId").intValue(), result.getInteger("ReceiptId").intValue());
    } finally {
          if (close){
            connection.close();
          }
        }
    }

  static ProductRef2 findReceiptByDocNr(DbConnection3 connection,
      String sourceDocNr, int documenTypeId, IdentifierFactory idMapper, boolean closeConnection) {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("DocNr", sourceDocNr));
      params.add(NamedQueryParams.param("Type", documenTypeId));
      DataRecord result = NamedQueryParams.queryOne(connection,
          selectReceiptIdsByDocNrSql(), params, null, false);

      if (result == null) {
        return null;
      }
      return idMapper.fromDbIds(result.getInteger("PosId").intValue(), result.getInteger("ReceiptId").intValue());
    } finally {
      // With closeConnection false the caller still owns the connection. Pass true only if nothing
      // uses the connection afterwards.
      if (closeConnection) {
        connection.close();
      }
    }

  }
  public static DataRecord findReceiptByExternalId(
      DbConnection3 connection, String externalId,
      IdentifierFactory idMapper, boolean closeConnection) {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("externalId", externalId));
      DataRecord result = NamedQueryParams.queryOne(connection,
          selectReceiptByExternalIdSql(), params, new ExternalIdRowMapper(idMapper), false);
      if (result == null) {
        return null;
      }
      return result;
    } finally {
      if (closeConnection) {
        connection.close();
      }
    }

  }

  /**
   * Dowiązuje dokument do listy dokumentów powiązanych ze sobą.
   */
  public static void linkDocuments(
      ProductRef2 sourceDocumentId, ProductRef2 replacedReceiptId,
      int link_type, DbConnection3 connection, IdentifierFactory idMapper) throws DbException, RecordException {
    // The source document goes into PosId/ReceiptId and the other document into PosId2/ReceiptId2.
    // findConnectedReceipt searches by the second pair, so swapping the arguments changes which
    // side a lookup finds.
    int[] idV1 = idMapper.toDbIds(sourceDocumentId);
    int[] idV2 = idMapper.toDbIds(replacedReceiptId);
    DocumentLink link = new DocumentLink();
    link.setPosId(idV1[0]);
    link.setReceiptId(idV1[1]);
    link.setPosId2(idV2[0]);
    link.setReceiptId2(idV2[1]);
    link.setType(link_type);
    link.save(true, connection, false);
  }

  private static DataRecord saveReceipt(
      DbConnection3 connection,
      DataRecord input,
      int isPending,
      String pendingOwner,
      String receiptDocNumberFormat,
      ProductRef2 posId,
      int posNumber,
      IdentifierFactory idMapper, String uniqury, int documentIndex) throws ServiceException {
    DataMap result = new DataMap();
    boolean updateLastUpdate = true;
    boolean isUpdate = false;
    boolean hasExternalId = false;
    boolean hasOperatorId = false;
    boolean hasShiftId = false;
    boolean hasExtType = false;
    boolean hasCustomerId = false;
    boolean hasCustomerCard = false;
    boolean hasTaxPayerId = false;
    boolean isCreation = input.has("SetCreationDate");
    int osUserId = 0;
    int extType = 0;
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    int documentId;
    try {
      // There are three paths. An explicit DocId updates that document. An ExternalId that matches
      // a stored document updates that document. Anything else inserts a new row under posId.
      if (input.has("DocId")) {
        isUpdate = true;
        int[] dbDocumentId = idMapper.toDbIds(input.getRef("DocId"));
        params.add(NamedQueryParams.param("PosId", dbDocumentId[0]));
        params.add(NamedQueryParams.param("ReceiptId", dbDocumentId[1]));
        result.put("DocId", input.getRef("DocId").copy());
      } else {

        if (input.has("ExternalId")
            && input.getString("ExternalId").length() > 0) {
          try {
            // Sprawdzamy, czy istnieje już dokument o takim ExternalId
            ProductRef2 externalId = null;

            // This passes false so the lookup does not close the connection that the rest of the
            // save still uses.
            DataRecord dataRecord = ReceiptQueries.findReceiptByExternalId(
                connection, input.getString("ExternalId"), idMapper, false);
            if (dataRecord != null) {
              externalId = dataRecord.getRef("DocId");
            }
            if (externalId != null) {
              isUpdate = true;
              int[] dbDocumentId = idMapper.toDbIds(externalId);
              params.add(NamedQueryParams.param("PosId", dbDocumentId[0]));
              params.add(NamedQueryParams.param("ReceiptId", dbDocumentId[1]));
              result.put("DocId", externalId.copy());
              isUpdate = true;

            }

          } catch (DbException ex) {
            ex.printStackTrace();
          }
        }
        if (!isUpdate) {
          // Przypisujemy dokument do kasy, w której został wydany.
          params.add(NamedQueryParams.param("PosId", idMapper.toDbId(posId)));
        }
      }

      // ExternalId is bound on both insert and update. Each has... flag tells the SQL builders
      // which columns to include, so every flag must be set exactly when its parameter is added.
      if (input.has("ExternalId")
          && input.getString("ExternalId").length() > 0) {

        params.add(NamedQueryParams.param("ExternalId",
            input.getString("ExternalId")));
        hasExternalId = true;
      }

      documentId = input.getInteger("DocumentType");
      params.add(NamedQueryParams.param("Type", documentId));

      if (input.has("OperatorId") && input.getRef("OperatorId") != null
          && !input.getRef("OperatorId").isEmpty()) {
        params.add(NamedQueryParams.param("OperatorId", idMapper.toDbId(input.getRef("OperatorId"))));
        hasOperatorId = true;
      }
      if (input.has("ShiftId") && input.getRef("ShiftId") != null
          && !input.getRef("ShiftId").isEmpty()) {
        params.add(NamedQueryParams.param("ShiftId", idMapper.toDbIds(input.getRef("ShiftId"))[0]));
        hasShiftId = true;
      }

      if (input.has("ExtType")) {
        extType = input.getInteger("ExtType");
        params.add(NamedQueryParams.param("ExtType", extType));
        hasExtType = true;
      }

      // An explicit LastUpdate from the input stops the update statement from setting LastUpdate
      // itself. Only the update builder receives updateLastUpdate.
      if (input.has("LastUpdateReclamation")) {
        params.add(NamedQueryParams.param("LastUpdate", input.getDate("LastUpdateReclamation")));
        updateLastUpdate = false;
      }

      if (input.has("CustomerId")) {
        hasCustomerId = true;
        params.add(NamedQueryParams.param("CustomerId", idMapper.toDbId(input.getRef("CustomerId"))));
      }

      if (input.hasValue("CustomerCard")) {
        hasCustomerCard = true;
        params.add(NamedQueryParams.param("CustomerCard", input.getString("CustomerCard")));
      }
      if (input.has("TaxPayerId")) {
        hasTaxPayerId = true;
        params.add(NamedQueryParams.param("TaxPayerId", idMapper.toDbId(input.getRef("TaxPayerId"))));
      }

      // Type 1006 always gets DocumentSource 2, whatever the input holds. Other types take the
      // input value or 0.
      if (documentId == 1006) {
        params.add(NamedQueryParams.param("DocumentSource", 2));
      } else if (input.has("DocumentSource")) {
        params.add(NamedQueryParams.param("DocumentSource", input.getInteger("DocumentSource")));
      } else {
        params.add(NamedQueryParams.param("DocumentSource", 0));
      }
      // IsActive defaults to 1, and a Boolean input is stored as 1 or 0.
      if (input.has("IsActive")) {
        params.add(NamedQueryParams.param("IsActive", input.getBoolean("IsActive").booleanValue() ? 1 : 0));
      } else {
        params.add(NamedQueryParams.param("IsActive", 1));
      }

      params.add(NamedQueryParams.param("OperationDate", input.getDate("OperationDate")));
      params.add(NamedQueryParams.param("TotalBrutto", input.getDecimal("TotalRetailBrutto")));
      params.add(NamedQueryParams.param("TotalNetto", input.getDecimal("TotalRetailNetto")));
      params.add(NamedQueryParams.param("TotalToPay", input.getDecimal("TotalToPay")));
      params.add(NamedQueryParams.param("StoreId", idMapper.toDbId(input.getRef("WarehouseId"))));
      params.add(NamedQueryParams.param("IsPending", isPending));
      params.add(NamedQueryParams.param("PendingOwner", pendingOwner));
      if (input.has("PriceLevel")) {
        params.add(NamedQueryParams.param("PriceLevel", input.getInteger("PriceLEvel")));
      } else {
        params.add(NamedQueryParams.param("PriceLevel", SqlType.INTEGER));
      }

      if (isCreation) {
        params.add(NamedQueryParams.param("Creation", input.getDate("CreationDateTime")));
      }
    } catch (RecordException ex) {
      rollbackTransaction(connection);
      throw new ServiceException(ex.getMessage(), ex);
    }
    try {
      if (!isUpdate) {
        DatePeriod now = DateUtils.now();
        DatePeriod now2 = now;
        try {
          // Pierwszy dzień bieżącego roku
          now2 = DateUtils.date(now.getYear(), 1, 1);
        } catch (ConfigException3 ex) {
          ex.printStackTrace();
        }
        int counter = 0;
        // A counter is allocated only for isPending 0, 2 or 4. Any other value leaves counter at
        // 0, and 0 is stored as DocCounter.
        if (isPending == 0 || isPending == 2 || isPending == 4) {
          // The premium handler allocates numbers only for types 1015 and 31, and only when it is
          // set. Everything else, including those types when it is null, uses DbLibDocument.
          if (premiumHandler != null
              && (documentId == 1015
                  || documentId == 31)) {
            DataRequest dataRequest = PremiumRegistry
                .fromDocumentType(DbLibDocument.docTypeFromCode(documentId));
            counter = premiumHandler.allocateDocumentCounter(dataRequest, extType, now2, false, false);
          } else {
            counter = DbLibDocument.allocateDocumentCounterForType(documentId,
                extType, now2, connection, false, false);
          }

        }
        boolean hasGoodsIssueDate = true;
        PosDbOperator.readPos(connection, posId, idMapper, false);

        String documentNumberPattern = "";

        String docNr;
        // A DocNumber from the input is used unchanged. The counter is still allocated and stored
        // beside it.
        if (input.has("DocNumber")) {
          docNr = input.getString("DocNumber");
        } else {
          DocNumberFields formatter = TextFormatter.create();
          formatter.setCounter(counter);
          formatter.setNumber(counter);
          formatter.setDate(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        }
        params.add(NamedQueryParams.param("DocNr", docNr));
        params.add(NamedQueryParams.param("DocCounter", counter));
        String sql = ReceiptQueries.buildInsertReceiptSql(hasCustomerId,
            hasTaxPayerId,
            hasOperatorId,
            hasShiftId, hasExternalId,
            hasGoodsIssueDate,
            isCreation,
            hasExtType,
            hasCustomerCard);

        // execute returns the generated ReceiptId, and the new DocId is built from posId plus that
        // value.
        int receiptId = NamedQueryParams.execute(
            connection, sql, params, uniqury, false);
        result.put("DocId", idMapper.fromDbIds(idMapper.toDbId(posId), receiptId));
        result.put("DocNumber", docNr);
        result.put("DocCounter", Integer.valueOf(counter));
      } else {
        int countervalue = 0;
        String docNr;
        // On update, types 1015 and 1026 without a DocNumber get a fresh number from
        // premiumHandler. These branches require premiumHandler to be set.
        if (documentId == 1015 && !input.has("DocNumber")) {
          DocNumberFields formatter = TextFormatter.create();
          DatePeriod date = currentDate();
          countervalue = premiumHandler.allocateDocumentCounter(DataRequest.EXTERNAL_RELEASE, 0, date, false, false);
          formatter.setCounter(countervalue);
          formatter.setNumber(countervalue);
          formatter.setDate(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        } else if (documentId == 1026 && !input.has("DocNumber")) {
          DocNumberFields formatter = TextFormatter.create();
          DatePeriod date = currentDate();
          countervalue = premiumHandler.allocateDocumentCounter(DataRequest.OBROT_OPAKOWANIAMI_FV, 0, date, false, false);
          formatter.setCounter(countervalue);
          formatter.setNumber(countervalue);
          formatter.setDate(DateUtils.now());
          formatter.setDocumentIndex(Integer.valueOf(documentIndex));
          formatter.setPosNumber(posNumber);
          formatter.setCustomerDocNumber(input.getString("CustomerDocumentNumber"));
          docNr = TextFormatter.format(receiptDocNumberFormat, formatter);
        } else {
          docNr = input.getString("DocNumber");
        }

        params.add(NamedQueryParams.param("DocNr", docNr));
        // A DocCounter given in the input overrides the value allocated above, both in the stored
        // row and in the result.
        if (input.has("DocCounter")) {
          params.add(NamedQueryParams.param("DocCounter", input.getInteger("DocCounter")));
          result.put("DocCounter", input.getInteger("DocCounter"));
        } else {
          params.add(NamedQueryParams.param("DocCounter", countervalue));
          result.put("DocCounter", Integer.valueOf(countervalue));
        }

        boolean updateGoodsIssueDate = false;
        boolean updateIsPending = false;

        // Only type 1006 also updates the goods issue date and IsPending on update.
        if (documentId == 1006) {
          updateGoodsIssueDate = true;
          updateIsPending = true;
        }

        String sqlUpdate = ReceiptQueries.buildUpdateReceiptSql(
            hasCustomerId,
            hasTaxPayerId,
            hasOperatorId,
            hasShiftId,
            hasExternalId,
            updateLastUpdate,
            updateGoodsIssueDate, updateIsPending, hasExtType, hasCustomerCard);
        NamedQueryParams.execute(
            connection,
            sqlUpdate, params, "", false);
        // WasUpdated is set only on the update path. The insert path returns DocNumber and
        // DocCounter instead.
        result.put("WasUpdated", new Boolean(true));
        result.put("DocNumber", docNr);
      }
      return result;
    } catch (Throwable ex) {
      throw new ServiceException(ex.getMessage(), ex);
    }
  }

  /**
   * Returns 1 January of the current year, or null if the date cannot be built.
   */
  private static DatePeriod currentDate() {
    DatePeriod date = null;
    try {
      date = DateUtils.date(DateUtils.now().getYear(), 1, 1);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return date;
  }

  static RecordCursor findReceiptsByTypes(DbConnection3 connection,
      DatePeriod dateFrom,
      DatePeriod dateTo,
      int[] types, IdentifierFactory idMapper) throws DbException {
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();

    String sql = "SELECT Receipt.* FROM Receipt WHERE ";
    // Each type gets its own parameter name. For [1001, 1007] this gives "( Type = :type0 OR Type
    // = :type1 )".
    if (types.length > 0) {
      sql += " ( ";
      boolean first = true;
      for (int i = 0; i < types.length; i++) {
        if (first == false) {
          sql += " OR ";
        } else {
          first = false;
        }

        sql += " Type = :type"+i;
        params.add(NamedQueryParams.param("type"+i, types[i]));
      }
      sql += " ) ";

    }

    if (dateFrom != null) {
      params.add(NamedQueryParams.param("Od", dateFrom));

      sql += " AND receipt.LastUpdate >= :Od ";
    }
    if (dateTo != null) {
      params.add(NamedQueryParams.param("Do", dateTo));

      sql += " AND  receipt.LastUpdate < :Do ";
    }
    // Only documents with IsPending 2 or 4 are returned, oldest LastUpdate first.
    sql += " AND "
        + " ( IsPending = 2 OR IsPending = 4) ";

    sql += " ORDER BY receipt.LastUpdate ";

    return NamedQueryParams.queryAll(
        connection,
        sql, params, new ReceiptRowMapper(idMapper), true);
  }

  static RecordCursor findReceiptsByIds(DbConnection3 connection, List<ProductRef2> receipts, IdentifierFactory idMapper) throws DbException, RecordException {
    String sql = "SELECT Receipt.* FROM Receipt WHERE ";
    StringBuilder filter = new StringBuilder();
    // Ids are decoded with a fresh mapper from IdentifierFactories. The idMapper argument is used
    // only to map the result rows.
    final IdentifierFactory ids = IdentifierFactories.create();
    for (ProductRef2 id : receipts) {
      final int posId = ids.toDbIds(id)[0];
      final int docId = ids.toDbIds(id)[1];
      
      filter.append("(Receipt.posid = ").append(posId).append(" AND ");
      filter.append("Receipt.ReceiptId = ").append(docId).append(")");
      // Every pair is followed by " OR ". The substring below cuts the last 4 characters, so two
      // ids give "(…) OR (…)".
      filter.append(" OR ");
    }
    sql += filter.substring(0, filter.length() - 4);
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    return NamedQueryParams.queryAll(
        connection,
        sql, params, new ReceiptRowMapper(idMapper), true);
  }

  static DataRecord findReceiptByPosAndId(DbConnection3 connection, int posId,int receiptId, IdentifierFactory idMapper) {
    
    ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    String sql = "SELECT Receipt.* FROM Receipt WHERE receipt.PosId = :dPosId and receipt.ReceiptId=:dReceiptId";
    params.add(NamedQueryParams.param("dPosId", posId));   
    params.add(NamedQueryParams.param("dReceiptId", receiptId));
    return NamedQueryParams.queryOne(connection, sql, params, new ReceiptRowMapper(idMapper), true);
  }

  static void updateDeliveryDate(
      DbConnection3 connection,
      ProductRef2 posIdObj,
      IdentifierFactory idMapper,
      DatePeriod receivedOn,
      DatePeriod deliveryDate,
      boolean closeConnection) throws DbException, RecordException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      int[] dbPosIds = idMapper.toDbIds(posIdObj);

      params.add(NamedQueryParams.param("PosId", dbPosIds[0]));
      params.add(NamedQueryParams.param("ReceiptId", dbPosIds[1]));
      params.add(NamedQueryParams.param("DeliveryDateTime", deliveryDate));
      NamedQueryParams.execute(connection,
          updateDocExtDeliveryDateSql(), params, "", false);
    } finally {
      // The connection is closed only on request, and a null connection is skipped.
      if (closeConnection && connection != null) {
        connection.close();
      }
    }
  }

  static void updateExternalId(DbConnection3 connection, ProductRef2 productRef2, String externalId, IdentifierFactory idMapper, boolean salesOnly) throws DbException, RecordException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      int[] dbPosIds = idMapper.toDbIds(productRef2);
      params.add(NamedQueryParams.param("PosId", dbPosIds[0]));
      params.add(NamedQueryParams.param("ReceiptId", dbPosIds[1]));
      params.add(NamedQueryParams.param("ExternalId", externalId));
      NamedQueryParams.execute(connection, updateReceiptExternalIdSql(), params, "", false);

    } finally {
      // The connection is closed here whenever salesOnly is true.
      if (salesOnly){
        connection.close();
      }
        }
  }

  static void updateReceiptItemExternalId(DbConnection3 connection, int posId, int receiptId, int receiptItemId, String externalId, boolean closeConnection) throws DbException {
    try {
      ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
      params.add(NamedQueryParams.param("dPosId", posId));
      params.add(NamedQueryParams.param("dReceiptId", receiptId));
      params.add(NamedQueryParams.param("dReceiptItemId", receiptItemId));
      params.add(NamedQueryParams.param("dExternalId", externalId));
      NamedQueryParams.execute(connection,
          "update ReceiptItem set ExternalId = :dExternalId where PosId = :dPosId and ReceiptId = :dReceiptId and ReceiptItemId = :dReceiptItemId",
          params, "", false);
    } finally {
      if (closeConnection){
        connection.close();
      }
        }
  }
}
