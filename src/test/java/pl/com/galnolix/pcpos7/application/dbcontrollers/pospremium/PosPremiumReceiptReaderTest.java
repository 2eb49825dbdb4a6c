/*
 * Exports a receipt with its items, VAT summary and payments through
 * PosPremiumReceiptReader.readReceiptWithPayments. The schema is filled by hand with one POS, VAT
 * rate, product, currency and payment form. It then gets one receipt of 10.00 with a single item,
 * one VAT line, one currency line and a 20.00 payment leaving 10.00 change. The result is one
 * record with nested lists: DocItems, VatTable, Currencies with their PaymentForms, and
 * LoyaltyPointsTable.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.RecordList;
import unnamed.SchemaLoader;

class PosPremiumReceiptReaderTest {

    @Test
    void readsReceiptWithItemsVatAndPaymentsForExport() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptExport", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        IdentifierFactory ids = PremiumRegistry.getDialect();
        DbConnection3 s = DbConnectionFactory.create(con, 10, "test", 1, null).openSession();
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Pos (Name, Number, IsActive) VALUES ('Kasa 1', 7, 1)");
        st.executeUpdate("INSERT INTO VatRate ([Value], IsActive, ExternalId) VALUES (23, 1, 'V23')");
        st.executeUpdate("INSERT INTO Product (Name, ExternalId, Price1, VatRateId, IsActive, IsFuel, ProductType) VALUES ('Chleb', 'P1', 5.00, 1, 1, 0, 0)");
        st.executeUpdate("INSERT INTO Currency (Code, Name, IsDefault, IsActive, ExternalId) VALUES ('PLN', 'Zloty', 1, 1, 'C1')");
        st.executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive, ExternalId) VALUES ('Gotowka', 0, 1, 'F1')");
        // The receipt names OperatorId 5, but no Operator row exists, and its PosId 1 points at
        // the POS numbered 7.
        st.executeUpdate("INSERT INTO Receipt (PosId, Type, ExtType, IsActive, OperatorId, TotalBrutto, TotalNetto, TotalToPay,"
                + " OperationDate, LastUpdate) VALUES (1, 1, 0, 1, 5, 10.00, 8.13, 10.00, getdate(), getdate())");
        st.executeUpdate("INSERT INTO ReceiptItem (ReceiptItemId, PosId, ReceiptId, ProductId, Quantity, Price, TotalBrutto,"
                + " TotalNetto, TotalDiscount, VatRate, IsStorno, IsReturn, ProductType) VALUES (1, 1, 1, 1, 2, 5.00, 10.00, 8.13, 0, 23, 0, 0, 0)");
        st.executeUpdate("INSERT INTO ReceiptVat (PosId, ReceiptId, VatRate, Brutto, Netto, Vat) VALUES (1, 1, 23, 10.00, 8.13, 1.87)");
        st.executeUpdate("INSERT INTO ReceiptCurrency (PosId, ReceiptId, CurrencyId, CurrencyRate, Total, TotalInCurrency)"
                + " VALUES (1, 1, 1, 1, 10.00, 10.00)");
        st.executeUpdate("INSERT INTO ReceiptPayment (PosId, ReceiptId, CurrencyId, PaymentFormId, [Value], ValueInCurrency, Change)"
                + " VALUES (1, 1, 1, 1, 20.00, 20.00, 10.00)");

        DataRecord receipt = PosPremiumReceiptReader.readReceiptWithPayments(ids.createIntArrayIdentifier(1, 1), true, false, s, false);
        // OperatorNumber comes out as 7, the Number of the POS row, not the receipt's OperatorId
        // of 5.
        assertEquals(Integer.valueOf(7), receipt.getInteger("OperatorNumber"));
        RecordList items = receipt.getList("DocItems");
        assertEquals(1, items.size());
        // compareTo is used because BigDecimal.equals also compares scale, and the value read back
        // need not keep scale 2.
        assertEquals(0, new BigDecimal("10.00").compareTo(((DataRecord) items.get(0)).getDecimal("TotalBrutto")));
        DataRecord vat = (DataRecord) receipt.getList("VatTable").get(0);
        // The ReceiptVat line stores the rate 23 as a value, and V23 is the external id of the
        // VatRate row whose Value is 23.
        assertEquals("V23", vat.getString("VatRateExtId"));
        DataRecord currency = (DataRecord) receipt.getList("Currencies").get(0);
        DataRecord payment = (DataRecord) currency.getList("PaymentForms").get(0);
        assertEquals("F1", payment.getString("paymentformextid"));
        // Change was stored on the payment row, yet it is read from the currency record that
        // groups the payments: 20.00 paid against 10.00 to pay.
        assertEquals(0, new BigDecimal("10.00").compareTo(currency.getDecimal("Change")));
        // No loyalty rows were inserted, so the list is present but empty.
        assertEquals(0, receipt.getList("LoyaltyPointsTable").size());
        con.close();
    }
}
