package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import pl.com.galnolix.pcpos7.application.main.AppSettings;

// The promotion rule cache: the engine's rule loads (insert, replace, delete by isactive 0), priority lookups, polling.
class RuleServiceTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    private DataMap rule(int id, Integer priority, int active) {
        DataMap rec = new DataMap();
        rec.put("RuleId", ids.createIntIdentifier(id));
        rec.put("Name", "R" + id);
        rec.put("Type", Integer.valueOf(RuleBase.toCode(RuleType.Regula_RabatOdIlosciTow)));
        rec.put("Priority", priority);
        rec.put("isactive", Integer.valueOf(active));
        return rec;
    }

    @Test
    void loadsRulesAndAnswersByPriority(@TempDir Path dir) throws Exception {
        ArrayList<DataListener2> handlers = new ArrayList<DataListener2>();
        ArrayList<Object[]> polling = new ArrayList<Object[]>();
        HashMap<String, LotDataServiceTest.Call> calls = new HashMap<String, LotDataServiceTest.Call>();
        calls.put("addListener", a -> handlers.add((DataListener2) a[0]));
        calls.put("setPollingState", a -> polling.add(a));
        AppSettings.getInstance().setRuleCounter((useIndex, mode) -> 3);
        RuleService service = new RuleService(LotDataServiceTest.engine(calls), null);
        Path ini = dir.resolve("pcpos.ini");
        Files.write(ini, "[Application]\nLoyaltyService=MPlatform\n".getBytes("UTF-8"));
        service.loadConfig(ConfigLoader.load(ini.toString(), "Application", "UserConfig"));

        assertEquals(1, handlers.size());
        assertEquals(DataType.RULE, handlers.get(0).getType());
        handlers.get(0).load(RecordUtils.toCursor(new DataRecord[] {rule(1, null, 1), rule(2, 4, 1), rule(3, 7, 1)}), true);
        assertEquals(1, service.getAllRules().length);
        assertEquals(2, service.getRulesByPriority(4).length);
        assertEquals("R2", service.getRulesByPriority(4)[service.getRulesByPriority(4)[0].getPriority() == null ? 1 : 0].getName());

        handlers.get(0).load(RecordUtils.toCursor(new DataRecord[] {rule(2, 4, 0)}), true);
        assertEquals(1, service.getRulesByPriority(4).length);

        service.setPollingState(true, 5, 10);
        assertEquals(1, polling.size());
    }
}
