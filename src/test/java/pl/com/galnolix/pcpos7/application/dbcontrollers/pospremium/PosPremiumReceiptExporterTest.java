package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

import unnamed.DataRecord;
import unnamed.IdentifierFactories;
import unnamed.Logger;
import unnamed.RecordList;
import unnamed.SchemaLoader;

class PosPremiumReceiptExporterTest {

    @Test
    void collectsReceiptsAndCouponsMarkedForExport() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        String url = "jdbc:mssql-h2:mem:receiptExporter";
        Connection con = DriverManager.getConnection(url, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        PremiumRegistry.setDialect(IdentifierFactories.create());
        Logger log = new Logger(java.util.logging.Logger.getLogger("export"));
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Operator (FirstName, FamilyName, Number, IsActive) VALUES ('Anna', 'Nowak', 1, 1)");
        st.executeUpdate("INSERT INTO Product (Name, ExternalId, Price1, VatRateId, IsActive, IsFuel, ProductType) VALUES ('Chleb', 'P1', 5.00, 1, 1, 0, 0)");
        st.executeUpdate("INSERT INTO Currency (Code, Name, IsDefault, IsActive, ExternalId) VALUES ('PLN', 'Zloty', 1, 1, 'C1')");
        st.executeUpdate("INSERT INTO Receipt (PosId, ReceiptId, Type, ExtType, IsActive, State, OperatorId, TotalBrutto, TotalNetto,"
                + " TotalDiscount, TotalToPay, OperationDate, LastUpdate) VALUES (3, 1, 1, 0, 1, 1, 1, 10.00, 8.13, 0, 10.00, '2026-12-14 10:15:00', getdate())");
        st.executeUpdate("INSERT INTO ReceiptItem (ReceiptItemId, PosId, ReceiptId, ProductId, Quantity, Price, TotalBrutto,"
                + " TotalNetto, TotalDiscount, VatRate, IsStorno, IsReturn, ProductType, ItemType, DiscountType, DiscountValue)"
                + " VALUES (1, 3, 1, 1, 2, 5.00, 10.00, 8.13, 0, 23, 0, 0, 0, 0, 0, 0)");
        st.executeUpdate("INSERT INTO ReceiptVat (PosId, ReceiptId, VatRate, Brutto, Netto, Vat) VALUES (3, 1, 2300, 10.00, 8.13, 1.87)");
        st.executeUpdate("INSERT INTO ReceiptPayment (PosId, ReceiptId, CurrencyId, PaymentFormId, [Value], ValueInCurrency, Change,"
                + " ChangeInCurrency) VALUES (3, 1, 1, 1, 20.00, 20.00, 10.00, 10.00)");
        st.executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Ordinal, Description) VALUES"
                + " (3, 1, 127, 1, '0'), (3, 1, 46, 2, 'uuid-1'), (3, 1, 140, 3, '0')");
        st.executeUpdate("INSERT INTO ReceiptCoupon (PosId, ReceiptId, CouponNumber, CouponType) VALUES (3, 1, 'AB12=5', 1)");

        PosPremiumReceiptExporter receipts = new PosPremiumReceiptExporter(url, "sa", "", 2, 1000, log);
        List<DataRecord> found = receipts.collectReceipts();
        assertEquals(1, found.size());
        DataRecord r = found.get(0);
        assertEquals("uuid-1", r.getString("transUUID"));
        assertEquals("/3", r.getString("posCode")); // no running database: the serial number is ""
        assertEquals("2026-12-14T10:15:00", r.getString("operationDateTime"));
        assertEquals("Anna Nowak", r.getString("cashier"));
        DataRecord item = (DataRecord) r.getList("receiptItemList").get(0);
        assertEquals("Chleb", item.getString("productName"));
        DataRecord payment = (DataRecord) r.getList("receiptPaymentList").get(0);
        assertEquals("Zloty", payment.getString("currency"));
        assertEquals(0, new BigDecimal("10.00").compareTo(payment.getDecimal("changeRef")));
        DataRecord vat = (DataRecord) r.getList("receiptVatList").get(0);
        assertEquals(0, new BigDecimal("23").compareTo(vat.getDecimal("vatRate")));
        receipts.shutdown();

        PosPremiumCouponExporter coupons = new PosPremiumCouponExporter(url, "sa", "", 2, 1000, log);
        List<DataRecord> withCoupons = coupons.collectCoupons();
        assertEquals(1, withCoupons.size());
        assertEquals("2026-12-14", withCoupons.get(0).getString("data_paragonu"));
        RecordList codes = withCoupons.get(0).getList("couponCodes");
        assertEquals("AB12", codes.get(0));
        coupons.shutdown();
        con.close();
    }
}
