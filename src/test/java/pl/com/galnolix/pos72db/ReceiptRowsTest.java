/*
 * Seeds rows with plain SQL, opens a session on the same in-memory database and checks the classes
 * that read and write rows kept beside a receipt, and the customer data exchange. ReceiptDocExt,
 * StockMovement, LotPropagator and InvoiceVatInfo are all addressed by POS 1 and receipt 9, and
 * the item-level ones by item 2. CustomerDataExchange needs setIdMapper before its first call. It
 * is checked both on rows seeded by SQL and on customers written by its own sync and exchange
 * methods, which are read back through Customer and the card queries.
 */
package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.AmountFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;
import unnamed.ValueType;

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
        // Two lot clears for item 2 of receipt 9, of -1.5 and -0.5, summed further down.
        st.executeUpdate("INSERT INTO LotClear (LotId, PosId, ReceiptId, ReceiptItemId, Quantity, Type) VALUES (4, 1, 9, 2, -1.5, 1)");
        st.executeUpdate("INSERT INTO LotClear (LotId, PosId, ReceiptId, ReceiptItemId, Quantity, Type) VALUES (5, 1, 9, 2, -0.5, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptRows", 30, IdentifierFactories.create()).openSession();

        // No DocExt row is seeded, yet load returns an object that can be filled in; the first
        // save(true, ...) stores it.
        ReceiptDocExt ext = ReceiptDocExt.load(db, 1, 9, false);
        ext.setIssueDateTime(DateUtils.of(2026, 5, 4, 0, 0, 0));
        ext.setValue1(AmountFactory.of("14"));
        ext.save(true, db, false);
        // Loaded again and saved a second time; the count of 1 below shows this save updated the
        // stored row instead of adding one.
        ext = ReceiptDocExt.load(db, 1, 9, false);
        ext.setValue1(AmountFactory.of("30"));
        ext.save(true, db, false);
        ReceiptDocExt read = ReceiptDocExt.load(db, 1, 9, false);
        assertEquals(0, AmountFactory.of("30").compareTo(read.getValue1()));
        // Day 4 comes from the issue date of 2026-05-04 set before the first save, and it survives
        // the second save, which changed only Value1.
        assertEquals(4, read.getIssueDateTime().getDay());
        assertEquals(Integer.valueOf(1), DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM DocExt",
                DbConnectionFactory.newParams(), null, false).getInteger("N"));
        // There is no InvoiceVatInfo row for POS 2, receipt 9, so load answers null rather than an
        // empty object.
        assertNull(InvoiceVatInfo.load(db, 2, 9, false));

        // K-7 is the only customer inserted, so it has id 1; an external id with no row gives
        // null.
        assertEquals(Integer.valueOf(1), CustomerLookup.findIdByExternalId(db, "K-7", false));
        assertNull(CustomerLookup.findIdByExternalId(db, "K-8", false));

        StockMovement stock = new StockMovement();
        stock.setSiteId(1);
        stock.setReceiptId(9);
        stock.setItemId(2);
        stock.setIndex(0);
        stock.setType(StockMovement.STOCK_QUANTITY);
        // The value is given as text with four decimals.
        stock.setValue("12.5000");
        stock.save(true, db, false);
        // The value saved as text for item 2 comes back as the same text, with its four decimals.
        assertEquals("12.5000", StockMovement.loadForReceipt(db, 1, 9, false).get(2));

        // Worked through: the two clears of item 2 add up to -1.5 + -0.5 = -2; item 3 has none and
        // reads as zero, not null.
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
        // The card belongs to customer 1, the row above, and is active and suspended at once
        // (IsActive 1, IsSuspended 1).
        st.executeUpdate("INSERT INTO CustomerCard (CustomerId, CardCode, CardType, IsActive, IsSuspended) VALUES (1, '2001', 3, 1, 1)");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "customerCards", 30, ids).openSession();
        CustomerDataExchange.setIdMapper(ids);
        // The lookup by tax id returns an array; its first entry is the seeded customer.
        assertEquals("K-7", CustomerDataExchange.readCustomersByNip(db, "5260001246", ids, false)[0].getString("ExternalId"));
        assertEquals("Kowalski", CustomerDataExchange.readCustomerByCardCode(db, "2001", ids, false, false, false).getString("Name"));
        // isCardSuspended reports the IsSuspended flag even though the card is also active.
        assertTrue(CustomerDataExchange.isCardSuspended(db, "2001", ids, false, false));
        // CardType 3 as inserted.
        assertEquals(Integer.valueOf(3), CustomerDataExchange.readCardType(db, "2001", ids, false, false));
    }

    @Test
    void synchronizesAndExchangesACustomerWithItsCard() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:customerExchange", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "customerExchange", 30, ids).openSession();
        CustomerDataExchange.setIdMapper(ids);
        DataMap customer = new DataMap();
        customer.put("CustomerId", ids.createIntIdentifier(41));
        customer.put("ExternalId", "K-41");
        customer.put("Name", "Kowalski");
        customer.put("IsDeleted", Boolean.FALSE);
        customer.put("LastUpdate", new Date());
        // a customer the POS does not have yet is inserted under its id by the checking write
        CustomerDataExchange.writeCustomerSync(customer, db, "", CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK, false, ids, false, false, null);
        // The customer is stored under 41, the id carried in the record, not under a generated
        // one.
        assertEquals("Kowalski", Customer.read(db, 41, false, false).toRecord().getString("Name"));
        // a stored customer takes the fields of the record
        customer.put("Name", "Nowak");
        customer.put("City", "Gdansk");
        // Plain SYNCHRONIZATION on the now stored customer overwrites Name and adds City.
        CustomerDataExchange.writeCustomerSync(customer, db, "", CurrencyWriteMode.SYNCHRONIZATION, false, ids, false, false, null);
        DataRecord stored = Customer.read(db, 41, false, false).toRecord();
        assertEquals("Nowak", stored.getString("Name"));
        assertEquals("Gdansk", stored.getString("City"));

        // exchanged twice with its card: the second time the stored card is matched, not added again
        DataMap card = new DataMap();
        card.put("CardCode", "3001");
        card.put("CardType", 1);
        card.put("Lock", Boolean.FALSE);
        card.put("ValidFrom", DateUtils.of(2026, 1, 1, 0, 0, 0).toDate());
        card.put("ValidUntil", DateUtils.of(2027, 1, 1, 0, 0, 0).toDate());
        DataList cards = new DataList(ValueType.STRUCT);
        cards.add(card);
        DataMap exchanged = new DataMap();
        exchanged.put("CustomerExtId", "K-41");
        // The exchange record copies the text fields read back above, so the exchange carries the
        // stored values rather than new ones.
        for (String text : new String[] {"Name", "City", "ZIPCode", "Street", "BankName", "PhoneNumber", "BankAccount", "NIP"}) {
            exchanged.put(text, stored.getString(text));
        }
        exchanged.put("IsDeleted", Boolean.FALSE);
        exchanged.put("Cards", cards);
        // Run twice with the same card 3001; the count of 1 below shows the second run matched the
        // stored card.
        for (int i = 0; i < 2; i++) {
            CustomerDataExchange.exchangeCustomer(exchanged, db, "", false, false, ids, null, true);
        }
        assertEquals(1, CustomerDataExchange.readCustomerCardsByCustomerId(41, db, false).size());
        // The card lookup reaches the customer, so the card was tied to K-41 and its current name.
        assertEquals("Nowak", CustomerDataExchange.readCustomerByCardCode(db, "3001", ids, false, false, false).getString("Name"));

        // a customer the back office no longer sends is deactivated
        CustomerDataExchange.deleteCustomersNotIn(new java.util.ArrayList<String>(), db, false);
        assertEquals(0, Customer.read(db, 41, false, false).toRecord().getInteger("IsActive").intValue());
        // Customer 42 was never written, so read gives null.
        assertNull(Customer.read(db, 42, false, false));
    }

    @Test
    void exchangingAPayerKeepsTheCustomersAnotherPayerPaysFor() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:payerLinks", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        Statement st = con.createStatement();
        // two payers (1, 2) and the customer each of them pays for (3, 4)
        for (int i = 1; i <= 4; i++) {
            // Customers K-1 to K-4 get ids 1 to 4 in insert order, the ids the assertions at the
            // end rely on.
            st.executeUpdate("INSERT INTO Customer (ExternalId, Name, IsActive) VALUES ('K-" + i + "', 'Firma " + i + "', 1)");
        }
        IdentifierFactory ids = IdentifierFactories.create();
        DbConnection3 db = DbConnectionFactory.create(con, 10, "payerLinks", 30, ids).openSession();
        CustomerDataExchange.setIdMapper(ids);
        for (int payer = 1; payer <= 2; payer++) {
            DataMap paid = new DataMap();
            // Payer 1 pays for K-3 and payer 2 for K-4.
            paid.put("ExtId", "K-" + (payer + 2));
            DataList paidFor = new DataList(ValueType.STRUCT);
            paidFor.add(paid);
            DataMap exchanged = new DataMap();
            exchanged.put("CustomerExtId", "K-" + payer);
            for (String text : new String[] {"City", "ZIPCode", "Street", "BankName", "PhoneNumber", "BankAccount", "NIP"}) {
                exchanged.put(text, "");
            }
            exchanged.put("Name", "Firma " + payer);
            exchanged.put("IsDeleted", Boolean.FALSE);
            // The paid-for customers go in under KontrahentPlatnikiem, each entry naming one by
            // ExtId.
            exchanged.put("KontrahentPlatnikiem", paidFor);
            CustomerDataExchange.exchangeCustomer(exchanged, db, "", false, false, ids, null, true);
        }
        // the second payer's import leaves the first payer's link alone
        java.sql.ResultSet rs = st.executeQuery("SELECT CustomerId, Description FROM CustomerDescription WHERE DescType = 8 ORDER BY CustomerId");
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        assertEquals("1", rs.getString(2));
        assertTrue(rs.next());
        assertEquals(4, rs.getInt(1));
        assertEquals("2", rs.getString(2));
    }
}
