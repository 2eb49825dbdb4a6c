package pl.com.galnolix.pos72db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.IdentifierFactories;
import unnamed.IdentifierFactory;
import unnamed.ProductRef2;
import unnamed.SchemaLoader;

// Units, VAT rates and payment forms: insert, read, soft delete, and the delta count since a time.
class MasterDataDaoTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    private DbConnection3 open(String name) throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:" + name, "sa", "");
        SchemaLoader.load(con, "pos72.sql");
        UnitNameDao.setContext(ids);
        VatRateDao.setConverter(ids);
        PaymentFormDao.setIdMapper(ids);
        return DbConnectionFactory.create(con, 10, name, 30, ids).openSession();
    }

    @Test
    void writesReadsAndDeletesUnitsVatRatesAndPaymentForms() throws Exception {
        DbConnection3 db = open("masterData");
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("IsDeleted", Boolean.FALSE);
        unit.put("Name", "kg");
        unit.put("Precission", Integer.valueOf(3));
        ProductRef2 unitId = UnitNameDao.write(unit, db, "", CurrencyWriteMode.NORMAL, false, false).getRef("UnitNameId");
        assertEquals("kg", UnitNameDao.readById(unitId, db, ids, false).getString("Name"));
        assertEquals(1, UnitNameDao.countSinceLastUpdate(db, DateUtils.of(2000, 1, 1, 0, 0, 0)));
        UnitNameDao.deleteById(unitId, db, false);
        assertTrue(UnitNameDao.readById(unitId, db, ids, false).getBoolean("IsDeleted"));

        DataMap vat = new DataMap();
        vat.put("VatRateId", ids.createNullIdentifier());
        vat.put("IsTaxFree", Boolean.TRUE);
        vat.put("Value", new BigDecimal("23"));
        DataRecord taxFree = VatRateDao.readById(VatRateDao.save(vat, db, "", CurrencyWriteMode.NORMAL, false, false)
                .getRef("VatRateId"), db, ids, false);
        // a tax-free rate is stored as -1 and read back as IsTaxFree
        assertTrue(taxFree.getBoolean("IsTaxFree"));

        DataMap form = new DataMap();
        form.put("PaymentFormId", ids.createNullIdentifier());
        form.put("Name", "Karta");
        form.put("IsChangeAllowed", Boolean.FALSE);
        form.put("Type", Integer.valueOf(2));
        form.put("IsAuthorization", Boolean.FALSE);
        ProductRef2 formId = PaymentFormDao.writePaymentForm(ids, form, db, "", CurrencyWriteMode.NORMAL, false, false)
                .getRef("PaymentFormId");
        assertEquals("Karta", PaymentFormDao.readPaymentFormById(ids, formId, db).getString("Name"));
        assertEquals(formId, PaymentFormDao.findIdByTypeAndName(2, "Karta", db, ids, false));
        PaymentFormDao.deactivatePaymentForm(ids, formId, db, false);
        assertTrue(PaymentFormDao.readPaymentFormById(ids, formId, db).getBoolean("IsDeleted"));
    }
}
