/*
 * Never touches the database; update only ends in a DbException naming the lot code, whatever the
 * arguments.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;

/**
 * The lot update of PosPremiumController.updateLot (lot code, amount, prices shown without VAT).
 * Which lot column the amount goes to is not known (the method has no caller and no counterpart
 * on the pcm72 database), so it fails with DbException instead of guessing.
 */
public class LotUpdateDao {

    public static void update(String lotCode, Amount amount, boolean hidePriceOutVat, IdentifierFactory ids,
            DbConnection3 conn, boolean close) throws DbException {
        // The close comes before the throw, so a caller passing close true gets its connection
        // closed even though the call fails.
        if (close) {
            conn.close();
        }
        throw new DbException("Nieobsługiwana zmiana partii " + lotCode);
    }
}
