/*
 * Gathers cashier shift information from the POS database: whether shifts may be opened in the
 * backroom, the cash amount of the document before the latest shift document, and a list of
 * current shifts per operator. loadShiftList does most of the work. Inside one transaction it
 * walks the active operators, finds each one's current shift and fills a record with a status
 * code, a POS name, whether that POS is the caller's, and a start time. Status enums become the
 * numeric codes from shiftStatusCode, which hasOpenShiftForOperator later compares against. The
 * transaction helpers log most failures instead of throwing them.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pcm72;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.galnolix.pcpos7.application.main.PrivilegeController;

import unnamed.CashierProfile;
import unnamed.RecordException;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.IdentifierFactory;
import unnamed.ValueType;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DataList;
import unnamed.DateUtils;
import unnamed.DbCommitException;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.RecordCursor;
import unnamed.DbConnection3;
import unnamed.DbTransactionException;
import unnamed.DbConnectionFactory;
import unnamed.QueryOptions;
import unnamed.RecordList;
import unnamed.ProductRef2;
import unnamed.RecordUtils;
import unnamed.ProductLookupException;

class ShiftHelper {

    /**
     * Selects uzid, the date columns and the param3/param4 values of one dok row, bound by
     * position to dokid; loadShiftList reads only dataDod and param3 from it.
     */
    private static String dokDetailsSql() {
        String selectSql = "select  uzid,data,dataDod,datapom,param3,param4 from dok where dokid=?";
        return selectSql;
    }

    /**
     * Joins kasa to dokkasa to get the kasaid and nazwa of the kasa row linked to the given dokid;
     * loadShiftList reads only the first row.
     */
    private static String kasaSql() {
        String selectSql = "select kasa.kasaid,kasa.nazwa "
                + "from  kasa,dokkasa "
                + "where dokkasa.dokid=?  and kasa.kasaId=dokkasa.kasaId";
        return selectSql;
    }

    /**
     * Returns true only when the OtwarcieZmianyKasjeraNaZapleczu entry in the Inne section reads
     * exactly "1"; any other value, or a DbException while reading, gives false.
     */
    static boolean isBackroomShiftOpeningEnabled(DbConnection3 connection) {
        boolean result = false;
        try {
            String value = SettingsReader.read(connection, "Inne", "OtwarcieZmianyKasjeraNaZapleczu", false);
            if (value.equals("1")) {
                result = true;
            }
        } catch (DbException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the active shift-type documents whose UzId equals the int value of shiftId. It follows
     * the first one through Zaleznosc.PoprzedniDokId to the earlier document and returns that
     * document's DokId and Kwota1 as DokId and CashValue.
     */
    static DataRecord loadPreviousShiftDoc(DbConnection3 connection, IdentifierFactory converter, ProductRef2 shiftId) {
        DataMap result = new DataMap();
        int dokId = 0;
        BigDecimal cashValue = BigDecimal.ZERO;
        try {
            // Rows are ordered newest first, by Data and then by KolejnyWDniu.
            String sql = "select DokId, Opcja1 from Dok where TypDok = :dTypDok and Aktywny = 1 and UzId = :dUzId order by Data desc, KolejnyWDniu desc";
            ArrayList params = NamedQueryParams.newParams();
            params.add(NamedQueryParams.param("dTypDok", DocumentQueries.SHIFT_DOC_TYPE));
            params.add(NamedQueryParams.param("dUzId", converter.getIntValue(shiftId)));
            DataRecord shiftDoc = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, false);
            // The dependency is followed only when Opcja1 is 0. A nonzero Opcja1, no document, no
            // Zaleznosc row or no earlier document all leave the defaults.
            if (shiftDoc != null && shiftDoc.getInt("Opcja1") == 0) {
                sql = "select PoprzedniDokId from Zaleznosc where DokId = :dDokId";
                params = NamedQueryParams.newParams();
                params.add(NamedQueryParams.param("dDokId", shiftDoc.getInteger("DokId")));
                DataRecord zaleznosc = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, false);
                if (zaleznosc != null) {
                    sql = "select DokId, Kwota1 from Dok where DokId = :dDokId";
                    params = NamedQueryParams.newParams();
                    params.add(NamedQueryParams.param("dDokId", zaleznosc.getInteger("PoprzedniDokId")));
                    DataRecord dok = NamedQueryParams.querySingle(connection, sql, params, (QueryOptions) null, false);
                    if (dok != null) {
                        dokId = dok.getInt("DokId");
                        cashValue = dok.getDecimal("Kwota1");
                    }
                }
            }
        } catch (RecordException e) {
            e.printStackTrace();
        } catch (DbException e) {
            e.printStackTrace();
        }
        // A map is always returned; DokId 0 with CashValue zero means nothing was found or a query
        // failed, because exceptions are only logged.
        result.put("DokId", new Integer(dokId));
        result.put("CashValue", cashValue);
        return result;
    }

    /**
     * Scans in list order for the first record whose OperatorId compares equal to operatorId and
     * whose ShiftStatus is code 1 (open) or 3 (locked). An empty list or no match gives false.
     */
    static boolean hasOpenShiftForOperator(RecordList shiftList, ProductRef2 operatorId) {
        DataRecord shift = null;
        boolean result = false;

        for (int i = 0; i < shiftList.size(); i++) {
            shift = (DataRecord) shiftList.get(i);
            try {
                // Records of other operators are skipped without reading their status.
                if (shift.getRef("OperatorId").compareTo(operatorId) != 0) {
                    continue;
                }

                int status = shift.getInt("ShiftStatus");
                if (status == ShiftHelper.shiftStatusCode(CashierProfile.SHIFT_STATUS_OPEN)
                        || status == ShiftHelper.shiftStatusCode(CashierProfile.SHIFT_STATUS_LOCK)) {
                    result = true;
                    break;
                }
            } catch (RecordException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Builds one STRUCT record for each active operator that has a current shift, leaving out
     * managers and service roles, all within one transaction on the given connection. kasaId must
     * parse as a number, because it is compared with the shift's kasa to set IsCurrentPos. Checked
     * failures roll back and surface as DatabaseException. closeConnection decides whether the
     * connection is closed in every outcome.
     */
    static RecordList loadShiftList(String kasaId, DbConnection3 connection, IdentifierFactory converter, boolean closeConnection) throws DatabaseException {
        DataList result = new DataList(ValueType.STRUCT);
        boolean error = true;

        try {
            // A DbCommitException here becomes a ConfigException and is rethrown below as
            // DatabaseException; a DbTransactionException is only logged and reading continues.
            startTransaction(connection);

            // odczytujemy operatorów z bazy
            RecordCursor operators = DbQueries.readOperators(connection, OperatorSql.selectActiveOperators("PcPos7PrepaidUser",
                    "PcPos7PrepaidPwd"), converter);
            while (operators.hasNext()) {
                DataRecord operator = operators.nextRecord();
                String roleKey = operator.getString("RoleKey");

                // pomijamy managerów i serwis
                if (roleKey.equalsIgnoreCase(PrivilegeController.managerPrivilege.getKey())
                        || roleKey.equalsIgnoreCase(PrivilegeController.servicePrivilege.getKey())) {
                    continue;
                }

                DataMap shiftRecord = new DataMap();
                ProductRef2 operatorId = operator.getId("OperatorId");
                shiftRecord.put("OperatorId", operator.getRef("OperatorId"));
                shiftRecord.put("OperatorType", Integer.valueOf(PcmDbController.getRoleType(roleKey)));
                // The full name joins Name and FamilyName with one space, e.g. "A" and "B" give "A
                // B".
                shiftRecord.put("OperatorName", (operator.getString("Name") + " " + operator.getString("FamilyName")));

                // odczytujemy aktualną zmianę operatora, jeśli jest
                ProductRef2 shiftId = converter.createNullIdentifier();
                try {
                    shiftId = DbQueries.readCurrentShift(connection, QueryParams.shiftQuery(),
                            QueryParams.shiftParams(Integer.valueOf(converter.getIntValue(operatorId)), 1), false, converter);
                } catch (ProductLookupException e) {
                }
                // Only operators with a current shift get a record in the result.
                if (!shiftId.isEmpty()) {
                    shiftRecord.put("ShiftId", shiftId);

                    Integer dokId = new Integer(converter.toId(shiftId));
                    try {
                        ShiftRecord sr = DbQueries.readShiftRecord(connection, dokId);

                        // zapisujemy status zmiany
                        shiftRecord.put("ShiftStatus", Integer.valueOf(ShiftHelper.shiftStatusCode(ShiftMapper.statusOf(sr))));

                        // zapisujemy nazwę POS, na którym otwarto zmianę operatora
                        RecordCursor cur = DbConnectionFactory.query(connection, kasaSql(),
                                DbConnectionFactory.idParams(shiftId, converter), (QueryOptions) null, false);
                        DataRecord dokDetails = null;
                        if (cur.hasNext()) {
                            dokDetails = cur.nextRecord();
                        }
                        // PosName falls back to an empty string when no kasa is linked to the
                        // shift document.
                        shiftRecord.put("PosName", dokDetails != null ? dokDetails.getString("nazwa") : "");
                        cur.close();

                        // sprawdzamy czy zmiana należy do bieżącego stanowiska
                        BigDecimal id = new BigDecimal(kasaId);
                        BigDecimal kasaIdKasy = dokDetails != null
                                ? new BigDecimal(RecordUtils.toInt(dokDetails.getValue("KasaId"))) : null;
                        if (id.equals(kasaIdKasy)) {
                            shiftRecord.put("IsCurrentPos", new Boolean(true));
                        } else {
                            shiftRecord.put("IsCurrentPos", new Boolean(false));
                        }

                        // zapisujemy czas uruchomienia zmiany
                        if (ShiftMapper.statusOf(sr) == CashierProfile.SHIFT_STATUS_CLEARED
                                || ShiftMapper.statusOf(sr) == CashierProfile.SHIFT_STATUS_CLOSED
                                || ShiftMapper.statusOf(sr) == CashierProfile.SHIFT_STATUS_OPEN
                                || ShiftMapper.statusOf(sr) == CashierProfile.SHIFT_STATUS_LOCK) {
                            cur = DbConnectionFactory.query(connection, dokDetailsSql(),
                                    DbConnectionFactory.idParams(shiftId, converter), (QueryOptions) null, false);
                            cur.hasNext();
                            dokDetails = cur.nextRecord();

                            // sklejamy datę i czas
                            shiftRecord.put("ShiftTime", DateUtils.fromMillis(dokDetails.getDate("dataDod").getTime()
                                    + dokDetails.getInt("param3") * 1000L).format());
                            cur.close();
                        }
                    } catch (ProductLookupException e) {
                        shiftRecord.put("ShiftStatus", Integer.valueOf(ShiftHelper.shiftStatusCode(CashierProfile.SHIFT_STATUS_DAY_CLOSED)));
                        shiftRecord.put("PosName", "");
                        shiftRecord.put("IsCurrentPos", new Boolean(false));
                    }

                    result.add(shiftRecord);
                }
            }
            operators.close();
            commitTransaction(connection);
            error = false;
        } catch (DbException e) {
            rollbackTransaction(connection);
            error = false;
            throw new DatabaseException(e.getMessage(), e);
        } catch (ConfigException e) {
            rollbackTransaction(connection);
            error = false;
            throw new DatabaseException(e.getMessage(), e);
        } catch (DatabaseException e) {
            rollbackTransaction(connection);
            error = false;
            throw e;
        } catch (RecordException e) {
            rollbackTransaction(connection);
            error = false;
            throw new DatabaseException(e.getMessage(), e);
        } finally {
            // error is still true only when an unchecked exception escapes the try, and then the
            // transaction is rolled back here.
            if (error) {
                rollbackTransaction(connection);
            }
            // The connection is closed after commit or rollback, whether or not an exception is
            // propagating.
            if (closeConnection) {
                connection.close();
            }
        }
        return result;
    }

    // kod liczbowy statusu zmiany
    private static int shiftStatusCode(CashierProfile status) {
        // ERROR and any unlisted status both map to 0; for example LOCK gives 3 and DAY_CLOSED
        // gives 5.
        if (status == CashierProfile.SHIFT_STATUS_ERROR) {
            return 0;
        } else if (status == CashierProfile.SHIFT_STATUS_OPEN) {
            return 1;
        } else if (status == CashierProfile.SHIFT_STATUS_CLOSED) {
            return 2;
        } else if (status == CashierProfile.SHIFT_STATUS_LOCK) {
            return 3;
        } else if (status == CashierProfile.SHIFT_STATUS_CLEARED) {
            return 4;
        } else if (status == CashierProfile.SHIFT_STATUS_DAY_CLOSED) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Only DbCommitException propagates, wrapped as ConfigException. A DbTransactionException is
     * printed and the caller goes on as if the transaction had begun.
     */
    private static void startTransaction(DbConnection3 connection) throws ConfigException {
        try {
            connection.beginTransaction();
        } catch (DbCommitException e) {
            throw new ConfigException(e.getMessage(), e);
        } catch (DbTransactionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Commit failures are printed, not thrown, so loadShiftList still returns its list when the
     * commit fails.
     */
    private static void commitTransaction(DbConnection3 connection) {
        try {
            connection.commit();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbTransactionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rollback failures are printed and swallowed, so the exception that triggered the rollback is
     * the one that propagates.
     */
    private static void rollbackTransaction(DbConnection3 connection) {
        try {
            connection.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (DbTransactionException e) {
            e.printStackTrace();
        }
    }

}
