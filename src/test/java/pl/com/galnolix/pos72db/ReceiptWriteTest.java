package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;

import org.junit.jupiter.api.Test;

import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.SchemaLoader;
import unnamed.ValueType;

// A receipt with an item and a cash payment written through processReceipt and read back with buildReceipt.
class ReceiptWriteTest {

    @Test
    void writesReceiptWithChildRowsAndReadsItBack() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:receiptWrite", "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        con.createStatement().executeUpdate("INSERT INTO Pos (PosId, Number, Name) VALUES (1, 3, 'Kasa 3')");
        con.createStatement().executeUpdate("INSERT INTO PaymentForm (Name, Type, IsActive) VALUES ('Gotowka', 0, 1)");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "receiptWrite", 30, ids).openSession();
        DbLibDocument.setKeyResolver(ids);

        DataMap item = new DataMap();
        item.put("ProductId", ids.createIntIdentifier(7));
        item.put("Quantity", new BigDecimal("2"));
        item.put("Price", new BigDecimal("5.00"));
        item.put("SellPrice", new BigDecimal("5.00"));
        item.put("BasePrice", new BigDecimal("5.00"));
        item.put("TotalBrutto", new BigDecimal("10.00"));
        item.put("TotalNetto", new BigDecimal("8.13"));
        item.put("TotalDiscount", BigDecimal.ZERO);
        item.put("VatRateValue", new BigDecimal("23"));
        item.put("ProductType", Integer.valueOf(0));
        for (String zero : new String[] {"VatRateTaxFree", "DiscountType", "IsReturn", "Storno"}) {
            item.put(zero, Integer.valueOf(0));
        }
        item.put("DiscountValue", BigDecimal.ZERO);
        item.put("PriceMin", new BigDecimal("5.00"));
        item.put("Barcode", "590");
        item.put("IsFuel", Boolean.FALSE);
        DataList items = new DataList(ValueType.STRUCT);
        items.add(item);
        DataMap form = new DataMap();
        form.put("PaymentFormId", ids.createIntIdentifier(1));
        form.put("Type", Integer.valueOf(0));
        form.put("IsDeleted", Boolean.FALSE);
        DataMap cash = new DataMap();
        cash.put("PaymentForm", form);
        cash.put("Value", new BigDecimal("10.00"));
        cash.put("ValueInCurrency", new BigDecimal("10.00"));
        cash.put("Description", "");
        DataList payments = new DataList(ValueType.STRUCT);
        payments.add(cash);
        DataMap pln = new DataMap();
        DataMap currency = new DataMap();
        currency.put("CurrencyId", ids.createIntIdentifier(1));
        currency.put("IsDefaultCurrency", Boolean.TRUE);
        pln.put("Currency", currency);
        pln.put("Total", new BigDecimal("10.00"));
        pln.put("Change", BigDecimal.ZERO);
        pln.put("ChangeInCurrency", BigDecimal.ZERO);
        pln.put("TotalInCurrency", new BigDecimal("10.00"));
        pln.put("CurrencyRate", BigDecimal.ONE);
        pln.put("PaymentForms", payments);
        DataList currencies = new DataList(ValueType.STRUCT);
        currencies.add(pln);
        DataMap receipt = new DataMap();
        receipt.put("DateTime", new Date());
        receipt.put("OperatorId", ids.createIntIdentifier(2));
        receipt.put("TotalBrutto", new BigDecimal("10.00"));
        receipt.put("TotalNetto", new BigDecimal("8.13"));
        receipt.put("TotalDiscount", BigDecimal.ZERO);
        receipt.put("TotalToPay", new BigDecimal("10.00"));
        receipt.put("DocNumber", "PAR/1");
        receipt.put("DocCounter", Integer.valueOf(1));
        for (String zero : new String[] {"DepositSold", "DepositReturned", "TotalPrepaid", "TotalBill", "ValueDiscount"}) {
            receipt.put(zero, BigDecimal.ZERO);
        }
        receipt.put("DocItems", items);
        receipt.put("BillInfo", new DataList(ValueType.STRUCT));
        receipt.put("CurrencyInfo", currencies);

        DataRecord written = DbLibDocument.processReceipt(receipt, db, "", ids.createIntIdentifier(1), ids.createIntArrayIdentifier(4, 2),
                null, true, false, false, false, null, null, null);
        int[] docId = ids.getIntArrayValue(written.getRef("DocId"));
        assertEquals(1, docId[0]);
        // the receipt descriptions the POS writes beside it (ExtOperatorId;CardValidDate;SystemNumber;DocId;DateTime)
        con.createStatement().executeUpdate("INSERT INTO ReceiptDescription (PosId, ReceiptId, DescType, Ordinal, Description)"
                + " VALUES (1, " + docId[1] + ", 22, 0, 'null;null;null;0;0')");
        DataRecord read = DbLibDocument.buildReceipt(db, docId[0], docId[1], true);
        assertEquals(1, read.getList("DocItems").size());
        assertEquals(0, new BigDecimal("2").compareTo(((DataRecord) read.getList("DocItems").get(0)).getDecimal("Quantity")));
        assertEquals(Integer.valueOf(1), DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ReceiptPayment",
                DbConnectionFactory.newParams(), null, false).getInteger("N"));
    }
}
