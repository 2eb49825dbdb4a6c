/*
 * Accepts files whose names start with the given prefix and end in ".xml", which picks saved
 * transactions out of the buffer directory.
 */
package unnamed;

import java.io.File;
import java.io.FileFilter;

// =================================================================================================
// Filtr pobierający pliki wyglądające na transakcje zapisane w buforze offline
// =================================================================================================
class TransactionFileFilter implements FileFilter {
    private final String prefix;
    final OfflineBuffer owner;

    TransactionFileFilter(OfflineBuffer owner, String prefix){
        this.owner = owner;
        this.prefix = prefix;
    }

    @Override
    public boolean accept(File pathname) {
         // With prefix "tr_", "tr_7.xml" passes, while "tr_7.xml.tmp" and "errors" do not, so the
         // errors subdirectory is skipped.
         return pathname != null && pathname.getName().startsWith(prefix) && pathname.getName().endsWith(".xml");

    }
    
}
