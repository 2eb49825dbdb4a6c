/*
 * Keeps an in-memory list of schedule price entries loaded from the HarmCeny, HarmWpis and Towar
 * tables and answers price lookups from it. loadSchedule reads all rows once through the private
 * constructor. refreshFrom later fetches only rows whose HarmWpis.Zmiana is later than
 * maxChangeDate, merges them by schedule and product id, and notifies listeners when new entries
 * appear. Products whose active flag flips during a merge are queued in pendingProductIds until
 * collectChangedIds drains them. Static helpers also open raw cursors, read headers, and write a
 * whole schedule back with saveSchedule.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import unnamed.DatabaseException;
import unnamed.ScheduleListener;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.SqlType;
import unnamed.QueryParam2;
import unnamed.DbConnectionFactory;
import unnamed.DataList;
import unnamed.RecordList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.DataList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.AmountFactory;

public class SchedulePriceBuffer {
    /**
     * Entries in load order. findActiveIndex returns positions in this list and the getRawPrice
     * methods take them; entries are only appended here, never removed or reordered.
     */
    private ArrayList<PriceEntry> entries;
    /**
     * Latest Zmiana seen, starting at epoch 0; refreshFrom uses it as the strict lower bound of
     * the next incremental query.
     */
    private Date maxChangeDate;
    /**
     * Plain, unsynchronized list, read by BufferListenerNotifier and iterated in mergeRows.
     */
    List<ScheduleListener> listeners = new ArrayList<ScheduleListener>();
    /**
     * Synchronized list: PriceEntry.copyFrom appends ids and collectChangedIds removes them, so
     * each id waits here until the next collectChangedIds call.
     */
    List<Integer> pendingProductIds = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Rows without a matching HarmWpis header are dropped as well, because the WHERE clause tests
     * HarmWpis.HarmTyp, which is NULL for them. With includeIgnored false, headers whose
     * Uwzgledniony equals 2 are left out. The query ends inside the WHERE clause so that callers
     * can append further AND conditions.
     */
    private static String buildSelectQuery(boolean includeIgnored) {
        return "SELECT HarmCeny.* ," +
               "HarmWpis.* , Towar.Nazwa , Towar.Skrot, Towar.Stawka, Towar.Indeks2, Towar.Kod " +
               " FROM HarmCeny " +
               "LEFT JOIN HarmWpis ON HarmCeny.HarmId=HarmWpis.HarmId " +
               " LEFT JOIN Towar ON HarmCeny.TowId=Towar.TowId " +
               "WHERE (HarmWpis.HarmTyp = 0 OR HarmWpis.HarmTyp=1) " +
               (includeIgnored ? "" : "  AND HarmWpis.Uwzgledniony<>2 ");
    }

    /**
     * Selects type 1 headers whose WaznyDo is already past and type 0 headers whose WaznyOd is
     * already past, using the database's getDate() as now.
     */
    private static String buildValidHeadersQuery() {
        return "SELECT HarmWpis.* FROM " +
               "HarmWpis " +
               "WHERE (HarmTyp=1 AND WaznyDo< getDate()) OR " +
               "(HarmTyp=0 AND WaznyOd<getDate()) ";
    }

    /**
     * Matches only a strictly later Zmiana, so rows whose Zmiana equals the stored maxChangeDate
     * are not fetched again.
     */
    private static String buildChangedSinceQuery() {
        return buildSelectQuery(false) + " AND HarmWpis.Zmiana > ?";
    }

    /**
     * Uses includeIgnored true so that a header is found by id whatever its Uwzgledniony value.
     */
    private static String buildByIdQuery() {
        return buildSelectQuery(true) + " AND HarmWpis.HarmId = ?";
    }

    private static String buildHeaderByIdQuery() {
        return "SELECT * FROM HarmWpis WHERE HarmId = ? ";
    }

    private static String buildDeletePricesQuery() {
        return "DELETE FROM HarmCeny WHERE HarmId= ? ";
    }

    /**
     * Parameter positions 1 to 11 follow buildHeaderParams, with HarmId last for the WHERE clause.
     */
    private static String buildUpdateHeaderQuery() {
        return "UPDATE HarmWpis " +
               "SET HarmTyp = ? , " +
               "Nazwa = ?, " +
               "Opcje = ? , " +
               "Aktywny = ?," +
               "Uwzgledniony = ? , " +
               "Zmiana = ? , " +
               "PolId = ? , " +
               "CentrHarmId= ? , " +
               "WaznyOd = ?," +
               "WaznyDo = ?  " +
               "WHERE HarmId = ?";
    }

    /**
     * The eleven placeholders match buildPriceParams positions 1 to 11 in column order.
     */
    private static String buildInsertPriceQuery() {
        return "INSERT INTO HarmCeny " +
               "(HarmId,TowId,CenaDet," +
               "  CenaHurt,CenaDod," +
               "CenaNoc, Cena5," +
               "cena6,ProgPromocji," +
               "  CenaOtwarta," +
               "Inne) " +
               "VALUES " +
               "(?,?,?,  ?,?,?, "+
               "?,?,?, " +
               "?,?)";
    }

    /**
     * Columns are listed in the same order as the UPDATE's SET list with HarmId last, so
     * buildHeaderParams serves both statements.
     */
    private static String buildInsertHeaderQuery() {
        return "INSERT INTO HarmWpis " +
               "(HarmTyp,Nazwa,Opcje," +
               " Aktywny,Uwzgledniony,Zmiana," +
               "PolId,CentrharmId,WaznyOd," +
               " WaznyDo,HarmId) " +
               "VALUES (?,?,?,  ?,?,?," +
               "?,?,?, ?,?)";
    }

    /**
     * Reads the cursor to the end and then closes it. A row that throws RecordException is
     * skipped and the rest are still read. maxChangeDate starts at epoch 0, so the first row with
     * a real Zmiana always raises it.
     */
    private SchedulePriceBuffer(final RecordCursor cuRows) {
        entries = new ArrayList<PriceEntry>();
        // With epoch 0 as the floor, the first refresh after an empty load fetches every row with
        // a Zmiana after epoch 0.
        maxChangeDate = DateUtils.fromMillis(0L).toDate();
        try {
            while (cuRows.next()) {
                try {
                    {
                        final PriceEntry entry = new PriceEntry(this, cuRows.current());
                        entries.add(entry);
                        // Every row is kept even when its Zmiana is not later; only the watermark
                        // update depends on this test.
                        if (entry.getChangeDate().after(maxChangeDate)) {
                            maxChangeDate = entry.getChangeDate();
                        }
                    }
                } catch (RecordException pExcFND) {
                    pExcFND.printStackTrace();
                }
            }
        } catch (RecordException pExcFND1) {
            pExcFND1.printStackTrace();
        }
        // A RecordException from next() ends the loop early, but this close still runs.
        cuRows.close();
    }

    /**
     * Looks for entries with the same HarmId and ProductId, copies the new values into every
     * match, and raises maxChangeDate from a matched row's Zmiana. Returns true only when nothing
     * matched and addEntry was appended. A failed comparison is printed and that entry is skipped.
     * Example: merging schedule 5 product 7 into a buffer that already holds 5/7 updates it and
     * returns false, while 5/8 is appended and returns true.
     */
    private boolean mergeEntry(PriceEntry addEntry, IdentifierFactory converter) {
        boolean result = true;
        for (PriceEntry entry : entries) {
            try {
                // Both ids must match; a row for the same product from another schedule becomes a
                // separate entry.
                if ((addEntry.getHarmId().compareTo(entry.getHarmId()) == 0) && (addEntry.getProductId().compareTo(entry.getProductId()) == 0)) {
                    result = false;
                    entry.copyFrom(addEntry, converter);
                    if (addEntry.getChangeDate().after(maxChangeDate)) {
                        maxChangeDate = addEntry.getChangeDate();
                    }
                }
            } catch (RecordException pExcFND) {
                pExcFND.printStackTrace();
            }
        }
        if (result) {
            entries.add(addEntry);
            result = true;
        }
        return result;
    }

    /**
     * Listeners get onChange once, and only if at least one row was appended as new. In-place
     * updates alone do not trigger it; their active-flag changes reach callers through
     * pendingProductIds instead. A RecordException stops reading the remaining rows, but
     * the cursor is still closed.
     */
    void mergeRows(final RecordCursor cuRows, IdentifierFactory converter) {
        try {
            boolean changed = false;
            while (cuRows.next()) {
                PriceEntry entry = new PriceEntry(this, cuRows.current());
                boolean merged = mergeEntry(entry, converter);
                // Once true it stays true, so one appended row anywhere in the batch is enough.
                changed = changed ? true : merged;
            }
            if (changed) {
                // A single notifier is shared by all listeners for this batch.
                BufferListenerNotifier notifier = new BufferListenerNotifier(this);
                for (ScheduleListener listener : listeners) {
                    listener.onChange(notifier);
                }
            }
        } catch (RecordException pExcFND) {
            pExcFND.printStackTrace();
        }
        cuRows.close();
    }

    /**
     * Returns the index of the active entry for the product whose dateFrom to dateTo range
     * strictly contains agreementDate, preferring the latest dateFrom, or -1 if there is none.
     * Among equal dateFrom values the first in list order wins, because the test is strictly
     * after. Because latestDate starts at epoch 0, an entry whose dateFrom is not after epoch 0 is
     * never chosen. Example: entries at index 2 valid from day 1 and index 4 valid from day 5,
     * both covering day 8, give 4.
     */
    int findActiveIndex(final ProductRef2 contrId, final Date agreementDate) {
        int result = -1;
        DatePeriod latestDate = DateUtils.fromMillis(0L);
        for (int i = 0; i < entries.size(); i++) {
            PriceEntry entry = entries.get(i);
            try {
                if (entry.isActive() && (entry.getProductId().compareTo(contrId) == 0) && agreementDate.after(entry
                                                                                    .getDateFrom()) &&
                    agreementDate.before(entry.getDateTo())) {
                    if (entry.getDateFrom().after(latestDate.toDate())) {
                        result = i;
                        latestDate = DateUtils.fromDate(entry.getDateFrom());
                    }
                }
            } catch (RecordException pExcFND) {
                pExcFND.printStackTrace();
            }
        }
        return result;
    }

    Date getMaxChangeDate() {
        return maxChangeDate;
    }

    /**
     * Collects product ids of entries whose dateFrom or dateTo lies strictly between the two
     * arguments, then drains every queued id from pendingProductIds into the same set, so
     * duplicates collapse. Calling it empties the queue even if the caller discards the result.
     */
    Set<Integer> collectChangedIds(Date dateFrom, Date dateTo, IdentifierFactory converter) {
        Set<Integer> result = new HashSet<Integer>();
        for (PriceEntry entry : entries) {
            // Example: a window of day 10 to day 20 picks an entry valid day 5 to day 15 through
            // its dateTo and one valid day 12 to day 30 through its dateFrom, but not an entry
            // valid day 5 to day 30 that spans the whole window.
            if (((entry.getDateFrom().after(dateFrom) && (entry.getDateFrom().before(dateTo))) || (entry
                                                                                .getDateTo().after(dateFrom) && (entry.getDateTo().before(dateTo))))) {
                try {
                    result.add(converter.toInt(entry.getProductId()));
                } catch (RecordException pExcFND) {
                    pExcFND.printStackTrace();
                }
            }
        }

        // The loop re-checks the size on each pass, so ids appended while it runs are drained as
        // well.
        while (pendingProductIds.size() > 0) {
            result.add(pendingProductIds.remove(0));
        }

        return result;
    }

    /**
     * Builds a buffer from every non-ignored schedule price row. The cursor is opened with its own
     * close flag false and is fully read in the constructor before the finally block releases the
     * connection, so the release cannot cut the read short. Returns null when the query throws
     * DbException.
     */
    static SchedulePriceBuffer loadSchedule(final DbConnection3 conSql, IdentifierFactory converter,
                                            boolean closeConnection) {
        try {
            final RecordCursor cuRows = DbConnectionFactory.query(conSql,
                                                 buildSelectQuery(false),
                                                 DbConnectionFactory.newParams(),
                                                 new PriceEntryRowMapper(converter),
                                                 false);

            SchedulePriceBuffer result = new SchedulePriceBuffer(cuRows);
            return result;
        } catch (DbException pExcSQL) {
            pExcSQL.printStackTrace();
        } finally {
            if (closeConnection) {
                conSql.release();
            }
        }
        return null;
    }

    /**
     * Fetches rows whose Zmiana is later than the buffer's maxChangeDate and merges them into that
     * buffer. A DbException is printed and the buffer is left as it was. When closeConnection is
     * set, the connection is released after mergeRows has read and closed the cursor.
     */
    static void refreshFrom(final DbConnection3 conSql, SchedulePriceBuffer buffer, IdentifierFactory converter,
                            boolean closeConnection) {
        try {
            final RecordCursor cuRows = DbConnectionFactory.query(conSql,
                                                 buildChangedSinceQuery(),
                                                 DbConnectionFactory.dateParams(DateUtils.fromDate(buffer.getMaxChangeDate())),
                                                 new PriceEntryRowMapper(converter),
                                                 false);
            buffer.mergeRows(cuRows, converter);

        } catch (DbException pExcSQL) {
            pExcSQL.printStackTrace();
        } finally {
            if (closeConnection) {
                conSql.release();
            }
        }
    }

    /**
     * Builds the eleven parameters shared by the header INSERT and UPDATE, in placeholder order. A
     * missing PolId or CentrharmId becomes a typed INTEGER NULL instead of failing; any other
     * RecordException is printed and null is returned.
     */
    private static ArrayList<QueryParam2> buildHeaderParams(DataRecord
                                                                            structHarmonogram, IdentifierFactory converter) {
        ArrayList parameters = new ArrayList<QueryParam2>();
        try {
            parameters.add(DbConnectionFactory.intParam(1, structHarmonogram.getInteger("HarmTyp")));
            parameters.add(DbConnectionFactory.stringParam(2, structHarmonogram.getString("Nazwa")));
            parameters.add(DbConnectionFactory.stringParam(3, structHarmonogram.getString("Opcje")));
            parameters.add(DbConnectionFactory.intParam(4, structHarmonogram.getInteger("Aktywny")));
            parameters.add(DbConnectionFactory.intParam(5,
                                             structHarmonogram.getInteger("Uwzgledniony")));
            parameters.add(DbConnectionFactory.dateParam(6, structHarmonogram.getDate("Zmiana")));
            // PolId is an identifier and goes through getIntValue, while CentrharmId is read
            // directly as an integer.
            try {
                parameters.add(DbConnectionFactory.intParam(7,
                                                 converter.getIntValue(structHarmonogram.getRef("PolId"))));
            } catch (RecordException pExcFND) {
                parameters.add(DbConnectionFactory.nullParam(7, SqlType.INTEGER));
            }
            try {
                parameters.add(DbConnectionFactory.intParam(8,
                                                 structHarmonogram.getInteger("CentrharmId")));
            } catch (RecordException pExcFND1) {
                parameters.add(DbConnectionFactory.nullParam(8, SqlType.INTEGER));
            }
            parameters.add(DbConnectionFactory.dateParam(9, structHarmonogram.getDate("WaznyOd")));
            parameters.add(DbConnectionFactory.dateParam(10, structHarmonogram.getDate("WaznyDo")));
            parameters.add(DbConnectionFactory.intParam(11,
                                             converter.getIntValue(structHarmonogram.getRef("HarmId"))));
        } catch (RecordException pExcFND2) {
            pExcFND2.printStackTrace();
            return null;
        }
        return parameters;
    }

    /**
     * Builds the eleven HarmCeny insert parameters. HarmId, TowId, the first four prices and Inne
     * are required: a RecordException on any of them is printed and the method returns null.
     * Cena5, cena6, ProgPromocji and CenaOtwarta become typed SQL NULLs when they are null or
     * unreadable, so the position numbers stay continuous.
     */
    private static ArrayList<QueryParam2> buildPriceParams(DataRecord
                                                                           structHarmonogram, IdentifierFactory converter) {
        ArrayList<QueryParam2> parameters = new ArrayList<QueryParam2>();
        try {
            parameters.add(DbConnectionFactory.intParam(1,
                                             converter.getIntValue(structHarmonogram.getRef("HarmId"))));
            parameters.add(DbConnectionFactory.intParam(2,
                                             converter.getIntValue(structHarmonogram.getRef("TowId"))));
            parameters.add(DbConnectionFactory.decimalParam(3, structHarmonogram.getDecimal("CenaDet")));
            parameters.add(DbConnectionFactory.decimalParam(4, structHarmonogram.getDecimal("CenaHurt")));
            parameters.add(DbConnectionFactory.decimalParam(5, structHarmonogram.getDecimal("CenaDod")));
            parameters.add(DbConnectionFactory.decimalParam(6, structHarmonogram.getDecimal("CenaNoc")));
            try {
                if (structHarmonogram.getDecimal("Cena5") != null) {
                    parameters.add(DbConnectionFactory.decimalParam(7, structHarmonogram.getDecimal("Cena5")));
                } else {
                    parameters.add(DbConnectionFactory.nullParam(7, SqlType.NUMBER));
                }
            } catch (RecordException pExcFND) {
                parameters.add(DbConnectionFactory.nullParam(7, SqlType.NUMBER));
            }

            try {
                if (structHarmonogram.getDecimal("cena6") != null) {
                    parameters.add(DbConnectionFactory.decimalParam(8, structHarmonogram.getDecimal("cena6")));
                } else {
                    parameters.add(DbConnectionFactory.nullParam(8, SqlType.NUMBER));
                }
            } catch (RecordException pExcFND1) {
                parameters.add(DbConnectionFactory.nullParam(8, SqlType.NUMBER));
            }
            try {
                if (structHarmonogram.getDecimal("ProgPromocji") != null) {
                    parameters.add(DbConnectionFactory.decimalParam(9,
                                                     structHarmonogram.getDecimal("ProgPromocji")));
                } else {
                    parameters.add(DbConnectionFactory.nullParam(9, SqlType.NUMBER));
                }
            } catch (RecordException pExcFND2) {
                parameters.add(DbConnectionFactory.nullParam(9, SqlType.NUMBER));
            }
            try {
                if (structHarmonogram.getInteger("CenaOtwarta") != null) {
                    parameters.add(DbConnectionFactory.intParam(10,
                                                     structHarmonogram.getInteger("CenaOtwarta")));
                } else {
                    parameters.add(DbConnectionFactory.nullParam(10, SqlType.INTEGER));
                }
            } catch (RecordException pExcFND3) {
                parameters.add(DbConnectionFactory.nullParam(10, SqlType.INTEGER));
            }
            parameters.add(DbConnectionFactory.stringParam(11,
                                             structHarmonogram.getString("Inne")));
        } catch (RecordException pExcFND4) {
            pExcFND4.printStackTrace();
            return null;
        }
        return parameters;
    }

    /**
     * Returns a cursor over all non-ignored rows mapped by ScheduleRowMapper, unread and unclosed.
     * Unlike loadSchedule, this method passes closeConnection through to DbConnectionFactory.query
     * instead of releasing the connection itself. DbException is rethrown as DatabaseException.
     */
    static RecordCursor openAll(final DbConnection3 conSql, IdentifierFactory converter,
                                          boolean closeConnection) throws DatabaseException {
        try {
            final RecordCursor cuRows = DbConnectionFactory.query(conSql,
                                                 SchedulePriceBuffer.
                                                 buildSelectQuery(false),
                                                 DbConnectionFactory.newParams(),
                                                 new ScheduleRowMapper(converter),
                                                 closeConnection);
            return cuRows;
        } catch (DbException pExcSQL) {
            throw new DatabaseException(pExcSQL.getMessage(), pExcSQL);
        }
    }

    /**
     * Works like openAll but is limited to headers whose Zmiana is strictly later than
     * changeLastSync, passed through its millisecond value.
     */
    static RecordCursor openChangedSince(final DbConnection3 conSql,
                                                   final Timestamp changeLastSync, IdentifierFactory converter,
                                                   boolean closeConnection) throws DatabaseException {
        try {
            return DbConnectionFactory.query(conSql,
                                     SchedulePriceBuffer.buildChangedSinceQuery(),
                                     DbConnectionFactory.dateParams(DateUtils.
                                                                          fromMillis(changeLastSync.getTime())),
                                     new ScheduleRowMapper(converter),
                                     closeConnection);
        } catch (DbException pExcSQL) {
            throw new DatabaseException(pExcSQL.getMessage(), pExcSQL);
        }

    }

    /**
     * Writes one schedule and its prices. If a header with this HarmId exists and its Zmiana is
     * not older than the incoming one, nothing is written. Otherwise the header is updated, all
     * its prices are deleted, and the HarmCeny list is inserted again. Any DbException while
     * reading the old header is treated as "no header", which takes the insert path.
     */
    static void saveSchedule(final DbConnection3 conSql,
                                            DataRecord structHarmonogram, IdentifierFactory converter,
                                            boolean closeConnection) throws DatabaseException
    {
        try {
            ProductRef2 id = structHarmonogram.getRef("HarmId");
            boolean updated;
            try {
                // HarmonogramKeyMapper reduces the old header to HarmId and Zmiana, which is all
                // this comparison needs.
                DataRecord oldHarm = DbConnectionFactory.querySingle(conSql,
                                                SchedulePriceBuffer.buildHeaderByIdQuery(),
                                                DbConnectionFactory.idParams(id,
                                                              converter),
                                                new HarmonogramKeyMapper(converter),
                                                "Błąd w funkcji TSchedulePriceBuffer.readHarmonogramById",
                                                false);
                Date harmZmiana = oldHarm.getDate("Zmiana");
                // an existing schedule that is not older than the incoming one is left untouched
                if (!harmZmiana.before(structHarmonogram.getDate("Zmiana"))) {
                    return;
                }
                // Reaching this point means the old header exists and is older, which selects the
                // update path.
                updated = true;
            } catch (DbException e) {
                updated = false;
            }

            if (updated) {
                DbConnectionFactory.execute(conSql,
                                  buildUpdateHeaderQuery(),
                                  buildHeaderParams(structHarmonogram,
                                                    converter), "", false);
                // Prices are deleted only on the update path; the insert path writes prices
                // without deleting first.
                DbConnectionFactory.execute(conSql, buildDeletePricesQuery(),
                                  DbConnectionFactory.idParams(id,
                                                converter), "", false);
                RecordList prices =
                    structHarmonogram.getList("HarmCeny");
                // Each HarmCeny record of the incoming schedule is inserted with its own
                // statement.
                for (int i = 0; i < prices.size(); i++) {
                    DataRecord price = (DataRecord)prices.get(i);
                    DbConnectionFactory.execute(conSql, buildInsertPriceQuery(),
                                      buildPriceParams(price, converter), "",
                                      false);
                }


            } else {
                DbConnectionFactory.execute(conSql,
                                  SchedulePriceBuffer.buildInsertHeaderQuery(),
                                  SchedulePriceBuffer
                                  .buildHeaderParams(structHarmonogram,
                                                     converter), "", false);
                RecordList prices =
                    structHarmonogram.getList("HarmCeny");
                for (int i = 0; i < prices.size(); i++) {
                    DataRecord price = (DataRecord)prices.get(i);
                    DbConnectionFactory.execute(conSql, buildInsertPriceQuery(),
                                      buildPriceParams(price, converter), "",
                                      false);
                }

            }

        } catch (RecordException pExcFND) {
            throw new DatabaseException(pExcFND.getMessage(), pExcFND);
        } catch (DbException pExcSQL) {
            throw new DatabaseException(pExcSQL.getMessage(), pExcSQL);
        } finally {
            // When closeConnection is set, the connection is released on every path, including the
            // early return for an up-to-date header.
            if (closeConnection) {
                conSql.release();
            }
        }
    }

    /**
     * Groups entries by HarmId into one map per schedule holding DateFrom, DateTo, IsPromotion and
     * a Products list. A promotion entry is kept while its dateTo is not before now; any other
     * entry is kept only while its dateFrom is not before now. The header fields come from the
     * first kept entry of each schedule. Schedules appear in Hashtable key order, which is not
     * defined.
     */
    DataList buildProductsStruct() throws DatabaseException {
        DataList result =
            new DataList(ValueType.STRUCT);
        Hashtable<String, DataMap> headerStrucs =
            new Hashtable<String, DataMap>();
        DatePeriod checkDate = DateUtils.now();
        for (PriceEntry entry : entries) {
            DataList harmonogramProductsStruct;
            try {
                // Example: with now at day 10, a promotion valid day 1 to day 12 is kept, a
                // regular entry starting day 8 is dropped, and one starting day 15 is kept.
                if ((entry.promotion && (!entry.getDateTo().before(checkDate.toDate()))) ||
                    (!entry.promotion && (!entry.getDateFrom().before(checkDate.toDate())))) {
                    ProductRef2 harmId = entry.getHarmId();
                    DataMap harmonogramStruct = null;
                    // Keyed by the id's string form, so two id objects with equal text share one
                    // header.
                    if (headerStrucs.containsKey(harmId.toString())) {
                        harmonogramStruct =
                                headerStrucs.get(harmId.toString());
                        harmonogramStruct.put("HarmId", harmId);
                        harmonogramProductsStruct =
                                (DataList)harmonogramStruct.getValue("Products");
                    } else {
                        // DateFrom and DateTo are set only here, so later entries of the same
                        // schedule with other dates do not change the header.
                        harmonogramStruct =
                                new DataMap();
                        harmonogramStruct.put("DateFrom", entry.getDateFrom());
                        harmonogramStruct.put("DateTo", entry.getDateTo());
                        harmonogramProductsStruct =
                                new DataList(ValueType.STRUCT);
                        harmonogramStruct.put("Products", harmonogramProductsStruct);
                        harmonogramStruct.put("IsPromotion", Boolean.valueOf(entry.promotion));
                        harmonogramStruct.put("HarmId", harmId);
                        headerStrucs.put(harmId.toString(), harmonogramStruct);
                    }
                    final DataMap producStruct =
                        new DataMap();
                    producStruct.put("ProductId", entry.getProductId());
                    producStruct.put("Price1", entry.getPrice1());
                    producStruct.put("Price2", entry.getPrice2());
                    producStruct.put("Price3", entry.getPrice3());
                    producStruct.put("Price4", entry.getPrice4());
                    producStruct.put("ProductName", entry.productName);
                    producStruct.put("ProductAbbrevName", entry.productAbbrevName);
                    producStruct.put("PKWIU", entry.getPkwiu());
                    producStruct.put("Barcode", entry.getCode());
                    // VatRate is passed on as stored, without the hundredths conversion used for
                    // the prices.
                    producStruct.put("VatRate", AmountFactory.of(entry.getVatRate()).toBigDecimal());
                    harmonogramProductsStruct.add(producStruct);
                }
            }  catch (RecordException pExcFND) {
                pExcFND.printStackTrace();
                throw new DatabaseException(pExcFND.getLocalizedMessage(),
                                     pExcFND);
            }

        }
        for (String id : headerStrucs.keySet()) {
            try {
                result.add(headerStrucs.get(id));
            }  catch (RecordException pExcFND1) {
                pExcFND1.printStackTrace();
                throw new DatabaseException(pExcFND1.getLocalizedMessage(),
                                     pExcFND1);
            }
        }
        return result;
    }

    public void addListener(ScheduleListener obListener) {
        listeners.add(obListener);
    }

    public void removeListener(ScheduleListener obListener) {
        listeners.remove(obListener);
    }

    /**
     * Adds each row of the headers query, as mapped by PlanKeyMapper, to a struct list. Both
     * DbException and RecordException are printed and rethrown as DatabaseException, and the
     * connection is released in finally when closeConnection is set.
     */
    static DataList loadValidHeaders(DbConnection3 conSql, IdentifierFactory converter,
                                                      boolean closeConnection) throws DatabaseException {
        try {
            DataList result =
                new DataList(ValueType.STRUCT);
            final RecordCursor cuRows = DbConnectionFactory.query(conSql, buildValidHeadersQuery(), DbConnectionFactory.newParams(), new PlanKeyMapper(converter), false);
            while (cuRows.next()) {
                result.add(cuRows.current());
            }
            cuRows.close();
            return result;
        } catch (DbException pExcSQL) {
            pExcSQL.printStackTrace();
            throw new DatabaseException(pExcSQL.getMessage(), pExcSQL);
        }  catch (RecordException pExcFND) {
            pExcFND.printStackTrace();
            throw new DatabaseException(pExcFND.getLocalizedMessage(),
                                 pExcFND);
        } finally {
            if (closeConnection) {
                conSql.release();
            }
        }

    }

    /**
     * Reads the joined rows for one HarmId, including ignored headers, and returns the single
     * record that querySingle produces with ScheduleByIdRowMapper; closeConnection is passed
     * through to querySingle.
     */
    public static DataRecord readHeaderById(final DbConnection3 conSql,
                                                          final ProductRef2 harmId, IdentifierFactory converter,
                                                          boolean closeConnection) throws DatabaseException {
        try {
            return DbConnectionFactory.querySingle(conSql,
                                                SchedulePriceBuffer.
                                                buildByIdQuery(),
                                                DbConnectionFactory.idParams(harmId,
                                                              converter),
                                                new ScheduleByIdRowMapper(converter),
                                                "Błąd w funkcji TSchedulePriceBuffer.readHarmonogramById",
                                                closeConnection);

        } catch (DbException pExcSQL) {
            throw new DatabaseException(pExcSQL.getMessage(), pExcSQL);
        }
    }


    /**
     * Returns the stored price without VAT for the entry at index, such as a non-negative result
     * of findActiveIndex; -1 or any other out-of-range index makes ArrayList.get throw.
     */
    BigDecimal getRawPrice1(int index) {
        return entries.get(index).getRawPrice1();
    }

    BigDecimal getRawPrice2(int index) {
        return entries.get(index).getRawPrice2();
    }

    BigDecimal getRawPrice3(int index) {
        return entries.get(index).getRawPrice3();
    }

    BigDecimal getRawPrice4(int index) {
        return entries.get(index).getRawPrice4();
    }

}
