/*
 * Builds the cash-desk service the way the application start does, over a POS database opened by
 * CashierOperatorServiceTest.openPos. Rows for an operator, a currency and a cash payment form are
 * inserted with plain SQL. A partial pickup is then saved through the service, and both the pickup
 * list and the sales report are read back for a period from a day before now to a day after.
 * Settings, report source and PosAdmin registration all come before createService.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosAdminSources;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

// The cash-desk service of the POS database as the start makes it (PosAdminSources, [Database]): a cashier's partial pickup and the sales report of a period.
class CashDeskServiceTest {

    @Test
    void savesAPickupAndReadsTheCashiersSalesReport(@TempDir Path dir) throws Exception {
        // The database name must match the one passed to url below, so that the plain SQL reaches
        // the same in-memory database.
        DataAccess2 db = CashierOperatorServiceTest.openPos(dir, "cashdesk");
        Statement sql = DriverManager.getConnection(LotDataServiceTest.url("cashdesk"), "sa", "pos").createStatement();
        // The identifiers built below use int 1 for the operator, the currency and the payment
        // form, so these inserts must be the first rows of their tables.
        sql.executeUpdate("INSERT INTO Operator (FirstName, FamilyName, LoginName, IsActive) VALUES ('Jan', 'Kowalski', 'jk', 1)");
        sql.executeUpdate("INSERT INTO Currency (Name, Code, IsDefault) VALUES ('PLN', 'PLN', 1)");
        sql.executeUpdate("INSERT INTO PaymentForm (Name, Type) VALUES ('Gotówka', 0)");
        // as PosApplication.start: the settings, the report source over [Database] and the PosAdmin source
        AppSettings.setSettings(AppSettings.getConfig());
        // The report source opens its own connections to the same database through the lambda.
        AppSettings.getInstance().setReportSource(new CashierReportSource(
                () -> DriverManager.getConnection(LotDataServiceTest.url("cashdesk"), "sa", "pos")));
        PosAdminSources.register();
        // Database names the ini section that openPos wrote.
        DataService service = CashDeskService.createService("Database");

        IdentifierFactory ids = IdentifierFactories.create();
        ProductRef2 jan = ids.createIntIdentifier(1);
        // 86400000 ms is one day, so the period runs from a day before to a day after the pickup
        // saved now.
        DatePeriod from = DateUtils.fromMillis(System.currentTimeMillis() - 86400000L);
        DatePeriod to = DateUtils.fromMillis(System.currentTimeMillis() + 86400000L);
        // the cashier's partial pickup in shift 4: 250 in cash taken out
        DataMap cash = new DataMap();
        // The payment form nested in a currency entry, which in turn sits in the pickup's
        // CurrencyInfo list.
        cash.put("PaymentFormId", ids.createIntIdentifier(1));
        cash.put("ValueInCurrency", new BigDecimal("250.00"));
        cash.put("value", new BigDecimal("250.00"));
        DataList forms = new DataList(ValueType.STRUCT);
        forms.add(cash);
        DataMap pln = new DataMap();
        pln.put("CurrencyId", ids.createIntIdentifier(1));
        pln.put("CurrencyRate", BigDecimal.ONE);
        pln.put("PaymentForms", forms);
        DataList currencies = new DataList(ValueType.STRUCT);
        currencies.add(pln);
        DataMap pickup = new DataMap();
        // Two-part shift identifier built from 4 and 1.
        pickup.put("shiftid", ids.createIntArrayIdentifier(4, 1));
        pickup.put("operatorid", jan);
        pickup.put("ShiftStart", new java.util.Date());
        pickup.put("Total", new BigDecimal("250.00"));
        // Total equals the cash taken out, 250, with nothing else out.
        pickup.put("TotalCashOut", new BigDecimal("250.00"));
        pickup.put("TotalOtherOut", BigDecimal.ZERO);
        pickup.put("CurrencyInfo", currencies);
        service.savePartialPickupDocument(pickup);
        // The list for this cashier and period is expected to hold exactly the one pickup just
        // saved.
        RecordList pickups = service.getCancelledPickupList(jan, from, to);
        assertEquals(1, pickups.size());

        // CashierName is expected as family name followed by first name, taken from the operator
        // row inserted above.
        DataRecord report = service.getSalesReport(jan, from, to).getRecord();
        // the report source the start sets: the cashier's clearings of the period with their payment forms
        assertEquals("Kowalski Jan", report.getString("CashierName"));
        // compareTo rather than equals, so 250 matches at any scale the report returns, such as
        // 250.00.
        assertEquals(0, new BigDecimal("250").compareTo(report.getDecimal("Withdrawal")));
        assertEquals("PLN", report.getString("CurrencyCode"));
        // The service is closed before the database controller it was built over.
        service.close();
        db.close();
    }
}
