/*
 * Runs the loyalty-points helpers against an in-memory database opened through the bridge JDBC
 * driver and loaded with the pcm72 schema. The first test books the points of a document's detail
 * lines and checks the rows written and the change to the customer's reserve field. It then turns
 * a product-mix rule into configuration entries, stores them in Konfig and reads the rule back.
 * The second test round-trips an emission rule through serializeRule and parseRule.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import pl.com.galnolix.pos72db.ParameterDao;

class PointsRulesTest {

    /**
     * Without a rule id the RuleId key is left out, so the second detail line is one with no rule.
     */
    private static DataMap detail(String points, Integer ruleId) {
        DataMap m = new DataMap();
        m.put("PointsNumber", points);
        if (ruleId != null) {
            m.put("RuleId", IdentifierFactories.create().createIntIdentifier(ruleId.intValue()));
        }
        return m;
    }

    @Test
    void booksPointsUpdatesReserveAndLoadsRulesFromKonfig() throws Exception {
        Class.forName("h2bridge.BridgeDriver");
        Connection con = DriverManager.getConnection("jdbc:mssql-h2:mem:points", "sa", "");
        SchemaLoader.load(con, "pcm72.sql");
        DbConnection3 db = DbConnectionFactory.create(con, 10, "points", 30, IdentifierFactories.create()).openSession();
        IdentifierFactory ids = IdentifierFactories.create();
        // This single customer row is reached as id 1, both in applyRulePoints and in the reserve
        // query. Its reserve starts with 10.00 as its first number.
        DbConnectionFactory.execute(db, "INSERT INTO Kontrahent (Aktywny, KodKarty, Rezerwa1) VALUES (1, '1234', 'x;10.00;7')", "", false);

        DataMap doc = new DataMap();
        DataList details = new DataList(ValueType.STRUCT);
        details.add(detail("3.50", Integer.valueOf(2)));
        details.add(detail("1.50", null));
        doc.put("PointsDetails", details);
        // Arguments are customer id 1, document id 100 and 7, the ParId checked below; 3.50 + 1.50
        // gives the booked 5.00.
        Amount booked = PointsRules.applyRulePoints(db, ids.createIntIdentifier(1), ids.createIntIdentifier(100), 7, doc, ids, false);
        assertEquals("5.00", booked.format(2));
        DataRecord n = DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N, SUM(Kwota) AS S, MIN(Typ) AS T FROM DokPunkty WHERE DokId = 100",
                DbConnectionFactory.newParams(), null, false);
        assertEquals(2, n.getInteger("N").intValue());
        // The smallest Typ among the two DokPunkty rows is -1.
        assertEquals(-1, n.getInteger("T").intValue());
        assertEquals(2, DbConnectionFactory.querySingle(db, "SELECT COUNT(*) AS N FROM ParPunkty WHERE ParId = 7",
                DbConnectionFactory.newParams(), null, false).getInteger("N").intValue());
        // the first number of the reserve takes the points, the other fields stay
        assertEquals("x;15.0000;7", reserve(db));
        // Adding -3 to the stored 15 returns the new reserve 12.00, which is written back in the
        // same four-decimal form.
        assertEquals("12.00", PointsRules.updateReserve(db, 1, AmountFactory.of(-3), false).format(2));
        assertEquals("x;12.0000;7", reserve(db));

        // a rule serialized to Konfig parts (at most 255 characters each) loads back
        DataMap rule = new DataMap();
        rule.put("RuleType", "ProductMix");
        // The long name pushes the serialized rule past one part, which the size check below
        // relies on.
        rule.put("RuleName", "Kawa i ciastko z bardzo dlugim opisem, ktory nie miesci sie w jednej czesci konfiguracji");
        rule.put("RuleId", Integer.valueOf(4));
        rule.put("PointsNumber", "10");
        rule.put("IsActive", Integer.valueOf(1));
        DataList mix = new DataList(ValueType.STRUCT);
        DataMap item = new DataMap();
        item.put("ProductId", Integer.valueOf(11));
        item.put("Quantity", "2");
        mix.add(item);
        rule.put("ProductMix", mix);
        ArrayList<ParameterDao> parts = PointsRules.toConfigEntries(rule, 1, ids);
        assertEquals(true, parts.size() > 1);
        // Each part goes under the LPS_RulesConfiguration group with its own name and value, the
        // layout loadRules reads back.
        for (ParameterDao p : parts) {
            ArrayList<QueryParam2> q = NamedQueryParams.newParams();
            q.add(NamedQueryParams.param("g", "LPS_RulesConfiguration"));
            q.add(NamedQueryParams.param("n", p.getName()));
            q.add(NamedQueryParams.param("v", p.getValue()));
            NamedQueryParams.execute(db, "INSERT INTO Konfig (ParGrupa, ParNazwa, ParWartosc) VALUES (:g, :n, :v)", q, "", false);
        }
        DataRecord[] rules = PointsRules.loadRules(db, ids);
        assertEquals(1, rules.length);
        assertEquals("ProductMix", rules[0].getString("RuleType"));
        // The rule id was stored as a plain Integer 4 but comes back as an identifier read through
        // getRef.
        assertEquals(4, ids.getIntValue(rules[0].getRef("RuleId")));
        assertEquals(1, rules[0].getList("ProductMix").size());
    }

    private static String reserve(DbConnection3 db) throws Exception {
        return DbConnectionFactory.querySingle(db, "SELECT Rezerwa1 FROM Kontrahent WHERE KontrId = 1",
                DbConnectionFactory.newParams(), null, false).getString("Rezerwa1");
    }

    @Test
    void serializesAnEmissionRuleAndParsesItBack() throws Exception {
        IdentifierFactory ids = IdentifierFactories.create();
        // The id 7, code PAR/1 and value 12.50 must survive serializeRule and parseRule, and the
        // map is expected to carry ReceiptPointsType 2.
        PointsRule rule = PointsRules2.createEmissionRule(ids.createIntIdentifier(7), "PAR/1", AmountFactory.parse("12.50"),
                RuleType.Regula_RabatOdIlosciTow);
        DataMap out = PointsRules2.serializeRule(rule);
        assertEquals(Integer.valueOf(2), out.getInteger("ReceiptPointsType"));
        PointsRule back = PointsRules2.parseRule(out);
        assertEquals(7, ids.getIntValue(back.getRuleId()));
        assertEquals("PAR/1", back.getCouponCode());
        assertEquals("12.50", back.getDiscountedValue().format(2));
        // A rule with a null identifier, an empty code and no rule type serializes to null, not to
        // a map.
        assertNull(PointsRules2.serializeRule(PointsRules2.createEmissionRule(ids.createNullIdentifier(), "", rule.getDiscountedValue(), null)));
    }
}
