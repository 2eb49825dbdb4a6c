/*
 * Builds one rule from a DataMap and another from a MultipartMessage tree, then reads the parsed
 * values back. This includes the fields int1, int3, number1 and externalNumber, which the test
 * reads directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

// A promotion rule from its stored record (params: hours and week days) and from the XML definition.
class PromoRuleTest {

    @Test
    void fromRecordAndFromXml() throws Exception {
        DataMap rec = new DataMap();
        rec.put("Name", "Dwa w cenie jednego");
        rec.put("Priority", Integer.valueOf(4));
        rec.put("Int1", Integer.valueOf(2));
        rec.put("Number1", new BigDecimal("9.99"));
        // Only the digits after the leading P are kept, so externalNumber is expected to be 123.
        rec.put("ExternalId", "P123");
        DataList params = new DataList(ValueType.STRUCT);
        DataMap from = new DataMap();
        // ParamType 30 carries the start time as text in Param2, and 08:30 gives hour 8.
        from.put("ParamType", Integer.valueOf(30));
        from.put("Param1", (Integer) null);
        from.put("Param2", "08:30");
        params.add(from);
        DataMap days = new DataMap();
        days.put("ParamType", Integer.valueOf(32));
        days.put("Param1", (Integer) null);
        // Each character stands for one day in order, so the 1s in the first and third places give
        // days 1 and 3.
        days.put("Param2", "1010000");
        params.add(days);
        rec.put("Params", params);
        PromoRule r = (PromoRule) PromoRule.fromRecord(rec);
        assertEquals("Dwa w cenie jednego", r.getName());
        assertEquals(4, r.getPriority().intValue());
        assertEquals("123", r.externalNumber);
        assertEquals(0, r.number1.compareTo(AmountFactory.parse("9.99")));
        assertEquals(8, r.getTimeFrom().getHour());
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), r.getDaysOfWeek());

        MultipartMessage xml = new MultipartMessage("Regula", null);
        xml.addElement("Nazwa", "Pakiet");
        MultipartMessage w = xml.addElement("Warunki", null);
        w.addElement("DataOd", "2026-03-01");
        w.addElement("GodzinaOd", "08:00");
        w.addElement("DataDo", "2026-03-31");
        w.addElement("GodzinaDo", "20:00");
        w.addElement("IlośćWPakiecie", "3");
        MultipartMessage codes = w.addElement("KodyKreskowe", null);
        // 590001 appears twice but yields one product ref. The order of first appearance is kept,
        // so 590002 is second.
        codes.addElement("Kod", "590001");
        codes.addElement("Kod", "590002");
        codes.addElement("Kod", "590001");
        MultipartMessage a = xml.addElement("Akcja", null);
        a.addElement("IlośćPromowanaWPakiecie", "1");
        a.addElement("PowtarzajDlaWieluPakietów", "tak");
        a.addElement("CenaPromocyjna", "0.01");
        PromoRule x = new PromoRule(xml, 7, new Logger(java.util.logging.Logger.getLogger("promo-test")));
        assertEquals("Pakiet", x.getName());
        assertTrue(x.isActive());
        assertEquals(2, x.getProductRefs().size());
        assertEquals("590002", x.getProductRefs().get(1).getCode());
        // The package quantity 3 lands in int1 and the promoted quantity 1 in int3.
        assertEquals(3, x.int1.intValue());
        assertEquals(1, x.int3.intValue());
        // The valid-to value takes its hour from GodzinaDo, 20:00.
        assertEquals(20, x.getValidTo().getHour());
    }
}
