/*
 * Saves a daily fiscal report through FiscalReportDao into an in-memory database with the
 * pos72.sql schema, reached through the h2bridge driver. The report is a DataMap with a
 * FiscalValues list of VAT rows. The test finds it by POS and date range, reads it back with its
 * VAT info, then saves it again under its stored id. setHelper must receive the identifier factory
 * before the DAO is used. The same factory creates the POS and operator refs and decodes the keys
 * that come back.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

class FiscalReportDaoTest {

    /**
     * The name picks the in-memory database, so each test name gets its own rows.
     */
    static DbConnection3 session(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        return DbConnectionFactory.create(con, 10, name, 30, IdentifierFactories.create()).openSession();
    }

    /**
     * Builds one FiscalValues row with the keys saveDailyReport reads.
     */
    private static DataMap vat(boolean taxFree, String rate, String brutto, String vat) {
        DataMap m = new DataMap();
        m.put("IsVatRateTaxFree", Boolean.valueOf(taxFree));
        m.put("VatRateValue", new BigDecimal(rate));
        m.put("BruttoValue", new BigDecimal(brutto));
        m.put("VatValue", new BigDecimal(vat));
        return m;
    }

    @Test
    void savesReadsAndListsDailyReports() throws Exception {
        DbConnection3 db = session("fiscal");
        IdentifierFactory ids = IdentifierFactories.create();
        FiscalReportDao.setHelper(ids);
        ProductRef2 pos = ids.createIntIdentifier(1);
        // Before any save there is no report for this POS, so the last date is null.
        assertNull(FiscalReportDao.readLastReportDate(pos, db, false));

        DatePeriod day = DateUtils.of(2026, 3, 2, 21, 0, 0);
        DataMap report = new DataMap();
        // The first save passes id 0; the second save below passes the stored report's id instead.
        report.put("FiscalReportId", Integer.valueOf(0));
        report.put("FiscalReportNumber", Integer.valueOf(7));
        report.put("ReceiptCount", Integer.valueOf(12));
        report.put("ExternalId", "FR-7");
        report.put("ReportDate", day.toDate());
        report.put("OperatorId", ids.createIntIdentifier(3));
        DataList rates = new DataList(ValueType.STRUCT);
        rates.add(vat(false, "23", "123.00", "23.00"));
        rates.add(vat(true, "0", "10.00", "0"));
        report.put("FiscalValues", rates);
        FiscalReportDao.saveDailyReport(report, pos, db, "Select @@IDENTITY as LastId", false, ids);

        assertEquals(0, day.compareTo(FiscalReportDao.readLastReportDate(pos, db, false)));
        RecordCursor dates = FiscalReportDao.readFiscalReportDates(pos, DateUtils.of(2026, 3, 1), DateUtils.of(2026, 3, 3), db, false);
        assertTrue(dates.hasNext());
        // frId is the key of the report found in the date range.
        ProductRef2 key = dates.nextRecord().getRef("frId");

        DataRecord read = FiscalReportDao.readFiscalReportDaily2(key, db, false);
        assertEquals(7, read.getInteger("Number").intValue());
        assertEquals(3, ids.getIntValue(read.getRef("OperatorId")));
        RecordList vatInfo = read.getList("VatInfo");
        assertEquals(2, vatInfo.size());
        // a tax-free rate is stored as -1
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < vatInfo.size(); i++) {
            sum = sum.add(((DataRecord) vatInfo.get(i)).getDecimal("vatRateValue"));
        }
        // Rates 23 and -1 sum to 22, which confirms both rows were stored, including the tax-free
        // marker.
        assertEquals(0, new BigDecimal("22").compareTo(sum));

        // saving again under its id replaces the VAT rows
        report.put("FiscalReportId", Integer.valueOf(ids.getIntArrayValue(key)[1]));
        DataList one = new DataList(ValueType.STRUCT);
        one.add(vat(false, "8", "108.00", "8.00"));
        report.put("FiscalValues", one);
        FiscalReportDao.saveDailyReport(report, pos, db, "Select @@IDENTITY as LastId", false, ids);
        // Only the new row remains, so the earlier two VAT rows were removed.
        assertEquals(1, FiscalReportDao.readFiscalReportDaily2(key, db, false).getList("VatInfo").size());
        db.close();
    }
}
