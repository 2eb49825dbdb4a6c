/*
 * Represents the post-entry read used by PosPremiumController.loadPostEntries. The method
 * signature is kept so that callers compile, but every call ends in a DbException.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.util.ArrayList;

import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.PostEntry;

/**
 * The read of PosPremiumController.loadPostEntries (an id text and a store/ret id). Its table is not
 * known (no caller, no counterpart on the pcm72 database), so it fails with DbException.
 */
class PostEntryDao {

    static ArrayList<PostEntry> load(DbConnection3 conn, String postId, Integer retId) throws DbException {
        // The exception message carries postId, so the log shows which read was asked for.
        throw new DbException("Nieobsługiwany odczyt wpisów " + postId);
    }
}
