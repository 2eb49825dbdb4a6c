/*
 * Builds DataCache instances and fills them from AppContext's base database. One session reads
 * product groups, units and VAT rates, converts each row, and hands all three lists to the cache
 * together. It also looks up product ids by name. context.baseDb is read on each call, so a newly
 * attached database is used.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.ProductDbLib;
import pl.com.galnolix.pos72db.ProductGroupDao;
import pl.com.galnolix.pos72db.UnitNameDao;
import pl.com.galnolix.pos72db.VatRateDao;

// Builds and fills the data cache of a back-office database from the database it works on.
public class CacheFactory {
    private final AppContext context;

    public CacheFactory(AppContext context) {
        this.context = context;
    }

    // A cache read from the database; with CacheMode.NONE it stays empty.
    DataCache createDataCache(CacheMode mode) {
        // The cache is given this factory as a back-reference.
        DataCache cache = new DataCache(this);
        if (mode != CacheMode.NONE) {
            load(cache);
        }
        return cache;
    }

    // A failed read leaves the cache as it was and is logged.
    void load(DataCache cache) {
        BaseDatabase db = context.baseDb;
        DbConnection3 session = db.openSession();
        try {
            List<AssortmentItem> assortments = new ArrayList<AssortmentItem>();
            RecordCursor cursor = ProductGroupDao.getProductGroupList(db.getIdMapper(), session, true);
            while (cursor.next()) {
                assortments.add(AssortmentViewFactory.createItem(cursor.getRecord()));
            }
            cursor.close();
            // Each cursor is closed before the variable and the same session are reused for the
            // next query.
            List<UnitOfMeasure> units = new ArrayList<UnitOfMeasure>();
            cursor = UnitNameDao.readAll(session, db.getIdMapper());
            while (cursor.next()) {
                units.add(UnitFactory.create(cursor.getRecord()));
            }
            cursor.close();
            List<TaxRates> vatRates = new ArrayList<TaxRates>();
            cursor = VatRateDao.readAll(session, db.getIdMapper());
            while (cursor.next()) {
                vatRates.add(TaxRatesFactory.create(cursor.getRecord()));
            }
            cursor.close();
            cache.setContents(assortments, units, vatRates);
        } catch (DbException | RecordException e) {
            AppContext.getLogger().log(Level.SEVERE, "Błąd odczytu danych podręcznych", e);
        } finally {
            // The session is closed whether the reads succeed or fail.
            session.close();
        }
    }

    ProductRef2[] findProductIds(String name) {
        BaseDatabase db = context.baseDb;
        DbConnection3 session = db.openSession();
        try {
            // Matches by name with the fixed options shown. DbException is rethrown as
            // LotQueryException, which must be unchecked because this method has no throws clause.
            return ProductDbLib.findProductIdsByName(name, "name", true, session, db.getIdMapper(), false, false);
        } catch (DbException e) {
            throw new LotQueryException(e.getMessage(), e);
        } finally {
            session.close();
        }
    }
}
