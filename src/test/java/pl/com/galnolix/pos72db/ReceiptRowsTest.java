package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;

// The rows the receipt jobs write and read beside the Receipt row: DocExt, customer by external id,
// item index values and lot clears; customers found by tax id and by card; the daily sales report.
class ReceiptRowsTest {

    @Test
    void writesAndReadsReceiptSideRows() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptRows", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Customer (ExternalId, Name) VALUES ('K-7', 'Kowalski')");
        st.executeUpdate("INSERT INTO LotClear (LotId, PosId, ReceiptId, ReceiptItemId, Quantity, Type) VALUES (4, 1, 9, 2, -1.5, 1)");
        st.executeUpdate("INSERT INTO LotClear (LotId, PosId, ReceiptId, ReceiptItemId, Quantity, Type) VALUES (5, 1, 9, 2, -0.5, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptRows", 30, IdentifierFactories.create()).openSession();

        ReceiptDocExt ext = ReceiptDocExt.load(db, 1, 9, false);
        ext.setIssueDateTime(DateUtils.of(2026, 5, 4, 0, 0, 0));
        ext.setValue1(AmountFactory.of("14"));
        ext.save(true, db, false);
        ext = ReceiptDocExt.load(db, 1, 9, false);
        ext.setValue1(AmountFactory.of("30"));
        ext.save(true, db, false);
        ReceiptDocExt read = ReceiptDocExt.load(db, 1, 9, false);
        assertEquals(0, AmountFactory.of("30").compareTo(read.getValue1()));
        assertEquals(4, read.getIssueDateTime().getDay());
        assertEquals(Integer.valueOf(1), DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM DocExt",
                DbConnectionFactory.newParams(), null, false).getInteger("N"));
        assertNull(InvoiceVatInfo.load(db, 2, 9, false));

        assertEquals(Integer.valueOf(1), CustomerLookup.findIdByExternalId(db, "K-7", false));
        assertNull(CustomerLookup.findIdByExternalId(db, "K-8", false));

        StockMovement stock = new StockMovement();
        stock.setSiteId(1);
        stock.setReceiptId(9);
        stock.setItemId(2);
        stock.setIndex(0);
        stock.setType(StockMovement.STOCK_QUANTITY);
        stock.setValue("12.5000");
        stock.save(true, db, false);
        assertEquals("12.5000", StockMovement.loadForReceipt(db, 1, 9, false).get(2));

        assertEquals(0, AmountFactory.of("-2").compareTo(LotPropagator.load(db, 1, 9, 2, false).getQuantity()));
        assertEquals(0, AmountFactory.ZERO.compareTo(LotPropagator.load(db, 1, 9, 3, false).getQuantity()));
    }

    @Test
    void findsCustomersByTaxIdAndByCard() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:customerCards", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        Statement st = con.createStatement();
        st.executeUpdate("INSERT INTO Customer (ExternalId, Name, Nip, IsActive) VALUES ('K-7', 'Kowalski', '5260001246', 1)");
        st.executeUpdate("INSERT INTO CustomerCard (CustomerId, CardCode, CardType, IsActive, IsSuspended) VALUES (1, '2001', 3, 1, 1)");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "customerCards", 30, ids).openSession();
        CustomerDataExchange.setIdMapper(ids);
        assertEquals("K-7", CustomerDataExchange.readCustomersByNip(db, "5260001246", ids, false)[0].getString("ExternalId"));
        assertEquals("Kowalski", CustomerDataExchange.readCustomerByCardCode(db, "2001", ids, false, false, false).getString("Name"));
        assertTrue(CustomerDataExchange.isCardSuspended(db, "2001", ids, false, false));
        assertEquals(Integer.valueOf(3), CustomerDataExchange.readCardType(db, "2001", ids, false, false));
    }
}
