/*
 * Reads and writes product rows of the POS database by building SQL text in static helpers and
 * running it through NamedQueryParams or DbConnectionFactory. The read methods join Product with
 * Barcode, VatRate, UnitName, Stock, LotStore and the POS group tables, and hand the rows to
 * mappers such as DbSupport, ProductChangeMapper, ProductFullMapper, ProductListMapper and
 * PosProductExportMapper. Some reads first collect category values, product sets and descriptions
 * into maps keyed by product id, which the mapper then uses. The import methods write products,
 * barcodes, sets, categories, descriptions and gastro elements from exchange records, each inside
 * a transaction. They share a caller-owned importedRecords map from external id to
 * RecordChangeSet, so later barcode calls find products written earlier in the same run. Where a
 * close flag is given and handled locally, the connection is closed in a finally block.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import pl.com.galnolix.pcpos7.application.main.AppProperties;
import pl.com.galnolix.pos72db.BarcodeRecord;
import pl.com.galnolix.pos72db.CategoryDbFactory;
import pl.com.galnolix.pos72db.CategoryGroup;
import pl.com.galnolix.pos72db.GastroElementListWriter;
import pl.com.galnolix.pos72db.GastroElementWriter;
import pl.com.galnolix.pos72db.LotProfile;
import pl.com.galnolix.pos72db.LotStore;
import pl.com.galnolix.pos72db.ProductCategoryValueRecord;
import pl.com.galnolix.pos72db.ProductCompareResult;
import pl.com.galnolix.pos72db.ProductDescriptionDao;
import pl.com.galnolix.pos72db.ProductDescriptionRecord;
import pl.com.galnolix.pos72db.ProductRecord;
import pl.com.galnolix.pos72db.RecordChangeSet;
import pl.com.galnolix.pos72db.SyncLogger;
import unnamed.DatabaseException;
import unnamed.ProcessException2;
import unnamed.ImportResult;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.DbCommitException;
import unnamed.ConnectionException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.BitUtils;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.QueryOptions;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;
import unnamed.SqlInListBuilder;

public class ProductDbAccess extends pl.com.galnolix.pos72db.ProductDbLib {

    /**
     * Base select for product reads, with no WHERE clause; callers append the filter and ordering.
     * Barcode is left-joined, so a product with three barcodes yields three rows and a product
     * with none yields one row with null B columns. The inner join to VatRate drops products whose
     * VatRateId has no matching rate. withStock adds a Quantity column that sums Stock rows of
     * :dStoreId together with rows whose StoreId is null. withLotStore adds the count of available
     * LotStore rows with remaining above zero in :dStoreId2. A caller must bind each named
     * parameter exactly when its flag is set.
     */
    private static String buildProductQuery(boolean withStock, boolean withLotStore) {
        String sql
                = "select getDate() as ReadTime, P.* "
                + " , B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, B.ProductName as BProductName, B.PriceLevel as BPriceLevel"
                + " , VR.Value as VRValue, VR.IsActive as VRIsActive"
                + (withStock ? " , (select sum(Quantity) from Stock S where S.ProductId=P.ProductId and (S.StoreId=:dStoreId or S.StoreId is null)) as Quantity " : "")
                + (withLotStore ? " , (SELECT COUNT(LotStore.LotId) FROM LotStore WHERE LotStore.remaining > 0 AND LotStore.Status = " + LotStore.AVAILABLE_STATUS + " AND LotStore.ProductId = P.ProductId AND LotStore.StoreId=:dStoreId2) as LotStoreAvailableCount " : "")
                + " from Product P "
                + " left join Barcode B on (B.ProductId=P.ProductId) "
                + " join VatRate VR on (P.VatRateId=VR.VatRateId) ";
        return sql;
    }

    /**
     * Keeps only rows that are active, not pending and not hidden on the POS; a null IsPending or
     * HideOnPos counts as 0. Ordering by ProductId keeps the barcode rows of one product next to
     * each other.
     */
    private static String buildActiveProductQuery(boolean withStock, boolean withLotStore) {
        String sql = buildProductQuery(withStock, withLotStore)
                + " where P.IsActive=1"
                + " AND (P.IsPending is null or P.isPending=0) "
                + " AND (P.HideOnPos is null or P.HideOnPos=0) ";
        return sql
                + " order by P.ProductId";
    }


    /**
     * One positional parameter, the internal ProductId; readProductExternalId binds it with
     * idParams.
     */
    private static String getIdConverter() {
        return ("SELECT ExternalId FROM Product WHERE ProductId = ? ");
    }

    /**
     * Selects the products whose group is assigned to the POS bound as :Number through
     * PosProductGroup, with the default barcode data and unit precision. withBarcode adds the
     * barcode name and price level columns. Barcode and UnitName are left-joined, so a product
     * without them still appears, once per barcode when it has some.
     */
    private static String buildProductGroupQuery(boolean withBarcode) {
        String sql;
        String find = "";
        if (withBarcode) {
            find = ", B.ProductName as BProductName, B.PriceLevel as BpriceLevel";
        }
        sql = "SELECT Product.*, B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, U.Precission as UnitPrecision " + find + " FROM " + " Product " + "  JOIN " + " PosProductGroup ON (PosProductGroup.GroupId=Product.GroupId) " + " LEFT JOIN Barcode B ON (B.ProductId=product.ProductId) left join UnitName U on (U.UnitNameId = Product.UnitNameId) " + " WHERE PosProductGroup.PosId=:Number ";

        return sql;
    }

    /**
     * Same columns as buildProductGroupQuery, further limited to products changed after
     * :LastUpdate or whose PosProductExport row for this POS has ExportStatus 0 or is missing. The
     * export table is left-joined on both PosId and ProductId, so a product never exported to this
     * POS has null columns there and counts as unexported.
     */
    private static String buildProductExportQuery(boolean withBarcode) {
        String sql;
        String find = "";
        if (withBarcode) {
            find = ", B.ProductName as BProductName, B.PriceLevel as BpriceLevel";
        }
        sql = "SELECT Product.*, B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, U.Precission as UnitPrecision " + find + " FROM " + " Product " + "  JOIN PosProductGroup ON (PosProductGroup.GroupId=Product.GroupId) " + " LEFT JOIN Barcode B ON (B.ProductId=product.ProductId) " + " LEFT JOIN PosProductExport ON (PosProductGroup.PosId=PosProductExport.PosId AND PosProductExport.ProductId =product.ProductId ) " + "left join UnitName U on (U.UnitNameId = Product.UnitNameId)  " + " WHERE PosProductGroup.PosId=:Number " + " AND (Product.LastUpdate>:LastUpdate " + " OR PosProductExport.ExportStatus=0 OR PosProductExport.ExportStatus is null ) ";
        return sql;

    }

    /**
     * Starts from the PosProductExport rows of the POS bound as :Number3 and keeps those whose
     * product no longer belongs to any group assigned to the POS bound as :Number2.
     * readUnexportedProductsByQuery binds both names to the same POS number. Product is
     * left-joined, so an export row keeps its place even when its product row is gone, and then
     * the Product columns are null.
     */
    private static String buildUnexportedProductQuery(boolean withBarcode) {
        String sql;
        String find = "";
        if (withBarcode) {
            find = ", B.ProductName as BProductName, B.PriceLevel as BpriceLevel";
        }
        sql = "SELECT Product.*, B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, U.Precission as UnitPrecision  " + find + " FROM " + " PosProductExport  " + " LEFT JOIN Product ON (PosProductExport.ProductId=Product.ProductId) " + " LEFT JOIN Barcode B ON (B.ProductId=product.ProductId) " + "left join UnitName U on (U.UnitNameId = Product.UnitNameId) " + " WHERE posproductexport.productid not in (select productid from product where groupid in (select GroupId from posproductgroup where posproductgroup.PosId=:Number2))" + " AND  PosProductExport.PosId=:Number3 ";
        return sql;
    }

    /**
     * Reads one product, still with one row per barcode, and never with the lot store column. The
     * ORDER BY keeps the statement shaped like the other product reads.
     */
    private static String buildProductByIdQuery(boolean withStock) {
        String sql
                = buildProductQuery(withStock, false)
                + "  where  P.productid = :dProductId";
        return sql
                + " order by P.productid";
    }

    /**
     * The product ids are written into the SQL text by SqlInListBuilder, so the query needs no
     * bound parameters. The WHERE test on B.IsDefault rejects the null barcode columns of the left
     * join, so a product without a default barcode gives no row.
     */
    private static String buildDefaultBarcodeQuery(List<ProductRef2> contractors) {
        String sql = "SELECT P.ProductId, P.Name, B.Code AS Barcode "
                + " FROM Product P ";

        sql += " LEFT JOIN Barcode B ON (B.ProductId= P.ProductId) ";

        // Only rows whose barcode is marked as default pass; a product with two default barcodes
        // would give two rows.
        sql += " WHERE B.IsDefault = 1 AND P.ProductId in " + SqlInListBuilder.build(contractors, false);

        return sql;
    }


    /**
     * Used by readAllProductsForExport. Barcode is inner-joined here, so products without any
     * barcode are left out, and a product with several barcodes appears once per code in ProductId
     * order.
     */
    private static String getUpdateLastUpdateSql() {
        String sql = "select getDate() as ReadTime, P.ExternalId, P.ProductId, P.IsActive "
                + " , B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, B.ProductName as BProductName, B.PriceLevel as BPriceLevel";
        sql += " from Product P ";
        sql += " join Barcode B on (B.ProductId=P.ProductId) ";
        sql += " order by P.ProductId";
        return sql;
    }

    /**
     * With restric set, only products whose LastUpdate is at or after :dStart are read; without it
     * every product row is read. No barcode join is made, so each product gives exactly one row
     * with its ids and active flag.
     */
    private static String buildProductChangesQuery(boolean restric) {
        String sql = "select getDate() as ReadTime, P.ExternalId, P.ProductId, P.IsActive " + " ";
        sql += " from Product P ";
        sql += "  ";
        if (restric) {
            sql += " WHERE P.LastUpdate >= :dStart";
        }
        sql += " order by P.ProductId";

        return sql;
    }

    /**
     * The dated form of getUpdateLastUpdateSql: one row per barcode of each product changed at or
     * after :dStart. Products without a barcode are left out by the inner join.
     */
    private static String getInsertSetElementSql() {
        String sql = "select getDate() as ReadTime, P.ExternalId, P.ProductId, P.IsActive "
                + " , B.Code as BCode, B.IsDefault as BIsDefault, B.Multiplier as BMultiplier, B.ProductName as BProductName, B.PriceLevel as BPriceLevel";
        sql += " from Product P ";
        sql += " join Barcode B on (B.ProductId=P.ProductId) ";
        sql += " WHERE P.LastUpdate >= :dStart";
        sql += " order by P.ProductId";
        return sql;

    }

    /**
     * Full record of one product for readProductFull, bound by one positional ProductId. UnitName
     * and VatRate are inner joins, so a product missing either gives no row. Barcode and
     * ProductGroup are left joins, so a product without them still returns one row with nulls, or
     * one row per barcode when it has several.
     */
    private static String getInsertSetSql() {
        String sql = " select P.* , getDate() as ReadTime , VR.IsActive as VRIsActivate,VR.Value, UN.IsActive as UNIsActive, UN.Precission,UN.Name as UNName, B.Code,B.Multiplier,B.IsDefault"
                + ", PG.Name as PGName , PG.GroupId as PGGroupId, PG.IsActive as PGIsActive , PG.ExternalId as PGExternalId ";
        sql += ", PG.CustomerAge as PGCustomerAge, PG.QuantityRequired as PGQuantityRequired, PG.WeightRequired as PGWeightRequired";
        sql += ", PG.SerialNumberRequired as PGSerialNumberRequired ";
        sql += ",b.ProductName as BarcodeProductName ,b.PriceLevel as BarcodePriceLevel";

        sql += " from Product P " + "join UnitName UN on (P.UnitNameId = UN.UnitNameId) " + "join VatRate VR on (P.VatRateId=VR.VatRateId) " + "left join Barcode B on (P.ProductId=B.ProductId) " + "left join ProductGroup PG on (P.GroupId=PG.GroupId) " + "where P.ProductId = ?";
        return sql;

    }

    /**
     * Same column list as getInsertSetSql, but the product ids are written into the SQL text as
     * integers. For example, ids 5 and 7 become "IN (5,7)" and a single id 5 becomes "IN (5)". A
     * RecordException from converter.toInt is printed and ends the loop at that id.
     */
    private static String buildProductFullByIdsQuery(IdentifierFactory converter, ProductRef2[] products) {
        String sql = " select P.* , getDate() as ReadTime , VR.IsActive as VRIsActivate,VR.Value, UN.IsActive as UNIsActive, UN.Precission,UN.Name as UNName, B.Code,B.Multiplier,B.IsDefault"
                + " , PG.Name as PGName , PG.GroupId as PGGroupId, PG.IsActive as PGIsActive , PG.ExternalId as PGExternalId ";
        sql += ", PG.CustomerAge as PGCustomerAge, PG.QuantityRequired as PGQuantityRequired, PG.WeightRequired as PGWeightRequired";
        sql += ", PG.SerialNumberRequired as PGSerialNumberRequired ";
        sql += ", b.ProductName as BarcodeProductName ,b.PriceLevel as BarcodePriceLevel";


        sql += " from Product P " + "join UnitName UN on (P.UnitNameId = UN.UnitNameId) " + "join VatRate VR on (P.VatRateId=VR.VatRateId) " + "left join Barcode B on (P.ProductId=B.ProductId) " + "left join ProductGroup PG on (P.GroupId=PG.GroupId) " + "where P.ProductId IN ";
        try {
            for (int i = 0; i < products.length; i++) {
                if (i == 0) {
                    sql += "(";
                }
                // The first id opens the list, every id but the last is followed by a comma, and
                // the last one closes it.
                sql += converter.toInt(products[i]);
                if (i != products.length - 1) {
                    sql += ",";
                } else {
                    sql += ")";
                }
            }
        } catch (RecordException ex) {
            ex.printStackTrace();
        }
        if (products.length > 1) // nie dodawać order by tylko do pobierania pojedynczego przedmiotu
        {
            sql += " ORDER BY P.ProductId ";
        }
        return sql;
    }

    /**
     * Reads one product through DbSupport and merges it with the map from readGastroSet, so the
     * result carries a GastroSet entry beside the product columns. dProductId is always bound, and
     * dStoreId only when withStock is set, which matches buildProductByIdQuery. Any failure,
     * including the gastro read, is wrapped in DatabaseException.
     */
    public static DataRecord readProductById(IdentifierFactory converter, ProductRef2 id, DbConnection3 connection, boolean withStock, ProductRef2 storeId, StockCache stockCache, boolean withPrices, boolean withBarcode, PospremiumDbController dbController, boolean withLotStore) throws DatabaseException {
        // The connection is closed afterwards only when withBarcode is true; readProductsMapById
        // relies on it staying open when it passes false.
        boolean close = withBarcode;
        DataRecord result;
        ArrayList paramList;
        try {
            paramList = NamedQueryParams.idParams("dProductId", id, converter);
            if (withStock) {
                paramList.add(NamedQueryParams.param("dStoreId", converter.getIntValue(storeId)));
            }
            DbSupport resultMapper = new DbSupport(converter, withStock, stockCache, connection, null, null, withPrices, true, withLotStore, null);
            // Both reads run on the same open connection: querySingle and readGastroSet are each
            // called with false as their close flag.
            result = RecordUtils.merge(
                    NamedQueryParams.querySingle(connection, buildProductByIdQuery(withStock), paramList, resultMapper, "B\u0142\u0105d w funkcji TDbLibProduct.productReadById", false),
                    readGastroSet(converter, id, connection, false));
        } catch (Throwable e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }
        return result;
    }

    /**
     * The ids are part of the SQL text, so the bound parameter list stays empty. The returned
     * cursor reads rows with ProductId, Name and Barcode, one for each product that has a default
     * barcode.
     */
    public static RecordCursor readDefaultBarcodes(IdentifierFactory converter, List<ProductRef2> products, DbConnection3 connection, boolean close) throws DatabaseException {
        ArrayList paramList;
        try {
            paramList = new ArrayList<>();
            return NamedQueryParams.query(connection, buildDefaultBarcodeQuery(products), paramList, (QueryOptions) null, close);
        } catch (Throwable e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Builds a map of the form GastroSet -> Skladniki -> list, where each list entry is one
     * GastroElement row merged with a Produkty list of its GastroElementList rows. The elements
     * come in GastroElementOrdinal order. For each element a second query reads the list rows with
     * the same Ordinal, joined to Product to add ExternalId and Price1 as priceFromProduct. A list
     * row whose product is missing is dropped by that inner join. A product without elements gives
     * an empty Skladniki list. Every error is rethrown as DatabaseException.
     */
    public static DataRecord readGastroSet(IdentifierFactory converter, ProductRef2 id, DbConnection3 connection, boolean close) throws DatabaseException {
        try {
            DataMap toReturn = new DataMap();

            ArrayList paramList = new ArrayList<>();
            paramList.add(NamedQueryParams.param("parGastroSetProductId", converter.getIntValue(id)));
            // The element query; its single parameter is bound once, before the loop.
            StringBuilder sql1 = new StringBuilder();
            sql1.append("select * from GastroElement ");
            sql1.append("where GastroSetProductId=:parGastroSetProductId ");
            sql1.append("order by GastroElementOrdinal asc ");
            // The list query needs both the set product id and the element's Ordinal, so it is run
            // once per element row.
            StringBuilder sql2 = new StringBuilder();
            sql2.append("select GastroElementList.GastroSetProductId, GastroElementList.Ordinal, GastroElementList.ListOrdinal, GastroElementList.ElementProductId, GastroElementList.Price, GastroElementList.Quantity, GastroElementList.IsDefault,GastroElementList.IsPriceFromProduct, Product.ExternalId, Product.Price1 as priceFromProduct ");
            sql2.append("from GastroElementList join Product on (GastroElementList.ElementProductId=Product.ProductId) ");
            sql2.append("where GastroSetProductId=:parGastroSetProductId and Ordinal=:parOrdinal ");

            // Both cursors are opened with close false, so the connection remains usable for the
            // next inner query.
            RecordCursor resSet = NamedQueryParams.query(connection, sql1.toString(), paramList, (QueryOptions) null, false);
            DataList DataTableSkladniki = new DataList(ValueType.STRUCT);

            DataRecord dr;
            while (resSet.next()) {
                dr = resSet.getRecord();
                DataMap dataTableProdukty = new DataMap();
                // A fresh parameter list is built for each element, because parOrdinal changes
                // from element to element.
                paramList = new ArrayList<>();
                paramList.add(NamedQueryParams.param("parGastroSetProductId", converter.getIntValue(id)));
                paramList.add(NamedQueryParams.param("parOrdinal", dr.getInteger("Ordinal")));
                RecordCursor resSetProdukty = NamedQueryParams.query(connection, sql2.toString(), paramList, (QueryOptions) null, false);

                DataList DataTableProdukty = new DataList(ValueType.STRUCT);
                while (resSetProdukty.next()) {
                    DataMap dataProdukty = RecordUtils.toMap(resSetProdukty.getRecord());
                    // When the element has a WyliczenieCeny field, its value is copied into every
                    // product entry of that element.
                    if (dr.hasField("WyliczenieCeny")) {
                        dataProdukty.put("WyliczenieCeny", dr.getInteger("WyliczenieCeny"));
                    }

                    DataTableProdukty.add(dataProdukty);
                }
                // Each inner cursor is closed before the next element is read, so only the outer
                // cursor stays open across the loop.
                resSetProdukty.close();
                dataTableProdukty.put("Produkty", DataTableProdukty);
                // The element row and the map that holds only Produkty are merged, so each
                // Skladniki entry has the element's columns plus its product list.
                DataTableSkladniki.add(RecordUtils.merge(dr, dataTableProdukty));
            }
            resSet.close();
            toReturn.put("Skladniki", DataTableSkladniki);
            DataMap map = new DataMap();
            map.put("GastroSet", toReturn);
            return map;
        } catch (DbException dbE) {
            throw new DatabaseException(dbE.getMessage(), dbE);
        } catch (RecordException ce) {
            throw new DatabaseException(ce.getMessage(), ce);
        } catch (Throwable e) {
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Returns the ProductId of the product with this external id, or null when no row matches.
     * With onlyActive set, inactive products are ignored. Exceptions from the query are not
     * wrapped. Callers that unbox the result into an int get a NullPointerException when nothing
     * is found, which the gastro import relies on.
     */
    public static Integer findProductIdByExternalId(DbConnection3 connection, String externalId, boolean onlyActive, boolean close) {
        try {
            String sql = "select ProductId from Product where ExternalId = :dExternalId";
            if (onlyActive) {
                sql += " and IsActive = 1";
            }
            ArrayList param = NamedQueryParams.newParams();
            param.add(NamedQueryParams.param("dExternalId", externalId));
            // querySingle gives at most one record; when several products share the external id,
            // only that single record is used.
            DataRecord record = NamedQueryParams.querySingle(connection, sql, param, (QueryOptions) null, false);
            Integer productId = null;
            if (record != null) {
                productId = RecordUtils.toInt(record.getValue("ProductId"));
            }
            return productId;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Reads the ProductId and ProductType of every product, active or not, whose ExternalId is in
     * the set, in a single query. The result maps each external id to a DataMap holding ProductId
     * as an identifier and Type. External ids that match no product are simply absent from the
     * map. When two rows share an external id, the later row replaces the earlier one.
     */
    public static HashMap<String, DataRecord> loadProductsByExternalIds(DbConnection3 connection, HashSet<String> externalIds, boolean close) throws DbException {
        IdentifierFactory idMapper = IdentifierFactories.create();
        HashMap<String, DataRecord> externalIdToProductMap = new HashMap<>();
        try {
            ArrayList paramList = NamedQueryParams.newParams();
            String inList = "";
            int i = 0;
            // Each external id gets its own named parameter. For the set {"A","B"} the list
            // becomes ":dExtId0,:dExtId1", with "A" and "B" bound to those names in iteration
            // order.
            for (Iterator<String> it = externalIds.iterator(); it.hasNext();) {
                if (i > 0) {
                    inList += ",";
                }
                // i is incremented while the name is built, so from the second id on the check
                // above sees i greater than 0 and adds the comma first.
                String id = "dExtId" + i++;
                String extId = it.next();
                inList += ":" + id;
                paramList.add(NamedQueryParams.param(id, extId));
            }
            // The values are bound as parameters, so only the parameter names enter the SQL text.
            String query = "SELECT ProductId,ProductType,ExternalId FROM Product WHERE ExternalId IN (" + inList + ")";
            RecordCursor resSet = NamedQueryParams.query(connection, query, paramList, (QueryOptions) null, false);
            while (resSet.next()) {
                DataRecord dr = resSet.getRecord();
                DataMap dm = new DataMap();
                dm.put("ProductId", idMapper.createIntIdentifier(dr.getInteger("ProductId").intValue()));
                dm.put("Type", dr.getInteger("ProductType"));
                // The map key is the ExternalId column of the row, not the string taken from the
                // set.
                externalIdToProductMap.put(dr.getString("ExternalId"), dm);
            }
            return externalIdToProductMap;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Looks only at active products and returns null when none has this external id. The returned
     * map holds only ProductId as an identifier. deleteProductById uses it to decide whether there
     * is anything to delete.
     */
    public static DataRecord readProductByExternalId(DbConnection3 connection, String externalId, boolean close) {
        IdentifierFactory idMapper = IdentifierFactories.create();
        try {
            String query = "SELECT ProductId, ProductType, ExternalId FROM Product WHERE ExternalId =:dExternalId  AND isActive = 1";
            ArrayList paramList = NamedQueryParams.newParams();
            paramList.add(NamedQueryParams.param("dExternalId", externalId));
            DataRecord record = NamedQueryParams.querySingle(connection, query, paramList, (QueryOptions) null, false);
            if (record == null) {
                return null;
            }
            DataMap result = new DataMap();
            result.put("ProductId", idMapper.createIntIdentifier(record.getInteger("ProductId").intValue()));
            return result;
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Returns a cursor over all active, non-pending products that are visible on the POS, mapped
     * by DbSupport. Before the main query, it loads every category value, product set and
     * description into maps keyed by product id string. Those three preliminary reads run on the
     * same connection and are finished before the product cursor is opened. The final query gets
     * true as its close flag.
     */
    public static RecordCursor readProductsWithDetails(IdentifierFactory converter, DbConnection3 connection, ProductRef2 storeId, boolean withStock, StockCache stockCache, boolean withPrices, boolean withBarcodes, boolean withLotStore) throws Exception {
        ArrayList param = new ArrayList<>();
        try {
            // The store id is bound under two names, because buildProductQuery uses :dStoreId for
            // stock and :dStoreId2 for lots, and each is bound only when its column is requested.
            if (withStock) {
                param.add(NamedQueryParams.param("dStoreId", converter.getIntValue(storeId)));
            }
            if (withLotStore) {
                param.add(NamedQueryParams.param("dStoreId2", converter.getIntValue(storeId)));
            }
        } catch (Throwable e) {
            // When the store id cannot be converted, the connection is closed here, because no
            // cursor will take it over.
            connection.close();
            throw new DbException(e.getMessage(), e);
        }
        // A null change date means no date filter, so the category values and sets of all products
        // are grouped.
        HashMap<String, DataList> categoryMap = groupCategoryValues(converter, queryProductCategoryValues(converter, connection, null));
        HashMap<String, DataList> productSetMap = groupProductSets(converter, queryProductSets(converter, connection, null));
        HashMap<String, ProductDescriptionRecord> descriptionMap = ProductDescriptionRecord.readAll(connection, null, false);
        // withPendingAndActive is passed to DbSupport as true here, while buildActiveProductQuery
        // already filters out pending and inactive products.
        return NamedQueryParams.query(connection,
                buildActiveProductQuery(withStock, withLotStore),
                param, new DbSupport(converter, withStock, stockCache, connection, categoryMap, productSetMap, withPrices, true, withBarcodes, descriptionMap), true);
    }

    /**
     * Turns a category value cursor into lists keyed by the product id as a string. Each row
     * becomes a map with CatVal, an array identifier of value id and category id, and Cat, the
     * category identifier. For example, rows (5,10,2) and (5,11,3) give key "5" with two entries.
     * A RecordException is printed and the map built so far is returned. The cursor is closed in
     * every case.
     */
    private static HashMap<String, DataList> groupCategoryValues(IdentifierFactory converter, RecordCursor rs) {
        HashMap<String, DataList> categoryValues = new HashMap<>();
        try {
            while (rs.next()) {
                DataRecord dr = rs.getRecord();
                int productId = RecordUtils.toInt(dr.getValue("ProductId"));
                int categoryValueId = RecordUtils.toInt(dr.getValue("CategoryValueId"));
                int categoryId = RecordUtils.toInt(dr.getValue("CategoryId"));

                DataMap dm = new DataMap();
                // The value identifier carries the category id as well, so the value and its
                // category can be told apart from this one identifier.
                dm.put("CatVal", converter.createIntArrayIdentifier(categoryValueId, categoryId));
                dm.put("Cat", converter.createIntIdentifier(categoryId));

                // The first row of a product creates the list; later rows of the same product
                // append to the list already stored under its key.
                DataList categoryValuesDto = categoryValues.get(Integer.toString(productId));
                if (categoryValuesDto == null) {
                    categoryValuesDto = new DataList(ValueType.STRUCT);
                }
                categoryValuesDto.add(dm);
                categoryValues.put(Integer.toString(productId), categoryValuesDto);
            }
        } catch (RecordException ex) {
            // Reading stops at the failing row; products after it simply get no category values.
            ex.printStackTrace();
        } finally {
            rs.close();
        }
        return categoryValues;
    }

    /**
     * Groups ProductSet rows by MainProductId as a string, in the same way as groupCategoryValues.
     * Each entry holds MainProductId and SetElementId as identifiers, and SetType and SetSubType
     * as read, which may be null. A RecordException is printed and the groups built so far are
     * returned. The cursor is closed in every case.
     */
    private static HashMap<String, DataList> groupProductSets(IdentifierFactory converter, RecordCursor rs) {
        HashMap<String, DataList> productSets = new HashMap<>();
        try {
            while (rs.next()) {
                DataRecord dr = rs.getRecord();
                int mainProductId = RecordUtils.toInt(dr.getValue("MainProductId"));
                Integer setType = dr.getInteger("SetType");
                Integer setSubType = dr.getInteger("SetSubType");
                int setElementId = RecordUtils.toInt(dr.getValue("SetElementId"));

                DataMap dm = new DataMap();
                dm.put("MainProductId", converter.createIntIdentifier(mainProductId));
                dm.put("SetType", setType);
                dm.put("SetSubType", setSubType);
                dm.put("SetElementId", converter.createIntIdentifier(setElementId));

                DataList productSetsDto = productSets.get(Integer.toString(mainProductId));
                if (productSetsDto == null) {
                    productSetsDto = new DataList(ValueType.STRUCT);
                }
                productSetsDto.add(dm);
                productSets.put(Integer.toString(mainProductId), productSetsDto);

            }
        } catch (RecordException ex) {
            ex.printStackTrace();
        } finally {
            rs.close();
        }
        return productSets;
    }

    /**
     * Returns a cursor over every product that has at least one barcode, one row per barcode,
     * mapped by ProductChangeMapper. Nothing is bound, because getUpdateLastUpdateSql has no
     * parameters. The query gets true as its close flag.
     */
    static RecordCursor readAllProductsForExport(IdentifierFactory converter, DbConnection3 connection) throws DbException {
        ArrayList param = new ArrayList<>();
        try {
            param = new ArrayList<>();
        } catch (Throwable e) {
            connection.close();
            throw new DbException(e.getMessage(), e);
        }

        // compressed is handed to ProductChangeMapper; this read and readProductsSinceLastUpdate
        // pass true, while readProductsSince passes false.
        boolean compressed = true;
        ProductChangeMapper mapper = new ProductChangeMapper(converter, compressed);
        RecordCursor rs = NamedQueryParams.query(connection, getUpdateLastUpdateSql(), param, mapper, true);

        return rs;
    }

    /**
     * With a change date, only products whose LastUpdate is at or after it are read; with null,
     * every product is read. The rows carry only ids and the active flag, with one row per
     * product. The caller's close flag is handed to the query.
     */
    static RecordCursor readProductsSince(IdentifierFactory converter, DbConnection3 connection, DatePeriod changeDate, boolean close) throws DbException {
        boolean restric = false;
        ArrayList param = new ArrayList<>();
        boolean compressed = false;
        try {
            // The dStart parameter exists only in the restricted query, so it is bound only
            // together with restric.
            if (changeDate != null) {
                param = buildDateParams(changeDate);
                restric = true;
            } else {
                param = new ArrayList<>();
            }
        } catch (Throwable e) {
            connection.close();
            throw new DbException(e.getMessage(), e);
        }

        // Unlike the other two ProductChangeMapper reads, this one passes compressed as false.
        ProductChangeMapper resMapper = new ProductChangeMapper(converter, compressed);

        return NamedQueryParams.query(connection, buildProductChangesQuery(restric), param, resMapper, close);
    }

    /**
     * Returns a cursor over the barcodes of products changed at or after changeDate, mapped with
     * compressed set to true. changeDate is bound as dStart. On any failure the connection is
     * closed before DatabaseException is thrown, since no cursor then owns it.
     */
    static RecordCursor readProductsSinceLastUpdate(IdentifierFactory converter, DbConnection3 connection, DatePeriod changeDate) throws DatabaseException {
        try {
            ArrayList param = buildDateParams(changeDate);
            boolean compressed = true;
            ProductChangeMapper mapper = new ProductChangeMapper(converter, compressed);
            RecordCursor rs = NamedQueryParams.query(connection, getInsertSetElementSql(), param, mapper, true);
            return rs;
        } catch (DbException e) {
            connection.close();
            throw new DatabaseException(e.getMessage(), e);
        } catch (Throwable e) {
            connection.close();
            throw new DatabaseException(e.getMessage(), e);
        }

    }

    /**
     * Reads the ExternalId of one product by its internal id, using the positional query of
     * getIdConverter and ExternalIdMapper. The caller's close flag is passed to querySingle.
     */
    public static String readProductExternalId(ProductRef2 itemId, DbConnection3 connection, IdentifierFactory idMapper, boolean close) throws DbException {
        ArrayList param = DbConnectionFactory.idParams(itemId, idMapper);
        DataRecord dr = DbConnectionFactory.querySingle(connection, getIdConverter(), param, new ExternalIdMapper(), "blad podczas odczytu externalId produktu", close);
        return dr.getString("ExternalId");
    }

    /**
     * Reads full product records for the given ids in one query, with the ids written into the SQL
     * text, and returns them in query order. With more than one id they are in ProductId order. A
     * product with several barcodes can appear as several rows, depending on ProductFullMapper. An
     * error while reading is printed, and the records read until then are returned.
     */
    static DataRecord[] readProductsByIds(ProductRef2[] toProducts, DbConnection3 connection, StockCache stockCache, boolean withPrices, boolean withBarcodes, AppProperties properties, boolean close) throws DbException {
        try {
            // The query is opened with close false, because the connection is closed in the outer
            // finally only when close is set.
            RecordCursor rs = DbConnectionFactory.query(connection, buildProductFullByIdsQuery(PremiumRegistry.getDialect(), toProducts), DbConnectionFactory.newParams(), new ProductFullMapper(true, stockCache, connection, withPrices, withBarcodes, properties), false);
            ArrayList<DataRecord> list = new ArrayList<>();
            try {
                while (rs.next()) {
                    list.add(rs.current());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (rs != null) {
                    rs.close();
                }
            }
            // The list is copied into an array of exactly its size, so an empty result gives an
            // empty array.
            DataRecord[] lista = new DataRecord[list.size()];
            list.toArray(lista);
            return lista;
        } finally {
            if (close) {
                connection.close();
            }
        }

    }

    /**
     * Reads product rows in batches of 50 and gathers every mapped record into one list. Each
     * batch value is written into the P.GROUPID IN list by buildProductListBasicQueryPart, so the
     * values select product groups. For example, 120 values give batches of 50, 50 and 20. A null
     * array gives one null batch, which reads every product of active groups. A RecordException
     * while opening a batch is printed and null is returned.
     */
    static ArrayList<DataRecord> readProductsInBatches(ProductRef2[] toProducts, ProductRef2 storeId, IdentifierFactory converter, DbConnection3 connection, StockCache stockCache, boolean withStock, boolean withBarcodes, boolean withPrices, boolean withLotStore, boolean close) throws DbException {
        // The batch size bounds how many ids are written into one IN list.
        final int BATCH_SIZE = 50;
        ArrayList<ProductRef2[]> toProductBatches = new ArrayList<>();
        ArrayList<ProductRef2> toProductList = new ArrayList<>();
        // The single null batch makes buildProductListBasicQueryPart omit the group filter and
        // join ProductGroup to keep only active groups.
        if (toProducts == null) {
            toProductBatches.add(null);
        } else {
            // Values are collected until a batch is full; the full batch is stored as an array and
            // the collecting list is cleared.
            for (int i = 0; i < toProducts.length; i++) {
                toProductList.add(toProducts[i]);
                if (toProductList.size() == BATCH_SIZE) {
                    toProductBatches.add(toProductList.toArray(new ProductRef2[BATCH_SIZE]));
                    toProductList.clear();
                }
            }
            // The remaining values, fewer than 50, form the last shorter batch; when the count
            // divides evenly, nothing is left over.
            if (toProductList.size() > 0) {
                toProductBatches.add(toProductList.toArray(new ProductRef2[toProductList.size()]));
            }
        }

        RecordCursor rs = null;
        try {
            ArrayList<DataRecord> list = new ArrayList<>();
            for (ProductRef2[] batch : toProductBatches) {
                // Each batch reopens the whole Barcode table as the mapper's subtable, inside
                // readBarcodesForProducts.
                rs = readBarcodesForProducts(batch, storeId, converter, connection, stockCache, withBarcodes, withPrices, withLotStore);
                try {
                    while (rs.next()) {
                        list.add(rs.current());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Errors while reading one batch are printed and the loop goes on with the next batch,
            // so the list can lack the rest of a failed batch.
            return list;
        } catch (RecordException ce) {
            // The null return separates this failure from an empty result, which is an empty list.
            ce.printStackTrace();
            return null;
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (close) {
                connection.close();
            }
        }

    }

    /**
     * Reads one product with the full column set of getInsertSetSql and one positional id. since
     * is handed to ProductFullMapper, which is the only place this method uses it. The inner
     * querySingle gets close false, and the connection is closed in finally when close is set.
     */
    static DataRecord readProductFull(ProductRef2 id, DbConnection3 connection, StockCache stockCache, DatePeriod since, boolean withPrices, boolean withBarcodes, AppProperties properties, boolean close) throws DbException {
        try {
            return DbConnectionFactory.querySingle(connection, getInsertSetSql(), DbConnectionFactory.idParams(id, PremiumRegistry.getDialect()), new ProductFullMapper(true, stockCache, connection, since, withPrices, withBarcodes, properties), "B\u0142\u0105d w funkcji TDbLibProduct.productReadById", false);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Positional parameters in order: main product id, set type, set subtype and element product
     * id. importProductRecord uses this for set entries that have a SetElementId.
     */
    private static String getInsertCategorySql() {
        return "INSERT INTO ProductSet(MainProductId,SetType,setSubType,SetElementId) VALUES(?,?,?,?)";
    }

    /**
     * Same insert without SetElementId, with three positional parameters; importProductRecord uses
     * it for set entries lacking that field.
     */
    private static String getSelectLastUpdateSql() {
        return "INSERT INTO ProductSet(MainProductId,SetType,setSubType) VALUES(?,?,?)";
    }

    // The product set rows of one product (parameter 1: MainProductId).
    private static String getDeleteProductSetSql() {
        return "DELETE FROM ProductSet WHERE MainProductId=?";
    }

    // Deleting a product deactivates it, as buildDeactivateProductsQuery does for all products.
    private static String getProductDeleteSql() {
        return "UPDATE Product SET IsActive = 0, LastUpdate = GETDATE() WHERE ProductId=?";
    }

    // The barcodes of the deleted product, as deleteAllBarcodesQuery does for inactive products.
    private static String getProductCleanupSql() {
        return "DELETE FROM Barcode WHERE ProductId=?";
    }

    // Parameters: Code, ProductId, IsDefault, Multiplier, and with the name also ProductName and PriceLevel.
    private static String getBarcodeInsertSql(boolean withName) {
        return withName ? "INSERT INTO Barcode(Code,ProductId,IsDefault,Multiplier,ProductName,PriceLevel) VALUES(?,?,?,?,?,?)"
                : "INSERT INTO Barcode(Code,ProductId,IsDefault,Multiplier) VALUES(?,?,?,?)";
    }

    /**
     * Matches on Code alone, so every barcode row with this code gets the new flag and multiplier,
     * whichever product it belongs to. Parameters in order: IsDefault, Multiplier, Code;
     * importBarcode builds its update list in this order.
     */
    private static String updateBarcodeQuery() {
        return "UPDATE Barcode SET IsDefault=? , Multiplier=? where Code=?";

    }

    /**
     * Returns an open cursor of product id, category value id and category id, in ProductId order,
     * for groupCategoryValues, which also closes it. The join to CategoryValue supplies the
     * CategoryId. With a change date, only products whose LastUpdate is strictly after :dStart are
     * included.
     */
    private static RecordCursor queryProductCategoryValues(IdentifierFactory converter, DbConnection3 connection, DatePeriod changeDate) throws DbException {
        ArrayList param = new ArrayList<>();
        if (changeDate != null) {
            param = buildDateParams(changeDate);
        }
        String query = "select PCV.ProductId as ProductId, PCV.CategoryValueId as CategoryValueId, CategoryId from ProductCategoryValue PCV join CategoryValue CV on (PCV.CategoryValueId = CV.CategoryValueId) ";
        // The filter compares with a strict greater-than, while the product queries use
        // greater-or-equal on the same date.
        if (changeDate != null) {
            query += " where ProductId in (select ProductId from Product P where P.LastUpdate > :dStart) ";
        }
        query += "order by PCV.ProductId ";
        RecordCursor rs = NamedQueryParams.query(connection, query, param, (QueryOptions) null, false);

        return rs;
    }

    /**
     * Returns an open cursor of all ProductSet columns, in MainProductId order, for
     * groupProductSets, which also closes it. With a change date, only sets of products whose
     * LastUpdate is strictly after :dStart are read.
     */
    private static RecordCursor queryProductSets(IdentifierFactory converter, DbConnection3 connection, DatePeriod changeDate) throws DbException {
        ArrayList param = new ArrayList<>();
        if (changeDate != null) {
            param = buildDateParams(changeDate);
        }
        String query = "select * from ProductSet ";
        if (changeDate != null) {
            query += " where MainProductId in (select ProductId from Product P where P.LastUpdate > :dStart) ";
        }
        query += "order by MainProductId ";
        RecordCursor rs = NamedQueryParams.query(connection, query, param, (QueryOptions) null, false);

        return rs;
    }

    /**
     * Returns a cursor over products changed since the given date, mapped by DbSupport, with
     * category values, sets and descriptions of changed products preloaded into maps. When a stock
     * cache is given, products it reports as edited between since and now are also included,
     * whatever their LastUpdate. onlyActive keeps only active products, and pending products are
     * always left out. On any failure the connection is closed and DatabaseException is thrown.
     */
    public static RecordCursor readProductsChangedSince(IdentifierFactory converter, DbConnection3 connection, boolean onlyActive, DatePeriod since, ProductRef2 storeId, boolean withStock, StockCache stockCache, boolean withPrices, PospremiumDbController dbController, boolean withBarcodes, boolean withPendingAndActive, boolean withLotStore) throws DatabaseException {
        try {
            Set<Integer> productIdsInEdidition = null;
            // since is dereferenced here, so with a stock cache a null date fails at once; without
            // a cache the query still needs it bound as :dStart.
            if (stockCache != null) {
                productIdsInEdidition = stockCache.getEditedProductIds(since.getTime(), DateUtils.now().getTime(), converter);
            }
            // dStart is bound first, then the store ids that the chosen columns need.
            ArrayList param = buildDateParams(since);

            if (withStock) {
                param.add(NamedQueryParams.param("dStoreId", converter.getIntValue(storeId)));
            }
            if (withLotStore) {
                param.add(NamedQueryParams.param("dStoreId2", converter.getIntValue(storeId)));
            }
            // These maps cover only products whose LastUpdate is strictly after since, so a
            // product updated exactly at since is read without its categories and sets.
            HashMap<String, DataList> categoryMap = groupCategoryValues(converter, queryProductCategoryValues(converter, connection, since));
            HashMap<String, DataList> productSetMap = groupProductSets(converter, queryProductSets(converter, connection, since));
            HashMap<String, ProductDescriptionRecord> descriptionMap = ProductDescriptionRecord.readAll(connection, since, false);
            // The cursor gets true as its close flag, and withPendingAndActive is passed through
            // to DbSupport.
            return NamedQueryParams.query(connection,
                    buildChangedProductsQuery(onlyActive, withStock, productIdsInEdidition, withLotStore),
                    param, new DbSupport(converter, withStock, stockCache, connection, categoryMap, productSetMap, withPrices, withPendingAndActive, withBarcodes, descriptionMap), true);
        } catch (Throwable e) {
            connection.close();
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Appends to buildProductQuery a date filter, optional edited product ids, an optional active
     * test, and the pending test. With edited ids {3,8} the WHERE reads "(P.LASTUPDATE>= :dStart
     * OR P.productId = 3 OR P.productId = 8 )". Without ids it is only the date test.
     */
    private static String buildChangedProductsQuery(boolean restrict, boolean withStock, Set<Integer> productIdsInEdidition, boolean withLotStore) {
        String query;
        query = buildProductQuery(withStock, withLotStore);
        String and = " AND (P.IsPending is null or P.isPending=0) ";
        String or = and;
        String where;
        // A null or empty set takes the plain date filter, so no parentheses are needed.
        if (productIdsInEdidition == null || productIdsInEdidition.size() == 0) {
            where = " WHERE P.LASTUPDATE >= :dStart";
        } else {
            where = " WHERE  (P.LASTUPDATE>= :dStart ";
            // The ids are Integer values from the stock cache and are written into the SQL text
            // directly.
            for (Integer prod : productIdsInEdidition) {
                where += " OR P.productId = " + prod;
            }
            where += " )";
        }
        query += where;
        // restrict receives the caller's onlyActive flag.
        if (restrict) {
            query += " AND P.IsActive=1";
        }
        // The pending filter is applied in every case, after the optional active test.
        query += or;
        // All rows of one product share one LastUpdate, so ordering by LastUpdate and then
        // productId keeps a product's barcode rows together.
        query += " ORDER BY P.LastUpdate, P.productId";
        return query;
    }

    /**
     * Every date-limited query in this class names its date :dStart, so this one parameter fits
     * all of them.
     */
    private static ArrayList<QueryParam2> buildDateParams(DatePeriod changeDate) {
        ArrayList<QueryParam2> param = new ArrayList<>();
        param.add(NamedQueryParams.param("dStart", changeDate));
        return param;
    }

    /**
     * One positional parameter, the lower bound on LastUpdate, and the count comes back as column
     * Ile.
     */
    private static String countProductsQuery() {
        return "Select Count(*) as Ile From Product Where LastUpdate>=?";
    }

    /**
     * Counts products whose LastUpdate is at or after changeDate. The column Ile is mapped to the
     * name Count before reading. Both failure types are rethrown as DatabaseException, with the
     * connection description at the start of the message.
     */
    static int countProductsSinceLastUpdate(DbConnection3 connection, DatePeriod changeDate) throws DatabaseException {
        String conHash = connection.getDescription();
        int ile = 0;
        try {
            String query = countProductsQuery();
            ArrayList param = DbConnectionFactory.dateParams(changeDate);
            // The last argument true is the close flag of querySingle, so the connection is handed
            // over to be closed by that call.
            DataRecord dr = DbConnectionFactory.querySingle(connection, query, param, DbConnectionFactory.columnMapping("Count", "Ile"), "", true);
            ile = dr.getInteger("Count");
        } catch (RecordException e) {

            throw new DatabaseException("[TDbLibProduct:productCountSinceLastUpdate]" + conHash + "Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie ilo\u015bci produktow w bazie");
        } catch (DbException e) {

            throw new DatabaseException("[TDbLibProduct:productCountSinceLastUpdate]" + conHash + "Wyst\u0105pi\u0142 b\u0142\u0105d przy odczycie ilo\u015bci produktow w bazie");
        }

        return ile;
    }

    /**
     * Has no WHERE clause, so it deactivates every product row and stamps LastUpdate. withCategory
     * also stamps SyncLastUpdate.
     */
    private static String buildDeactivateProductsQuery(boolean withCategory) {
        return "UPDATE Product SET " + " IsActive = 0, LastUpdate = GETDATE() " + (withCategory ? ", SyncLastUpdate = GETDATE()" : "");
    }

    /**
     * Removes the barcodes of inactive products only; deleteAllProducts runs it after the
     * deactivation so it reaches every product.
     */
    private static String deleteAllBarcodesQuery() {
        return "DELETE FROM barcode where barcode.productid in (select productid from product where product.isactive=0)";
    }

    /**
     * Deletes a single barcode row, matched by the named :code and :prid, so the same code on
     * another product is kept.
     */
    private static String deleteBarcodeQuery() {
        return "DELETE FROM Barcode WHERE Code = :code and ProductId = :prid";
    }

    /**
     * Imports one exchange product record and returns an ImportResult describing what changed. The
     * product is found first in importedRecords, then by external id among active and then all
     * products; if none is found it is new. After the lookups, one transaction covers the product
     * save and the syncing of barcodes, product sets, categories, descriptions and gastro
     * elements. Any exception rolls the transaction back and is rethrown as ProcessException2. A
     * missing gastro element product instead returns a failed result after rollback.
     */
    static ImportResult importProductRecord(DataRecord dr, DbConnection3 connection, String productName, HashMap<String, RecordChangeSet> importedRecords, ProductRef2 sourceId, ProductRef2 targetId, ProductRef2 fileId, IdentifierFactory converter, boolean close, SyncLogger log, HashMap<String, Integer> profilesMap) throws ProcessException2 {
        try {
            ProductImportResult importResult = new ProductImportResult();

            boolean productChanged = false;
            boolean barcodeChanged = false;
            ProductRef2 productId = null;
            int prId = -1;

            boolean exists = false;

            // The empty record is replaced by the stored product whenever the product exists; only
            // then is it used for comparison.
            ProductRecord pr = new ProductRecord();
            ProductRecord source = new ProductRecord(dr);
            source.setExternalId(dr.getString("ProductExtId"));
            source.setType(dr.getInteger("Type"));
            // ProductId is cleared so that source is saved as a new row unless an existing product
            // is found below.
            source.setProductId((Integer) null);
            importResult.setNew(true);

            String externalId = source.getExternalId();
            // A hit means this external id was already imported earlier in the same run, and the
            // id assigned then is reused.
            if (importedRecords.containsKey(externalId)) {
                productId = importedRecords.get(externalId).getRecordId();
                prId = converter.toInt(productId);
                source.setProductId(Integer.valueOf(prId));
                exists = true;
                try {
                    pr = ProductRecord.read(connection, prId, false, false);
                } catch (DbException ex) {
                    throw new ProcessException2(ex.getMessage(), ex);
                }
            } else {
                // An active product is preferred; only when there is none is an inactive one with
                // the same external id taken.
                try {
                    ProductRecord tmpProduct = ProductRecord.readByExternalId(connection, externalId, true, false);
                    if (tmpProduct == null) {
                        tmpProduct = ProductRecord.readByExternalId(connection, externalId, false, false);
                    }
                    // Any lookup error is swallowed, and the product is then handled as new.
                    if (tmpProduct != null) {
                        pr = tmpProduct;
                        productId = converter.createIntIdentifier(pr.getProductId().intValue());
                        prId = pr.getProductId();
                        source.setProductId(Integer.valueOf(prId));
                        exists = true;
                    }
                } catch (Exception ex) {
                }
            }

            // The result starts as new and is switched off only when one of the two lookups found
            // the product.
            if (exists) {
                importResult.setNew(false);
            }

            // PackageId is reset and then resolved from PackageExtId, first among records of this
            // run and then among active products in the database. When neither has it, the result
            // is marked as missing its package and PackageId stays null. A database error only
            // logs warning type 0.
            source.setPackageId((Integer) null);
            if (dr.hasField("PackageExtId")) {
                String packageExtId = dr.getString("PackageExtId");
                if (packageExtId != null) {
                    try {
                        // A package imported earlier in the same run is found here even before the
                        // database lookup.
                        if (importedRecords.containsKey(packageExtId)) {
                            source.setPackageId(Integer.valueOf(converter.getIntValue(importedRecords.get(packageExtId).getRecordId())));
                        } else {
                            ProductRecord packageRecord = ProductRecord.readByExternalId(connection, packageExtId, true, false);
                            if (packageRecord != null) {
                                source.setPackageId(packageRecord.getProductId());
                            } else {
                                // The product is still saved, just without a package.
                                importResult.markPackageMissing();
                            }
                        }
                    } catch (DbException dbex) {
                        logImportWarning(0, log, externalId, packageExtId);
                    }
                }
            }

            // The category group is reset and then looked up by its external id; if nothing is
            // found it stays null. Any error is only logged as warning type 0.
            source.setCatGroupId((Integer) null);
            if (dr.hasField("CategoryGroupExtId") && dr.getValue("CategoryGroupExtId") != null) {
                String categoryGroupExtId = dr.getString("CategoryGroupExtId");
                try {
                    CategoryGroup group = CategoryGroup.findByExternalId(connection, categoryGroupExtId, true, false);
                    if (group != null) {
                        source.setCatGroupId(group.getCatGroupId());
                    }
                } catch (Throwable e) {
                    logImportWarning(0, log, externalId, categoryGroupExtId);
                }
            }

            // An empty or missing manufacturer external id leaves ManufacturerId null.
            source.setManufacturerId((Integer) null);
            if (dr.hasField("ManufacturedExtId")) {
                String manufExtId = dr.getString("ManufacturedExtId");
                if (manufExtId != null && manufExtId.length() > 0) {
                    Integer manufId = PosPremiumReceiptReader.readCustomerIdByExtId(manufExtId, connection, false);
                    // An id below 1 is treated as not found and logged, and the product keeps no
                    // manufacturer.
                    if (manufId.intValue() < 1) {
                        log.addMessage("Brak producenta o extid = [" + manufExtId + "]");
                    } else {
                        source.setManufacturerId(manufId);
                    }
                }
            }

            // LotProfileId defaults to 0 when the record has no profile or the profile is unknown.
            source.setLotProfileId(Integer.valueOf(0));
            if (dr.hasField("LotProfileExtId")) {
                // The profile external id arrives as an integer and is turned into a string, which
                // is the key of profilesMap and of the database lookup.
                String lotProfileExtId = dr.getInteger("LotProfileExtId").toString();
                if (lotProfileExtId != null) {
                    // profilesMap is shared by the caller across imports, so each profile is read
                    // from the database only once. Profiles that are not found are not cached and
                    // are looked up again for every product.
                    Integer profileId = profilesMap.get(lotProfileExtId);
                    if (profileId == null) {
                        LotProfile profile = LotProfile.readByExternalId(connection, lotProfileExtId, false);
                        if (profile != null) {
                            profileId = profile.getId();
                            profilesMap.put(lotProfileExtId, profileId);
                        }
                    }
                    if (profileId != null) {
                        source.setLotProfileId(profileId);
                    }
                }
            }

            // The source, target and file references are stored on the product as plain integers.
            source.setSourceId(Integer.valueOf(converter.toInt(sourceId)));
            source.setTargetId(Integer.valueOf(converter.toInt(targetId)));
            source.setFileId(Integer.valueOf(converter.toInt(fileId)));
            source.setExternalId(externalId);
            // The import always saves the product as active, so a match with an inactive product
            // found above reactivates it.
            source.setIsActive(Integer.valueOf(1));

            // ArtExtId is copied only when the field exists; otherwise the article id is not set
            // from this record.
            if (dr.hasField("ArtExtId")) {
                source.setArticleId(dr.getInteger("ArtExtId"));
            }

            // All lookups above ran outside the transaction; every write from here on is part of
            // it.
            beginTransaction(connection);
            ProductCompareResult compareResult;
            // For an existing product each difference reported by compare sets its own result
            // flag. The product row is saved only when the records are not identical.
            // productChanged records this so the LastUpdate touch at the end is skipped.
            if (exists) {
                compareResult = ProductRecord.compare(pr, source);
                if (!compareResult.isNameEqual()) {
                    importResult.markNameChanged();
                }
                if (!compareResult.isPriceEqual()) {
                    importResult.markPriceChanged();
                }
                if (!compareResult.isTaxEqual()) {
                    importResult.markTaxChanged();
                }
                if (!compareResult.isUnitEqual()) {
                    importResult.markUnitChanged();
                }
                // An unchanged product row is not written; changes to its child rows are tracked
                // in barcodeChanged instead.
                if (!compareResult.isIdentical()) {
                    productChanged = true;
                    source.save(true, connection);
                }
            } else {

                // save(false) inserts the product and assigns its ProductId, which is then used as
                // prId for all child rows.
                importResult.markAdded();
                productChanged = true;
                source.save(false, connection);
                productId = converter.createIntIdentifier(source.getProductId().intValue());
                // Registering the new product lets later barcode, set and gastro records of the
                // same run find it by external id.
                importedRecords.put(externalId, new RecordChangeSet(productId));
                prId = source.getProductId();
            }

            importResult.setProductId(productId);
            importResult.setExternalId(externalId);

            // Barcodes are synced by code. Existing codes are loaded into a map, incoming codes
            // are saved when new or different and then removed from the map, and codes left in the
            // map are deleted. For example, stored {A,B} and incoming {A,C}: A is saved only if it
            // changed, C is saved, and B is deleted.
            if (dr.hasField("Barcodes")) {
                HashMap<String, BarcodeRecord> barcodes = new HashMap<>();

                // The product's change set is cleared and then refilled with the codes of this
                // record, which importBarcode and removeBarcode later check.
                if (exists) {
                    if (importedRecords.containsKey(externalId)) {
                        // Only the codes in the change set are cleared; its record id remains.
                        importedRecords.get(externalId).clear();
                    }
                    ArrayList<BarcodeRecord> barcodesList = BarcodeRecord.readByProductId(connection, prId, false);
                    for (int i = 0; i < barcodesList.size(); i++) {
                        barcodes.put(barcodesList.get(i).getCode(), barcodesList.get(i));
                    }
                }
                // When DefaultBarcode is null, equals never matches, so no incoming code is marked
                // as default.
                String defaultBarcode = dr.getString("DefaultBarcode");

                RecordList bcList = dr.getList("Barcodes");
                DataRecord bc;

                for (int i = 0; i < bcList.size(); i++) {
                    bc = (DataRecord) bcList.get(i);
                    BarcodeRecord barcode = new BarcodeRecord();
                    barcode.setCode(bc.getString("Code"));
                    barcode.setProductId(prId);

                    // Exactly the code equal to DefaultBarcode gets IsDefault 1, and all others
                    // get 0.
                    if (barcode.getCode().equals(defaultBarcode)) {
                        barcode.setIsDefault(1);
                    } else {
                        barcode.setIsDefault(0);
                    }
                    barcode.setMultiplier(AmountFactory.of(bc.getDecimal("Multiplier")));
                    // The price level defaults to 1 with an empty name. Both are taken from the
                    // entry only when both Pricelevel and ProductName are present.
                    barcode.setPriceLevel(1);
                    barcode.setProductName("");
                    if (bc.hasField("Pricelevel") && bc.hasField("ProductName")) {
                        barcode.setPriceLevel(bc.getInteger("Pricelevel").intValue());
                        barcode.setProductName(bc.getString("ProductName"));
                    }
                    boolean barcodeAdd = true;
                    // A code that is already stored is written only when BarcodeRecord.isSame
                    // finds a difference.
                    if (barcodes.containsKey(barcode.getCode())) {
                        barcodeAdd = !BarcodeRecord.isSame(barcode, barcodes.get(barcode.getCode()));
                    }
                    if (barcodeAdd) {
                        barcodeChanged = true;
                        barcode.save(true, connection, false);
                    }
                    // Removing the code, whether saved or not, keeps it from the deletion loop
                    // below.
                    barcodes.remove(barcode.getCode());

                    // For a new product this key was added above, so its codes are recorded too.
                    if (importedRecords.containsKey(externalId)) {
                        importedRecords.get(externalId).add(barcode.getCode());
                    }
                }

                // Codes stored before but absent from this record are deleted.
                for (BarcodeRecord barcode : barcodes.values()) {
                    BarcodeRecord.delete(connection, prId, barcode.getCode(), false);
                    barcodeChanged = true;
                }
            }
            ArrayList toExecute;

            // Product sets are processed only when the record also carries Barcodes. All stored
            // set rows of an existing product are deleted and the incoming ones inserted again, so
            // the order and content of the stored rows always match the record.
            if (dr.hasField("ProductSet") && dr.hasField("Barcodes")) {
                // A new product has no set rows yet, so the delete is needed only for an existing
                // one.
                if (exists) {
                    toExecute = new ArrayList<>();
                    toExecute.add(DbConnectionFactory.param(1, prId));
                    DbConnectionFactory.execute(connection, getDeleteProductSetSql(), toExecute, "", false);
                    barcodeChanged = true;
                }
                DataRecord set;
                RecordList listSet = dr.getList("ProductSet");
                for (int i = 0; i < listSet.size(); i++) {
                    toExecute = new ArrayList<>();
                    set = (DataRecord) listSet.get(i);
                    toExecute.add(DbConnectionFactory.param(1, prId));
                    toExecute.add(DbConnectionFactory.param(2, set.getInteger("SetType")));
                    toExecute.add(DbConnectionFactory.param(3, set.getInteger("SetSubType")));
                    // Entries with SetElementId are written with the four-column insert, and
                    // entries without it with the three-column one.
                    if (set.hasField("SetElementId")) {
                        toExecute.add(DbConnectionFactory.param(4, PremiumRegistry.getDialect().getIntValue(set.getRef("SetElementId"))));

                        DbConnectionFactory.execute(connection, getInsertCategorySql(), toExecute, "", false);

                    } else {
                        DbConnectionFactory.execute(connection, getSelectLastUpdateSql(), toExecute, "", false);
                    }

                    barcodeChanged = true;
                }
            }

            // Category links are synced by category value id. Stored links are loaded into a map,
            // and each incoming value found by its external id is saved and removed from the map.
            // The links left in the map are deleted.
            if (dr.hasField("Categories")) {
                HashMap<Integer, ProductCategoryValueRecord> pcvMap = new HashMap<>();
                // A new product has no stored links, so the map stays empty and nothing is deleted
                // later.
                if (exists) {
                    ArrayList<ProductCategoryValueRecord> categoryList = ProductCategoryValueRecord.readByProductId(connection, prId, false);
                    for (int i = 0; i < categoryList.size(); i++) {
                        pcvMap.put(categoryList.get(i).getCategoryValueId(), categoryList.get(i));
                    }
                }

                RecordList list = dr.getList("Categories");
                HashMap<String, String> categoriesEid = new HashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    DataRecord categoryValueDr = (DataRecord) list.get(i);
                    String categoryValueExtId = categoryValueDr.getString("CategoryValueExtId");
                    // A repeated external id within one record is saved only once; the repetition
                    // is logged as warning type 2.
                    if (!categoriesEid.containsKey(categoryValueExtId)) {
                        categoriesEid.put(categoryValueExtId, categoryValueExtId);
                        // An unknown category value is logged as warning type 1 and skipped, and
                        // any stored link to it is deleted below.
                        DataRecord categoryRec = CategoryDbFactory.readCategoryValueByExternalId(categoryValueExtId, connection, false);
                        if (categoryRec != null) {
                            int categoryValueId = converter.getIntValue(categoryRec.getRef("CategoryValueId"));
                            ProductCategoryValueRecord pcv = new ProductCategoryValueRecord();
                            pcv.setProductId(Integer.valueOf(prId));
                            pcv.setCategoryValueId(Integer.valueOf(categoryValueId));

                            // Each found link is saved every time, whether or not it was stored
                            // before.
                            pcv.save(true, connection, false);
                            barcodeChanged = true;
                            pcvMap.remove(pcv.getCategoryValueId());
                        } else {
                            logImportWarning(1, log, externalId, categoryValueExtId);
                        }
                    } else {
                        logImportWarning(2, log, externalId, categoryValueExtId);
                    }
                }
                // The links left over are stored ones that the record no longer names.
                for (ProductCategoryValueRecord pcv : pcvMap.values()) {
                    ProductCategoryValueRecord.delete(connection, pcv.getProductId().intValue(), pcv.getCategoryValueId().intValue(), false);
                    barcodeChanged = true;
                }
            }

            // Descriptions are handled in two forms: descriptionsMap holds the stored records
            // keyed by "type:index", and descriptionsVal holds their values keyed by type. All
            // changes below edit descriptionsVal. The save loop after them compares the new values
            // with descriptionsMap.
            HashMap<String, ProductDescriptionRecord> descriptionsMap = ProductDescriptionRecord.readByProductId(connection, prId, false);
            HashMap<Integer, String> descriptionsVal = ProductDescriptionRecord.toValueMap(descriptionsMap.values().iterator());
            // listOf gives the ProductDescription entries of the record; each overrides the stored
            // value of its DescType when the text differs, with a missing stored value compared as
            // "".
            RecordList list = RecordUtils.listOf(dr, "ProductDescription");

            for (int i = 0; i < list.size(); i++) {
                DataRecord descr = (DataRecord) list.get(i);
                String descrVal = descriptionsVal.get(descr.getInteger("DescType"));
                if (descrVal == null) {
                    descrVal = "";
                }
                if (descr.getString("Description").compareTo(descrVal) != 0) {
                    descriptionsVal.put(descr.getInteger("DescType"), descr.getString("Description"));
                }
            }

            // DiscountedProductCode is kept as description type 9.
            if (dr.hasField("DiscountedProductCode") && dr.getValue("DiscountedProductCode") != null) {
                String disointedCode = dr.getString("DiscountedProductCode");
                String certainDesc = descriptionsVal.get(9);
                if (certainDesc == null) {
                    certainDesc = "";
                }
                if (disointedCode.compareTo(certainDesc) != 0) {
                    descriptionsVal.put(9, disointedCode);
                }
            }

            // UtaCode is kept as description type 1. A non-empty trimmed code that differs from
            // the stored text is written as "UTA=" plus the untrimmed code. For example, code
            // "123" gives "UTA=123". An empty code clears a stored value to "".
            if (dr.hasField("UtaCode")) {

                String utaDescr = dr.getString("UtaCode").trim();
                String certainDesc = descriptionsVal.get(1);
                if (certainDesc == null) {
                    certainDesc = "";
                }
                // The trimmed code is compared with the stored text, which holds the "UTA=" prefix
                // once written; whether anything is saved is decided later by comparison with the
                // stored record.
                if (utaDescr.length() > 0) {
                    if (!utaDescr.equals(certainDesc)) {
                        utaDescr = "UTA=" + dr.getString("UtaCode");
                        descriptionsVal.put(1, utaDescr);
                    }
                } else if (certainDesc.length() > 0) {
                    descriptionsVal.put(1, "");
                }
            }

            // Each spread entry with a non-zero Min or Max is formatted by
            // ProductDescriptionDao.formatIndexedRange, and the texts are joined with "|" into
            // description type 6. For example, level 1 with 0..0 and level 2 with 5..10 give only
            // the level 2 text. A list of zero ranges gives "".
            if (dr.hasField("DiscountSpread")) {
                RecordList spreadList = dr.getList("DiscountSpread");
                StringBuilder spreadDescription = new StringBuilder();
                for (int i = 0; i < spreadList.size(); i++) {
                    DataRecord spreadRecord = (DataRecord) spreadList.get(i);
                    int level = spreadRecord.getInteger("PriceLevel");
                    Amount[] range = new Amount[2];
                    range[0] = AmountFactory.of(spreadRecord.getDecimal("Min"));
                    range[1] = AmountFactory.of(spreadRecord.getDecimal("Max"));
                    // A range counts only when at least one of its bounds is non-zero.
                    if (!range[0].isZero() || !range[1].isZero()) {
                        if (spreadDescription.length() > 0) {
                            spreadDescription.append("|");
                        }
                        // The separator is added before every range except the first.
                        spreadDescription.append(ProductDescriptionDao.formatIndexedRange(level, range));
                    }
                }
                // The spread text replaces the stored type 6 value whenever they differ, including
                // when the new text is empty.
                final int DescType_DiscountSpread = 6;
                String certainDesc = descriptionsVal.get(DescType_DiscountSpread);
                if (certainDesc == null) {
                    certainDesc = "";
                }
                if (!certainDesc.equals(spreadDescription.toString())) {
                    descriptionsVal.put(DescType_DiscountSpread, spreadDescription.toString());
                }
            }

            DataRecord drSubiteam, drElementProduct;
            DataMap dmSet, dmSubitemProduct;
            // Each GastroSet entry is written as a GastroElementWriter row keyed by this product
            // and the entry's Kolejny, and then each of its products is written as a
            // GastroElementListWriter row. These rows are saved without deleting earlier ones.
            if (dr.hasField("GastroSet")) {
                RecordList listGastroSet = dr.getList("GastroSet");
                for (int i = 0; i < listGastroSet.size(); i++) {
                    barcodeChanged = true;
                    drSubiteam = (DataRecord) listGastroSet.get(i);
                    dmSet = new DataMap();

                    // The set product id is stored as a decimal made from the product's integer
                    // id.
                    dmSet.put("GastroSetProductId", AmountFactory.of(converter.getIntValue(productId)).toBigDecimal());
                    dmSet.put("Ordinal", drSubiteam.getInteger("Kolejny"));
                    dmSet.put("Name", drSubiteam.getString("Nazwa"));
                    dmSet.put("Price", drSubiteam.getDecimal("Cena"));
                    dmSet.put("Quanity", drSubiteam.getDecimal("Ilosc"));
                    dmSet.put("Type", drSubiteam.getInteger("Typ"));

                    GastroElementWriter gewriter = new GastroElementWriter(dmSet);
                    gewriter.save(true, connection, false);

                    RecordList listGastroElementList = drSubiteam.getList("zesawgastrotowar");
                    for (int j = 0; j < listGastroElementList.size(); j++) {
                        dmSubitemProduct = new DataMap();
                        drElementProduct = (DataRecord) listGastroElementList.get(j);
                        dmSubitemProduct.put("GastroSetProductId", AmountFactory.of(converter.getIntValue(productId)).toBigDecimal());
                        dmSubitemProduct.put("Ordinal", drElementProduct.getInteger("Kolejny"));
                        dmSubitemProduct.put("ListOrdinal", drElementProduct.getInteger("KolejnyTowar"));
                        dmSubitemProduct.put("Price", drElementProduct.getDecimal("Cena"));
                        dmSubitemProduct.put("Quantity", drElementProduct.getDecimal("Ilosc"));
                        // The element product is looked up only among records of this run by its
                        // TowId. A product not imported earlier in the run makes get return null,
                        // and the import fails through the outer catch, with rollback.
                        dmSubitemProduct.put("ElementProductId", Integer.valueOf(converter.getIntValue(importedRecords.get(drElementProduct.getInteger("TowId").toString()).getRecordId())));
                        GastroElementListWriter glwriter = new GastroElementListWriter(dmSubitemProduct);
                        glwriter.save(true, connection, false);
                    }
                }
            }
            // SkladnikiWzorca syncs the gastro elements of this product. Stored elements are
            // loaded by element id, each active incoming element is saved and removed from that
            // map, and its product list is synced the same way by ordinal. Elements left in the
            // map are deleted at the end.
            if (dr.hasField("SkladnikiWzorca")) {
                RecordList listGastroSets = dr.getList("SkladnikiWzorca");
                DataRecord drSzablon, drTowarSkladnika;
                Integer zesWzId;
                Integer prodId = converter.toInt(productId);
                int towId;
                // The map is keyed by element id, which matches the SkWzId of incoming elements.
                HashMap<Integer, GastroElementWriter> skladnikiWzMap = GastroElementWriter.readByProductId(connection, prodId.intValue(), false);

                for (int i = 0; i < listGastroSets.size(); i++) {
                    drSzablon = (DataRecord) listGastroSets.get(i);
                    // An inactive element is skipped and stays in the map, so a stored element
                    // with that id is deleted at the end.
                    if (drSzablon.getInteger("Aktywny").intValue() == 0) {
                        continue;
                    }
                    zesWzId = drSzablon.getInteger("SkWzId");
                    GastroElementWriter skladniki = new GastroElementWriter();
                    skladniki.setProductId(AmountFactory.of(converter.toInt(productId)).intValue());
                    skladniki.setElementId(zesWzId.intValue());
                    skladniki.setName(drSzablon.getString("Nazwa"));
                    skladniki.setQuantity(AmountFactory.of(drSzablon.getDecimal("Ilosc")));
                    skladniki.setOrdinal(drSzablon.getInteger("Kolejnosc"));
                    int skladnikiWzorcaRozneCeny = 0;
                    // With RozneCeny set to a non-zero value the element price is zero, since
                    // prices then come from its products. Otherwise the element's Cena is used.
                    if (drSzablon.hasField("RozneCeny") && drSzablon.getValue("RozneCeny") != null) {
                        skladnikiWzorcaRozneCeny = drSzablon.getInteger("RozneCeny");
                        skladniki.setDifferentPrices(drSzablon.getInteger("RozneCeny"));
                    }
                    // A missing or null RozneCeny counts as 0, so the element's own Cena is used.
                    if (skladnikiWzorcaRozneCeny == 0) {
                        skladniki.setPrice(AmountFactory.of(drSzablon.getDecimal("Cena")));
                    } else {
                        skladniki.setPrice(AmountFactory.ZERO);
                    }

                    // Missing or null Obowiazkowy and WyborWielu count as 0.
                    int skladnikiWzorcaObowiazkowy = 0;
                    if (drSzablon.hasField("Obowiazkowy") && drSzablon.getValue("Obowiazkowy") != null) {
                        skladnikiWzorcaObowiazkowy = drSzablon.getInteger("Obowiazkowy");
                    }
                    int skladnikiWzorcaWyborWielu = 0;
                    if (drSzablon.hasField("WyborWielu") && drSzablon.getValue("WyborWielu") != null) {
                        skladnikiWzorcaWyborWielu = drSzablon.getInteger("WyborWielu");
                    }
                    // The two flags give the selection mode: (WyborWielu 0, Obowiazkowy 0) gives
                    // 1, (0,1) gives 2, (1,0) gives 3 and (1,1) gives 0. Any other pair of values
                    // leaves the mode unset.
                    if (skladnikiWzorcaWyborWielu == 0 && skladnikiWzorcaObowiazkowy == 0) {
                        skladniki.setSelectionMode(1);
                    } else if (skladnikiWzorcaWyborWielu == 0 && skladnikiWzorcaObowiazkowy == 1) {
                        skladniki.setSelectionMode(2);
                    } else if (skladnikiWzorcaWyborWielu == 1 && skladnikiWzorcaObowiazkowy == 0) {
                        skladniki.setSelectionMode(3);
                    } else if (skladnikiWzorcaWyborWielu == 1 && skladnikiWzorcaObowiazkowy == 1) {
                        skladniki.setSelectionMode(0);
                    }
                    // Price calculation defaults to 0 and takes WyliczenieCeny when present and
                    // not null.
                    skladniki.setPriceCalculation(Integer.valueOf(0));
                    if (drSzablon.hasField("WyliczenieCeny") && drSzablon.getValue("WyliczenieCeny") != null) {
                        skladniki.setPriceCalculation(drSzablon.getInteger("WyliczenieCeny"));
                    }
                    skladniki.save(true, connection, false);
                    barcodeChanged = true;

                    // The saved element is no longer a candidate for deletion.
                    skladnikiWzMap.remove(zesWzId);

                    RecordList listGastroElementList = drSzablon.getList("TowarySkladnika");
                    // Stored list entries of this element, keyed by ordinal; incoming entries
                    // remove their ordinal, and the rest are deleted after the loop.
                    HashMap<Integer, GastroElementListWriter> gastroElementsMap = GastroElementListWriter.readByElement(connection, prodId.intValue(), zesWzId.intValue(), false);

                    for (int j = 0; j < listGastroElementList.size(); j++) {
                        drTowarSkladnika = (DataRecord) listGastroElementList.get(j);

                        // The element product comes as an integer external id and is searched
                        // among active products only.
                        Integer productExtID = drTowarSkladnika.getInteger("TowIdProduktu");
                        try {
                            // a missing product ends in a null unboxing error and is handled here
                            towId = findProductIdByExternalId(connection, productExtID.toString(), true, false);
                        } catch (Throwable ex) {
                            // The failed product is dropped from importedRecords because the
                            // rollback also undoes its insert, so later records of this run must
                            // not use that id. The connection is still closed in finally when
                            // close is set.
                            importedRecords.remove(externalId);
                            rollbackTransaction(connection);
                            log.addMessage("Nie mog\u0142em odnale\u017a\u0107 lokalnego ID towaru na podstawie zewn\u0119trznego ID (" + productExtID + ") z bazy PCM. Zestaw gastro nie zosta\u0142 zaimportowany. Podczas kolejnego importu towar\u00f3w pr\u00f3ba zapisu zestawu b\u0119dzie ponowiona.");
                            importResult.markFailed();
                            return importResult;
                        }
                        // The element product's Price1 is the default price, with zero when the
                        // product row is not found.
                        DataRecord productPrice = ProductDbAccess.readPrice1ById(connection, false, towId);
                        GastroElementListWriter gastroElement = new GastroElementListWriter();
                        Amount p = AmountFactory.ZERO;
                        if (productPrice != null) {
                            p = AmountFactory.of(productPrice.getDecimal("Price1"));
                        }
                        gastroElement.setProductId(AmountFactory.of(converter.toInt(productId)).intValue());
                        gastroElement.setElementId(drSzablon.getInteger("SkWzId").intValue());
                        gastroElement.setOrdinal(drTowarSkladnika.getInteger("Kolejnosc"));
                        gastroElement.setDefault(Integer.valueOf(0));
                        // Default is 0 unless Domyslny is present and not null.
                        if (drTowarSkladnika.hasField("Domyslny") && drTowarSkladnika.getValue("Domyslny") != null) {
                            gastroElement.setDefault(drTowarSkladnika.getInteger("Domyslny"));
                        }

                        // CenaZKartyTow must be present and not null; only a non-zero value is
                        // copied to the entry.
                        if (drTowarSkladnika.getInteger("CenaZKartyTow").intValue() != 0) {
                            gastroElement.setPriceFromProduct(drTowarSkladnika.getInteger("CenaZKartyTow"));
                        }
                        // An explicit Cena overrides the price taken from the product.
                        if (drTowarSkladnika.hasField("Cena") && drTowarSkladnika.getValue("Cena") != null) {
                            p = AmountFactory.of(drTowarSkladnika.getDecimal("Cena"));
                        }
                        gastroElement.setPrice(p);
                        // Quantity defaults to 1 when Ilosc is missing or null.
                        gastroElement.setQuantity(AmountFactory.ONE);
                        if (drTowarSkladnika.hasField("Ilosc") && drTowarSkladnika.getValue("Ilosc") != null) {
                            gastroElement.setQuantity(AmountFactory.of(drTowarSkladnika.getDecimal("Ilosc")));
                        }
                        gastroElement.setElementProductId(towId);
                        gastroElement.save(true, connection, false);
                        barcodeChanged = true;
                        // The entry is removed by its ordinal, matching the keys of
                        // gastroElementsMap.
                        gastroElementsMap.remove(Integer.valueOf(gastroElement.getOrdinal()));
                    }

                    // Stored entries of this element that the record no longer lists are deleted.
                    for (Integer key : gastroElementsMap.keySet()) {
                        GastroElementListWriter.delete(connection, prodId.intValue(), zesWzId.intValue(), key.intValue(), false);
                        barcodeChanged = true;
                    }
                }

                // Elements left here were either not listed in the record or listed as inactive.
                for (Integer key : skladnikiWzMap.keySet()) {
                    GastroElementWriter.delete(connection, prodId.intValue(), key.intValue(), false);
                    barcodeChanged = true;
                }

            }

            // The comment list is joined with newlines into description type 7. For example,
            // ["a","b"] gives "a\nb". The value is replaced whenever it differs from the stored
            // text.
            try {
                if (dr.hasField("GastroComments")) {
                    StringBuilder GastroCommentDescription = new StringBuilder();
                    RecordList listGastroComment = dr.getList("GastroComments");
                    for (int i = 0; i < listGastroComment.size(); i++) {
                        if (i > 0) {
                            GastroCommentDescription.append("\n");
                        }
                        GastroCommentDescription.append((String) listGastroComment.get(i));
                    }
                    final int DescType_GastroComments = 7;
                    String certainDesc = descriptionsVal.get(DescType_GastroComments);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(GastroCommentDescription.toString())) {
                        descriptionsVal.put(DescType_GastroComments, GastroCommentDescription.toString());
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [GastroComments] " + e.getMessage(), e);
            }
            try {
                // Printer numbers are joined with commas into description type 12. For example,
                // [1,3] gives "1,3" and an empty list gives "".
                if (dr.hasField("KitchenPrinterNumberTab")) {
                    StringBuilder printerTabs = new StringBuilder();
                    RecordList listPrinterTabs = dr.getList("KitchenPrinterNumberTab");
                    for (int i = 0; i < listPrinterTabs.size(); i++) {
                        if (i > 0) {
                            printerTabs.append(",");
                        }
                        printerTabs.append(((Integer) listPrinterTabs.get(i)).toString());
                    }
                    final int DescType_KitchenPrinterNumberTab = 12;
                    String certainDesc = descriptionsVal.get(DescType_KitchenPrinterNumberTab);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(printerTabs.toString())) {
                        descriptionsVal.put(DescType_KitchenPrinterNumberTab, printerTabs.toString());
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [KitchenPrinterNumberTab] " + e.getMessage(), e);
            }
            try {
                // Bits 0 and 1 of Przeznaczenie become description type 8. For example, 2 gives
                // "EU=0;NONEU=1" and 3 gives "EU=1;NONEU=1".
                if (dr.hasField("Przeznaczenie")) {
                    int przeznaczenie = dr.getInteger("Przeznaczenie");
                    String val = "";
                    if (BitUtils.isBitSet(przeznaczenie, 0)) {
                        val += "EU=1";
                    } else {
                        val += "EU=0";
                    }
                    if (val.length() > 0) {
                        val += ";";
                    }
                    if (BitUtils.isBitSet(przeznaczenie, 1)) {
                        val += "NONEU=1";
                    } else {
                        val += "NONEU=0";
                    }
                    final int DescType_SaleDestination = 8;
                    String certainDesc = descriptionsVal.get(DescType_SaleDestination);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(val)) {
                        descriptionsVal.put(DescType_SaleDestination, val);
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [SaleDestination] " + e.getMessage(), e);
            }
            try {
                if (dr.hasField("GastroSerwis") && dr.getValue("GastroSerwis") != null) {
                    String serviceCenter = dr.getString("GastroSerwis");

                    final int DescType_ServiceCenter = 11;
                    String certainDesc = descriptionsVal.get(DescType_ServiceCenter);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(serviceCenter)) {
                        descriptionsVal.put(DescType_ServiceCenter, serviceCenter);
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [GastroSerwis] " + e.getMessage(), e);
            }

            try {
                // A null DanieNaWage is stored as "0" in description type 13.
                if (dr.hasField("DanieNaWage")) {
                    String psd15 = dr.getString("DanieNaWage");
                    if (psd15 == null) {
                        psd15 = "0";
                    }
                    final int DescType_PSD15 = 13;
                    String certainDesc = descriptionsVal.get(DescType_PSD15);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(psd15)) {
                        descriptionsVal.put(DescType_PSD15, psd15);
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [DanieNaWage] " + e.getMessage(), e);
            }

            try {
                // A null value is stored as "0" in description type 19; the text is the integer's
                // decimal form.
                if (dr.hasField("PytacOWyslanieNaDrukarki")) {
                    Integer day = dr.getInteger("PytacOWyslanieNaDrukarki");
                    if (day == null) {
                        day = 0;
                    }
                    final int DescType_KitchenPrinterSendAsk = 19;
                    String certainDesc = descriptionsVal.get(DescType_KitchenPrinterSendAsk);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(day.toString())) {
                        descriptionsVal.put(DescType_KitchenPrinterSendAsk, day.toString());
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [PytacOWyslanieNaDrukarki] " + e.getMessage(), e);
            }

            try {
                // A null ZestawJakoReceptura becomes "0:0" in description type 14.
                if (dr.hasField("ZestawJakoReceptura")) {
                    String zestawJakoReceptura = dr.getString("ZestawJakoReceptura");
                    if (zestawJakoReceptura == null) {
                        zestawJakoReceptura = "0:0";
                    }
                    final int DescType_ZestawJakoReceptura = 14;
                    String certainDesc = descriptionsVal.get(DescType_ZestawJakoReceptura);
                    if (certainDesc == null) {
                        certainDesc = "";
                    }
                    if (!certainDesc.equals(zestawJakoReceptura)) {
                        descriptionsVal.put(DescType_ZestawJakoReceptura, zestawJakoReceptura);
                    }
                }
            } catch (RecordException e) {
                e.printStackTrace();
                throw new DbException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [DanieNaWage] " + e.getMessage(), e);
            }

            // Types 15, 16 and 18 are flags: "1" when the field is present and set, otherwise
            // removed from the value map. A removed type is no longer produced by fromValueMap, so
            // its stored record is deleted by the loop below.
            if (dr.hasField("UslugaGastronomiczna") && dr.getValue("UslugaGastronomiczna") != null && dr.getInteger("UslugaGastronomiczna").intValue() == 1) {
                final int DescType_ProvisionOfGastronomicServices = 15;
                descriptionsVal.put(DescType_ProvisionOfGastronomicServices, "1");
            } else {
                final int DescType_ProvisionOfGastronomicServices = 15;
                descriptionsVal.remove(Integer.valueOf(DescType_ProvisionOfGastronomicServices));
            }

            if (dr.hasField("UslugaCateringowa") && dr.getValue("UslugaCateringowa") != null && dr.getInteger("UslugaCateringowa").intValue() == 1) {
                final int DescType_OrderProductCatering = 16;
                descriptionsVal.put(DescType_OrderProductCatering, "1");
            } else {
                final int DescType_OrderProductCatering = 16;
                descriptionsVal.remove(Integer.valueOf(DescType_OrderProductCatering));
            }

            final String prefSplitPayment = "SplitPayment";
            if (dr.hasField(prefSplitPayment) && dr.getBoolean(prefSplitPayment)) {
                final int DescType_SplitPayment = 18;
                descriptionsVal.put(DescType_SplitPayment, "1");
            } else {
                final int DescType_SplitPayment = 18;
                descriptionsVal.remove(Integer.valueOf(DescType_SplitPayment));
            }

            // Type 20 is changed only when WymusWazenie is present and not null; a missing field
            // keeps the stored value.
            if (dr.hasField("WymusWazenie") && dr.getValue("WymusWazenie") != null) {
                if (dr.getInteger("WymusWazenie").intValue() == 1) {
                    final int DescType_ForseWaving = 20;
                    descriptionsVal.put(DescType_ForseWaving, "1");
                } else {
                    final int DescType_ForseWaving = 20;
                    descriptionsVal.remove(Integer.valueOf(DescType_ForseWaving));
                }
            }

            ProductDescriptionRecord prodDescr;

            // fromValueMap turns the edited values back into records. A record whose "type:index"
            // key is stored with an equal value is left alone. All others are saved. Both cases
            // remove the key from descriptionsMap, so the keys left there afterwards are stored
            // descriptions that are no longer produced.
            ArrayList descriptionList = ProductDescriptionRecord.fromValueMap(descriptionsVal);
            for (int i = 0; i < descriptionList.size(); i++) {
                prodDescr = (ProductDescriptionRecord) descriptionList.get(i);
                // The key has the same "type:index" form as the keys of descriptionsMap.
                String key = Integer.toString(prodDescr.getType()) + ":" + Integer.toString(prodDescr.getIndex());
                boolean prodDescrOk = true;
                ProductDescriptionRecord existingProdDescr = descriptionsMap.get(key);
                // A stored record with the same value needs no save.
                if (existingProdDescr != null) {
                    if (prodDescr.getValue().equals(existingProdDescr.getValue())) {
                        prodDescrOk = false;
                        descriptionsMap.remove(key);
                    }
                }
                if (prodDescrOk) {
                    prodDescr.setProductId(Integer.valueOf(prId));
                    prodDescr.save(true, connection, false);
                    barcodeChanged = true;
                    descriptionsMap.remove(key);
                }
            }
            // Stored descriptions that the edited map no longer produces are deleted.
            for (ProductDescriptionRecord prodDescr1 : descriptionsMap.values()) {
                // Type 17 is kept even when it is no longer produced.
                if (prodDescr1.getType() == 17) {
                    continue;
                }
                ProductDescriptionRecord.delete(connection, prId, prodDescr1.getType(), prodDescr1.getIndex(), false);
                barcodeChanged = true;
            }

            // A change only in child rows still stamps the product's LastUpdate, so reads by
            // change date pick the product up. A changed product row was already saved and needs
            // no extra touch.
            if (barcodeChanged) {
                if (!productChanged) {
                    ProductRecord.touchLastUpdate(connection, prId, false);
                }
            }
            // The result is marked as succeeded only after the commit returns.
            commitTransaction(connection);
            importResult.markSucceeded();
            return importResult;
        } catch (Exception e) {
            // Any exception, including an unexpected runtime error, undoes every write of this
            // record.
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w zapisie produktu przez silnik wymiany", e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Sets the package of the product with external id unitExId to the product with external id
     * unitExIdRemove, looking up both among active and inactive products. Returns false and writes
     * nothing when either is missing. Any error is rethrown as ProcessException2.
     */
    static boolean assignPackage(DbConnection3 connection, String unitExId, String unitExIdRemove, boolean close) throws ProcessException2 {
        try {
            boolean ok = false;
            ProductRecord pr1 = ProductRecord.readByExternalId(connection, unitExId, false, false);
            ProductRecord pr2 = ProductRecord.readByExternalId(connection, unitExIdRemove, false, false);
            if (pr1 != null && pr2 != null) {
                // A fresh record with its change tracking reset gets only the product id and the
                // package id before save(true).
                ProductRecord pr = new ProductRecord();
                pr.resetChangedFields();
                pr.setProductId(pr1.getProductId());
                pr.setPackageId(pr2.getProductId());
                pr.save(true, connection);
                ok = true;
            }
            return ok;
        } catch (Throwable e) {
            throw new ProcessException2(e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * The type picks the message: the calls pass 0 when a package or a category group lookup
     * fails, 1 for an unknown category value, and 2 for a category value repeated in one record.
     * Any other type logs nothing.
     */
    private static void logImportWarning(int type, SyncLogger log, String externalId, String extIdOfImportedProduct) {
        switch (type) {
            case 0:
                log.addMessage("Zapis produktu o extId = " + externalId + " nie mo\u017cna znale\u015b\u0107 w bazie lokalnej opakowania o extid = " + extIdOfImportedProduct);
                break;
            case 1:
                log.addMessage("Zapis produktu o extId = " + externalId + " nie mo\u017cna znale\u015b\u0107 w bazie lokalnej parametru kategorii o categoryValueExtId = " + extIdOfImportedProduct);
                break;
            case 2:
                log.addMessage("Zapis produktu o extId = " + externalId + " powi\u0105zanie z kategori\u0105 o categoryValueExtId = " + extIdOfImportedProduct + " zosta\u0142o ju\u017c zapisane.");
                break;
        }
    }

    /**
     * Deactivates the active product with this external id, deletes its barcodes and stamps
     * LastUpdate and SyncLastUpdate, all in one transaction. When no active product has the id,
     * the empty transaction is committed and nothing changes. Any failure rolls back and is
     * rethrown as ProcessException2.
     */
    static void deleteProductById(String genericId, DbConnection3 connection, boolean close) throws ProcessException2 {
        try {
            // The transaction is opened before the lookup, so every path below has to commit or
            // roll back.
            beginTransaction(connection);
            ProductRef2 productId;
            DataRecord dr = null;
            try {
                // A lookup error is treated like a missing product.
                dr = ProductDbAccess.readProductByExternalId(connection, genericId, false);
            } catch (DbException e) {
                dr = null;
            }
            // The product row is kept and only deactivated, while its barcode rows are removed.
            if (dr != null) {
                productId = dr.getId("ProductId");
                DbConnectionFactory.execute(connection, getProductDeleteSql(), DbConnectionFactory.idParams(productId, PremiumRegistry.getDialect()), "", false);
                DbConnectionFactory.execute(connection, getProductCleanupSql(), DbConnectionFactory.idParams(productId, PremiumRegistry.getDialect()), "", false);
                ProductDbAccess.touchLastUpdate(productId, connection, false);
            }
            // The commit also runs when nothing was found, which ends the transaction opened
            // above.
            commitTransaction(connection);
        } catch (DbCommitException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e);

        } catch (DbException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e);
        } catch (Exception e) {
            e.printStackTrace();
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Deactivates every product and deletes all their barcodes in one transaction. Either failure
     * rolls both statements back and is rethrown as ProcessException2.
     */
    static void deleteAllProducts(DbConnection3 connection, boolean close) throws ProcessException2 {
        try {
            boolean withCategory = true;
            beginTransaction(connection);

            // withCategory also stamps SyncLastUpdate on every product.
            DbConnectionFactory.execute(connection, ProductDbAccess.buildDeactivateProductsQuery(withCategory), DbConnectionFactory.newParams(), "", false);
            // This delete must follow the deactivation, because it selects barcodes by IsActive =
            // 0; inside the same transaction it sees the rows just deactivated.
            DbConnectionFactory.execute(connection, ProductDbAccess.deleteAllBarcodesQuery(), DbConnectionFactory.newParams(), "", false);
            commitTransaction(connection);

        } catch (DbCommitException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.dataExchangeProductDeleteAll", e);
        } catch (DbException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.dataExchangeProductDeleteAll", e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Stamps both LastUpdate and SyncLastUpdate of one product with the database time. The close
     * flag is passed to execute.
     */
    static void touchLastUpdate(ProductRef2 id, DbConnection3 connection, boolean close) throws DbException {
        String lastUpdate = ", SyncLastUpdate = GETDATE()";

        // The SyncLastUpdate part is always included, since lastUpdate is a fixed string.
        String query = String.format("UPDATE Product SET LastUpdate = GETDATE() %s WHERE ProductId=?", lastUpdate);
        DbConnectionFactory.execute(connection, query, DbConnectionFactory.idParams(id, PremiumRegistry.getDialect()), "", close);
    }

    /**
     * Adds or updates one barcode of a product imported earlier in this run, found in
     * importedRecords by ProductExtId. A product not in the map is logged and the call ends with
     * an empty commit. Optional name, price level and price follow, and the product's LastUpdate
     * is stamped. Any failure rolls back when a transaction is open and is rethrown as
     * ProcessException2.
     */
    static void importBarcode(DataRecord dr, HashMap<String, RecordChangeSet> importedRecords, SyncLogger log, DbConnection3 connection, boolean close) throws ProcessException2 {
        try {
            beginTransaction(connection);
            ArrayList params = new ArrayList<>();
            ArrayList update = new ArrayList<>();
            Integer bcIsDefault;
            boolean updatedDefaultBarcode;

            // params is the positional list for the insert (Code, ProductId, IsDefault,
            // Multiplier), and update is the one for updateBarcodeQuery (IsDefault, Multiplier,
            // Code).
            params.add(DbConnectionFactory.param(1, dr.getString("Code")));
            ProductRef2 productId = null;

            String generatedProductId = dr.getString("ProductExtId");
            // Only products registered in this run are accepted; a product that exists only in the
            // database is not looked up.
            if (importedRecords.containsKey(generatedProductId)) {
                productId = importedRecords.get(generatedProductId).getRecordId();
            }
            // The commit ends the transaction opened above even though nothing was written.
            if (productId == null) {
                log.addMessage("Nie mo\u017cna doda\u0107 kodu kreskowego |" + dr.getString("Code") + "| do towaru, pow\u00f3d: Nie ma produktu o extId: " + generatedProductId);
                commitTransaction(connection);
                return;
            }

            // IsDefault comes next, as 1 or 0, and a missing field counts as 0.
            params.add(DbConnectionFactory.param(2, PremiumRegistry.getDialect().getIntValue(productId)));
            if (dr.hasField("IsDefault")) {
                boolean isDefault = dr.getBoolean("IsDefault").booleanValue();
                bcIsDefault = isDefault ? 1 : 0;
                params.add(DbConnectionFactory.param(3, bcIsDefault.intValue()));
                update.add(DbConnectionFactory.param(1, bcIsDefault.intValue()));
            } else {
                params.add(DbConnectionFactory.param(3, 0));
                update.add(DbConnectionFactory.param(1, 0));
            }

            // The same multiplier goes into both lists, at the positions each statement expects.
            params.add(DbConnectionFactory.param(4, dr.getDecimal("Multiplier")));
            update.add(DbConnectionFactory.param(2, dr.getDecimal("Multiplier")));
            update.add(DbConnectionFactory.param(3, dr.getString("Code")));
            String extId = dr.getString("Code");
            // A code already recorded for the product in this run, for example by
            // importProductRecord's barcode loop, is updated; any other code is inserted and then
            // recorded.
            updatedDefaultBarcode = importedRecords.get(generatedProductId).contains(extId);
            if (updatedDefaultBarcode) {
                DbConnectionFactory.execute(connection, ProductDbAccess.updateBarcodeQuery(), update, "", false);
            } else {
                DbConnectionFactory.execute(connection, getBarcodeInsertSql(false), params, "", false);
                importedRecords.get(generatedProductId).add(extId);
            }
            // The name and price level are set by code and product after the insert or update, so
            // they also apply to a code just inserted.
            if (dr.hasField("ProductName")) {
                updateBarcodeName(dr.getString("ProductName"), extId, productId, connection);
            }

            if (dr.hasField("PriceLevel")) {
                updateBarcodePriceLevel(dr.getInteger("PriceLevel").intValue(), extId, productId, connection);
            }

            // A Price field puts the barcode on price level 2 and writes the price to the
            // product's Price2Brutto when it differs. For example, a stored 10.00 and an incoming
            // 10.00 cause no product save.
            if (dr.hasField("Price")) {
                Amount price = AmountFactory.of(dr.getDecimal("Price"));
                // The price level set here replaces any PriceLevel applied just above.
                updateBarcodePriceLevel(2, extId, productId, connection);
                ProductRecord ps = ProductRecord.read(connection, PremiumRegistry.getDialect().getIntValue(productId), false, false);
                // Change tracking is reset before the new price is set, so only Price2Brutto is
                // marked as changed for save(true).
                if (ps.getPrice2Brutto().compareTo(price) != 0) {
                    ps.resetChangedFields();
                    ps.setPrice2Brutto(price);
                    ps.save(true, connection);
                }
            }

            // The product is stamped even when nothing in its own row changed, so change-based
            // reads include the new barcode.
            ProductDbAccess.touchLastUpdate(productId, connection, false);
            commitTransaction(connection);
        } catch (Throwable e) {
            // A failure from beginTransaction leaves no transaction, so the rollback is attempted
            // only when one is open.
            if (connection.isInTransaction()) {
                rollbackTransaction(connection);
            }
            throw new ProcessException2("B\u0142\u0105d w funkcji TDbLibProduct.dataExchangeProductBarcodeAdd " + e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }

    }

    /**
     * Sets the name of the barcode with this code on this product only, using named parameters.
     * The id is converted with a newly created identifier factory. The connection is never closed
     * here.
     */
    private static void updateBarcodeName(String productName, String code, ProductRef2 generatedProductId, DbConnection3 connection) throws DbException {
        ArrayList params = new ArrayList<>();
        params.add(NamedQueryParams.param("name", productName));
        params.add(NamedQueryParams.param("code", code));
        params.add(NamedQueryParams.param("prid", IdentifierFactories.create().getIntValue(generatedProductId)));
        // Matching on both code and product keeps the same code on other products unchanged.
        String query = "UPDATE Barcode SET ProductName = :name WHERE Code = :code AND ProductId = :prid  ";
        NamedQueryParams.execute(connection, query, params, "", false);
    }

    /**
     * Sets the price level of the barcode with this code on this product only, in the same way as
     * updateBarcodeName.
     */
    private static void updateBarcodePriceLevel(int levelName, String code, ProductRef2 generatedProductId, DbConnection3 connection) throws DbException {
        ArrayList params = new ArrayList<>();
        params.add(NamedQueryParams.param("level", levelName));
        params.add(NamedQueryParams.param("code", code));
        params.add(NamedQueryParams.param("prid", IdentifierFactories.create().getIntValue(generatedProductId)));
        String query = "UPDATE Barcode SET PriceLevel = :level WHERE Code = :code AND ProductId = :prid  ";
        NamedQueryParams.execute(connection, query, params, "", false);
    }

    /**
     * Deletes one barcode of a product imported in this run, if the code was recorded for that
     * product in importedRecords, and then stamps the product's LastUpdate. An unknown product or
     * an unrecorded code is only logged. Both cases still commit.
     */
    static void removeBarcode(DataRecord dr, HashMap<String, RecordChangeSet> importedRecords, SyncLogger log, DbConnection3 connection, boolean close) throws ProcessException2 {
        try {
            beginTransaction(connection);

            boolean updatedDefaultBarcode;
            ProductRef2 productId = null;
            // The product is found only among records of this run by ProductExtId.
            String generatedProductId = dr.getString("ProductExtId");
            if (importedRecords.containsKey(generatedProductId)) {
                productId = importedRecords.get(generatedProductId).getRecordId();
            }
            if (productId == null) {
                log.addMessage("Nie mo\u017cna usun\u0105\u0107 dodatkowego kodu kreskowego |" + dr.getString("Code") + "| do towaru, pow\u00f3d: Nie ma produktu o extId: " + generatedProductId);
            } else {
                String extId = dr.getString("code");
                int prodId = IdentifierFactories.create().getIntValue(productId);
                // The code must be recorded in the product's change set; codes that exist only in
                // the database are not deleted here.
                updatedDefaultBarcode = importedRecords.get(generatedProductId).contains(extId);
                if (updatedDefaultBarcode) {
                    ArrayList params = new ArrayList<>();
                    params.add(NamedQueryParams.param("code", extId));
                    params.add(NamedQueryParams.param("prid", prodId));
                    NamedQueryParams.execute(connection, deleteBarcodeQuery(), params, "", false);
                    touchLastUpdate(productId, connection, false);
                    importedRecords.remove(extId);
                } else {
                    log.addMessage("Nie mo\u017cna usun\u0105\u0107 dodatkowego kodu kreskowego [" + dr.getString("Code") + "], dla towaru o extId [" + generatedProductId + "], brak takiego kodu!");
                }
            }
            // The transaction is committed on every path that reaches this line, including the two
            // logged cases.
            commitTransaction(connection);

        } catch (DbException e) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d przy usuwaniu dodatkowego kodu kreskowego przez silnik wymiany " + e.getMessage(), e);
        } catch (RecordException ce) {
            rollbackTransaction(connection);
            throw new ProcessException2("B\u0142\u0105d przy usuwaniu dodatkowego kodu kreskowego przez silnik wymiany " + ce.getMessage(), ce);
        } catch (DbCommitException e) {
            // DbCommitException comes from beginTransaction here, when no transaction was opened,
            // so there is nothing to roll back.
            throw new ProcessException2("B\u0142\u0105d przy usuwaniu dodatkowego kodu kreskowego przez silnik wymiany. Nie mo\u017cna otworzy\u0107 transakcji " + e.getMessage(), e);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Reads one product and adds references for the exchange. The group, unit, VAT rate and
     * package are each given by external id when that is non-empty, and otherwise as the full
     * record; the unit record is always added as UnitName. A manufacturer is added only by
     * external id, when one is set and has one. Every failure becomes DatabaseException.
     */
    public static DataRecord readProductsMapById(IdentifierFactory converter, ProductRef2 id, DbConnection3 connection, boolean close) throws DatabaseException {
        try {
            boolean withStock = false;
            boolean withPrices = false;
            boolean withBarcodes = false;
            boolean withLotStore = false;
            // withBarcodes false also makes readProductById leave the connection open, which the
            // reads below need.
            DataRecord dr = readProductById(converter, id, connection, withStock, null, null, withPrices, withBarcodes, null, withLotStore);
            DataMap dm = new DataMap();
            DataRecord pgDr = pl.com.galnolix.pos72db.ProductGroupDao.readProductGroupByProductId(converter, id, connection, false);
            String pgExtId = pgDr.getString("ExternalId");
            // A group with an external id is referenced as AsortymentId; otherwise the whole group
            // record goes into ProductGroup.
            if (pgExtId != null && pgExtId.length() > 0) {
                dm.put("AsortymentId", pgExtId);
            } else {
                dm.put("ProductGroup", pgDr);
            }
            if (dr.hasField("ManufacturerId") && dr.getValue("ManufacturerId") != null && !dr.getId("ManufacturerId").isNull()) {
                DataRecord manufacturerDr = ManufacturerDbAccess.readById(dr.getId("ManufacturerId"), false, connection, false);
                String manufacturerExtId = manufacturerDr.getString("ExternalId");
                if (manufacturerExtId != null && manufacturerExtId.length() > 0) {
                    dm.put("ManufacturerExtId", manufacturerExtId);
                }
            }
            // UnitName is added in both cases, and UnitExternalId only when the external id is
            // non-empty.
            DataRecord unitNameDr = pl.com.galnolix.pos72db.UnitNameDao.readById(dr.getId("UnitNameId"), connection, converter, false);
            String unitExtId = unitNameDr.getString("ExternalId");
            if (unitExtId != null && unitExtId.length() > 0) {
                dm.put("UnitExternalId", unitExtId);
            }
            dm.put("UnitName", unitNameDr);

            DataRecord vatRateDr = pl.com.galnolix.pos72db.VatRateDao.readById(dr.getId("VatRateId"), connection, converter, false);
            String vatRateExtId = vatRateDr.getString("ExternalId");
            if (vatRateExtId != null && vatRateExtId.length() > 0) {
                dm.put("VatRateExternalId", vatRateExtId);
            } else {
                dm.put("VatRate", vatRateDr);
            }

            // A package is read with this same method on the same open connection, so its own
            // group, unit, VAT rate and package are resolved too.
            ProductRef2 packageId = dr.getRef("PackageId");
            if (packageId != null && !packageId.isNull()) {
                // A package with its own package leads to further reads in the same way, one level
                // per package.
                DataRecord packageDr = readProductsMapById(converter, packageId, connection, false);
                String packageExtId = packageDr.getString("ExternalId");
                if (packageExtId != null && packageExtId.length() > 0) {
                    dm.put("PackageExternalId", packageExtId);
                } else {
                    dm.put("Package", packageDr);
                }
            }

            return RecordUtils.merge(dr, dm);
        } catch (Throwable ex) {
            throw new DatabaseException(ex.getLocalizedMessage(), ex);
        } finally {
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Returns a cursor over all products in groups assigned to this POS, in ProductId order, with
     * barcode name and price level, mapped by PosProductExportMapper.
     */
    static RecordCursor readProductsByQuery(DbConnection3 connection, int posId, IdentifierFactory idMapper) throws DbException {
        boolean withBarcode = true;
        ArrayList param = new ArrayList<>();
        param = NamedQueryParams.singleParams("Number", posId);
        PosProductExportMapper resMapper = new PosProductExportMapper(idMapper, withBarcode, connection);
        return NamedQueryParams.query(connection, buildProductGroupQuery(withBarcode) + " ORDER BY Product.ProductId", param, resMapper, true);
    }

    /**
     * Like readProductsByQuery, limited to products changed after changeDate or not yet exported
     * to this POS.
     */
    static RecordCursor readProductsChangedByQuery(DbConnection3 connection, DatePeriod changeDate, int posId, IdentifierFactory idMapper) throws DbException {
        boolean withBarcode = true;
        ArrayList param = new ArrayList<>();
        param = NamedQueryParams.singleParams("Number", posId);
        param.add(NamedQueryParams.param("LastUpdate", changeDate));
        PosProductExportMapper resMapper = new PosProductExportMapper(idMapper, withBarcode, connection);
        return NamedQueryParams.query(connection, buildProductExportQuery(withBarcode) + " ORDER BY Product.ProductId", param, resMapper, true);
    }

    /**
     * Returns the export rows of this POS whose products are no longer in any group assigned to
     * it.
     */
    static RecordCursor readUnexportedProductsByQuery(DbConnection3 connection, int posId, IdentifierFactory idMapper) throws DbException {
        boolean withBarcode = true;
        ArrayList param = new ArrayList<>();
        // The same POS number is bound under both names used by buildUnexportedProductQuery.
        param = NamedQueryParams.singleParams("Number2", posId);
        param.add(NamedQueryParams.param("Number3", posId));
        PosProductExportMapper resMapper = new PosProductExportMapper(idMapper, withBarcode, connection);
        return NamedQueryParams.query(connection, buildUnexportedProductQuery(withBarcode) + " ORDER BY Product.ProductId", param, resMapper, true);
    }

    /**
     * Reads only Price1 of one product; the result is null when querySingle finds no row.
     */
    private static DataRecord readPrice1ById(DbConnection3 connection, boolean close, int productId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT Price1\n");
        sql.append("FROM Product\n");
        sql.append("WHERE ProductId = :ProductId");

        ArrayList<QueryParam2> parameters = NamedQueryParams.singleParams("ProductId", productId);

        return NamedQueryParams.querySingle(connection, sql.toString(), parameters, (QueryOptions) null, close);
    }

    /**
     * Reads product rows selected by buildProductListBasicQueryPart and attaches the whole Barcode
     * table to the mapper as subtable BarcodeTable. Both cursors are opened with the connection
     * left open.
     */
    private static RecordCursor readBarcodesForProducts(ProductRef2[] toProducts, ProductRef2 storeId, IdentifierFactory converter, DbConnection3 connection, StockCache stockCache, boolean withStock, boolean withBarcodes, boolean withPrices) throws DbException {
        ArrayList param = NamedQueryParams.newParams();
        // dStoreId is always bound, because the basic product query always contains the stock
        // subquery.
        param.add(NamedQueryParams.param("dStoreId", converter.getIntValue(storeId)));
        boolean closeConnection = false;
        // Barcode rows are ordered by productId, like the product rows, and the mapper is given
        // productid as its key column.
        RecordCursor rsBarcodes = NamedQueryParams.query(connection, readBarcodeTableSql(), NamedQueryParams.newParams(), new BarcodeTableMapper(), closeConnection);
        ProductListMapper mapper = new ProductListMapper(stockCache, withStock);
        mapper.setKeyColumns(new String[]{"productid"});
        mapper.addSubTable("BarcodeTable", rsBarcodes);
        // The query builder gets withBarcodes in its withStock slot and withPrices in its restrict
        // slot, so these flags select its hideonpos and isActive filters.
        RecordCursor rs = NamedQueryParams.query(connection, buildProductListBasicQueryPart(PremiumRegistry.getDialect(), toProducts, withBarcodes, withPrices), param, mapper, closeConnection);
        return rs;

    }

    /**
     * Every barcode row in ProductId order, with the name and price level renamed to the column
     * names used in the full product reads.
     */
    private static String readBarcodeTableSql() {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(" ProductId, Code, Multiplier,IsDefault, ");
        sql.append(" ProductName as BarcodeProductName, PriceLevel as BarcodePriceLevel    ");
        sql.append(" FROM barcode order by productId   ");

        return sql.toString();
    }

    // Without group ids only products of active groups are read.
    private static String buildProductListBasicQueryPart(IdentifierFactory converter, ProductRef2[] toProdcuts, boolean withStock, boolean restrict) {

        // A non-empty array means its values are written into a P.GROUPID IN list; a null or empty
        // array reads every product of active groups.
        final boolean isGroup = (toProdcuts != null && toProdcuts.length > 0);
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT P.productid,P.Name,P.ProductType,");
        sql.append(" P.Price1,P.Price2,P.Price3,P.Price4,P.isPending,P.PricePurchaseNetto,");
        sql.append(" P.isPending,P.Indeks, P.UnitNameId, getDate() as ReadTime, P.VatRateId,");
        sql.append(" VR.IsActive as VRIsActivate,VR.Value,");
        sql.append(" UN.IsActive as UNIsActive, UN.Precission,UN.Name as UNName");
        // The stock subquery needs :dStoreId; rows with a null StoreId count towards every store.
        sql.append(", (select sum(Quantity) from Stock S where S.ProductId=P.ProductId and (S.StoreId=:dStoreId or S.StoreId is null)) as Quantity");

        sql.append("  FROM Product P");
        sql.append("  JOIN UnitName UN ON (P.UnitNameId = UN.UnitNameId)");
        sql.append("  JOIN VatRate VR ON (P.VatRateId = VR.VatRateId)");
        // The ProductGroup join is made only when no group ids are given, because only that case
        // tests ProductGroup.IsActive.
        if (!isGroup) {

            sql.append("  JOIN ProductGroup ON (P.GroupId=ProductGroup.GroupId)");
        }
        boolean runWhere = false;

        if (restrict) {
            sql.append("WHERE P.isActive=1 ");
            runWhere = true;
        }
        // The hideonpos = 0 test also leaves out products whose hideonpos is null.
        if (withStock) {
            if (runWhere) {
                sql.append("AND ");
            } else {
                sql.append(" WHERE ");
            }
            // runWhere records whether a WHERE has been written, so each later condition starts
            // with AND.
            sql.append(" P.hideonpos=0 ");
            runWhere = true;
        }

        // For group values 2 and 4 the filter becomes "P.GROUPID IN (2,4)"; a value that cannot be
        // converted is printed and skipped.
        if (isGroup) {
            for (int i = 0; i < toProdcuts.length; i++) {
                if (i == 0) {
                    if (runWhere) {
                        sql.append("AND ");
                    } else {
                        sql.append(" WHERE ");
                    }
                    sql.append(" P.GROUPID IN (");
                }
                try {
                    sql.append(converter.toInt(toProdcuts[i]));

                } catch (RecordException ex) {
                    ex.printStackTrace();
                }
                if (i != toProdcuts.length - 1) {
                    sql.append(",");
                } else {
                    sql.append(")");
                }
            }
        } else {
            // Without group ids, only products whose group is active are kept.
            if (runWhere) {
                sql.append("AND ");
            } else {
                sql.append(" WHERE ");
            }
            sql.append(" ProductGroup.IsActive = 1 ");
        }

        sql.append(" Order BY p.productid");
        return sql.toString();
    }

    /**
     * Reads basic product rows for the given product ids in batches of 75 and returns them keyed
     * by integer product id. The Barcode table is opened once as the mapper's subtable and shared
     * by all batches. A RecordException is printed and an empty map is returned.
     */
    static HashMap<Integer, DataRecord> readProductsMapByIds(ProductRef2[] toProducts, ProductRef2 storeId, IdentifierFactory converter, DbConnection3 connection, StockCache stockCache, boolean withStock, boolean withBarcodes, boolean close) throws DbException {
        RecordCursor rs = null;
        try {
            // For example, 160 ids give batches of 75, 75 and 10; an empty array gives no batch
            // and an empty map.
            final int BATCH_SIZE = 75;
            ArrayList<ProductRef2[]> toProductBatches = new ArrayList<>();
            ArrayList<ProductRef2> toProductList = new ArrayList<>();
            for (int i = 0; i < toProducts.length; i++) {
                toProductList.add(toProducts[i]);
                if (toProductList.size() == BATCH_SIZE) {
                    toProductBatches.add(toProductList.toArray(new ProductRef2[BATCH_SIZE]));
                    toProductList.clear();
                }
            }
            if (toProductList.size() > 0) {
                toProductBatches.add(toProductList.toArray(new ProductRef2[toProductList.size()]));
            }
            ArrayList param = NamedQueryParams.newParams();
            param.add(NamedQueryParams.param("dStoreId", converter.getIntValue(storeId)));
            boolean closeConnection = false;
            // The barcode cursor is opened once here, unlike readProductsInBatches, which opens it
            // again for each batch.
            RecordCursor rsBarcodes = NamedQueryParams.query(connection, readBarcodeTableSql(), NamedQueryParams.newParams(), new BarcodeTableMapper(), closeConnection);
            ProductListMapper mapper = new ProductListMapper(stockCache, withBarcodes);
            mapper.setKeyColumns(new String[]{"productid"});
            mapper.addSubTable("BarcodeTable", rsBarcodes);
            HashMap<Integer, DataRecord> productsMap = new HashMap<>();
            // Each batch replaces rs with its own cursor, reusing the same parameters and mapper.
            for (ProductRef2[] batch : toProductBatches) {
                rs = NamedQueryParams.query(connection, buildProductListBasicQuery(PremiumRegistry.getDialect(), batch), param, mapper, closeConnection);
                try {
                    while (rs.next()) {
                        DataRecord dr = rs.getRecord();
                        // A product read twice keeps only the record read last under its id.
                        productsMap.put(converter.getIntValue(dr.getRef("ProductId")), dr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return productsMap;
        } catch (RecordException ce) {
            // An empty map is returned for this failure, so callers cannot tell it apart from an
            // empty result.
            ce.printStackTrace();
            return new HashMap<>();
        } finally {
            if (rs != null) {
                rs.close();
            }
            if (close) {
                connection.close();
            }
        }
    }

    /**
     * Selects basic product data with unit, VAT rate and stock quantity for the given product ids,
     * which are written into the SQL text. For example, ids 3 and 9 give "WHERE P.ProductId IN
     * (3,9)". A value that cannot be converted is printed and skipped.
     */
    private static String buildProductListBasicQuery(IdentifierFactory converter, ProductRef2[] toProdcuts) {
        StringBuilder sql = new StringBuilder();
        sql.append("  SELECT P.productid,P.Name,P.ProductType, ");
        sql.append("  P.Price1,P.Price2,P.Price3,P.Price4,P.isPending,P.PricePurchaseNetto,  ");
        sql.append("  P.isPending,P.Indeks, P.UnitNameId, getDate() as ReadTime, P.VatRateId,  ");
        sql.append("  VR.IsActive as VRIsActivate,VR.Value,  ");
        sql.append("  UN.IsActive as UNIsActive, UN.Precission,UN.Name as UNName");
        sql.append(", (select sum(Quantity) from Stock S where S.ProductId=P.ProductId and (S.StoreId=:dStoreId or S.StoreId is null)) as Quantity");
        sql.append("  FROM Product P");
        sql.append("  JOIN UnitName UN ON (P.UnitNameId = UN.UnitNameId) ");
        sql.append("  JOIN VatRate VR ON (P.VatRateId = VR.VatRateId)    ");
        // An empty array leaves out the WHERE clause, so the query then reads every product.
        if (toProdcuts.length > 0) {
            for (int i = 0; i < toProdcuts.length; i++) {
                if (i == 0) {
                    sql.append(" WHERE P.ProductId IN (");
                }
                try {
                    sql.append(converter.toInt(toProdcuts[i]));

                } catch (RecordException ex) {
                    ex.printStackTrace();
                }
                if (i != toProdcuts.length - 1) {
                    sql.append(",");
                } else {
                    sql.append(")");
                }
            }
        }
        sql.append(" Order BY p.productid");
        return sql.toString();
    }

    /**
     * Returns a cursor of every ProductId, active or not, with the column mapped to its own name.
     * The caller's close flag is passed to the query.
     */
    public static RecordCursor readAllProductIds(DbConnection3 conn, IdentifierFactory idMapper, boolean close) throws DbException {
        ArrayList params = new ArrayList();
        String query = selectProductIdsQuery();
        RecordCursor rs = NamedQueryParams.query(conn, query, params, NamedQueryParams.columnMapping("ProductId", "ProductId"), close);
        return rs;
    }

    /**
     * No filter and no ordering, so rows come in whatever order the database returns them.
     */
    private static String selectProductIdsQuery() {
        return "Select ProductId FROM Product";
    }

    // Opens the transaction of an exchange write; a failure to open it is a DbCommitException, as the callers catch it.
    public static void beginTransaction(DbConnection3 connection) throws DbCommitException {
        try {
            pl.com.galnolix.pos72db.ProductDbLib.beginTransaction(connection);
        } catch (ConnectionException e) {
            throw new DbCommitException(e.getMessage(), e);
        }
    }
}
