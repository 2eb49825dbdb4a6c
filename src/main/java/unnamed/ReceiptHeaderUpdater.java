/*
 * Brings the header of a stored receipt in line with an incoming source record. It builds the
 * stored document, takes a ReceiptSnapshot of it and a ReceiptValues of the source, and diffs them
 * with ReceiptChanges, returning early when nothing differs. Customer and payer ids are resolved
 * from external ids before a transaction starts. Inside the transaction the receipt record, its
 * extension record and its description rows are written in that order, then committed.
 * descriptionTypesFor is shared with the snapshot, values and changes classes, so all four agree
 * on which description types are compared. describeType only shapes log text.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import pl.com.galnolix.pos72db.CustomerLookup;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ReceiptDocExt;

public class ReceiptHeaderUpdater {
    public static void updateReceiptHeader(DataRecord source, DbConnection3 db, Logger logger) throws Exception {
        // A null document means there is no stored receipt to update, so the method ends without
        // touching the database.
        DataRecord document = DocumentFactory.buildDocument(source, db);
        if (document == null) {
            return;
        }

        ReceiptSnapshot snapshot = new ReceiptSnapshot(document);
        // The snapshot's document type decides which description types the incoming record is read
        // for, so the snapshot has to be built first.
        ReceiptValues values = new ReceiptValues(source, snapshot.documentType);
        ReceiptChanges changes = new ReceiptChanges(snapshot, values);
        if (!changes.hasChanges()) {
            return;
        }

        Integer posId = document.getInteger("PosId");
        Integer receiptId = document.getInteger("ReceiptId");
        // This two-part identifier is used only in the log messages.
        ProductRef2 receiptRef = IdentifierFactories.create().createIntArrayIdentifier(posId, receiptId);
        logger.log(Level.INFO, "Aktualizacja nagłówków dokumentu: " + document.getString("DocNr") + " o identyfikatorze: [" + receiptRef + "]. ");
        boolean updateCustomer = false;
        Integer customerId = null;
        boolean updatePayer = false;
        Integer payerId = null;
        if (changes.customerChanged || changes.payerChanged) {
            if (changes.customerChanged) {
                // A null new external id needs no lookup: it clears the customer by writing a null
                // id. A non-null id is resolved to a local id. If no local customer matches, the
                // customer is left as it was and only a log entry records it, while the other
                // changes still go ahead.
                if (values.customerExternalId != null) {
                    customerId = CustomerLookup.findIdByExternalId(db, values.customerExternalId, false);
                    if (customerId != null) {
                        updateCustomer = true;
                    } else {
                        logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Nie można zmienić kontrahenta z [ id=" + snapshot.customerId + ", externalId:" + snapshot.customerExternalId + "] na [ externalId: " + values.customerExternalId + "].  Brak kontrahenta " + values.customerExternalId + " w bazie lokalnej. ");
                    }
                } else {
                    updateCustomer = true;
                }
            }

            // Payer handling mirrors the customer case above and ends in the tax payer id.
            if (changes.payerChanged) {
                if (values.payerExternalId != null) {
                    payerId = CustomerLookup.findIdByExternalId(db, values.payerExternalId, false);
                    if (payerId != null) {
                        updatePayer = true;
                    } else {
                        logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Nie można zmienić płatnika z [ id=" + snapshot.payerId + ", externalId=" + snapshot.payerExternalId + "] na [ externalId= " + values.payerExternalId + "].  Brak kontrahenta " + values.payerExternalId + " w bazie lokalnej. ");
                    }
                } else {
                    updatePayer = true;
                }
            }
        }

        // The lookups above run outside the transaction, and every write from here to the commit
        // happens inside it. If the only change found was a customer or payer whose lookup failed,
        // the transaction opens and commits with no writes.
        db.beginTransaction();
        // The receipt record is loaded and saved only when one of its own fields changes. All of
        // its changes are applied before a single save.
        if (updateCustomer || updatePayer || changes.operationDateChanged) {
            ExternalReceipt receipt = ExternalReceipt.load(db, posId, receiptId, false);
            if (changes.operationDateChanged) {
                logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Zmiana daty wystawiania z: " + snapshot.operationDate + " na: " + values.operationDate);
                receipt.setOperationDate(values.operationDate);
            }

            if (updateCustomer) {
                logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Zmiana kontrahenta " + "[id=" + snapshot.customerId + ", externalId=" + snapshot.customerExternalId + "] na " + "[id=" + customerId + ", externalId=" + values.customerExternalId + "] ");
                receipt.setCustomerId(customerId);
            }

            if (updatePayer) {
                logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Zmiana płatnika [id=" + snapshot.payerId + ", externalId=" + snapshot.payerExternalId + "] na " + "[id=" + payerId + ", externalId= " + values.payerExternalId + "] ");
                receipt.setTaxPayerId(payerId);
            }

            receipt.save(true, db, false);
        }

        // The issue date and the due term live on the separate extension record, which is loaded
        // and saved under the same rule.
        if (changes.issueDateChanged || changes.dueDateChanged) {
            ReceiptDocExt docExt = ReceiptDocExt.load(db, posId, receiptId, false);
            if (changes.issueDateChanged) {
                logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Zmiana daty DocExt.IssueDateTime z: " + snapshot.issueDate + " na: " + values.operationDate);
                // The issue date takes the new operation date, which matches how ReceiptChanges
                // compared the two.
                docExt.setIssueDateTime(values.operationDate);
            }

            if (changes.dueDateChanged) {
                logger.log(Level.INFO, "Dokument o identifykatorze: [" + receiptRef + "]. Zmiana terminu płatności z: " + snapshot.dueDateValue + " na: " + values.dueDateTerm);
                // The integer due term is stored as an amount in the extension's first value
                // field. The snapshot reads that field back as an integer.
                docExt.setValue1(AmountFactory.of(values.dueDateTerm));
            }

            docExt.save(true, db, false);
        }

        Iterator iterator;
        Integer descType;
        String description;
        // Removals run first, then changes, then additions. Each removed type is logged with its
        // old stored value before its row is deleted by receipt and type.
        if (changes.removedDescriptionTypes.size() > 0) {
            iterator = changes.removedDescriptionTypes.iterator();

            while (iterator.hasNext()) {
                descType = (Integer) iterator.next();
                description = (String) snapshot.descriptions.get(descType);
                logger.log(Level.INFO, "Dokumentu o identifykatorze: [" + receiptRef + "]. " + "Skasowanie znacznika [" + describeType(descType) + "descType=" + descType + "] wartość: '" + description + "'");
                Pos72ReceiptDescription.delete(db, posId, receiptId, descType, false);
            }
        }

        Pos72ReceiptDescription receiptDescription;
        if (changes.changedDescriptions.size() > 0) {
            iterator = changes.changedDescriptions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                descType = (Integer) entry.getKey();
                description = (String) snapshot.descriptions.get(descType);
                String newValue = (String) entry.getValue();
                logger.log(Level.INFO, "Dokumentu o identifykatorze: [" + receiptRef + "]. " + "Zmiana znacznika [" + describeType(descType) + "descType=" + descType + "] z: '" + description + "' na: '" + newValue + "'");
                // A changed value is written as a new description row with the same receipt and
                // type keys. It is saved the same way as an added value.
                receiptDescription = new Pos72ReceiptDescription();
                receiptDescription.setPosId(posId);
                receiptDescription.setReceiptId(receiptId);
                receiptDescription.setType(descType);
                receiptDescription.setValue(newValue);
                receiptDescription.save(db, "", false, new String[0]);
            }
        }

        if (changes.addedDescriptions.size() > 0) {
            iterator = changes.addedDescriptions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                descType = (Integer) entry.getKey();
                // Added types had no stored value, so the value logged is the new text.
                description = (String) entry.getValue();
                logger.log(Level.INFO, "Dokumentu o identifykatorze: [" + receiptRef + "]. " + "Dodanie znacznika [" + describeType(descType) + "descType=" + descType + "] wartość: '" + description + "'");
                receiptDescription = new Pos72ReceiptDescription();
                receiptDescription.setPosId(posId);
                receiptDescription.setReceiptId(receiptId);
                receiptDescription.setType(descType);
                receiptDescription.setValue(description);
                receiptDescription.save(db, "", false, new String[0]);
            }
        }

        // The commit is reached only if every step above finished. An exception from any step
        // leaves through the throws clause before this point.
        db.commit();
        logger.log(Level.INFO, "Zakończono aktualizację nagłówków dokumentu: " + document.getString("DocNr") + " o identyfikatorze: [" + receiptRef + "]. ");
    }

    // Description types compared for a document of the given type; type 31 also includes type 0.
    static Set<Integer> descriptionTypesFor(int documentType) {
        // A new set is built on every call, and the readDescriptions methods call this once per
        // row. Thirty-six fixed types are added below, plus type 0 for documents of type 31.
        HashSet types = new HashSet();
        if (documentType == 31) {
            types.add(0);
        }

        types.add(59);
        types.add(61);
        types.add(62);
        types.add(63);
        types.add(64);
        types.add(60);
        types.add(95);
        types.add(96);
        types.add(67);
        types.add(68);
        types.add(65);
        types.add(66);
        types.add(69);
        types.add(70);
        types.add(71);
        types.add(72);
        types.add(73);
        types.add(74);
        types.add(75);
        types.add(77);
        types.add(78);
        types.add(79);
        types.add(80);
        types.add(76);
        types.add(97);
        types.add(98);
        types.add(83);
        types.add(84);
        types.add(81);
        types.add(82);
        types.add(85);
        types.add(86);
        types.add(87);
        types.add(88);
        types.add(89);
        types.add(90);
        return types;
    }

    private static String describeType(int descType) {
        // For a type with a code, the log shows "typ=<code>, descType=75". Type 0 has no code, so
        // only "descType=0" appears.
        String code = descriptionCode(descType);
        return !code.equals("") ? "typ=" + code + ", " : "";
    }

    private static String descriptionCode(int descType) {
        // Every type from descriptionTypesFor except 0 has a case here. Any other value falls to
        // the empty string, which describeType treats as having no code.
        switch (descType) {
            case 59:
                return "zntxDrukNazwa";
            case 60:
                return "zntxDrukNIP";
            case 61:
                return "zntxDrukUlica";
            case 62:
                return "zntxDrukKod";
            case 63:
                return "zntxDrukMiasto";
            case 64:
                return "zntxDrukAdres";
            case 65:
                return "zntxDrukBank";
            case 66:
                return "zntxDrukKonto";
            case 67:
                return "zntxDrukNrDomu";
            case 68:
                return "zntxDrukNrLokalu";
            case 69:
                return "zntxDrukWojewodztwo";
            case 70:
                return "zntxDrukPowiat";
            case 71:
                return "zntxDrukGmina";
            case 72:
                return "zntxDrukPoczta";
            case 73:
                return "zntxDrukKrajNazwa";
            case 74:
                return "zntxDrukKrajKod";
            case 75:
                return "zntxPlatnikDrukNazwa";

            case 76:
                return "zntxPlatnikDrukNIP";
            case 77:
                return "zntxPlatnikDrukUlica";
            case 78:
                return "zntxPlatnikDrukKod";
            case 79:
                return "zntxPlatnikDrukMiasto";
            case 80:
                return "zntxPlatnikDrukAdres";
            case 81:
                return "zntxPlatnikDrukBank";
            case 82:
                return "zntxPlatnikDrukKonto";
            case 83:
                return "zntxPlatnikDrukNrDomu";
            case 84:
                return "zntxPlatnikDrukNrLokalu";
            case 85:
                return "zntxPlatnikDrukWojewodztwo";
            case 86:
                return "zntxPlatnikDrukPowiat";
            case 87:
                return "zntxPlatnikDrukGmina";
            case 88:
                return "zntxPlatnikDrukPoczta";
            case 89:
                return "zntxPlatnikDrukKrajNazwa";
            case 90:
                return "zntxPlatnikDrukKrajKod";
            case 95:
                return "zntxDrukPrzelew1";
            case 96:
                return "zntxDrukPrzelew2";
            case 97:
                return "zntxPlatnikDrukPrzelew1";
            case 98:
                return "zntxPlatnikDrukPrzelew2";
            default:
                return "";
        }
    }
}
