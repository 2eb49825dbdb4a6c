/*
 * Writes point-of-sale documents (pay-ins, releases, refunds, refund invoices and frozen receipt
 * headers) through DbLibDocument and StockDbLib, and converts document types to and from the
 * integer codes stored in the database. Most create methods begin a transaction and have
 * DbLibDocument.prepareDocument write the document. Some then activate it, write descriptions or a
 * link row and update stock quantities before committing. A failure is rolled back and rethrown as
 * DbException. Release of the connection differs by method: some always release it in finally,
 * others only when updateOnline or printerOnline is true. With openTransaction false, the refund
 * and copy methods do no transaction handling of their own, so they can run inside one the caller
 * began.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;
import java.util.List;
import unnamed.ConnectionException;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.DbException;
import unnamed.DateUtils;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.ProductRef2;
import unnamed.RecordException;
import unnamed.RecordUtils;

public class ReceiptDbLib {

    private static Integer cachedNumber = null;
    private static DocumentContext config = null;
    private static String deleteReceiptDescriptionSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId=:ReceiptId AND PosId=:PosId AND DescType=:DescType";
    private static String selectReceiptDescriptionSql = "SELECT * FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId  ORDER BY DescType,Ordinal ";
    /**
     * Positional parameters in the order ReceiptId, PosId, ReceiptId2, PosId2, Type;
     * createRefundDocument binds them by index 1 to 5, so reordering this column list needs
     * matching changes there.
     */
    static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
    static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

    // Maps a document type to the numeric code stored in the database.
    static public int docTypeToCode(DocumentFormulaType type) {

        // A null type yields 0, the same code as RESERVED, so decoding it later with
        // docTypeFromCode gives RESERVED rather than null.
        if (type == null) {
            return 0;
        }
        switch (type) {

            case NON_CANCEL_RECEIPT:
                return 1;
            case CANCEL_RECEIPT:
                return 2;
            case PAY_IN:
                return 3;
            case PAY_OUT:
                return 4;
            case DOCUMENT_ON_OPEN:
                return 5;
            case DOCUMENT_ON_CLOSE:
                return 6;
            case BILLS:
                return 7;
            case RECEIPTREFUND:
                return 8;
            case INVOICEFORRECEIPT:
                return 9;
            case FORMULA:
                return 10;
            case FORMULA_CORRECTION:
                return 11;
            case RESERVED:
                return 0;
            case EXTERNALRELEASE:
                return 14;
            case DOMESTIC_RELEASE:
                return 15;
            case RECEIPTEXTERNALRELEASE:
                return 13;
            case NOTAOBCIAZENIOWA:
                return 16;
            case WYDANIE_PREZENTU:
                return 17;
            case PRZYJECIE_ZUZYTYCH_OPAKOWAN:
                return 18;
            case RECEIPTREFUNDINVOICE:
                return 12;
            case PRZESUNIECIE_TOWARU:
                return 1013;
            case INTERNAL_ORDER:
                return 1003;
            case FROZEN_RECEIPT:
                return 20;
            case STAN_STACJI:
                return 1019;
            case SAFE_OPEN:
                return 21;
            case SAFE_CLOSE:
                return 22;
            case SAFE_PAY_IN:
                return 23;
            case SAFE_PAY_OUT:
                return 24;
            case SAFE_ACCEPTATION:
                return 25;
            case SAFE_RELEASE:
                return 26;
            case SAFE_INVENTORY:
                return 27;
            // These hex literals are plain integers: 0x1d, 0x1e and 0x1f are 29, 30 and 31, and
            // 0x24 is 36; docTypeFromCode decodes the same values.
            case Faktura_Fiskalna:
                return 0x1d;
            case Faktura_Fiskalna_Korekta:
                return 0x1e;
            case FAKTURA_VAT:
                return 0x1f;
            case ZAMROZENIE_REMANENTU:
                return 0x24;
            case RECEIPT_ADVANCE:
                return 1025;
            case RECEIPT_REFUND_NIP_450zl:
                return 38;
            case OBROT_OPAKOWANIAMI:
                return 1026;
        }
        // A type with no case here, such as RECEIPT_COPY_FOR_INVOICE, falls through to 1, the
        // NON_CANCEL_RECEIPT code, so decoding that value yields NON_CANCEL_RECEIPT.
        return 1;

    }

    // Maps a numeric database code back to its document type.
    static public DocumentFormulaType docTypeFromCode(int code) throws DbException {

        // Every code that docTypeToCode can return has a case here, so encoding and then decoding
        // never throws.
        switch (code) {

            case 0:
                return DocumentFormulaType.RESERVED;
            case 1:
                return DocumentFormulaType.NON_CANCEL_RECEIPT;
            case 2:
                return DocumentFormulaType.CANCEL_RECEIPT;
            case 3:
                return DocumentFormulaType.PAY_IN;
            case 4:
                return DocumentFormulaType.PAY_OUT;
            case 5:
                return DocumentFormulaType.DOCUMENT_ON_OPEN;
            case 6:
                return DocumentFormulaType.DOCUMENT_ON_CLOSE;
            case 7:
                return DocumentFormulaType.BILLS;
            case 8:
                return DocumentFormulaType.RECEIPTREFUND;
            case 9:
                return DocumentFormulaType.INVOICEFORRECEIPT;
            case 10:
                return DocumentFormulaType.FORMULA;
            case 11:
                return DocumentFormulaType.FORMULA_CORRECTION;
            case 12:
                return DocumentFormulaType.RECEIPTREFUNDINVOICE;
            case 13:
                return DocumentFormulaType.RECEIPTEXTERNALRELEASE;
            case 14:
                return DocumentFormulaType.EXTERNALRELEASE;
            case 15:
                return DocumentFormulaType.DOMESTIC_RELEASE;
            case 16:
                return DocumentFormulaType.NOTAOBCIAZENIOWA;
            case 17:
                return DocumentFormulaType.WYDANIE_PREZENTU;
            case 18:
                return DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN;
            // Both 1015 and 14 decode to EXTERNALRELEASE, while docTypeToCode writes 14, so a
            // stored 1015 comes back as 14 after a round trip.
            case 1015:
                return DocumentFormulaType.EXTERNALRELEASE;
            case 1003:
                return DocumentFormulaType.INTERNAL_ORDER;
            case 1013:
                return DocumentFormulaType.PRZESUNIECIE_TOWARU;
            case 1025:
                return DocumentFormulaType.RECEIPT_ADVANCE;
            case 20:
                return DocumentFormulaType.FROZEN_RECEIPT;
            // 0x15 to 0x1b are 21 to 27, the SAFE_* codes, and 0x22 further down is 34.
            case 0x15:
                return DocumentFormulaType.SAFE_OPEN;
            case 0x16:
                return DocumentFormulaType.SAFE_CLOSE;
            case 0x17:
                return DocumentFormulaType.SAFE_PAY_IN;
            case 0x18:
                return DocumentFormulaType.SAFE_PAY_OUT;
            case 0x19:
                return DocumentFormulaType.SAFE_ACCEPTATION;
            case 0x1a:
                return DocumentFormulaType.SAFE_RELEASE;
            case 0x1b:
                return DocumentFormulaType.SAFE_INVENTORY;
            case 0x1d:
                return DocumentFormulaType.Faktura_Fiskalna;
            case 0x1e:
                return DocumentFormulaType.Faktura_Fiskalna_Korekta;
            case 0x1f:
                return DocumentFormulaType.FAKTURA_VAT;
            case 0x22:
                return DocumentFormulaType.RECEIPT_COPY_FOR_INVOICE;
            case 0x24:
                return DocumentFormulaType.ZAMROZENIE_REMANENTU;
            case 38:
                return DocumentFormulaType.RECEIPT_REFUND_NIP_450zl;
            case 1019:
                return DocumentFormulaType.STAN_STACJI;
            case 1026:
                return DocumentFormulaType.OBROT_OPAKOWANIAMI;
        }
        // Codes without a case, for example 19 or 28, end here with a DbException whose message
        // carries the code.
        throw new DbException("Nieprawidłowy typ dokumentu: " + code);
    }

    /**
     * Creates a pay-in document of payInType and, when sourceReceipt is given, a cash transfer
     * that refers back to it, both in one transaction; db is released on every exit path,
     * including rethrown failures.
     */
    public static DataRecord createPayInDocument(DataRecord payInDocument, DataRecord sourceReceipt, DocumentFormulaType payInType, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean recordPosPayment) throws DbException, ConnectionException {
        try {
            DbLibDocument.beginTransaction(db);
            DataMap resultrecord;
            DataRecord preparedPayIn;

            // prepareDocument writes the document and returns it with the generated DocId and
            // DocNumber, which the transfer below needs as its reason fields.
            preparedPayIn = DbLibDocument.prepareDocument(payInDocument, db, user, shiftId, storeId, payInType, false, false, recordPosPayment, null, null);

            ProductRef2 payInDocId = preparedPayIn.getId("DocId");
            String payInDocNumber = preparedPayIn.getString("DocNumber");
            // Converted to a map so that ResultPayIn can be added to the record that is returned.
            resultrecord = RecordUtils.toMap(preparedPayIn);
            if (sourceReceipt != null) {
                // ReasonDocId and ReasonDescription tie the transfer to the new pay-in; they are
                // set on the map built from sourceReceipt.
                DataMap source = RecordUtils.toMap(sourceReceipt);
                source.put("ReasonDocId", payInDocId);
                source.put("ReasonDescription", payInDocNumber);
                // The transfer is written under db.getUid() rather than the user argument, inside
                // the same transaction, so a failure here also rolls back the pay-in.
                resultrecord.put("ResultPayIn", DbLibDocument.writeCashTransfer(source, db.getUid(), shiftId, storeId, db, false, false, false, recordPosPayment));
            }
            DbLibDocument.commitTransaction(db);
            return resultrecord;
        } catch (RecordException ex) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException dbe) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            db.release();
        }
    }

    /**
     * Writes a DOMESTIC_RELEASE document in its own transaction, with no activation and no stock
     * update, and always releases db afterwards.
     */
    public static DataRecord createDomesticReleaseDocument(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean saveRawData) throws DbException, ConnectionException {
        try {
            DbLibDocument.beginTransaction(db);
            DataRecord resultrecord = DbLibDocument.prepareDocument(document, db, user, shiftId, storeId, DocumentFormulaType.DOMESTIC_RELEASE, false, false, saveRawData, null, null);
            DbLibDocument.commitTransaction(db);
            return resultrecord;
        } catch (DbException dbe) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            db.release();
        }
    }

    /**
     * Writes and activates a document of releaseType in one transaction; db is released only when
     * updateOnline is true, and otherwise stays open for the caller.
     */
    public static DataRecord createDocument(DataRecord document, DocumentFormulaType releaseType, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory idCodec, boolean updateQuantities, boolean saveRawData) throws DbException, ConnectionException {
        DataRecord preparedRelease;
        try {
            DbLibDocument.beginTransaction(db);
            preparedRelease = DbLibDocument.prepareDocument(document, db, user, shiftId, storeId, releaseType, false, false, saveRawData, null, null);
            ProductRef2 docId = preparedRelease.getId("DocId");
            // Activation with an empty string runs in the same transaction, so a failed activation
            // also rolls back the prepared document.
            DbLibDocument.activateDocument(docId, "", db);
            DbLibDocument.commitTransaction(db);
        } catch (RecordException ex) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException dbe) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            // When updateOnline is false, db stays open even after a failure, and closing it is
            // left to the caller.
            if (updateOnline) {
                db.release();
            }
        }
        // Reached only after commit; preparedRelease is always assigned here because every failure
        // path throws.
        return preparedRelease;
    }

    /**
     * Like createDocument, but when updateQuantities is true it also updates stock quantities for
     * the new document before commit, so the document and its stock changes commit or roll back
     * together.
     */
    public static DataRecord createDocumentWithItems(DataRecord document, DocumentFormulaType documentType, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory idCodec, boolean updateQuantities, boolean saveRawData) throws DbException, ConnectionException {
        DataRecord preparedDocument;
        try {
            DbLibDocument.beginTransaction(db);
            preparedDocument = DbLibDocument.prepareDocument(document, db, user, shiftId, storeId, documentType, false, false, saveRawData, null, null);
            ProductRef2 docId = preparedDocument.getId("DocId");
            DbLibDocument.activateDocument(docId, "", db);
            if (updateQuantities) {
                // Runs after activation; the boolean arguments (true, false, true, false) differ
                // from those createRefundDocument passes (true, true, false, false).
                StockDbLib.updateReceiptQuantities(preparedDocument.getId("DocId"), flags, true, db, idCodec, user, false, true, false);
            }

            DbLibDocument.commitTransaction(db);
        } catch (RecordException ex) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException dbe) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            if (updateOnline) {
                db.release();
            }
        }
        return preparedDocument;
    }

    /**
     * Takes the same steps with the same arguments as createDocumentWithItems: prepare, activate,
     * optional quantity update, commit, with db released only when updateOnline is true.
     */
    public static DataRecord createDocumentWithLog(DataRecord document, DocumentFormulaType documentType, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean updateOnline, ProductRef2 flags, IdentifierFactory idCodec, boolean updateQuantities, boolean saveRawData) throws DbException, ConnectionException {
        DataRecord preparedDocument;
        try {
            DbLibDocument.beginTransaction(db);
            preparedDocument = DbLibDocument.prepareDocument(document, db, user, shiftId, storeId, documentType, false, false, saveRawData, null, null);
            ProductRef2 docId = preparedDocument.getId("DocId");
            DbLibDocument.activateDocument(docId, "", db);
            if (updateQuantities) {
                StockDbLib.updateReceiptQuantities(preparedDocument.getId("DocId"), flags, true, db, idCodec, user, false, true, false);

            }

            DbLibDocument.commitTransaction(db);
        } catch (RecordException ex) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException dbe) {
            DbLibDocument.rollbackTransaction(db);
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            if (updateOnline) {
                db.release();
            }
        }
        return preparedDocument;
    }

    /**
     * Writes a RECEIPTREFUND document with its optional descriptions and reclamation link,
     * activates it and optionally updates stock. With openTransaction false it never begins,
     * commits or rolls back, so it can join a caller's transaction; printerOnline alone decides
     * whether db is released.
     */
    public static DataRecord createRefundDocument(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean printerOnline, ProductRef2 flags, IdentifierFactory idCodec, boolean updateQuantities, boolean openTransaction, boolean saveRawData) throws DbException, ConnectionException {
        DataRecord resultrecord;
        try {
            if (openTransaction) {
                DbLibDocument.beginTransaction(db);
            }
            DataRecord preparedRefund = DbLibDocument.prepareDocument(document, db, user, shiftId, storeId, DocumentFormulaType.RECEIPTREFUND, false, false, saveRawData, null, null);

            // A text description is written only when its field exists and is non-empty; the
            // numeric argument selects the description type (1 here, then 45, 138 and 99), and
            // each is keyed by the refund's DocId and shiftId.
            if (document.hasField("AdditionalText") && document.getString("AdditionalText") != null && document.getString("AdditionalText").length() > 0) {
                DbLibDocument.writeReceiptDescription(db, preparedRefund.getRef("DocId"), shiftId, 1, document.getString("AdditionalText"), false, false);
            }
            if (document.hasField("AdditionalText2") && document.getString("AdditionalText2") != null && document.getString("AdditionalText2").length() > 0) {
                DbLibDocument.writeReceiptDescription(db, preparedRefund.getRef("DocId"), shiftId, 45, document.getString("AdditionalText2"), false, false);
            }
            // When this flag is true, a description of type 138 holding "1" is written.
            if (document.getBoolean("ParagonZNIPdo450zl")) {
                DbLibDocument.writeReceiptDescription(db, preparedRefund.getRef("DocId"), shiftId, 138, "1", false, false);
            }
            if (document.hasField("NrUnikatowyKasy") && document.getString("NrUnikatowyKasy") != null && document.getString("NrUnikatowyKasy").length() > 0) {
                DbLibDocument.writeReceiptDescription(db, preparedRefund.getRef("DocId"), shiftId, 99, document.getString("NrUnikatowyKasy"), false, false);
            }
            // The link row is added only when ReclamationId is present and not null.
            if (document.hasField("ReclamationId") && document.getId("ReclamationId") != null && !document.getId("ReclamationId").isNull()) {
                // Links the refund to the reclamation receipt
                List<Object> linkParams = new ArrayList<>();
                ProductRef2 id = document.getId("ReclamationId");
                // Ids are int pairs [PosId, ReceiptId], so element 1 is the receipt and element 0
                // the POS. Example: refund DocId [3, 455], shiftId 3 and ReclamationId [2, 120]
                // insert (455, 3, 120, 2, 15).
                linkParams.add(DbConnectionFactory.param(1, DbLibDocument.getKeyResolver().getIntArrayValue(preparedRefund.getRef("DocId"))[1]));
                linkParams.add(DbConnectionFactory.param(2, DbLibDocument.getKeyResolver().getIntValue(shiftId)));
                linkParams.add(DbConnectionFactory.param(3, DbLibDocument.getKeyResolver().getIntArrayValue(id)[1]));
                linkParams.add(DbConnectionFactory.param(4, DbLibDocument.getKeyResolver().getIntArrayValue(id)[0]));
                linkParams.add(DbConnectionFactory.param(5, 15));
                // The row is written through db, so when this method owns the transaction it rolls
                // back together with the refund.
                DbConnectionFactory.execute(db, insertReceiptToReceiptSql, linkParams, "", false);

            }
            // Activation comes after the descriptions and the link, so those rows already exist
            // when the document becomes active.
            DbLibDocument.activateDocument(preparedRefund.getRef("DocId"), "", db);
            if (updateQuantities) {
                // The stock update follows activation and uses this refund's DocId.
                StockDbLib.updateReceiptQuantities(preparedRefund.getRef("DocId"), flags, true, db, idCodec, user, true, false, false);
            }

            if (openTransaction) {
                DbLibDocument.commitTransaction(db);
            }
            resultrecord = preparedRefund;
        } catch (RecordException ex) {
            if (openTransaction) {
                DbLibDocument.rollbackTransaction(db);
            }
            throw new DbException(ex.getMessage(), ex);
        } catch (DbException dbe) {
            if (openTransaction) {
                DbLibDocument.rollbackTransaction(db);
            }
            throw new DbException(dbe.getMessage(), dbe);
        } finally {
            // Ownership of db follows printerOnline, independent of openTransaction.
            if (printerOnline) {
                db.release();
            }
        }
        return resultrecord;
    }

    /**
     * Deactivates a receipt and any receipt linked to it with link type 4, setting IsActive and
     * State to 0 and stamping the modification date; when updateQuantities is true, stock
     * quantities for each are updated before it is loaded and changed.
     */
    public static void copyReceiptDocument(ProductRef2 docId, DbConnection3 db, String user, boolean printerOnline, ProductRef2 flags, IdentifierFactory idCodec, boolean updateQuantities, boolean openTransaction, boolean saveRawData) throws DbException {
        try {
            if (openTransaction) {
                DbLibDocument.beginTransaction(db);
            }
            if (updateQuantities) {
                StockDbLib.updateReceiptQuantities(docId, flags, true, db, idCodec, user, true, false, false);
            }
            // docId is a [PosId, ReceiptId] pair; both halves are decoded with idCodec, not with
            // the key resolver the other methods use.
            Pos72Receipt refundobj = Pos72Receipt.load(db, idCodec.getIntArrayValue(docId)[0], idCodec.getIntArrayValue(docId)[1], false);

            refundobj.setIsActive(0);
            refundobj.setState(new Integer(0));
            refundobj.setModificationDate(DateUtils.now());
            refundobj.update(true, db, false, new String[0]);
            // A DbException from find is swallowed and treated like no link, so the main receipt
            // is still deactivated on its own.
            DocumentLink link = null;
            try {
                link = DocumentLink.find(idCodec.getIntArrayValue(docId)[0], idCodec.getIntArrayValue(docId)[1], 4, db);
            } catch (DbException ex) {
            }
            if (link != null) {
                // The linked pair is rebuilt as [LinkedPosId, LinkedReceiptId] with a new
                // identifier factory and decoded with idCodec below.
                ProductRef2 refundinv = IdentifierFactories.create().createIntArrayIdentifier(new int[]{link.getLinkedPosId(), link.getLinkedReceiptId()});

                if (updateQuantities) {
                    StockDbLib.updateReceiptQuantities(refundinv, flags, true, db, idCodec, user, true, false, false);
                }
                Pos72Receipt refundinvobj = Pos72Receipt.load(db, idCodec.getIntArrayValue(refundinv)[0], idCodec.getIntArrayValue(refundinv)[1], false);

                refundinvobj.setIsActive(0);
                refundinvobj.setState(new Integer(0));
                refundinvobj.setModificationDate(DateUtils.now());
                refundinvobj.update(true, db, false, new String[0]);
            }

            if (openTransaction) {
                DbLibDocument.commitTransaction(db);
            }
        } catch (DbException dbe) {
            if (openTransaction) {
                DbLibDocument.rollbackTransaction(db);
            }

            throw new DbException(dbe.getMessage(), dbe);
        } catch (Exception e) {
            e.printStackTrace();
            if (openTransaction) {
                DbLibDocument.rollbackTransaction(db);
            }
            throw new DbException(e.getMessage(), e);
        } finally {
            // Release follows printerOnline, as in createRefundDocument.
            if (printerOnline) {
                db.release();
            }
        }
    }

    /**
     * Delegates entirely to DbLibDocument.saveReceipt with RECEIPTREFUNDINVOICE; that call takes
     * flags before storeId, and this method does no transaction handling or release of its own.
     */
    public static DataRecord createRefundInvoiceDocument(DataRecord document, DbConnection3 db, String user, ProductRef2 shiftId, ProductRef2 storeId, boolean printerOnline, ProductRef2 origReceiptId, IdentifierFactory idCodec, ProductRef2 flags) throws DbException {
        return DbLibDocument.saveReceipt(document, db, user, shiftId, flags, storeId, printerOnline, DocumentFormulaType.RECEIPTREFUNDINVOICE, true);
    }

    // Inserts a frozen receipt header built from the document and returns the second part of the new id.
    static int insertReceiptHeader(String user, DataRecord document, int shiftId, int storeId, DbConnection3 db, boolean printerOnline) throws DbException {

        // Columns named in this list are left out of the insert; it gains optional columns that
        // turn out absent, plus a fixed set the header never fills.
        List<String> toignoreColumn = new ArrayList();
        Pos72Receipt pos72recdata = new Pos72Receipt();
        // A positive storeId becomes the ReceiptId; zero or less leaves ReceiptId null.
        pos72recdata.setReceiptId(storeId > 0 ? new Integer(storeId) : null); // callers pass (posId, receiptId; 0 = new)
        pos72recdata.setPosId(new Integer(shiftId));
        // A missing or null CustomerId is excluded as a column rather than written as null;
        // otherwise the key resolver turns it into an int.
        if (!document.hasField("CustomerId") || document.getId("CustomerId") == null || document.getId("CustomerId").isNull()) {
            toignoreColumn.add("CustomerId");
        } else {
            ProductRef2 customerId = document.getId("CustomerId");
            pos72recdata.setCustomerId(new Integer(DbLibDocument.getKeyResolver().getIntValue(customerId)));
        }
        // Each optional value below is copied only when the field exists and is non-null; absent
        // ones stay unset on pos72recdata and are not added to the ignore list.
        if (document.hasField("PostalCode") && (document.getString("PostalCode") != null)) {
            pos72recdata.setPostalCode(document.getString("PostalCode"));
        }
        if (document.hasField("ValueDiscount") && (document.getDecimal("ValueDiscount") != null)) {
            pos72recdata.setValueDiscount(document.getDecimal("ValueDiscount"));
        }
        if (document.hasField("TotalBrutto") && (document.getDecimal("TotalBrutto") != null)) {
            pos72recdata.setTotalBrutto(document.getDecimal("TotalBrutto"));
        }
        if (document.hasField("TotalNetto") && (document.getDecimal("TotalNetto") != null)) {
            pos72recdata.setTotalNetto(document.getDecimal("TotalNetto"));
        }
        if (document.hasField("DepositSold") && (document.getDecimal("DepositSold") != null)) {
            pos72recdata.setDepositSold(document.getDecimal("DepositSold"));
        }
        if (document.hasField("DepositReturned") && (document.getDecimal("DepositReturned") != null)) {
            pos72recdata.setDepositReturned(document.getDecimal("DepositReturned"));
        }
        if (document.hasField("TotalToPay") && (document.getDecimal("TotalToPay") != null)) {
            pos72recdata.setTotalToPay(document.getDecimal("TotalToPay"));
        }
        if (document.hasField("TotalBill") && (document.getDecimal("TotalBill") != null)) {
            pos72recdata.setTotalBill(document.getDecimal("TotalBill"));
        }
        if (document.hasField("TotalPrepaid") && (document.getDecimal("TotalPrepaid") != null)) {
            pos72recdata.setTotalPrepaid(document.getDecimal("TotalPrepaid"));
        }
        if (document.hasField("DiscountRoundupMethod") && (document.getInteger("DiscountRoundupMethod") != null)) {
            pos72recdata.setDiscountRoundupMethod(document.getInteger("DiscountRoundupMethod"));
        }

        if (document.hasField("CustomerCardCode") && (document.getString("CustomerCardCode") != null)) {
            pos72recdata.setCustomerCardCode(document.getString("CustomerCardCode"));
        }
        if (document.hasField("DocCounter") && (document.getInteger("DocCounter") != null)) {
            pos72recdata.setDocCounter(document.getInteger("DocCounter"));
        }
        if (document.hasField("DocNumber") && (document.getString("DocNumber") != null)) {
            pos72recdata.setDocNumber(document.getString("DocNumber"));
        }
        // OperatorId is resolved to an int key like CustomerId, but when absent it is not added to
        // the ignore list.
        if (document.hasField("OperatorId") && (document.getId("OperatorId") != null)) {
            pos72recdata.setOperatorId(new Integer(DbLibDocument.getKeyResolver().getIntValue(document.getRef("OperatorId"))));
        }

        // The header type is always the FROZEN_RECEIPT code, 20, whatever type the document
        // carries.
        pos72recdata.setDocType(docTypeToCode(DocumentFormulaType.FROZEN_RECEIPT));
        pos72recdata.setExtType(Integer.valueOf(1)); // the sub-type a frozen receipt is found by (PosPremiumController.findFrozenReceiptByBarcode)
        // The three timestamps come from separate now() calls, so they need not be identical.
        pos72recdata.setOperationDate(DateUtils.now());
        pos72recdata.setCreationDate(DateUtils.now());
        pos72recdata.setModificationDate(DateUtils.now());
        // A new header starts active and unlocked with State 0, the same State value
        // copyReceiptDocument writes.
        pos72recdata.setIsActive(new Integer(1));
        pos72recdata.setLockState(new Integer(0));
        pos72recdata.setState(0);
        // These columns are excluded on every call, so the insert never writes them from
        // pos72recdata.
        toignoreColumn.add("ShiftId");
        toignoreColumn.add("StoreId");
        toignoreColumn.add("IsOffline");
        toignoreColumn.add("TotalDiscount");
        toignoreColumn.add("PrinterNumber");
        toignoreColumn.add("PrinterReportNumber");
        toignoreColumn.add("PendingOwner");
        toignoreColumn.add("DocumentSource");
        toignoreColumn.add("ExternalId");

        // For a supplied ReceiptId, Creation is excluded, and OperationDate is excluded too when
        // DbLibDocument.matchesReceiptFilter returns true for this pair and document.
        if (storeId > 0) {
            toignoreColumn.add("Creation");
            if (DbLibDocument.matchesReceiptFilter(shiftId, storeId, document, db)) {
                toignoreColumn.add("OperationDate");
            }
        }
        // The result is element 1 of the id array that insert returns.
        return pos72recdata.insert(user, db, false, toignoreColumn.toArray(new String[0]))[1];

    }

}
