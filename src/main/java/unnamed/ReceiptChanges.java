/*
 * Compares the stored state of a receipt with the incoming values and records which header parts
 * differ. The result is five flags plus three maps of description changes, keyed by description
 * type. ReceiptHeaderUpdater builds one per update and returns early when hasChanges is false.
 * Otherwise it reads the flags and maps to decide which records to write.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

class ReceiptChanges {
    boolean operationDateChanged = false;
    boolean issueDateChanged = false;
    boolean dueDateChanged = false;
    boolean customerChanged = false;
    boolean payerChanged = false;
    HashSet<Integer> removedDescriptionTypes = new HashSet();
    HashMap<Integer, String> addedDescriptions = new HashMap();
    HashMap<Integer, String> changedDescriptions = new HashMap();

    ReceiptChanges(ReceiptSnapshot snapshot, ReceiptValues values) throws DateException {
        // Only the calendar date counts, so 10:00 and 15:30 on the same day give no change.
        if (snapshot.operationDate.dateOnly().compareTo(values.operationDate.dateOnly()) != 0) {
            this.operationDateChanged = true;
        }

        if (snapshot.documentType == 31) {
            // The stored issue date is compared with the new operation date, because the updater
            // writes the operation date into the issue date. A missing stored issue date is never
            // flagged.
            if (snapshot.issueDate != null && snapshot.issueDate.dateOnly().compareTo(values.operationDate.dateOnly()) != 0) {
                this.issueDateChanged = true;
            }

            if (snapshot.dueDateValue != null && snapshot.dueDateValue != values.dueDateTerm) {
                this.dueDateChanged = true;
            }
        }

        this.customerChanged = !ObjectUtils.areEqual(snapshot.customerExternalId, values.customerExternalId);
        // && binds tighter than ||, so the payer is compared on every type 31 document, and on a
        // type 14 document only when payInExists is set.
        if (snapshot.documentType == 31 || snapshot.documentType == 14 && snapshot.payInExists) {
            this.payerChanged = !ObjectUtils.areEqual(snapshot.payerExternalId, values.payerExternalId);
        }

        Iterator iterator = ReceiptHeaderUpdater.descriptionTypesFor(snapshot.documentType).iterator();

        while (iterator.hasNext()) {
            Integer descType = (Integer) iterator.next();
            String oldValue = (String) snapshot.descriptions.get(descType);
            String newValue = (String) values.descriptions.get(descType);
            // Both values absent needs nothing. A value on one side only is a removal or an
            // addition. When both exist, a difference in letter case alone is not a change.
            if (oldValue != null || newValue != null) {
                if (oldValue != null && newValue == null) {
                    this.removedDescriptionTypes.add(descType);
                } else if (oldValue == null && newValue != null) {
                    this.addedDescriptions.put(descType, newValue);
                } else if (!oldValue.equalsIgnoreCase(newValue)) {
                    this.changedDescriptions.put(descType, newValue);
                }
            }
        }

    }

    boolean hasChanges() {
        return this.operationDateChanged || this.customerChanged || this.payerChanged || this.issueDateChanged || this.dueDateChanged || this.removedDescriptionTypes.size() > 0 || this.addedDescriptions.size() > 0 || this.changedDescriptions.size() > 0;
    }
}
