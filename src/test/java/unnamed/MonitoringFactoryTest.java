/*
 * Checks the static MonitoringFactory: module type descriptors and their display text, parsing of
 * Key=Value type definitions, building operations with and without change lists, rejecting
 * incomplete monitors, and turning flat audit rows into operations grouped by OperationId. The
 * conversion test feeds three rows with two distinct ids through a MonitorHandlerImpl whose type
 * source supplies only the Edit descriptor, and checks that a row missing its application type
 * fails the whole conversion.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

// Monitoring: type descriptors, operations and the conversion of audit records.
class MonitoringFactoryTest {

    @Test
    void buildsTypesAndOperations() throws Exception {
        // The display text is the first three letters of the name, while a two-letter name gives
        // --- instead.
        assertEquals("Tow", MonitoringFactory.createModuleType(5, "Towary", "T", "d").toString());
        assertEquals("---", MonitoringFactory.createModuleType(5, "AB", "T", "d").toString());
        // The definition splits on ';' into Key=Value pairs, and commas stay inside a value.
        TypeDescriptor table = MonitoringFactory.parseType(9, "Table=T1;ColId=a,b");
        assertEquals("T1", table.toDataRecord().getString("Table"));
        assertEquals("a,b", table.toDataRecord().getString("ColId"));

        TypeDescriptor op = MonitoringFactory.createSimpleType(20, "Edit", "E");
        TypeDescriptor module = MonitoringFactory.createModuleType(30, "Goods", "G", "d");
        // createOperation throws for these arguments, while the change-list form below succeeds
        // once an operation type is given.
        assertThrows(MonitoringException.class, () -> MonitoringFactory.createOperation(null, null,
                ApplicationTypes.MINI_MARKET, module, module, "x"));
        ChangeList changes = new ChangeList();
        changes.addTextChange("a", "b", op);
        Operation withChanges = MonitoringFactory.createOperationWithChanges(null, null, ApplicationTypes.MINI_MARKET,
                module, null, null, op, "x", changes);
        // The operation keeps the very ChangeList passed in, not a copy.
        assertSame(changes, ((OperationImpl) withChanges).getChangeList());
        assertThrows(MonitoringException.class, () -> MonitoringFactory.createMonitor(null, op, null, null, null, null, null, null));
    }

    /**
     * Numeric columns arrive as BigDecimal under mixed-case keys; apptypeid 4 and moduletypeid 99
     * feed the resolver checks below.
     */
    private static DataMap record(int opId, String before, String after) {
        DataMap r = new DataMap();
        r.put("OperationId", BigDecimal.valueOf(opId));
        r.put("posid", BigDecimal.valueOf(-1));
        r.put("operatorid", BigDecimal.valueOf(7));
        r.put("apptypeid", BigDecimal.valueOf(4));
        r.put("moduletypeid", BigDecimal.valueOf(99));
        r.put("operationtypeid", BigDecimal.valueOf(20));
        r.put("operationtime", new Date());
        r.put("additionaldesc", "d");
        r.put("moditemid", "3:12");
        r.put("modtabletypeid", BigDecimal.valueOf(20));
        r.put("ValBeforeTxt", before);
        r.put("ValAfterTxt", after);
        r.put("ValChangeTypeIdTxt", BigDecimal.valueOf(20));
        return r;
    }

    @Test
    void convertsRecordsGroupedByOperation() throws Exception {
        TypeDescriptor op = MonitoringFactory.createSimpleType(20, "Edit", "E");
        TypeResolver types = new MonitorHandlerImpl(null, () -> new TypeDescriptor[] {op}, null);
        // Rows 1 and 3 share OperationId 1 and merge into one operation with two changes; row 2
        // makes the second operation, three changes in all.
        DataRecord[] rows = {record(1, "a", "b"), record(2, "c", "d"), record(1, "e", "f")};
        Operation[] ops = MonitoringFactory.convertRecords(RecordUtils.toCursor(rows), IdentifierFactories.create(), types);
        assertEquals(2, ops.length);
        int changes = 0;
        for (Operation o : ops) {
            changes += ((OperationImpl) o).getChangeList().getChanges().size();
        }
        assertEquals(3, changes);
        // App type 4 resolves to MINI_MARKET; module 99 is unknown and gives null rather than
        // throwing.
        assertSame(ApplicationTypes.MINI_MARKET, types.resolve(4));
        assertNull(types.resolve(99));

        DataMap broken = record(3, "a", "b");
        // Without apptypeid the row cannot be converted, and the whole call throws
        // MonitoringException.
        broken.remove("apptypeid");
        assertThrows(MonitoringException.class, () -> MonitoringFactory.convertRecords(
                RecordUtils.toCursor(new DataRecord[] {broken}), IdentifierFactories.create(), types));
    }
}
