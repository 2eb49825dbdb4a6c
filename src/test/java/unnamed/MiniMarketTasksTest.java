package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The tasks MiniMarketDatabase runs on the controller: a unit saved, read and deleted; a document counter set and read.
class MiniMarketTasksTest {

    private final IdentifierFactory ids = IdentifierFactories.create();

    private static void run(Runnable task, Callback done) throws Exception {
        new Thread(task).start();
        done.waitForCompletion();
    }

    @Test
    void unitsAndCounters(@TempDir Path dir) throws Exception {
        java.lang.reflect.Method open = MarketPremiumDbControllerTest.class.getDeclaredMethod("open", Path.class, String.class, String[].class);
        open.setAccessible(true);
        MarketPremiumDbController db = (MarketPremiumDbController) open.invoke(new MarketPremiumDbControllerTest(), dir, "mmTasks",
                new String[] {"INSERT INTO Pos (Name, Number, IsActive, Type) VALUES ('POS1', 1, 1, 0)"});

        pl.com.galnolix.pos72db.UnitNameDao.setContext(ids);
        DataMap unit = new DataMap();
        unit.put("UnitNameId", ids.createNullIdentifier());
        unit.put("Name", "szt");
        unit.put("Precission", Integer.valueOf(0));
        unit.put("IsDeleted", Boolean.FALSE);
        Callback done = new Callback();
        SaveUnitTask save = new SaveUnitTask(db, unit, done);
        run(save, done);
        assertEquals(null, save.error);
        assertNotNull(save.result);

        done = new Callback();
        LoadUnitTask load = new LoadUnitTask(db, save.result, done);
        run(load, done);
        assertEquals("szt", load.result.getString("Name"));

        done = new Callback();
        DeleteUnitTask delete = new DeleteUnitTask(db, save.result, done);
        run(delete, done);
        assertEquals(null, delete.error);

        DatePeriod day = DateUtils.of(2026, 5, 4);
        done = new Callback();
        run(new UpdateDocumentCounterTask(db, 1002, day, 41, done), done);
        done = new Callback();
        GetDocumentCounterTask counter = new GetDocumentCounterTask(db, 1002, day, done);
        run(counter, done);
        assertEquals(41, counter.result);
        db.close();
    }
}
