/*
 * openDocument records the reference before the lookup, so getCurrentRef reports it even when the
 * document is missing and openRecord throws RecordException; the field is volatile, so another
 * thread sees the latest value.
 */
package unnamed;

import pl.com.galnolix.pcpos7.application.main.AppSettings;

// Opens a stored VAT invoice from the document lists and remembers the document opened last.
public class DocumentHelper {

    private static volatile ProductRef2 currentRef;

    // the document opened last; null before any
    public static ProductRef2 getCurrentRef() {
        return currentRef;
    }

    public static void openDocument(ProductRef2 ref, DocumentDialog dialog) {
        currentRef = ref;
        DocumentActions.openRecord(AppSettings.getDataSource().findRecord(ref, null), dialog, false);
    }
}
