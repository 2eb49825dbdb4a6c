/*
 * Builds the SQL text and bound-parameter lists used to read and write products in Towar and its
 * side tables KodDod, Powiazanie, IsTw, TowWartosc and Przydzial, plus the price schedule tables.
 * The selects share one wide column list and several LEFT OUTER JOINs, so one product comes back
 * as several rows. Those rows are kept together by ordering on Zmiana then TowId. The writers come
 * in pairs: one method returns SQL, the other returns an ArrayList of SqlParam whose count and
 * order must match its placeholders, and both choose insert or update by the same test. Warehouse
 * and cash-desk ids are written into the SQL text, while codes, ids and timestamps are bound
 * through ? placeholders. Two package-level helpers run their queries directly through
 * DbConnectionFactory on a connection the caller supplies.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;

import unnamed.DatabaseException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.QueryParam2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.DateUtils;
import unnamed.AmountFactory;

/**
 * Zapytania SQL i listy parametrów dla tabeli {@code Towar} oraz tabel
 * powiązanych: kody dodatkowe ({@code KODDOD}), {@code POWIAZANIE}
 * i wartości kategorii ({@code TowWartosc}).
 */
class ProductSqlBuilder {

    /**
     * Returns the wide product select with optional warehouse, cash-desk, type and activity
     * filters. The warehouse and cash-desk ids are inserted as literal text, so the returned SQL
     * has no placeholders and runs without parameters.
     */
    public static String buildFilteredProductSelect(String magazineId, String cashDeskId,
            boolean noWarehouse, boolean onlyTypeOne, boolean onlyActive, boolean filterByCashDesk) {
        // Each LEFT OUTER JOIN can multiply rows. For example, a product with two KODDOD rows and
        // three TOWWARTOSC rows comes back as six rows with the same T columns, and readers must
        // fold them back together by TTOWID.
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,"
                + "T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + "T.IleWZgrzewce as TILEWZGRZEWCE,T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, "
                + "POWIAZANIE.OPAKID as POPAKID,POWIAZANIE.TANDEM as TANDEM,IsTw.StanMag as ISTANMAG ,"
                + "K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE, K.KOLEJNOSC AS KKOLEJNOSC, "
                + "K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC ,getDate() AS readDate, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID";
        query += " LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID";
        // When filterByCashDesk is true, the IsTw stock row is joined but never limited to a
        // warehouse. When it is false, the IsTw.MagId condition is always added, so magazineId
        // must hold a usable id.
        if (filterByCashDesk) {
            // When noWarehouse is also true, nothing ties the query to the cash desk. If neither
            // onlyTypeOne nor onlyActive is set, no WHERE clause is added and every product is
            // returned.
            if (noWarehouse) {
                // The else-if lets onlyTypeOne win: with both flags true only T.TypTowaru = 1 is
                // applied, so inactive type-1 products are kept. The same pattern repeats in each
                // branch below.
                if (onlyTypeOne) {
                    query += " WHERE T.TypTowaru = 1 ";
                } else if (onlyActive) {
                    query += " WHERE Aktywny <> 0 ";
                }
            } else {
                // The inner JOIN on Przydzial keeps only products whose AsId is assigned to the
                // cash desk; it is chained after the outer joins. For example, cashDeskId "3"
                // gives " WHERE  Przydzial.KasaId=3".
                query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                        + " WHERE  Przydzial.KasaId=" + cashDeskId;
                if (onlyTypeOne) {
                    query += " And T.TypTowaru = 1 ";
                } else if (onlyActive) {
                    query += " And Aktywny <> 0 ";
                }
            }
        } else {
            if (noWarehouse) {
                // For example, magazineId "2" with noWarehouse true gives "WHERE IsTw.MagId=2" and
                // no Przydzial join. Because IsTw is filtered in the WHERE clause, products with
                // no IsTw row drop out despite the outer join.
                query += "  WHERE IsTw.MagId=" + magazineId;
            } else {
                query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                        + " WHERE IsTw.MagId=" + magazineId + " AND Przydzial.KasaId=" + cashDeskId;
            }
            // Both sub-branches have already opened a WHERE clause, so these conditions start with
            // And.
            if (onlyTypeOne) {
                query += " And T.TypTowaru = 1 ";
            } else if (onlyActive) {
                query += " And Aktywny <> 0 ";
            }
        }
        // All rows of one product share TowId and Zmiana, so ordering by Zmiana then TowId keeps
        // them next to each other and lists products from the oldest change to the newest.
        query += " Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Counts Towar rows, optionally only those assigned to the cash desk and only those with TowId
     * up to maxId. For example, noCashDesk true, limitById true and maxId 500 give "Select
     * count(T.TowId) From Towar T  Where T.TowId<=500".
     */
    public static String buildProductCountQuery(String cashDeskId, boolean noCashDesk, boolean limitById, int maxId) {
        String query = "Select count(T.TowId) From Towar T ";
        // maxId only takes effect when limitById is true, so any value may be passed when limiting
        // is off.
        if (noCashDesk) {
            if (limitById) {
                query += " Where T.TowId<=" + maxId;
            }
        } else {
            query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                    + " WHERE  Przydzial.KasaId=" + cashDeskId;
            if (limitById) {
                // In the cash-desk branch the WHERE clause already exists, so the id limit is
                // joined with And.
                query += " And T.TowId<=" + new Integer(maxId).toString();
            }
        }
        return query;
    }

    /**
     * Uses the same column list as the filtered select, but with no warehouse or cash-desk limit
     * and no IsTw join. ISTANMAG here is an uncorrelated subquery: the largest stanMag in the
     * whole istw table, the same value on every row.
     */
    public static String buildAllProductsSelect(boolean onlyTypeOne, boolean onlyActive) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,"
                + "T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,T.IleWZgrzewce as TILEWZGRZEWCE,"
                + "T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, POWIAZANIE.OPAKID as POPAKID,POWIAZANIE.TANDEM as TANDEM, "
                + "(select max(stanMag) from istw) as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE, K.KOLEJNOSC AS KKOLEJNOSC, "
                + "K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC ,getDate() AS readDate, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + " LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID "
                + " LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID";

        // Unlike buildFilteredProductSelect, both flags combine here: with both true the result is
        // "WHERE Aktywny <> 0 AND T.TypTowaru = 1".
        if (onlyTypeOne && onlyActive) {
            query += " WHERE Aktywny <> 0 AND T.TypTowaru = 1 ";
        } else if (onlyTypeOne) {
            query += " WHERE T.TypTowaru = 1 ";
        } else if (onlyActive) {
            query += " WHERE Aktywny <> 0 ";
        }
        query += " Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Returns active products in the given warehouse whose TowId is not above maxId; noCashDesk
     * decides whether the Przydzial assignment filter for cashDeskId is added. For example, maxId
     * 1200 appends " And T.TowId<=1200" after either WHERE.
     */
    public static String buildActiveProductsUpToIdSelect(String magazineId, String cashDeskId, boolean noCashDesk, Integer maxId) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,"
                + "T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + "getDate() AS readDate,T.IleWZgrzewce as TILEWZGRZEWCE,"
                + "T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, POWIAZANIE.OPAKID as POPAKID,POWIAZANIE.TANDEM as TANDEM,"
                + "IsTw.StanMag as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE, "
                + "K.KOLEJNOSC AS KKOLEJNOSC, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID"
                + " LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID";
        // Aktywny <> 0 is fixed in both branches, so inactive rows are never returned; with
        // noCashDesk the assignment join is skipped and only the warehouse and activity conditions
        // remain.
        if (noCashDesk) {
            query += "  WHERE Aktywny <> 0 AND IsTw.MagId=" + magazineId;
        } else {
            query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                    + " WHERE Aktywny <> 0 AND IsTw.MagId=" + magazineId + " AND Przydzial.KasaId=" + cashDeskId;
        }
        query += " And T.TowId<=" + maxId;
        query += " Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Mirrors buildActiveProductsUpToIdSelect for products with Aktywny = 0, without an id
     * ceiling, in the same warehouse and optional cash-desk scope.
     */
    public static String buildInactiveProductsSelect(String magazineId, String cashDeskId, boolean noCashDesk) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,"
                + "T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + " getDate() AS readDate,"
                + "T.IleWZgrzewce as TILEWZGRZEWCE,T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, "
                + "POWIAZANIE.OPAKID as POPAKID,POWIAZANIE.TANDEM as TANDEM,IsTw.StanMag as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE, "
                + "K.KOLEJNOSC AS KKOLEJNOSC, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID"
                + " LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID";
        if (noCashDesk) {
            query += "  WHERE Aktywny = 0 AND IsTw.MagId=" + magazineId;
        } else {
            query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                    + " WHERE Aktywny = 0 AND IsTw.MagId=" + magazineId + " AND Przydzial.KasaId=" + cashDeskId;
        }
        query += " Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Returns the ids of active products whose main code equals the single ? placeholder,
     * optionally limited to the cash desk. stringParameterList supplies a matching one-value
     * parameter list.
     */
    public static String buildProductIdByCodeQuery(Integer unusedId, String cashDeskId, boolean noCashDesk) {
        String query;
        if (noCashDesk) {
            query = "SELECT T.TowId FROM TOWAR T "
                    + " WHERE T.Kod=? AND Aktywny<>0";
        } else {
            query = "SELECT T.TowId FROM TOWAR T "
                    + "JOIN Przydzial ON Przydzial.AsId=T.AsId "
                    + " WHERE T.Kod=? AND Aktywny<>0 And Przydzial.KasaId=" + cashDeskId;
        }
        return query;
    }

    /**
     * Same lookup as buildProductIdByCodeQuery, but the code is matched against KodDod extra codes
     * and the owning product's id is returned. The inner join to Towar is what lets inactive
     * owners be excluded.
     */
    public static String buildProductIdByExtraCodeQuery(Integer unusedId, String cashDeskId, boolean noCashDesk) {
        String query;
        if (noCashDesk) {
            query = "SELECT KD.TowId FROM KodDod KD "
                    + "JOIN Towar T ON (KD.TowId = T.TowId)"
                    + " WHERE KD.Kod=? AND T.Aktywny<>0";
        } else {
            query = "SELECT KD.TowId FROM KodDod KD "
                    + "JOIN Towar T ON (KD.TowId = T.TowId) "
                    + "Join Przydzial On Przydzial.AsId=T.AsId "
                    + " WHERE KD.Kod=? AND T.Aktywny<>0 And Przydzial.KasaId=" + cashDeskId;
        }
        return query;
    }

    /**
     * Looks a code up in both T.Kod and KodDod.Kod through two ? placeholders, so the same code
     * must be bound at positions 1 and 2. A product with several matching joined rows returns its
     * TowId more than once.
     */
    public static String buildProductIdByCodeOrExtraQuery() {
        String query = "SELECT T.TowId FROM TOWAR T LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID "
                + "LEFT OUTER JOIN KODDOD ON T.TOWID=KodDod.TowID "
                + "  WHERE Aktywny <> 0 ";
        query += " AND (T.Kod=? OR KodDod.Kod=?) ";
        return query;
    }

    /**
     * Wraps one string as a STRING parameter tagged 1, matching queries whose only placeholder is
     * a code, such as buildProductIdByCodeQuery.
     */
    public static ArrayList<SqlParam> stringParameterList(String value) {
        ArrayList<SqlParam> list = new ArrayList<>();
        list.add(new SqlParam(ParamType.STRING, value, 1));
        return list;
    }

    /**
     * Chooses the save statement by whether the record's ProductId is empty. Empty means a
     * 46-column Insert that leaves TowId out of the column list; otherwise it is an Update of 17
     * columns with TowId as the 18th placeholder. buildSaveProductParams applies the same test, so
     * both must get the same record.
     */
    public static String buildSaveProductSql(DataRecord doRecord) {
        ProductRef2 productId = null;
        try {
            productId = doRecord.getId("ProductId");
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:saveObjectZapytanie] Błąd odczytu identyfikatora produktu", rx);
        }
        if (productId.isEmpty()) {
            // This column order sets the placeholder positions 1 to 46 that buildSaveProductParams
            // fills, so adding or moving a column needs the same change in that list.
            return "Insert Into Towar"
                    + "(AsId,JMId,Nazwa,Skrot,Kod,TypTowaru,Indeks1,Indeks2,Opis1,Opis2,Opis3,Opis4,"
                    + "TermWazn,Marza,HurtRabat,NocNarzut,OpcjaMarzy,OpcjaRabatu,OpcjaNarzutu,CenaEw,"
                    + "CenaDet,CenaHurt,CenaNoc,CenaDod,CenaOtwarta,"
                    + "PoziomCen,PrefPLU,Stawka,IleWZgrzewce,IleWCalosci,KodZgrzewki,Aktywny,Waga,Szerokosc,Wysokosc,Glebokosc,CKU,BlokDostawcow,"
                    + "BlokCenyZak,BlokCenSp,BlokZmian,Rezerwa1,Rezerwa2,Zmiana,NrDrukarki, SledzPartii) "
                    + "Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";
        } else {
            // Placeholders 1 to 17 are the SET columns in this order, and placeholder 18 is the
            // TowId of the row being updated.
            return "Update Towar set AsId = ?,JMId=?,Nazwa=?, Kod=?, TypTowaru=?, Indeks2=?, CenaDet=?,"
                    + " CenaHurt=?, CenaNoc=?, CenaDod=?,CenaOtwarta=?, Stawka=?, IleWZgrzewce=?, Zmiana=?, Opis4=?, NrDrukarki=?, SledzPartii =?  "
                    + "Where TowId=? ";
        }
    }

    /**
     * Variant for callers that supply the id themselves. When isNowy is false it returns a
     * 47-column Insert whose first column is TowId; when true it returns the same Update as
     * buildSaveProductSql. It pairs with buildSaveProductParamsWithId, which must get the same
     * flag value so the placeholder counts match.
     */
    public static String buildSaveProductStatement(Boolean isNowy) {
        if (!isNowy) {
            // Same columns as the insert in buildSaveProductSql, with TowId added at the front, so
            // every later placeholder moves up by one position.
            return "Insert Into Towar"
                    + "(TowId,AsId,JMId,Nazwa,Skrot,Kod,TypTowaru,Indeks1,Indeks2,Opis1,Opis2,Opis3,Opis4,"
                    + "TermWazn,Marza,HurtRabat,NocNarzut,OpcjaMarzy,OpcjaRabatu,OpcjaNarzutu,CenaEw,"
                    + "CenaDet,CenaHurt,CenaNoc,CenaDod,CenaOtwarta,"
                    + "PoziomCen,PrefPLU,Stawka,IleWZgrzewce,IleWCalosci,KodZgrzewki,Aktywny,Waga,Szerokosc,Wysokosc,Glebokosc,CKU,BlokDostawcow,"
                    + "BlokCenyZak,BlokCenSp,BlokZmian,Rezerwa1,Rezerwa2,Zmiana,NrDrukarki, SledzPartii) "
                    + "Values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?, ?)";
        } else {
            return "Update Towar set AsId = ?,JMId=?,Nazwa=?, Kod=?, TypTowaru=?, Indeks2=?, CenaDet=?,"
                    + " CenaHurt=?, CenaNoc=?, CenaDod=?,CenaOtwarta=?, Stawka=?, IleWZgrzewce=?, Zmiana=?, Opis4=?, NrDrukarki=?, SledzPartii=?  "
                    + "Where TowId=? ";
        }
    }

    /**
     * Returns a delete of every TowWartosc row of the product, using the local integer id from
     * idMapper. A product with an empty id, or one whose id cannot be read, gives an empty string
     * instead of SQL. For example, local id 42 gives "Delete from TowWartosc Where TowId=42".
     */
    public static String buildDeleteCategoryValuesSql(DataRecord doRecord, IdentifierFactory idMapper) {
        Integer localId = null;
        try {// tylko dla istniejącego produktu

            ProductRef2 productId = doRecord.getId("ProductId");
            if (productId.isEmpty()) {
                return new String("");
            } else {
                localId = idMapper.toLocalId(productId);
                return "Delete from TowWartosc Where TowId=" + localId.toString();
            }
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:deleteCatVal] Błąd odczytu identyfikatora produktu", rx);
            return new String("");
        }
    }

    /**
     * Produces the KodDod cleanup statement for a product's barcodes. It returns an empty string
     * when the id cannot be read, or, in the non-update branch, when the product id is empty.
     */
    public static String buildDeleteOldBarcodesSql(DataRecord doRecord, boolean isUpdate, IdentifierFactory idMapper) {
        ProductRef2 productId;
        try {
            productId = doRecord.getId("ProductId");
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:deleteOldBarCode] Bład odczytu identyfikatora produktu", rx);
            return new String("");
        }
        // With isUpdate true every KodDod row of the product is removed, whatever the barcode list
        // holds. For example, product id 42 gives "delete from KodDod where TowId = 42".
        if (isUpdate) {
            try {
                return "delete from KodDod where TowId = " + String.valueOf(idMapper.getIntValue(productId));
            } catch (RecordException rx) {
                PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:deleteOldBarCode] Bład podczas przygotowania listy kodów do usunięcia", rx);
                return new String("");
            }
        } else {
            if (productId.isEmpty()) {
                return new String("");
            } else {
                // The list starts with 0 so it is never empty. With nothing to keep the result is
                // "NOT IN(0)", which deletes every row of the product except one with KOLEJNOSC 0.
                String query = "DELETE FROM KODDOD WHERE KOLEJNOSC NOT IN(0";
                RecordList listGroup = null;
                DataRecord record = null;

                try {
                    listGroup = doRecord.getList("Barcodes");
                    String codeName = doRecord.getString("DefaultBarcode");
                    for (int i = 0; i < listGroup.size(); i++) {
                        record = (DataRecord) listGroup.get(i);
                        ProductRef2 barcodeId = record.getId("BarCodeId");

                        // Non-default barcodes that already have an id add their local ids to the
                        // NOT IN list, which is compared against KOLEJNOSC. For example, with
                        // default "590" and barcodes "590", "111" with id 7 and "222" without id,
                        // product 42 gives "DELETE FROM KODDOD WHERE KOLEJNOSC NOT IN(0,7) AND
                        // TowID= 42".
                        if (record.getString("code").compareTo(codeName) != 0 && !barcodeId.isEmpty()) {
                            query += ("," + String.valueOf(idMapper.getIntValue(barcodeId)));
                        }
                    }
                    query += (") AND TowID= " + String.valueOf(idMapper.getIntValue(productId)));
                    return query;
                } catch (RecordException rx) {
                    // A read failure anywhere in the list discards the partly built statement and
                    // returns an empty string, so no rows are deleted.
                    PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:deleteOldBarCode] Bład podczas przygotowania listy kodów do usunięcia", rx);
                    return new String("");
                }
            }
        }
    }

    /**
     * Turns a product record's fields into the bound values for the statement from
     * buildSaveProductSql. A new product gets 46 values in insert column order; an existing one
     * gets 18 values in update order, ending with the local TowId. Any RecordException, including
     * one from the barcode list or an id lookup, is rethrown as DatabaseException, so no partial
     * list is ever returned.
     */
    public static ArrayList<SqlParam> buildSaveProductParams(DataRecord dataRecord, IdentifierFactory idMapper) throws DatabaseException {
        ArrayList<SqlParam> list = new ArrayList<>();
        // Columns the record does not supply are written from these fixed defaults: empty strings,
        // zeros, and Aktywny 1 unless IsDeleted overrides it.
        Integer jmId = 0;
        Integer tandem = 0;
        String asId = "";
        String skrot = "";
        String kod = "";
        int Typ = 0;
        String indeks1 = "";
        String indeks2 = "";
        String opis1 = "";
        String opis2 = "";
        String opis3 = "";
        String opis4 = "";
        int TermWazn = 0;
        BigDecimal Marza = new BigDecimal(0);
        BigDecimal HurtRabat = new BigDecimal(0);
        BigDecimal NocNarzut = new BigDecimal(0);
        int OpcjaMarzy = 0;
        int OpcjaRabatu = 0;
        int OpcjaNarzutu = 0;
        BigDecimal CenaEw = BigDecimal.ZERO;
        BigDecimal CenaDet = BigDecimal.ZERO;
        BigDecimal CenaHurt = BigDecimal.ZERO;
        BigDecimal CenaNoc = BigDecimal.ZERO;
        BigDecimal CenaDod = BigDecimal.ZERO;
        int PoziomHurt = 0;
        int PrefPLU = 0;
        int ileWZgrzewce = 0;
        int ileWCalosci = 0;
        BigDecimal stawka = new BigDecimal(0);
        BigDecimal waga = new BigDecimal(0);
        String szerokosc = "";
        int aktywny = 1;
        Integer blokDostawcow = 0;
        Integer blokCenyZak = 0;
        Integer blokCenSp = 0;
        Integer blokZmian = 0;
        String rezerwa1 = "";
        int rezBlokDostawcow = 0;
        int rezBlokCenyZak = 0;
        int rezBlokCenSp = 0;
        int rezBlokZmian = 0;
        int warExt = 0;
        String wartosc1 = "";
        String wartosc2 = "";
        // Zmiana is stamped with the current time at the moment the list is built; the product
        // selects order their results by this column.
        Timestamp zmiana = new Timestamp(DateUtils.now().toDate().getTime());
        // If no barcode in the list equals DefaultBarcode, this default multiplier is the value
        // written to IleWZgrzewce.
        Amount MnoznikBarkodu = AmountFactory.DEFAULT;
        ProductRef2 productId = null;
        String Nazwa = null;
        Integer jmid = null;
        BigDecimal bdCenaEw = null;
        BigDecimal bdCenaDet = null;
        BigDecimal bdCenaHurt = null;
        BigDecimal bdCenaNoc = null;
        BigDecimal bdCenaDod = null;
        Integer poziomHurt = Integer.valueOf(0);
        Integer pluID = Integer.valueOf(0);
        Integer vatRateId = null;
        Integer dzial = null;
        DataRecord record = null;
        RecordList listGroup = null;
        String kodDefault = null;
        int nrDrukarki = 0;
        int isFuel = 0;
        try {
            productId = dataRecord.getId("ProductId");
            Nazwa = dataRecord.getString("Name");
            vatRateId = new Integer(idMapper.getIntValue(dataRecord.getRef("VatRateId")));

            jmid = new Integer(idMapper.getIntValue(dataRecord.getRef("UnitNameId")));
            dzial = new Integer(idMapper.getIntValue(dataRecord.getRef("ProductGroupId")));

            bdCenaEw = dataRecord.getDecimal("Price1Netto");
            bdCenaDet = dataRecord.getDecimal("Price2Netto");
            bdCenaHurt = dataRecord.getDecimal("Price3Netto");
            bdCenaNoc = dataRecord.getDecimal("Price4Netto");
            bdCenaDod = dataRecord.getDecimal("PricePurchase");
            Typ = dataRecord.getInteger("Type");
            kod = dataRecord.getString("PKWIU");
            poziomHurt = dataRecord.getInteger("PriceModifyLevel");
            nrDrukarki = dataRecord.getInteger("KitchenPrinterNumber");
            // The SledzPartii column receives 2 for fuel products and 0 for all others.
            if (dataRecord.getBoolean("IsFuel")) {
                isFuel = 2;
            }
            kodDefault = dataRecord.getString("DefaultBarcode");
            listGroup = dataRecord.getList("Barcodes");

            // Stops at the first barcode whose code equals DefaultBarcode and takes its
            // Multiplier; later barcodes with the same code are ignored.
            for (int i = 0; i < listGroup.size(); i++) {
                record = (DataRecord) listGroup.get(i);
                String codeName = record.getString("code");
                Amount mnoznik = AmountFactory.of(record.getDecimal("Multiplier"));

                if (codeName.compareTo(kodDefault) == 0) {
                    MnoznikBarkodu = mnoznik;
                    break;
                }
            }
            String code = kodDefault;
            BigDecimal mnoznikBarkodu = MnoznikBarkodu.toBigDecimal();

            // Opis4 is a string of flags, each added only when its key exists and is set, always
            // in the order QR, WR, AR. For example, quantity required, weight not required and
            // CustomerAge 18 give "@QR@AR18"; age 5 gives "@AR05"; an age of 0 or below adds
            // nothing.
            if (dataRecord.has("IsQuantityRequired")) {
                if (dataRecord.getBoolean("IsQuantityRequired")) {
                    opis4 += "@QR";
                }
            }
            if (dataRecord.has("IsWeightRequired")) {
                if (dataRecord.getBoolean("IsWeightRequired")) {
                    opis4 += "@WR";
                }
            }
            if (dataRecord.has("CustomerAge")) {
                int wyborWieku = dataRecord.getInteger("CustomerAge");
                if (wyborWieku > 0) {
                    opis4 += String.format("@AR%02d", wyborWieku);
                }
            }
            // IsDeleted true writes Aktywny 0, which is the value the inactive-product select
            // looks for.
            aktywny = dataRecord.getBoolean("IsDeleted") ? 0 : 1;
            // In the insert, PricePurchase fills CenaEw, Price1Netto fills CenaDet, Price2Netto
            // fills CenaHurt, Price3Netto fills CenaNoc, Price4Netto fills CenaDod, and
            // PriceModifyLevel fills CenaOtwarta. DefaultBarcode becomes T.Kod and the PKWIU
            // string goes to Indeks2.
            if (productId.isEmpty()) {
                list.add(new SqlParam(ParamType.INTEGER, dzial, 1));  //T.AsId                  
                list.add(new SqlParam(ParamType.INTEGER, jmid, 2));  //T.JMId                  
                list.add(new SqlParam(ParamType.STRING, Nazwa, 3));  //T.Nazwa                 
                list.add(new SqlParam(ParamType.STRING, skrot, 4));  //T.Skrot                 
                list.add(new SqlParam(ParamType.STRING, code, 5));  //T.Kod                   
                list.add(new SqlParam(ParamType.INTEGER, Typ, 6));  //T.TypTowaru             
                list.add(new SqlParam(ParamType.STRING, indeks1, 7));  //T.Indeks1
                list.add(new SqlParam(ParamType.STRING, kod, 8));  //T.Indeks2 //PKWIU              
                list.add(new SqlParam(ParamType.STRING, opis1, 9));  //T.Opis1                 
                list.add(new SqlParam(ParamType.STRING, opis2, 10));  //T.Opis2                 
                list.add(new SqlParam(ParamType.STRING, opis3, 11));  //T.Opis3                 
                list.add(new SqlParam(ParamType.STRING, opis4, 12));  //T.Opis4                 
                list.add(new SqlParam(ParamType.INTEGER, TermWazn, 13));  //T.TermWazn              
                list.add(new SqlParam(ParamType.NUMBER, Marza, 14));  //T.Marza                 
                list.add(new SqlParam(ParamType.NUMBER, HurtRabat, 15));  //T.HurtRabat             
                list.add(new SqlParam(ParamType.NUMBER, NocNarzut, 16));  //T.NocNarzut             
                list.add(new SqlParam(ParamType.INTEGER, OpcjaMarzy, 17));  //T.OpcjaMarzy            
                list.add(new SqlParam(ParamType.INTEGER, OpcjaRabatu, 18));  //T.OpcjaRabatu           
                list.add(new SqlParam(ParamType.INTEGER, OpcjaNarzutu, 19));  //T.OpcjaNarzutu          
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDod, 20));  //T.CenaEw                
                list.add(new SqlParam(ParamType.NUMBER, bdCenaEw, 21));  //T.CenaDet               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDet, 22));  //T.CenaHurt              
                list.add(new SqlParam(ParamType.NUMBER, bdCenaHurt, 23));  //T.CenaNoc               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaNoc, 24));  //T.CenaDod               
                list.add(new SqlParam(ParamType.INTEGER, poziomHurt, 25));  //T.CenaOtwarta           
                list.add(new SqlParam(ParamType.INTEGER, pluID, 26));  //T.PoziomCen             
                list.add(new SqlParam(ParamType.INTEGER, ileWCalosci, 27));  //T.PrefPLU               
                list.add(new SqlParam(ParamType.INTEGER, vatRateId, 28));  //T.Stawka                
                list.add(new SqlParam(ParamType.NUMBER, mnoznikBarkodu, 29));  //T.IleWZgrzewce          
                list.add(new SqlParam(ParamType.NUMBER, waga, 30));  //T.IleWCalosci           
                list.add(new SqlParam(ParamType.STRING, szerokosc, 31));  //T.KodZgrzewki           
                list.add(new SqlParam(ParamType.INTEGER, aktywny, 32));  //T.Aktywny               
                list.add(new SqlParam(ParamType.INTEGER, blokDostawcow, 33));  //T.Waga                  
                list.add(new SqlParam(ParamType.INTEGER, blokCenyZak, 34));  //T.Szerokosc             
                list.add(new SqlParam(ParamType.INTEGER, blokCenSp, 35));  //T.Wysokosc              
                list.add(new SqlParam(ParamType.INTEGER, blokZmian, 36));  //T.Glebokosc             
                list.add(new SqlParam(ParamType.STRING, rezerwa1, 37));  //T.CKU                   
                list.add(new SqlParam(ParamType.INTEGER, rezBlokDostawcow, 38));  //T.BlokDostawcow         
                list.add(new SqlParam(ParamType.INTEGER, rezBlokCenyZak, 39));  //T.BlokCenyZak           
                list.add(new SqlParam(ParamType.INTEGER, rezBlokCenSp, 40));  //T.BlokCenSp             
                list.add(new SqlParam(ParamType.INTEGER, rezBlokZmian, 41));  //T.BlokZmian             
                list.add(new SqlParam(ParamType.STRING, wartosc1, 42));  //T.Rezerwa1              
                list.add(new SqlParam(ParamType.STRING, wartosc2, 43));  //T.Rezerwa2              
                list.add(new SqlParam(ParamType.DATE_TIME, zmiana, 44));  //T.Zmiana
                list.add(new SqlParam(ParamType.INTEGER, nrDrukarki, 45));  //T.NrDrukarki
                list.add(new SqlParam(ParamType.INTEGER, isFuel, 46));  //T.SledzPartii
            } else {
                list.add(new SqlParam(ParamType.INTEGER, dzial, 1));  //T.AsId                  
                list.add(new SqlParam(ParamType.INTEGER, jmid, 2));  //T.JMId                  
                list.add(new SqlParam(ParamType.STRING, Nazwa, 3));  //T.Nazwa                 
                list.add(new SqlParam(ParamType.STRING, code, 4));  //T.Kod                   
                list.add(new SqlParam(ParamType.INTEGER, Typ, 5));  //T.TypTowaru             
                list.add(new SqlParam(ParamType.STRING, kod, 6));  //T.Indeks2 //PKWIU
                list.add(new SqlParam(ParamType.NUMBER, bdCenaEw, 7));  //T.CenaDet               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDet, 8));  //T.CenaHurt              
                list.add(new SqlParam(ParamType.NUMBER, bdCenaHurt, 9));  //T.CenaNoc               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaNoc, 10));  //T.CenaDod               
                list.add(new SqlParam(ParamType.INTEGER, poziomHurt, 11));  //T.CenaOtwarta           
                list.add(new SqlParam(ParamType.INTEGER, vatRateId, 12));  //T.Stawka                
                list.add(new SqlParam(ParamType.NUMBER, mnoznikBarkodu, 13));  //T.IleWZgrzewce  
                list.add(new SqlParam(ParamType.DATE_TIME, zmiana, 14));  //T.Zmiana
                list.add(new SqlParam(ParamType.STRING, opis4, 15));
                list.add(new SqlParam(ParamType.INTEGER, nrDrukarki, 16));  //T.NrDrukarki
                list.add(new SqlParam(ParamType.INTEGER, isFuel, 17));
                list.add(new SqlParam(ParamType.STRING, new Integer(idMapper.getIntValue(productId)).toString(), 18));
            }
        } catch (RecordException rx) {
            throw new DatabaseException("[TPcmProduct:saveObjectLista] Błąd podczas przygotowywania danych do zapisu produktu do bazy", rx);
        }
        return list;
    }

    /**
     * Same gathering as buildSaveProductParams, but the shape follows isNew rather than the
     * ProductId. isNew false gives 47 values for the insert from buildSaveProductStatement, with
     * the mapped local id first; isNew true gives the 18 update values. The flag must match the
     * one passed to buildSaveProductStatement.
     */
    public static ArrayList<SqlParam> buildSaveProductParamsWithId(DataRecord dataRecord, Boolean isNew, IdentifierFactory idMapper) throws DatabaseException {
        ArrayList<SqlParam> list = new ArrayList<>();
        Integer jmId = 0;
        Integer tandem = 0;
        String asId = "";
        String skrot = "";
        String kod = "";
        int Typ = 0;
        String indeks1 = "";
        String indeks2 = "";
        String opis1 = "";
        String opis2 = "";
        String opis3 = "";
        String opis4 = "";
        int TermWazn = 0;
        BigDecimal Marza = new BigDecimal(0);
        BigDecimal HurtRabat = new BigDecimal(0);
        BigDecimal NocNarzut = new BigDecimal(0);
        int OpcjaMarzy = 0;
        int OpcjaRabatu = 0;
        int OpcjaNarzutu = 0;
        BigDecimal CenaEw = BigDecimal.ZERO;
        BigDecimal CenaDet = BigDecimal.ZERO;
        BigDecimal CenaHurt = BigDecimal.ZERO;
        BigDecimal CenaNoc = BigDecimal.ZERO;
        BigDecimal CenaDod = BigDecimal.ZERO;
        int PoziomHurt = 0;
        int PrefPLU = 0;
        int ileWZgrzewce = 0;
        int ileWCalosci = 0;
        BigDecimal stawka = new BigDecimal(0);
        BigDecimal waga = new BigDecimal(0);
        String szerokosc = "";
        int aktywny = 1;
        Integer blokDostawcow = 0;
        Integer blokCenyZak = 0;
        Integer blokCenSp = 0;
        Integer blokZmian = 0;
        String rezerwa1 = "";
        int rezBlokDostawcow = 0;
        int rezBlokCenyZak = 0;
        int rezBlokCenSp = 0;
        int rezBlokZmian = 0;
        int warExt = 0;
        String wartosc1 = "";
        String wartosc2 = "";
        Timestamp zmiana = new Timestamp(DateUtils.now().toDate().getTime());
        Amount MnoznikBarkodu = AmountFactory.DEFAULT;
        ProductRef2 productId = null;
        String Nazwa = null;
        Integer jmid = null;
        BigDecimal bdCenaEw = null;
        BigDecimal bdCenaDet = null;
        BigDecimal bdCenaHurt = null;
        BigDecimal bdCenaNoc = null;
        BigDecimal bdCenaDod = null;
        Integer poziomHurt = Integer.valueOf(0);
        Integer pluID = Integer.valueOf(0);
        Integer vatRateId = null;
        Integer dzial = null;
        DataRecord record = null;
        RecordList listGroup = null;
        String kodDefault = null;

        int nrDrukarki = 0;
        int isFuel = 0;
        try {

            productId = dataRecord.getId("ProductId");
            Nazwa = dataRecord.getString("Name");
            vatRateId = new Integer(idMapper.getIntValue(dataRecord.getRef("VatRateId")));

            jmid = new Integer(idMapper.getIntValue(dataRecord.getRef("UnitNameId")));
            dzial = new Integer(idMapper.getIntValue(dataRecord.getRef("ProductGroupId")));

            bdCenaEw = dataRecord.getDecimal("Price1Netto");
            bdCenaDet = dataRecord.getDecimal("Price2Netto");
            bdCenaHurt = dataRecord.getDecimal("Price3Netto");
            bdCenaNoc = dataRecord.getDecimal("Price4Netto");
            bdCenaDod = dataRecord.getDecimal("PricePurchase");
            Typ = dataRecord.getInteger("Type");
            kod = dataRecord.getString("PKWIU");
            poziomHurt = dataRecord.getInteger("PriceModifyLevel");

            kodDefault = dataRecord.getString("DefaultBarcode");
            nrDrukarki = dataRecord.getInteger("KitchenPrinterNumber");

            if (dataRecord.getBoolean("IsFuel")) {
                isFuel = 2;
            }
            listGroup = dataRecord.getList("Barcodes");

            for (int i = 0; i < listGroup.size(); i++) {
                record = (DataRecord) listGroup.get(i);
                String codeName = record.getString("code");
                Amount mnoznik = AmountFactory.of(record.getDecimal("Multiplier"));

                if (codeName.compareTo(kodDefault) == 0) {
                    MnoznikBarkodu = mnoznik;
                    break;
                }
            }
            String code = kodDefault;
            BigDecimal mnoznikBarkodu = MnoznikBarkodu.toBigDecimal();

            if (dataRecord.has("IsQuantityRequired")) {
                if (dataRecord.getBoolean("IsQuantityRequired")) {
                    opis4 += "@QR";
                }
            }
            if (dataRecord.has("IsWeightRequired")) {
                if (dataRecord.getBoolean("IsWeightRequired")) {
                    opis4 += "@WR";
                }
            }
            if (dataRecord.has("CustomerAge")) {
                int wyborWieku = dataRecord.getInteger("CustomerAge");
                if (wyborWieku > 0) {
                    opis4 += String.format("@AR%02d", wyborWieku);
                }
            }
            aktywny = dataRecord.getBoolean("IsDeleted") ? 0 : 1;

            // Every insert value here sits one position later than in buildSaveProductParams,
            // because TowId takes position 1; for example, Aktywny is 33 here and 32 there.
            if (!isNew) {
                list.add(new SqlParam(ParamType.INTEGER, new Integer(idMapper.getIntValue(productId)), 1));  //T.TOWID                  
                list.add(new SqlParam(ParamType.INTEGER, dzial, 2));  //T.AsId                  
                list.add(new SqlParam(ParamType.INTEGER, jmid, 3));  //T.JMId                  
                list.add(new SqlParam(ParamType.STRING, Nazwa, 4));  //T.Nazwa                 
                list.add(new SqlParam(ParamType.STRING, skrot, 5));  //T.Skrot                 
                list.add(new SqlParam(ParamType.STRING, code, 6));  //T.Kod                   
                list.add(new SqlParam(ParamType.INTEGER, Typ, 7));  //T.TypTowaru             
                list.add(new SqlParam(ParamType.STRING, indeks1, 8));  //T.Indeks1
                list.add(new SqlParam(ParamType.STRING, kod, 9));  //T.Indeks2 //PKWIU              
                list.add(new SqlParam(ParamType.STRING, opis1, 10));  //T.Opis1                 
                list.add(new SqlParam(ParamType.STRING, opis2, 11));  //T.Opis2                 
                list.add(new SqlParam(ParamType.STRING, opis3, 12));  //T.Opis3                 
                list.add(new SqlParam(ParamType.STRING, opis4, 13));  //T.Opis4                 
                list.add(new SqlParam(ParamType.INTEGER, TermWazn, 14));  //T.TermWazn              
                list.add(new SqlParam(ParamType.NUMBER, Marza, 15));  //T.Marza                 
                list.add(new SqlParam(ParamType.NUMBER, HurtRabat, 16));  //T.HurtRabat             
                list.add(new SqlParam(ParamType.NUMBER, NocNarzut, 17));  //T.NocNarzut             
                list.add(new SqlParam(ParamType.INTEGER, OpcjaMarzy, 18));  //T.OpcjaMarzy            
                list.add(new SqlParam(ParamType.INTEGER, OpcjaRabatu, 19));  //T.OpcjaRabatu           
                list.add(new SqlParam(ParamType.INTEGER, OpcjaNarzutu, 20));  //T.OpcjaNarzutu          
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDod, 21));  //T.CenaEw                
                list.add(new SqlParam(ParamType.NUMBER, bdCenaEw, 22));  //T.CenaDet               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDet, 23));  //T.CenaHurt              
                list.add(new SqlParam(ParamType.NUMBER, bdCenaHurt, 24));  //T.CenaNoc               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaNoc, 25));  //T.CenaDod               
                list.add(new SqlParam(ParamType.INTEGER, poziomHurt, 26));  //T.CenaOtwarta           
                list.add(new SqlParam(ParamType.INTEGER, pluID, 27));  //T.PoziomCen             
                list.add(new SqlParam(ParamType.INTEGER, ileWCalosci, 28));  //T.PrefPLU               
                list.add(new SqlParam(ParamType.INTEGER, vatRateId, 29));  //T.Stawka                
                list.add(new SqlParam(ParamType.NUMBER, mnoznikBarkodu, 30));  //T.IleWZgrzewce          
                list.add(new SqlParam(ParamType.NUMBER, waga, 31));  //T.IleWCalosci           
                list.add(new SqlParam(ParamType.STRING, szerokosc, 32));  //T.KodZgrzewki           
                list.add(new SqlParam(ParamType.INTEGER, aktywny, 33));  //T.Aktywny               
                list.add(new SqlParam(ParamType.INTEGER, blokDostawcow, 34));  //T.Waga                  
                list.add(new SqlParam(ParamType.INTEGER, blokCenyZak, 35));  //T.Szerokosc             
                list.add(new SqlParam(ParamType.INTEGER, blokCenSp, 36));  //T.Wysokosc              
                list.add(new SqlParam(ParamType.INTEGER, blokZmian, 37));  //T.Glebokosc             
                list.add(new SqlParam(ParamType.STRING, rezerwa1, 38));  //T.CKU                   
                list.add(new SqlParam(ParamType.INTEGER, rezBlokDostawcow, 39));  //T.BlokDostawcow         
                list.add(new SqlParam(ParamType.INTEGER, rezBlokCenyZak, 40));  //T.BlokCenyZak           
                list.add(new SqlParam(ParamType.INTEGER, rezBlokCenSp, 41));  //T.BlokCenSp             
                list.add(new SqlParam(ParamType.INTEGER, rezBlokZmian, 42));  //T.BlokZmian             
                list.add(new SqlParam(ParamType.STRING, wartosc1, 43));  //T.Rezerwa1              
                list.add(new SqlParam(ParamType.STRING, wartosc2, 44));  //T.Rezerwa2              
                list.add(new SqlParam(ParamType.DATE_TIME, zmiana, 45));  //T.Zmiana
                list.add(new SqlParam(ParamType.INTEGER, nrDrukarki, 46));  //T.NrDrukarki
                list.add(new SqlParam(ParamType.INTEGER, isFuel, 47));
            } else {
                list.add(new SqlParam(ParamType.INTEGER, dzial, 1));  //T.AsId                  
                list.add(new SqlParam(ParamType.INTEGER, jmid, 2));  //T.JMId                  
                list.add(new SqlParam(ParamType.STRING, Nazwa, 3));  //T.Nazwa                 
                list.add(new SqlParam(ParamType.STRING, code, 4));  //T.Kod                   
                list.add(new SqlParam(ParamType.INTEGER, Typ, 5));  //T.TypTowaru             
                list.add(new SqlParam(ParamType.STRING, kod, 6));  //T.Indeks2 //PKWIU
                list.add(new SqlParam(ParamType.NUMBER, bdCenaEw, 7));  //T.CenaDet               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaDet, 8));  //T.CenaHurt              
                list.add(new SqlParam(ParamType.NUMBER, bdCenaHurt, 9));  //T.CenaNoc               
                list.add(new SqlParam(ParamType.NUMBER, bdCenaNoc, 10));  //T.CenaDod               
                list.add(new SqlParam(ParamType.INTEGER, poziomHurt, 11));  //T.CenaOtwarta           
                list.add(new SqlParam(ParamType.INTEGER, vatRateId, 12));  //T.Stawka                
                list.add(new SqlParam(ParamType.NUMBER, mnoznikBarkodu, 13));  //T.IleWZgrzewce  
                list.add(new SqlParam(ParamType.DATE_TIME, zmiana, 14));  //T.Zmiana
                list.add(new SqlParam(ParamType.STRING, opis4, 15));
                list.add(new SqlParam(ParamType.INTEGER, nrDrukarki, 16));
                list.add(new SqlParam(ParamType.INTEGER, isFuel, 17));
                // Unlike buildSaveProductParams, the WHERE id is bound here as an INTEGER.
                list.add(new SqlParam(ParamType.INTEGER, idMapper.getIntValue(productId), 18));
            }
        } catch (RecordException rx) {
            throw new DatabaseException("[TPcmProduct:saveObjectListaWithId] Błąd podczas przygotowywania danych do zapisu produktu do bazy", rx);
        }
        return list;
    }

    /**
     * Updates one extra-code row, found by TowId and its Kolejnosc. Its seven placeholders are
     * five new values, then TowId and the Kolejnosc that locates the row.
     */
    public static String buildUpdateKodDodSql() {
        return "Update KodDod set kod=?,IleWKodzie=?, Kolejnosc=?, PoziomCen=?, Skrot=? "
                + "Where TowId=? And Kolejnosc=?";
    }

    /**
     * Inserts one extra code. The seven placeholders follow the listed column order, starting with
     * the owning TowId.
     */
    public static String buildInsertKodDodSql() {
        return "Insert Into KodDod(TowId,Kolejnosc,Skrot,Kod,PoziomCen,PrefPLU,IleWKodzie) "
                + "VALUES (?,?,?,?,?,?,?)";
    }

    /**
     * Collects one SqlParam for each non-default barcode to insert: all of them when applyAll is
     * true, otherwise only those without a BarCodeId yet. Each entry carries a name, the
     * multiplier as an int, the code and the price level.
     */
    public static ArrayList<SqlParam> buildInsertBarcodeParams(DataRecord record, boolean applyAll) {
        ArrayList<SqlParam> list = new ArrayList<>();
        DataRecord barcodeRecord;
        RecordList listGroup = null;
        String kodDefault = null;
        String kod = null;
        ProductRef2 idBarCode = null;
        String nazwa = null;
        int kolejnosc = 0;
        Integer poziom = Integer.valueOf(0);
        Amount mnoznik;
        try {
            nazwa = record.getString("Name");

            listGroup = record.getList("Barcodes");
            kodDefault = record.getString("DefaultBarcode");

            for (int i = 0; i < listGroup.size(); i++) { // wszystkie barcody
                barcodeRecord = (DataRecord) listGroup.get(i);
                idBarCode = barcodeRecord.getId("BarCodeId");
                kod = barcodeRecord.getString("code");
                mnoznik = AmountFactory.of(barcodeRecord.getDecimal("Multiplier"));
                // The price level defaults to 1 when the barcode has no PriceLevel key.
                poziom = Integer.valueOf(1);

                if (barcodeRecord.has("PriceLevel")) {
                    poziom = barcodeRecord.getInteger("PriceLevel");
                }
                String nazwaKod = "";
                if (barcodeRecord.has("ProductName")) {
                    nazwaKod = barcodeRecord.getString("ProductName");
                }
                // A non-empty per-barcode ProductName replaces nazwa and stays in effect for later
                // barcodes that have no name of their own. For example, barcodes A (no name), B
                // ("Cola") and C (no name) get the product Name, "Cola" and "Cola".
                if (nazwaKod.length() > 0) {
                    nazwa = nazwaKod;
                }
                kolejnosc += 1;
                // The default barcode is skipped here because the save builders write it into
                // T.Kod of the Towar row.
                if (kod.compareTo(kodDefault) != 0) {
                    if (applyAll || idBarCode.isEmpty()) {
                        list.add(new SqlParam(nazwa, mnoznik.intValue(), kod, poziom));
                    }
                }
            }
        } catch (RecordException rx) {
            // On a read failure the entries already added are kept and returned; the error is only
            // logged.
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:saveInsertBarCodeLista]", rx);
        }
        return list;
    }

    /**
     * Collects update entries for barcodes that already have an id. With applyAll true it returns
     * an empty list at once, while buildInsertBarcodeParams with applyAll includes every
     * non-default barcode.
     */
    public static ArrayList<SqlParam> buildUpdateBarcodeParams(DataRecord record, boolean applyAll, IdentifierFactory idMapper) {
        ArrayList<SqlParam> list = new ArrayList<>();
        if (applyAll) {
            return list;
        }
        DataRecord bRecord;
        RecordList listGroup = null;
        String kodDefault = null;
        String kod = null;
        ProductRef2 idBarCode = null;
        Integer idBarCodeInt = null;
        Amount mnoznik;
        // kolejnosc counts only the barcodes that produce an entry, starting at 1. For example,
        // default, A with id, B without id and C with id give A sequence 1 and C sequence 2.
        int kolejnosc = 1;
        Integer poziom = Integer.valueOf(0);
        try {
            kodDefault = record.getString("DefaultBarcode");
            listGroup = record.getList("Barcodes");
            for (int i = 0; i < listGroup.size(); i++) {
                bRecord = (DataRecord) listGroup.get(i);
                kod = bRecord.getString("code");
                idBarCode = bRecord.getId("BarCodeId");
                mnoznik = AmountFactory.of(bRecord.getDecimal("Multiplier"));
                poziom = Integer.valueOf(1);

                if (bRecord.has("PriceLevel")) {
                    poziom = bRecord.getInteger("PriceLevel");
                }
                String nazwaKod = "";
                // Unlike the insert builder, a ProductName here applies only to its own barcode; a
                // barcode without the key passes an empty string.
                if (bRecord.has("ProductName")) {
                    nazwaKod = bRecord.getString("ProductName");
                }

                if (kod.compareTo(kodDefault) != 0) {
                    if (!idBarCode.isEmpty())
                    {
                        // The BarCodeId is turned into its local integer id, which the entry
                        // carries after the sequence number.
                        idBarCodeInt = idMapper.toLocalId(idBarCode);
                        list.add(new SqlParam(kod, mnoznik.intValue(), Integer.valueOf(kolejnosc), idBarCodeInt, poziom, nazwaKod));
                        kolejnosc++;
                    }
                }
            }
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:saveUpdateBarCodeLista] Bład podczas przygotowania listy kodów", rx);
        }
        return list;
    }

    /**
     * Inserts one category value row, with TowId, ParId and Wartosc in that placeholder order.
     */
    public static String buildInsertTowWartoscSql() {
        return "INSERT INTO TowWartosc(TowId,ParId,Wartosc) "
                + "Values(?,?,?)";
    }

    /**
     * Builds one entry per item of Categories. Each entry holds the local id of Cat as a string
     * and the first element of the CatVal id's integer array. A read failure is logged and the
     * entries gathered so far are returned.
     */
    public static ArrayList<SqlParam> buildCategoryParams(DataRecord record, IdentifierFactory idMapper) {
        ArrayList<SqlParam> list = new ArrayList<>();

        RecordList listGroup = null;
        DataRecord bRecord = null;
        ProductRef2 idCatVal = null;
        Integer powiazanie = null;
        ProductRef2 idCat = null;
        Integer localIdCat = null;
        String val = null;
        try {
            listGroup = record.getList("Categories"); //Lista cechy
            for (int i = 0; i < listGroup.size(); i++) {
                bRecord = (DataRecord) listGroup.get(i);
                idCatVal = bRecord.getId("CatVal");
                powiazanie = new Integer(idMapper.getIntArrayValue(idCatVal)[0]);
                idCat = bRecord.getId("Cat");
                localIdCat = new Integer(idMapper.toLocalId(idCat));
                val = localIdCat.toString();
                list.add(new SqlParam(ParamType.STRING, val, powiazanie));
            }
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:saveCategoryObjectLista] Błąd podczas przygotowania listy kategorii", rx);
        }
        return list;
    }

    /**
     * Sets Aktywny and Zmiana for one product; the three placeholders are Aktywny, Zmiana and then
     * TowId.
     */
    public static String buildUpdateActiveSql() {
        return "UPDATE TOWAR SET AKTYWNY=?, Zmiana=? WHERE TOWID=? ";
    }

    /**
     * Fills the three placeholders of buildUpdateActiveSql with Aktywny 0, the current time and
     * the local id as a string, so this pair can only deactivate. For example, id 42 binds 0, the
     * current time and "42".
     */
    public static ArrayList<SqlParam> buildActiveUpdateParams(Integer localId) {
        ArrayList<SqlParam> list = new ArrayList<>();
        Integer active = Integer.valueOf(0);
        list.add(new SqlParam(ParamType.INTEGER, active, 1));
        list.add(new SqlParam(ParamType.DATE_TIME, new Timestamp(DateUtils.now().toDate().getTime()), 2));
        list.add(new SqlParam(ParamType.STRING, localId.toString(), 3));
        return list;
    }

    /**
     * Returns the product select limited to one warehouse, optionally to the cash desk and to type
     * 1, and to rows changed at or after a time bound given through its one ? placeholder.
     */
    public static String buildProductSelectByStockFilter(String magazineId, String cashDeskId, String extraFilter, boolean noWarehouse, boolean onlyTypeOne) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,"
                + "T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + "T.IleWZgrzewce as TILEWZGRZEWCE,T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, POWIAZANIE.OPAKID as POPAKID,"
                + "POWIAZANIE.TANDEM as TANDEM,IsTw.StanMag as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE,"
                + " K.KOLEJNOSC AS KKOLEJNOSC, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, "
                + "W.PARID as WPARID, W.WARTOSC as WWARTOSC ,getDate() AS readDate, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID";
        if (noWarehouse) {
            query += "  WHERE IsTw.MagId=" + magazineId;
        } else {
            query += " JOIN Przydzial ON Przydzial.AsId=T.AsId "
                    + " WHERE  IsTw.MagId=" + magazineId
                    + " AND Przydzial.KasaId=" + cashDeskId;
        }
        if (onlyTypeOne) {
            query += " AND T.TypTowaru = 1 ";

        }
        // extraFilter is inserted after the placeholder inside parentheses, so it must start with
        // its own connective. For example, " OR T.TowId=5" gives " AND (T.Zmiana>=? OR
        // T.TowId=5)", while an empty filter gives a plain " AND T.Zmiana>=?".
        if (extraFilter.length() > 0) {
            query += " AND (T.Zmiana>=?" + extraFilter + ")";
        } else {
            query += " AND T.Zmiana>=?";
        }
        query += " Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Returns all joined rows of one product in the given warehouse, selected by the single ? for
     * TowId. The WHERE keyword is already in the base text, so the optional condition must end
     * with AND.
     */
    public static String buildProductSelectByIdInWarehouse(String magazineId, boolean onlyActive) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,"
                + "T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + "T.IleWZgrzewce as TILEWZGRZEWCE,T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, POWIAZANIE.OPAKID as POPAKID,"
                + "POWIAZANIE.TANDEM as TANDEM,IsTw.StanMag as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE,"
                + " K.KOLEJNOSC AS KKOLEJNOSC, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC ,getDate() AS readDate, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID WHERE ";
        if (onlyActive) {
            query += " Aktywny <> 0 AND ";
        }
        query += " IsTw.MagId=" + magazineId + " AND T.TowId=? Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Same as the warehouse variant but without the MagId condition. ISTANMAG is the table-wide
     * maximum of stanmag, as in buildAllProductsSelect.
     */
    public static String buildProductSelectById(boolean onlyActive) {
        String query = "SELECT T.TowId as TTOWID,T.AsId as TASID,T.JMId as TJMID,T.Nazwa as TNAZWA,T.KOD as TKOD,"
                + "T.TypTowaru as TTYPTOWARU,T.Indeks2 as TINDEKS2,T.CenaEw as TCENAEW,T.CenaDet as TCENADET, T.OPIS4 AS TOPIS4, T.SledzPartii AS TSledzPartii,"
                + "T.CenaHurt as TCENAHURT,T.CenaNoc as TCENANOC,"
                + "T.CenaDod as TCENADOD,T.CenaOtwarta as TCENAOTWARTA,T.Stawka as TSTAWKA,"
                + "T.IleWZgrzewce as TILEWZGRZEWCE,T.Aktywny as TAKTYWNY,T.Zmiana as TZMIANA, POWIAZANIE.OPAKID as POPAKID,POWIAZANIE.TANDEM as TANDEM,"
                + "(select max(stanmag) from istw) as ISTANMAG ,K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE,"
                + " K.KOLEJNOSC AS KKOLEJNOSC, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot, W.PARID as WPARID, W.WARTOSC as WWARTOSC ,getDate() AS readDate, NrDrukarki FROM TOWAR T "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + "LEFT OUTER JOIN IsTw ON T.TOWID=IsTw.TOWID LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID  LEFT OUTER JOIN TOWWARTOSC W ON T.TOWID=W.TOWID WHERE ";
        if (onlyActive) {
            // The next fragment starts with a space, which separates this trailing AND from
            // T.TowId; without it the keywords would run together.
            query += "Aktywny <> 0  AND";
        }
        query += " T.TowId=? Order by T.Zmiana,T.TowId ";
        return query;
    }

    /**
     * Builds a detail read of one product, joining its unit (JM), Powiazanie and extra codes, with
     * the group name looked up from Asort. Rows are ordered by KKOLEJNOSC, and a product without
     * extra codes still gives one row whose K columns are null.
     */
    public static String buildProductDetailSelect(Integer id) {
        return "SELECT T.TowId as TTOWID,T.STAWKA as TSTAWKA, J.JMId as JJMID,J.NAZWA as JNAZWA,"
                + "J.PRECYZJA as JPRECYZJA,T.Nazwa as TNAZWA ,T.KOD as TKOD,T.TypTowaru as TTYP,T.CenaDet as TCENA1, T.CenaHurt as TCena2, T.CenaNoc as TCena3, "
                + "T.CenaDod as TCena4, T.CENAOTWARTA as TCENAOTWARTA, T.OPIS4 as TOPIS4, T.SledzPartii AS TSledzPartii ,T.IleWZgrzewce as TMNOZNIK , K.KOD as KKOD, K.ILEWKODZIE as KILEWKODZIE, "
                + "K.KOLEJNOSC AS KKOLEJNOSC, POWIAZANIE.OPAKID as POPAKID , T.Indeks2 as pkwiu, K.PoziomCen as KPoziomCen, K.Skrot as KSkrot "
                + ", POWIAZANIE.TANDEM as TANDEM, NrDrukarki, (select Nazwa from Asort AST where AST.AsId = T.AsId) as ASNAZWA "
                + ", T.AsId as ASID, T.Rezerwa2 "
                + " FROM TOWAR T "
                + "LEFT OUTER JOIN JM J ON T.JMID=J.JMID "
                + "LEFT OUTER JOIN POWIAZANIE ON T.TOWID=POWIAZANIE.TOWID "
                + " LEFT OUTER JOIN KODDOD K ON T.TOWID=K.TOWID "
                + " WHERE T.TOWID=" + id.toString() + " ORDER BY KKOLEJNOSC";
    }

    /**
     * Looks for the code among the extra codes of other active products. Bind the code first and
     * the product's own TowId second, so the product does not match itself; any returned row means
     * the code is taken.
     */
    public static String buildDuplicateExtraCodeCheckSql() {
        return "Select KodDod.Kod From KodDod,Towar Where Towar.TowId=KodDod.TowId AND Towar.Aktywny<>0 AND KodDod.Kod=? AND Towar.TowId<>?";
    }

    /**
     * Same check against the main Towar.Kod of other active products, with the same placeholder
     * order: code first, then TowId.
     */
    public static String buildDuplicateCodeCheckSql() {
        return "Select Towar.Kod From Towar Where Towar.Aktywny<>0 AND Towar.Kod=? AND Towar.TowId<>? ";
    }

    /**
     * Returns the code of every entry in Barcodes, including the default one, in list order. A
     * read failure is logged and the codes read so far are returned.
     */
    public static ArrayList<String> getBarCodeList(DataRecord doRecord) {
        ArrayList<String> barCodes = new ArrayList<>();
        RecordList listGroup;
        DataRecord record;
        String code;

        try {
            listGroup = doRecord.getList("Barcodes");
            for (int i = 0; i < listGroup.size(); i++) {
                record = (DataRecord) listGroup.get(i);
                code = record.getString("code");
                barCodes.add(new String(code));
            }
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:getBarCodes] Bład podczas przygotowania listy kodów", rx);
        }
        return barCodes;
    }

    /**
     * Returns ProductName only for barcodes that have that key, so the result can be shorter than
     * the barcode list and its positions need not line up with getBarCodeList.
     */
    public static ArrayList<String> getProductNameList(DataRecord doRecord) {
        ArrayList<String> names = new ArrayList<>();
        RecordList listGroup;
        DataRecord record;
        String name;

        try {
            listGroup = doRecord.getList("Barcodes");

            for (int i = 0; i < listGroup.size(); i++) {
                record = (DataRecord) listGroup.get(i);
                if (record.has("ProductName")) {
                    name = record.getString("ProductName");
                    names.add(new String(name));
                }
            }
        } catch (RecordException rx) {
            PcmDbController.getLogger().log(Level.INFO, "[TPcmProduct:getBarCodes] Bład podczas przygotowania listy kodów", rx);
        }
        return names;
    }

    /**
     * Has a single ? for TowId; any returned row means the product exists.
     */
    public static String buildProductExistsSql() {
        return "Select TowId From Towar Where TowId=?";
    }

    /**
     * Builds a bulk deactivation: each ProductRef2 in the list is mapped to its local id and added
     * to a list that starts with 0, and not chooses between IN and NOT IN. For example, ids 5 and
     * 9 give "UPDATE TOWAR SET AKTYWNY=0, Zmiana=? WHERE TOWID IN (0,5,9)". With not true and an
     * empty list, "NOT IN (0)" deactivates every product whose id is not 0.
     */
    public static String buildDeactivateProductsSql(RecordList idTowarowList, Boolean not, IdentifierFactory idMapper) {
        ProductRef2 glId = null;
        Integer localId;
        String nList = "(0";

        for (int i = 0; i < idTowarowList.size(); i++) {
            glId = (ProductRef2) idTowarowList.get(i);
            localId = idMapper.toLocalId(glId);
            nList += ("," + localId.toString());
        }
        nList += ")";
        return String.format("%s%s%s",
                "UPDATE TOWAR SET AKTYWNY=0, Zmiana=? WHERE TOWID ", not ? "NOT IN " : "IN ", nList);
    }

    /**
     * Returns one DATE_TIME value holding the current time, tagged 1. It matches statements whose
     * only placeholder is Zmiana, such as the one from buildDeactivateProductsSql.
     */
    public static ArrayList<SqlParam> buildTimestampParams() {
        ArrayList<SqlParam> list = new ArrayList<>();
        Timestamp zmiana;

        zmiana = new Timestamp(DateUtils.now().toDate().getTime());
        list.add(new SqlParam(ParamType.DATE_TIME, zmiana, 1));

        return list;
    }

    /**
     * Reads a product's current scheduled prices from HarmCeny joined to HarmWpis. It accepts only
     * entries whose validity window covers today and whose HarmTyp is 0 or 1, and the descending
     * sort on waznyod puts the most recently started schedule first.
     */
    static DataRecord loadProductPrice(DbConnection3 connection, ProductRef2 idProduktu, IdentifierFactory idMapper) throws DatabaseException {
        String zapytanie;
        zapytanie = "select CenaDet,CenaHurt,CenaDod,CenaNoc,CenaOtwarta "
                + "from HarmCeny hc left Join HarmWpis  hw on hc.harmid=hw.harmid "
                + "where hc.TowId=? and  ?>=hw.waznyod and ?<=hw.waznydo AND (HarmTyp = 0 OR HarmTyp=1) "
                + "order by hw.waznyod desc ";
        try {
            // The current date is read once, so both window bounds are compared against the same
            // moment.
            DatePeriod today = DateUtils.now();

            // idParams supplies the product id parameter; today is bound at positions 2 and 3,
            // once for each bound of the validity window.
            ArrayList<QueryParam2> parametry = DbConnectionFactory.idParams(idProduktu, idMapper);
            parametry.add(DbConnectionFactory.dateParam(2, today));	// sprawdzamy czy dzisiaj trwa ważność
            parametry.add(DbConnectionFactory.dateParam(3, today));
            // The final argument, which loadProductRecord passes through as useCache, is fixed to
            // true here.
            return DbConnectionFactory.querySingle(connection, zapytanie, parametry, (QueryOptions) null, true);

        } catch (DbException ex) {
            // Only the message of the DbException is carried into the DatabaseException; the
            // caught exception is not attached as its cause.
            throw new DatabaseException(ex.getMessage());
        }
    }

    /**
     * Reads the whole Towar row of one product by its mapped id. Unlike loadProductPrice, it lets
     * DbException through unchanged and lets the caller choose useCache.
     */
    static DataRecord loadProductRecord(DbConnection3 connection, ProductRef2 idTowaru, IdentifierFactory idMapper, boolean useCache) throws DbException {
        String query;
        query = "select * From Towar where TOWID=?";

        ArrayList<QueryParam2> parametry = DbConnectionFactory.idParams(idTowaru, idMapper);
        return DbConnectionFactory.querySingle(connection, query, parametry, (QueryOptions) null, useCache);
    }

}
