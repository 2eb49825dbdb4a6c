package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import unnamed.Logger;
import unnamed.FuelItemIndex;
import unnamed.PrintDataParser;
import unnamed.ProductKind;
import unnamed.ProductViewFactory;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.SqlType;
import unnamed.ConnectionException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.ConfigException3;
import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * Static helpers that write a POS document into the Receipt tables. The static fields are shared
 * by every caller.
 */
public class DbLibDocument {

    static IdentifierFactory idConverter = null;
    private static Integer storedNumber = null;
    private static ProductRef2 lotSourceId = null;
    private static DocumentSettings settings = null;

    private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,"
            + "Value,Interest,Fee "
            + ",Issuer,Reason,Barcode,Type)" + " VALUES"
            + "(?,?,?,?, ?,?,?,?,?)";
    private static String insertPaymentSql = "INSERT INTO ReceiptPayment(PaymentFormId, CurrencyId, PosId, ReceiptId, Value, ValueInCurrency, Change, ChangeInCurrency, Description) VALUES (?,?,?,?,?,?,?,?,?)";

    static String insertReceiptToReceiptSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";

    /**
     * Named parameters :docNr and :receiptId are bound by name in docWrite.
     */
    static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";
    /**
     * Column order is ReceiptId, PosId, OperatorId; callers bind the receipt id before the POS id.
     */
    static String insertAddReceiptOperatorSql = " INSERT INTO AddReceiptOperator  (ReceiptId,PosId,OperatorId) VALUES (?,?,?)";

    /**
     * Writes a document and its children in one pass. An existing DocId, or a SystemNumber,
     * updates the header and rebuilds all child rows. Otherwise a new Receipt row and number are
     * created. With autocommit the whole write is one transaction. Returns the input merged with
     * DocId, plus DocNumber and DocCounter when they were generated.
     */
    public static DataRecord docWrite(final DataRecord rec, final DbConnection3 n, final String cod, final ProductRef2 pwposId, ProductRef2 activeShiftId, final DocumentFormulaType rcpttype, final boolean autocommit, final boolean closeConn, final boolean useCache, Integer originalType, Integer solUpType, final Logger log) throws DbException {
        try {
            if (autocommit) {
                beginTransaction(n);
            }
            DataRecord result;
            // posId and rcptId stay -1 only until one of the two header branches succeeds. Both
            // branches throw on failure, so the code after them always runs with real ids.
            ProductRef2 incomingDocId = null;
            int posId = -1;
            int rcptId = -1;
            try {
                if (rec.hasField("ShiftId")) {
                    activeShiftId = rec.getId("ShiftId");
                }
                if (rec.hasField("DocId")) {
                    incomingDocId = rec.getId("DocId");
                }
                if (incomingDocId != null && log != null) {
                    log.log(Level.INFO, "[TDbLibDocument.docWrite] Przychodzace rcptId=" + incomingDocId.toString());
                }
                // With no DocId but a SystemNumber, the document id is built from the POS id and
                // that number, for example POS 3 and SystemNumber "125" give the pair (3, 125).
                // The document then takes the update branch. A non-numeric SystemNumber throws
                // outside the RecordException catch and ends in the rollback below.
                if ((incomingDocId == null || incomingDocId.isEmpty()) && rec.hasField("SystemNumber")) {
                    // identyfikator dokumentu skladany z PosId i numeru systemowego
                    final int[] ids = new int[2];
                    ids[0] = getIdConverter().toInt(pwposId);
                    ids[1] = Integer.parseInt(rec.getString("SystemNumber"));
                    incomingDocId = getIdConverter().fromInts(ids);
                    if (log != null) {
                        log.log(Level.INFO, "[TDbLibDocument.docWrite] Utworzone rcptId=" + incomingDocId.toString());
                    }
                }
            } catch (RecordException ex25) {
                ex25.printStackTrace();
            }

            int extType = 0;
            if (rec.hasField("ExtType")) {
                extType = rec.getInteger("ExtType");
            }

            // aktualizacja istniejacego naglowka
            if (incomingDocId != null && !incomingDocId.isEmpty()) {
                try {
                    final int[] v = getIdConverter().toInts(incomingDocId);
                    posId = v[0];
                    rcptId = v[1];

                    final Pos72Receipt dbReceipt = Pos72Receipt.load(n, posId, rcptId, false);
                    if (log != null) {
                        if (rec.hasField("DateTime")) {
                            if (rec.getValue("DateTime") != null) {
                                DatePeriod dt4 = DateUtils.fromDate(rec.getDate("DateTime"));
                                log.log(Level.SEVERE, "DateTime4 = " + dt4.format("dd.MM.yyyy HH:mm:ss"));
                            } else {
                                log.log(Level.SEVERE, "DateTime4 jest null lub nie istnieje");
                            }
                        } else {
                            log.log(Level.SEVERE, "DateTime4 jest null lub nie istnieje");
                        }
                    }
                    // The operation date of a stored receipt is overwritten only while its State
                    // is 0. A receipt in any other state keeps its stored date.
                    if (dbReceipt.getState().intValue() == 0) {
                        dbReceipt.setOperationDate(DateUtils.fromDate(rec.getDate("DateTime")));
                    }
                    if (log != null) {
                        if (dbReceipt.getOperationDate() != null) {
                            DatePeriod dt5 = dbReceipt.getOperationDate();
                            log.log(Level.SEVERE, "DateTime5 = " + dt5.format("dd.MM.yyyy HH:mm"));
                        } else {
                            log.log(Level.SEVERE, "DateTime5 jest null lub nie istnieje");
                        }
                    }
                    dbReceipt.setOperatorId(Integer.valueOf(getIdConverter().toInt(rec.getId("OperatorId"))));
                    if (rec.hasField("CustomerCardCode")) {
                        dbReceipt.setCustomerCard(rec.getString("CustomerCardCode"));
                    } else {
                        dbReceipt.setCustomerCard("");
                    }
                    if (rec.hasField("PostalCode")) {
                        dbReceipt.setPostalCode(rec.getString("PostalCode"));
                    } else {
                        dbReceipt.setPostalCode("");
                    }
                    dbReceipt.setTotalDiscount(rec.getDecimal("TotalDiscount"));
                    dbReceipt.setTotalBrutto(rec.getDecimal("TotalBrutto"));
                    dbReceipt.setTotalNetto(rec.getDecimal("TotalNetto"));
                    dbReceipt.setDepositSold(rec.getDecimal("DepositSold"));
                    dbReceipt.setDepositReturned(rec.getDecimal("DepositReturned"));
                    dbReceipt.setTotalToPay(rec.getDecimal("TotalToPay"));
                    // The shift is the first int of the shift id. A ShiftId in the record replaces
                    // the activeShiftId argument.
                    dbReceipt.setShiftId(Integer.valueOf(getIdConverter().toInts(activeShiftId)[0]));
                    // znajdujemy kontrahenta
                    if (rec.hasField("CustomerId")) {
                        dbReceipt.setCustomerId(Integer.valueOf(getIdConverter().toInt(rec.getId("CustomerId"))));
                    } else {
                        if (rec.hasField("CustomerCardCode")) {
                            final DataRecord cust = CustomerDataExchange.readCustomerCardByCardId(rec.getString("CustomerCardCode"), useCache, n, false);
                            if (cust == null) {
                                dbReceipt.setCustomerId((Integer) null);
                            } else {
                                dbReceipt.setCustomerId(Integer.valueOf(getIdConverter().toInt(cust.getId("CustomerId"))));
                            }
                        } else {
                            dbReceipt.setCustomerId((Integer) null);
                        }
                    }
                    dbReceipt.setType(Integer.valueOf(docTypeToCode(rcpttype)));
                    // On update only CANCEL_RECEIPT is active. The insert branch also activates
                    // FORMULA and FORMULA_CORRECTION.
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT) {
                        dbReceipt.setIsActive(Integer.valueOf(1));
                    } else {
                        dbReceipt.setIsActive(Integer.valueOf(0));
                    }

                    dbReceipt.setTotalPrepaid(rec.getDecimal("TotalPrepaid"));
                    // A record without TotalBill stores zero.
                    if (rec.hasField("TotalBill")) {
                        dbReceipt.setTotalBill(rec.getDecimal("TotalBill"));
                    } else {
                        dbReceipt.setTotalBillAmount(AmountFactory.ZERO);
                    }
                    if (rec.hasField("ValueDiscount")) {
                        final BigDecimal bd = rec.getDecimal("ValueDiscount");
                        if (bd == null) {
                            dbReceipt.setValueDiscount((Amount) null);
                        } else {
                            dbReceipt.setValueDiscount(AmountFactory.of(bd));
                        }
                    } else {
                        dbReceipt.setValueDiscount((Amount) null);
                    }
                    Integer priceLevel = null;
                    if (rec.hasField("PriceLevel")) {
                        priceLevel = rec.getInteger("PriceLevel");
                    }
                    dbReceipt.setPriceLevel(priceLevel);
                    final String taxKey = "TaxPayerId";
                    // On update a present but null TaxPayerId clears the column. The insert branch
                    // checks only that the field exists.
                    if (rec.hasField(taxKey) && rec.getId(taxKey) != null) {
                        dbReceipt.setTaxPayerId(Integer.valueOf(getIdConverter().toInt(rec.getId(taxKey))));
                    } else {
                        dbReceipt.setTaxPayerId((Integer) null);
                    }

                    // The discount rounding method is stored only for these seven types. In the
                    // insert branch the same flag selects the SQL variant that carries that
                    // column.
                    boolean paragonlubfakturazakupu = false;
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA) {

                        dbReceipt.setDiscountRoundupMethod(Integer.valueOf(discountRoundupMethod(rec)));
                        paragonlubfakturazakupu = true;
                    }
                    dbReceipt.save(true, n, false);

                    final DataMap docFields = new DataMap();
                    // The DocId in the result is rebuilt from the parsed POS and receipt numbers.
                    docFields.put("DocId", getIdConverter().fromPair(posId, rcptId));
                    result = RecordUtils.merge(rec, docFields);

                    // Keep this type list identical to the one guarding writeVatRateInfo near the
                    // end. VAT rate rows are deleted here only for types that get them written
                    // again.
                    if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.DOMESTIC_RELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA
                            || rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                            || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                        if (result.hasField("VatRateInfo")) {
                            deleteVatRateInfo(docFields.getId("DocId"), n, false);
                        }
                    }

                    // A document that already has a DocNumber keeps it. A number and counter are
                    // generated only when the field is missing, null or empty.
                    if (!result.hasField("DocNumber") || result.getString("DocNumber") == null || result.getString("DocNumber").length() == 0) {
                        // wczytujemy numer dokumentu

                        final DatePeriod poczPer = DateUtils.now();
                        if (rcpttype != DocumentFormulaType.NON_CANCEL_RECEIPT) {
                            try {
                                poczPer.setDate(poczPer.getYear(), 1, 1);
                            } catch (ConfigException3 ex13) {
                                ex13.printStackTrace();
                            }
                        }

                        boolean isFormulaToReceipt = false;
                        // A missing or unreadable isFormulaToReceipt counts as false; any
                        // exception from the read is dropped.
                        try {
                            if (result.getBoolean("isFormulaToReceipt")) {
                                isFormulaToReceipt = true;
                            }
                        } catch (Exception ex1) {
                        }
                        final DataRecord newDocNumber = generateDocNumber(n, docFields.getId("DocId"), rcpttype, extType, poczPer, isFormulaToReceipt);
                        docFields.put("DocNumber", newDocNumber.getString("DocNumber"));
                        docFields.put("DocCounter", newDocNumber.getInteger("DocCounter"));
                        result = RecordUtils.merge(result, docFields);
                    }

                    // kasowanie starych rekordow dotyczacych tego docid
                    final ProductRef2 docId = docFields.getId("DocId");
                    final IdentifierFactory pwLib = getIdConverter();
                    deleteRowsFromTable("ReceiptItemIndex", docId, n, pwLib, false);
                    deleteRowsFromTable("LotClear", docId, n, pwLib, false);
                    deleteRowsFromTable("LotStore", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptItemRule", docId, n, pwLib, false);
                    deleteRowsFromTable("DocItemExt", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptItem", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptDescription", docId, n, pwLib, false);
                    deleteRowsFromTable("AddReceiptOperator", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptToReceipt", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptCoupon", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptBill", docId, n, pwLib, false);
                    deleteRowsFromTable("ReceiptPaymentBon", docId, n, pwLib, false);

                } catch (Exception ex50) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite Blad zapisu 2: " + ex50.getMessage(), ex50);
                }

            } else {
                // przygotowanie zapisu naglowka
                try {
                    posId = getIdConverter().toInt(pwposId);
                    final ArrayList rparams = new ArrayList();
                    rparams.add(NamedQueryParams.of("dPosId", posId));
                    if (log != null) {
                        if (rec.hasField("DateTime")) {
                            if (rec.getValue("DateTime") != null) {
                                DatePeriod dt3 = DateUtils.fromDate(rec.getDate("DateTime"));
                                log.log(Level.SEVERE, "DateTime3 = " + dt3.format("dd.MM.yyyy HH:mm:ss"));
                            } else {
                                log.log(Level.SEVERE, "DateTime3 jest null lub nie istnieje");
                            }
                        } else {
                            log.log(Level.SEVERE, "DateTime3 jest null lub nie istnieje");
                        }
                    }
                    rparams.add(NamedQueryParams.of("dOperationDate", rec.getDate("DateTime")));
                    rparams.add(NamedQueryParams.of("dOperatorId", getIdConverter().toInt(rec.getId("OperatorId"))));
                    if (rec.hasField("CustomerCardCode")) {
                        rparams.add(NamedQueryParams.of("dCustomerCard", rec.getString("CustomerCardCode")));
                    } else {
                        rparams.add(NamedQueryParams.of("dCustomerCard", ""));
                    }
                    if (rec.hasField("PostalCode")) {
                        rparams.add(NamedQueryParams.of("dPostalCode", rec.getString("PostalCode")));
                    } else {
                        rparams.add(NamedQueryParams.of("dPostalCode", ""));
                    }
                    rparams.add(NamedQueryParams.of("dTotalDiscount", rec.getDecimal("TotalDiscount")));
                    rparams.add(NamedQueryParams.of("dTotalBrutto", rec.getDecimal("TotalBrutto")));
                    rparams.add(NamedQueryParams.of("dTotalNetto", rec.getDecimal("TotalNetto")));
                    rparams.add(NamedQueryParams.of("dDepositSold", rec.getDecimal("DepositSold")));
                    rparams.add(NamedQueryParams.of("dDepositReturned", rec.getDecimal("DepositReturned")));
                    rparams.add(NamedQueryParams.of("dTotalToPay", rec.getDecimal("TotalToPay")));
                    rparams.add(NamedQueryParams.of("dShiftId", getIdConverter().toInts(activeShiftId)[0]));
                    // A new document takes the customer from a lookup by CustomerCode before
                    // CustomerId; this order is the reverse of the update branch.
                    if (rec.hasField("CustomerCode")) {
                        final DataRecord cust = CustomerDataExchange.readCustomerCardByCardId(rec.getString("CustomerCode"), useCache, n, false);
                        if (cust == null) {
                            // Passing a SqlType instead of a value is how this method writes an
                            // empty column of that type.
                            rparams.add(NamedQueryParams.of("dCustomerId", SqlType.INTEGER));
                        } else {
                            rparams.add(NamedQueryParams.of("dCustomerId", getIdConverter().toInt(cust.getId("CustomerId"))));
                        }
                    } else {
                        if (rec.hasField("CustomerId")) {
                            rparams.add(NamedQueryParams.of("dCustomerId", getIdConverter().toInt(rec.getId("CustomerId"))));
                        } else {
                            rparams.add(NamedQueryParams.of("dCustomerId", SqlType.INTEGER));
                        }
                    }
                    if (rec.hasField("TaxPayerId")) {
                        rparams.add(NamedQueryParams.of("dTaxPayerId", getIdConverter().toInt(rec.getId("TaxPayerId"))));
                    } else {
                        rparams.add(NamedQueryParams.of("dTaxPayerId", SqlType.INTEGER));
                    }
                    rparams.add(NamedQueryParams.of("dType", docTypeToCode(rcpttype)));
                    rparams.add(NamedQueryParams.of("dExtType", extType));
                    // CANCEL_RECEIPT, FORMULA and FORMULA_CORRECTION are inserted active. A
                    // FORMULA becomes inactive only when FormulaIsActive is present and false.
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT || rcpttype == DocumentFormulaType.FORMULA || rcpttype == DocumentFormulaType.FORMULA_CORRECTION) {
                        if (rcpttype == DocumentFormulaType.FORMULA && rec.hasField("FormulaIsActive") && !rec.getBoolean("FormulaIsActive")) {
                            rparams.add(NamedQueryParams.of("dIsActive", 0));
                        } else {
                            rparams.add(NamedQueryParams.of("dIsActive", 1));
                        }
                    } else {
                        rparams.add(NamedQueryParams.of("dIsActive", 0));
                    }
                    rparams.add(NamedQueryParams.of("dDocCounter", rec.getInteger("DocCounter")));
                    rparams.add(NamedQueryParams.of("dTotalPrepaid", rec.getDecimal("TotalPrepaid")));
                    if (rec.hasField("TotalBill")) {
                        rparams.add(NamedQueryParams.of("dTotalBill", rec.getDecimal("TotalBill")));
                    } else {
                        rparams.add(NamedQueryParams.of("dTotalBill", AmountFactory.ZERO));
                    }
                    if (rec.hasField("ValueDiscount")) {
                        final BigDecimal bd = rec.getDecimal("ValueDiscount");
                        if (bd == null) {
                            rparams.add(NamedQueryParams.of("dValueDiscount", SqlType.NUMBER));
                        } else {
                            rparams.add(NamedQueryParams.of("dValueDiscount", bd));
                        }
                    } else {
                        rparams.add(NamedQueryParams.of("dValueDiscount", SqlType.NUMBER));
                    }
                    Integer priceLevel = null;
                    if (rec.hasField("PriceLevel")) {
                        priceLevel = rec.getInteger("PriceLevel");
                    }
                    rparams.add(NamedQueryParams.of("dPriceLevel", priceLevel));
                    // Selects the receipt insert SQL that includes dDiscountRoundupMethod; the
                    // type list must match the one in the update branch.
                    boolean paragonlubfakturazakupu = false;
                    if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                            || rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                            || rcpttype == DocumentFormulaType.RECEIPTREFUND
                            || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                            || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA) {
                        rparams.add(NamedQueryParams.of("dDiscountRoundupMethod", discountRoundupMethod(rec)));
                        paragonlubfakturazakupu = true;
                    }
                    String receiptSql = "";
                    // Only refunds use the extended insert, which also sets the external printer
                    // number to UNSENT_CORRECT.
                    if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                        receiptSql = buildReceiptInsertSqlExt(paragonlubfakturazakupu);
                        rparams.add(NamedQueryParams.of("dExtPrinterNumber", "UNSENT_CORRECT"));
                    } else {
                        receiptSql = buildReceiptInsertSql(paragonlubfakturazakupu);
                    }
                    // The insert returns the new ReceiptId, which becomes rcptId for every child
                    // row below.
                    rcptId = NamedQueryParams.execute(n, receiptSql, rparams,
                            n.getDialect(), false);
                    if (log != null) {
                        log.log(Level.INFO, "[TDbLibDocument.docWrite] Dodany rekord w Receipt: PosId=" + Integer.toString(posId) + " ReceiptId=" + Integer.toString(rcptId));
                    }
                    final DataMap docFields = new DataMap();
                    // A new document gets its DocId from this POS and the new ReceiptId, and its
                    // SystemNumber is the text form of that ReceiptId.
                    docFields.put("DocId", getIdConverter().fromPair(getIdConverter().toInt(pwposId), rcptId));
                    docFields.put("SystemNumber", getIdConverter().fromInt(rcptId).toString());

                    // Same period rule as the update branch: today for NON_CANCEL_RECEIPT,
                    // otherwise 1 January of the current year. A failure to set the date is only
                    // printed and leaves today.
                    final DatePeriod poczPer = DateUtils.now();
                    if (rcpttype != DocumentFormulaType.NON_CANCEL_RECEIPT) {
                        try {
                            poczPer.setDate(poczPer.getYear(), 1, 1);
                        } catch (ConfigException3 ex31) {
                            ex31.printStackTrace();
                        }
                    }

                    // A supplied DocNumber is copied as is and no DocCounter is added, so the
                    // DocCounter from the incoming record stays in the result.
                    if (!rec.hasField("DocNumber") || rec.getValue("DocNumber") == null || rec.getString("DocNumber").length() == 0) {
                        // wczytujemy numer dokumentu

                        DocumentFormulaType rcpttypeNewNumber = rcpttype;
                        boolean isFormulaToReceipt = false;
                        // A missing or unreadable flag counts as false; any exception from the
                        // read is dropped.
                        try {
                            if (rec.getBoolean("isFormulaToReceipt")) {
                                isFormulaToReceipt = true;
                            }
                        } catch (Exception ex1) {
                        }
                        boolean isPARAGONZNIPDO450ZL = false;
                        try {
                            if (rec.getBoolean("PARAGONZNIPDO450ZL")) {
                                isPARAGONZNIPDO450ZL = true;
                            }
                        } catch (Exception ex1) {
                        }
                        // A refund flagged PARAGONZNIPDO450ZL draws its number from the
                        // RECEIPT_REFUND_NIP_450zl series instead of the ordinary refund series.
                        if (rcpttype == DocumentFormulaType.RECEIPTREFUND && isPARAGONZNIPDO450ZL) {
                            rcpttypeNewNumber = DocumentFormulaType.RECEIPT_REFUND_NIP_450zl;
                        }

                        final DataRecord newDocNumber = generateDocNumber(n, docFields.getId("DocId"), rcpttypeNewNumber, extType, poczPer, isFormulaToReceipt);
                        docFields.put("DocNumber", newDocNumber.getString("DocNumber"));
                        docFields.put("DocCounter", newDocNumber.getInteger("DocCounter"));
                    } else {
                        docFields.put("DocNumber", rec.getString("DocNumber"));
                    }

                    result = RecordUtils.merge(rec, docFields);
                } catch (Exception ex37) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite  Blad zapisu 1: " + ex37.getMessage(), ex37);
                }
            }

            // A present but null DocNr clears the column.
            if (result.hasField("DocNr")) {
                try {
                    final ArrayList numbersParams = new ArrayList();
                    if (result.getString("DocNr") == null) {
                        numbersParams.add(NamedQueryParams.of("docNr", SqlType.STRING));
                    } else {
                        numbersParams.add(NamedQueryParams.of("docNr", result.getString("DocNr")));
                    }
                    numbersParams.add(NamedQueryParams.of("receiptId", getIdConverter().toInts(result.getId("DocId"))[1]));
                    NamedQueryParams.execute(n, updateDocNrSql, numbersParams, "", false);
                } catch (RecordException ex8) {
                    throw new DbException("Błąd podczas wypełniania pola 'DocNr' w tabeli 'Receipt': " + ex8.getMessage(), ex8);
                }
            }

            // opis DescType=46 przechowuje identyfikator transakcji
            if (result.hasField("TransactionUUID")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(new Integer(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    if (result.hasField("TransactionUUID") && result.getString("TransactionUUID") != null) {
                        rd.setDescType(Integer.valueOf(46));
                        rd.setValue(result.getString("TransactionUUID"));
                        rd.save(n, "", false, new String[0]);
                    }
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania TransactionUUID (DescType=46) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Unlike most fields here this checks hasValue, so a present but null flag writes
            // nothing; it is stored as description type 135.
            if (result.hasValue("IsCustomerPodmiotPowiazany")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(new Integer(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    rd.setDescType(Integer.valueOf(135));
                    rd.setValue(result.getInteger("IsCustomerPodmiotPowiazany").toString());
                    rd.save(n, "", false, new String[0]);
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania KontrahentPodmiotPowiazany (DescType=133) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Stored as description type 131, the integer value as text.
            if (result.hasField("ZawszePelnyKodKartyJakoKodKlienta")) {
                try {
                    Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                    rd.setReceiptId(Integer.valueOf(rcptId));
                    rd.setPosId(Integer.valueOf(posId));
                    rd.setDescType(Integer.valueOf(131));
                    rd.setValue(result.getInteger("ZawszePelnyKodKartyJakoKodKlienta").toString());
                    rd.save(n, "", false, new String[0]);
                } catch (RecordException recordex) {
                    throw new DbException("Błąd podczas zapisywania TransactionUUID (DescType=46) w tabeli 'ReceiptDescription': " + recordex.getMessage(), recordex);
                }
            }
            // Each string in AdditionalLoyaltyCoupon becomes its own coupon row with 0 in the
            // third parameter.
            if (result.hasField("AdditionalLoyaltyCoupon")) {
                try {
                    RecordList additionalLoyaltyCoupons = result.getList("AdditionalLoyaltyCoupon");
                    String barcode = "";
                    for (int j = 0; j < additionalLoyaltyCoupons.size(); j++) {
                        barcode = (String) additionalLoyaltyCoupons.get(j);

                        final ArrayList dbListCouponsLoyalty = new ArrayList();
                        dbListCouponsLoyalty.add(DbConnectionFactory.of(1, rcptId));
                        dbListCouponsLoyalty.add(DbConnectionFactory.of(2, posId));
                        dbListCouponsLoyalty.add(DbConnectionFactory.of(3, 0));
                        dbListCouponsLoyalty.add(DbConnectionFactory.of(4, barcode));
                        DbConnectionFactory.execute(n,
                                buildCouponInsertSql(), dbListCouponsLoyalty, "", false);
                    }
                } catch (RecordException ex28) {
                    throw new DbException("Błąd w funkcji TDbLibDocument.docWrite  wartosci pojedyncze zapis kuponu" + ex28.getMessage(), ex28);
                }
            }
            final ArrayList dbListPrivate = new ArrayList();
            try {
                final HashMap lotDocTab = new HashMap();

                // zapis walut
                dbListPrivate.add(DbConnectionFactory.of(1, posId));
                dbListPrivate.add(DbConnectionFactory.of(2, rcptId));
                DbConnectionFactory.execute(n, BUDOWANEZapytanieSqlUsuwajaceWalute(), dbListPrivate, "", false);

                final ArrayList paramListCurrency = new ArrayList();
                paramListCurrency.add(DbConnectionFactory.of(1, posId));
                paramListCurrency.add(DbConnectionFactory.of(2, rcptId));
                DbConnectionFactory.execute(n, buildPaymentDeleteSql(), paramListCurrency, "", false);

                // CurrencyInfo is read without a presence check; every document written here has
                // to carry it.
                final RecordList currInfo = result.getList("CurrencyInfo");
                // The coupon ordinal runs across all currencies and payment forms of the document,
                // not per form. For example, two coupons on the first form and one on the second
                // get ordinals 0, 1 and 2.
                int couponIdx = 0;
                // opisy nominalow platnosci dostaja kolejne typy opisu od 3100 do 3999
                int countIDPayNominals = 3100;
                for (int i = 0; i < currInfo.size(); i++) {
                    final ArrayList paramListCurrencyRates = new ArrayList();
                    final DataRecord dr = (DataRecord) currInfo.get(i);
                    final int p = getIdConverter().toInt(dr.getRecord("Currency").getId("CurrencyId"));

                    paramListCurrencyRates.add(DbConnectionFactory.of(1, posId));
                    paramListCurrencyRates.add(DbConnectionFactory.of(2, rcptId));
                    paramListCurrencyRates.add(DbConnectionFactory.of(3, p));
                    paramListCurrencyRates.add(DbConnectionFactory.of(4, dr.getDecimal("CurrencyRate")));
                    paramListCurrencyRates.add(DbConnectionFactory.of(5, dr.getDecimal("Total")));
                    paramListCurrencyRates.add(DbConnectionFactory.of(6, dr.getDecimal("TotalInCurrency")));
                    DbConnectionFactory.execute(n, BUDOWANEZapytanieSqlDodajaceWalute(), paramListCurrencyRates, "", false);

                    // zapis formy płatności
                    final RecordList currForms = dr.getList("PaymentForms");
                    int active = 0;
                    for (int j = 0; j < currForms.size(); j++) {
                        final ArrayList paramList = new ArrayList();
                        final DataRecord dc = (DataRecord) currForms.get(j);

                        //add description with coins
                        if (dc.hasValue("CurrencyNominal")) {
                            RecordList paymentNominals = dc.getList("CurrencyNominal");
                            String paymentNominal = "";
                            for (int z = 0; z < paymentNominals.size() && countIDPayNominals <= 3999; z++) {
                                paymentNominal = (String) paymentNominals.get(z);
                                Pos72ReceiptDescription paymentDescription = new Pos72ReceiptDescription();
                                paymentDescription.setPosId(Integer.valueOf(IdentifierFactories.getInstance().toInt(pwposId)));
                                paymentDescription.setReceiptId(Integer.valueOf(rcptId));
                                paymentDescription.setDescType(Integer.valueOf(countIDPayNominals));
                                countIDPayNominals++;
                                paymentDescription.setValue(paymentNominal);
                                paymentDescription.save(n, "", false, new String[0]);
                            }
                        }

                        final int pfid = getIdConverter().toInt(dc.getRecord("PaymentForm").getId("PaymentFormId"));
                        paramList.add(DbConnectionFactory.of(1, p));
                        paramList.add(DbConnectionFactory.of(2, dc.getDecimal("Value")));
                        paramList.add(DbConnectionFactory.of(3, dc.getDecimal("ValueInCurrency")));
                        paramList.add(DbConnectionFactory.of(4, pfid));
                        paramList.add(DbConnectionFactory.of(5, posId));
                        paramList.add(DbConnectionFactory.of(6, rcptId));
                        // Type of the payment form, used only to decide where the change is
                        // stored.
                        final int rdraQaymentFormtype = dc.getRecord("PaymentForm").getInteger("Type");
                        // reszta jest zapisywana przy pierwszej formie platnosci typu 0
                        if (active == 0 && rdraQaymentFormtype == 0) {
                            active = 1;
                            paramList.add(DbConnectionFactory.of(7, dr.getDecimal("Change")));
                            paramList.add(DbConnectionFactory.of(8, dr.getDecimal("ChangeInCurrency")));
                        } else {
                            paramList.add(DbConnectionFactory.of(7, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.of(8, AmountFactory.ZERO));
                        }
                        paramList.add(DbConnectionFactory.of(9, dc.getString("Description")));
                        DbConnectionFactory.execute(n, BUDOWANEZapytanieSqlWstawiajaceFormeWaluty(n.getDatabaseType()), paramList, "", false);

                        //payments of type coupon
                        if (dc.hasField("Coupons")) {

                            final RecordList receiptCoupons = dc.getList("Coupons");
                            for (int i1 = 0; i1 < receiptCoupons.size(); i1++) {
                                final DataRecord couponToSave = (DataRecord) receiptCoupons.get(i1);
                                ReceiptCoupon receiptCoupon = new ReceiptCoupon();
                                receiptCoupon.setPosId(posId);
                                receiptCoupon.setReceiptId(rcptId);
                                receiptCoupon.setCurrencyId(p);
                                receiptCoupon.setPaymentFormId(pfid);
                                receiptCoupon.setOrdinal(couponIdx++);
                                receiptCoupon.setBarcode(couponToSave.getString("Barcode"));
                                receiptCoupon.setCouponType(couponToSave.getInteger("CouponType").intValue());
                                BigDecimal bigDecimal = couponToSave.getDecimal("Value");
                                Amount amount = AmountFactory.of(bigDecimal);
                                receiptCoupon.setValue(amount);
                                receiptCoupon.setServiceName(couponToSave.getString("ServiceName"));
                                receiptCoupon.setTransactionId(couponToSave.getString("TransactionId"));
                                DatePeriod actualDate = DateUtils.fromDate(couponToSave.getDate("TransactionTime"));
                                receiptCoupon.setTransactionTime(actualDate);
                                receiptCoupon.save(true, n, false);
                            }
                        }
                    } // for form

                    // reszta bez formy gotowkowej - zapis na pierwsza aktywna forme typu 0
                    if (active == 0 && dr.getDecimal("ChangeInCurrency").doubleValue() > 0.0) {
                        final RecordCursor formslist = PaymentFormDao.readAllPaymentForms(getIdConverter(), n, false);
                        ProductRef2 selectedPaymentFormId = null;
                        while (formslist.hasNext() && selectedPaymentFormId == null) {
                            DataRecord paymentFormDb = formslist.nextRecord();
                            if (paymentFormDb.getInteger("Type").intValue() == 0 && !paymentFormDb.getBoolean("IsDeleted")) {
                                selectedPaymentFormId = paymentFormDb.getId("PaymentFormId");
                            }
                        }
                        if (selectedPaymentFormId != null) {
                            final ArrayList paramList = new ArrayList();
                            paramList.add(DbConnectionFactory.of(1, getIdConverter().toInt(dr.getRecord("Currency").getId("CurrencyId"))));
                            paramList.add(DbConnectionFactory.of(2, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.of(3, AmountFactory.ZERO));
                            paramList.add(DbConnectionFactory.of(4, getIdConverter().toInt(selectedPaymentFormId)));
                            paramList.add(DbConnectionFactory.of(5, posId));
                            paramList.add(DbConnectionFactory.of(6, rcptId));
                            paramList.add(DbConnectionFactory.of(7, dr.getDecimal("Change")));
                            paramList.add(DbConnectionFactory.of(8, dr.getDecimal("ChangeInCurrency")));
                            paramList.add(DbConnectionFactory.of(9, ""));
                            DbConnectionFactory.execute(n, BUDOWANEZapytanieSqlWstawiajaceFormeWaluty(n.getDatabaseType()), paramList, "", false);
                        }
                    }
                }

                // zapis pozycji (towarów) na dokumencie
                final RecordList docItems = result.getList("DocItems");

                // A set, so each GTU group is listed once on the document. Its iteration order is
                // not fixed, so the order inside description 125 may vary between saves.
                final Set<String> productGroupNumberList = new HashSet<String>();

                DataMap lotIngredientsFormula = null;
                DataList lotIngredients = null;
                final ArrayList<DataMap> lotMMTab = new ArrayList<DataMap>();
                if (result.hasField("CreateProductLotFromLotIngredients")) {
                    lotIngredientsFormula = new DataMap();
                }
                if (result.hasField("LotIngredients")) {
                    lotIngredients = new DataList(ValueType.STRUCT);
                }

                HashMap<String, Integer> DocIdUuidToReceiptItemIdMap = new HashMap<>();

                for (int i = 0; i < docItems.size(); i++) {
                    final ArrayList paramList = new ArrayList();
                    final DataRecord val = (DataRecord) docItems.get(i);
                    if (val.hasField("ProduktGrupaGTU") && val.getValue("ProduktGrupaGTU") != null && !val.getString("ProduktGrupaGTU").isEmpty()) {
                        productGroupNumberList.add(val.getString("ProduktGrupaGTU"));
                    }

                    // pomijamy zestawy i skladniki zestawow zapisywane jako receptura
                    final Integer isa = val.getInteger("ProductType");
                    // Operator precedence makes this FORMULA || (A && B). A FORMULA document
                    // always writes every item. Other types skip a GASTROSET item unless
                    // IsZestawJakoZestawProduktow is present and false, and skip any item flagged
                    // IsSkladnikZestawuJakoReceptura. Skipped items get no ReceiptItem row, no
                    // lots and no descriptions.
                    if (rcpttype == DocumentFormulaType.FORMULA
                            || (isa.intValue() != ProductViewFactory.getCode(ProductKind.GASTROSET) || (val.hasField("IsZestawJakoZestawProduktow") && !val.getBoolean("IsZestawJakoZestawProduktow")))
                            && (!val.hasField("IsSkladnikZestawuJakoReceptura") || !val.getBoolean("IsSkladnikZestawuJakoReceptura"))) {
                        paramList.add(DbConnectionFactory.of(1, posId));
                        paramList.add(DbConnectionFactory.of(2, rcptId));

                        int idolda = getIdConverter().toInt(val.getId("ProductId"));
                        paramList.add(DbConnectionFactory.of(3, idolda));

                        final Amount vatAmount;

                        // A tax-free item is stored with VAT rate -1 instead of a rate value.
                        if (val.getInteger("VatRateTaxFree").intValue() == 1) {
                            vatAmount = AmountFactory.of(new BigDecimal(-1));
                        } else {
                            vatAmount = AmountFactory.of(val.getDecimal("VatRateValue"));
                        }
                        paramList.add(DbConnectionFactory.of(4, vatAmount.toBigDecimal()));
                        paramList.add(DbConnectionFactory.of(5, isa));
                        // Gift issues and returns of used packaging store the loyalty points price
                        // in the base price column.
                        if (rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                                || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                            paramList.add(DbConnectionFactory.of(6, val.getDecimal("LoyaltyPointsPrice")));
                        } else {
                            paramList.add(DbConnectionFactory.of(6, val.getDecimal("BasePrice")));
                        }
                        paramList.add(DbConnectionFactory.of(7, val.getDecimal("Price")));

                        paramList.add(DbConnectionFactory.of(8, val.getInteger("DiscountType")));
                        paramList.add(DbConnectionFactory.of(9, val.getDecimal("DiscountValue")));

                        paramList.add(DbConnectionFactory.of(10, val.getDecimal("TotalDiscount")));
                        paramList.add(DbConnectionFactory.of(11, val.getDecimal("TotalBrutto")));
                        paramList.add(DbConnectionFactory.of(12, val.getDecimal("TotalNetto")));
                        paramList.add(DbConnectionFactory.of(13, val.getDecimal("Quantity")));
                        paramList.add(DbConnectionFactory.of(14, val.getInteger("Storno")));
                        paramList.add(DbConnectionFactory.of(15, val.getInteger("IsReturn")));
                        String barcodeSale = "";
                        if (val.hasField("Barcode")) {
                            barcodeSale = val.getString("Barcode");
                        }
                        paramList.add(DbConnectionFactory.of(16, barcodeSale));
                        if (val.hasField("PriceMin")) {
                            paramList.add(DbConnectionFactory.of(17, val.getDecimal("PriceMin")));
                        } else {
                            paramList.add(DbConnectionFactory.of(17, BigDecimal.ZERO));
                        }
                        if (val.hasField("ExternalId")) {
                            paramList.add(DbConnectionFactory.of(18, val.getString("ExternalId")));
                        } else {
                            paramList.add(DbConnectionFactory.of(18, SqlType.STRING));
                        }
                        if (val.hasField("SellPrice")) {
                            paramList.add(DbConnectionFactory.of(19, val.getDecimal("SellPrice")));
                        } else {
                            paramList.add(DbConnectionFactory.of(19, BigDecimal.ZERO));
                        }
                        if (val.hasField("QuantityInBulkPack")) {
                            paramList.add(DbConnectionFactory.of(20, val.getDecimal("QuantityInBulkPack")));
                        } else {
                            paramList.add(DbConnectionFactory.of(20, SqlType.NUMBER));
                        }

                        // Returns the generated ReceiptItemId, which keys the lots, the item index
                        // and the item descriptions below.
                        final int receiptItemId = DbConnectionFactory.execute(n,
                                buildItemInsertSql(true,
                                        false, true), paramList, cod, false);

                        // Item UUIDs map to their new ReceiptItemIds so that LoyaltyRules.save can
                        // attach rules to the right item.
                        if (val.hasField("UUID")) {
                            DocIdUuidToReceiptItemIdMap.put(val.getString("UUID"), receiptItemId);
                        }

                        // partie przypisane do pozycji
                        if (rcpttype != DocumentFormulaType.CANCEL_RECEIPT) {
                            if (val.hasField("LotTab") || val.hasField("MMFormulaLotTab")) {
                                // Lot bookings reference the item by the triple (posId, rcptId,
                                // receiptItemId).
                                final int[] itemIds = new int[3];
                                itemIds[0] = posId;
                                itemIds[1] = rcptId;
                                itemIds[2] = receiptItemId;

                                final ProductRef2 docId = getIdConverter().fromInts(itemIds);

                                String docNumber = "";
                                if (result.hasField("DocNumber")) {
                                    docNumber = result.getString("DocNumber");
                                }

                                if (val.hasField("LotTab")) {
                                    final RecordList lottab = val.getList("LotTab");

                                    final DatePeriod dtncust = DateUtils.fromDate(result.getDate("DateTime"));
                                    try {

                                        for (int ii = 0; ii < lottab.size(); ii++) {
                                            final DataRecord lottaba = (DataRecord) lottab.get(ii);
                                            ProductRef2 lotiid = lottaba.getId("LotId");
                                            Amount lotquantitiy = AmountFactory.of(lottaba.getDecimal("Quantity"));

                                            // lotDocTab maps a product id to the lot created
                                            // earlier in this call. A later LotTab entry with an
                                            // empty LotId for the same product reuses that lot
                                            // instead of creating another one. The map lives only
                                            // for this call.
                                            if (lotiid.isEmpty() && lotDocTab.containsKey(new Integer(idolda))) {
                                                lotiid = getIdConverter().fromInt(((Integer) lotDocTab.get(new Integer(idolda))).intValue());
                                            }

                                            if (lotiid.isEmpty()) {
                                                // tworzymy nową partie
                                                final Amount prices = AmountFactory.of(val.getDecimal("Price"));
                                                final DatePeriod poczatek = DateUtils.fromDate(result.getDate("DateTime"));
                                                DataRecord drlotedited = null;
                                                // A refund creates the lot with the positive
                                                // quantity. Every other type passes the quantity
                                                // negated, as an issue.
                                                if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                                                    drlotedited = LotQueries.getOrCreateLot(
                                                            n,
                                                            idolda,
                                                            barcodeSale,
                                                            prices,
                                                            vatAmount,
                                                            poczatek,
                                                            barcodeSale,
                                                            lotquantitiy,
                                                            docNumber,
                                                            docId,
                                                            true,
                                                            true,
                                                            true,
                                                            getIdConverter(),
                                                            lotSourceId,
                                                            originalType,
                                                            solUpType,
                                                            null
                                                    );
                                                } else {
                                                    drlotedited = LotQueries.getOrCreateLot(
                                                            n,
                                                            idolda,
                                                            barcodeSale,
                                                            prices,
                                                            vatAmount,
                                                            poczatek,
                                                            barcodeSale,
                                                            lotquantitiy.negate(),
                                                            docNumber,
                                                            docId,
                                                            true,
                                                            true,
                                                            true,
                                                            getIdConverter(),
                                                            lotSourceId,
                                                            originalType,
                                                            solUpType,
                                                            null
                                                    );
                                                }

                                                if (drlotedited != null) {
                                                    lotDocTab.put(new Integer(idolda), drlotedited.getInteger("LotId"));
                                                }
                                            } else {
                                                // istniejaca partia
                                                if (rcpttype == DocumentFormulaType.CANCEL_RECEIPT) {
                                                    LotQueries.releaseLotQuantity(lotiid, lotquantitiy, getIdConverter(), n, false);
                                                } else if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                                                    LotQueries.reverseLotClear(n, lotiid, docId, lotquantitiy, dtncust, getIdConverter(), false);
                                                } else if (val.getInteger("Storno").intValue() == 0) {
                                                    // When the document has a connected document of type
                                                    // 4, the LotStore quantity is also updated before
                                                    // the clearing is added.
                                                    if (hasConnectedDocumentType4(result)) {
                                                        LotStore.updateQuantity(n, getIdConverter().toInt(lotiid), lotquantitiy, false);
                                                    }
                                                    LotQueries.addLotClear(n, lotiid, docId, lotquantitiy, dtncust, getIdConverter(), false, false);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        throw new DbException(e.getLocalizedMessage(), e);
                                    }
                                } else if (val.hasField("MMFormulaLotTab")) {
                                    final RecordList lottabmm = val.getList("MMFormulaLotTab");
                                    for (int ii = 0; ii < lottabmm.size(); ii++) {
                                        final DataRecord lottaba = (DataRecord) lottabmm.get(ii);
                                        final ProductRef2 lotiid = lottaba.getId("LotId");

                                        final Amount lotquantitiy = AmountFactory.of(lottaba.getDecimal("Quantity"));
                                        try {
                                            if (lotiid.isEmpty()) {
                                                Amount ampurchace = AmountFactory.ZERO;
                                                DatePeriod poczatek = DateUtils.now();
                                                DatePeriod expdate = null;
                                                String name = "";
                                                // The MM quantity is copied, so the negation below
                                                // does not touch lotquantitiy.
                                                Amount qtyMM = AmountFactory.copyOf(lotquantitiy);
                                                if (lottaba.hasField("lotNr")) {
                                                    name = lottaba.getString("lotNr");
                                                }
                                                if (lottaba.hasField("PurchasePrice")) {
                                                    ampurchace = AmountFactory.of(lottaba.getDecimal("PurchasePrice"));
                                                }
                                                if (lottaba.hasField("ExpireDate")) {
                                                    expdate = DateUtils.fromDate(lottaba.getDate("ExpireDate"));
                                                }
                                                // The lot start date is OperationDate when the
                                                // record has one, otherwise now.
                                                if (result.hasField("OperationDate")) {
                                                    poczatek = DateUtils.fromDate(result.getDate("OperationDate"));
                                                }
                                                String barcode = null;
                                                if (lottaba.hasField("DefaultBarcode")) {
                                                    barcode = lottaba.getString("DefaultBarcode");
                                                }

                                                Integer lotIdnew = LotQueries.getOrCreateLot(
                                                        n,
                                                        idolda,
                                                        barcode,
                                                        ampurchace,
                                                        vatAmount,
                                                        poczatek,
                                                        name,
                                                        qtyMM,
                                                        docNumber,
                                                        docId,
                                                        true,
                                                        false,
                                                        false,
                                                        getIdConverter(),
                                                        lotSourceId,
                                                        originalType,
                                                        solUpType,
                                                        expdate
                                                ).getInteger("LotId");

                                                // Lot parameters are saved only when a lot with a
                                                // positive id was returned.
                                                if (lottaba.hasField("LotStoreParam") && lotIdnew.intValue() > 0) {
                                                    final RecordList lotParams = lottaba.getList("LotStoreParam");
                                                    for (int klot = 0; klot < lotParams.size(); klot++) {
                                                        final DataRecord lotParamslist = (DataRecord) lotParams.get(klot);
                                                        final Integer lotparamint = lotParamslist.getInteger("ParamType");
                                                        final String lotparamval = lotParamslist.getString("ParamValue");
                                                        LotQueries.saveLotRecord(n, getIdConverter().fromInt(lotIdnew.intValue()), lotparamint, lotparamval, getIdConverter(), false);
                                                    }
                                                }
                                                if (lotIdnew.intValue() > 0) {
                                                    // The new lot is cleared with the negated quantity,
                                                    // so it is booked as taken out by this item.
                                                    LotQueries.addLotClear(n, getIdConverter().fromInt(lotIdnew.intValue()), docId, qtyMM.negate(), DateUtils.now(), getIdConverter(), true, false);
                                                }
                                            } else {
                                                // For an existing lot, a clearing already stored for
                                                // this item is topped up by the difference rather
                                                // than duplicated. For example, a stored 5 and an
                                                // incoming 8 add 3. When nothing is stored yet, the
                                                // full quantity is added.
                                                DataRecord tab = LotQueries.findLotClear(n, lotiid, docId, lotquantitiy, DateUtils.now(), getIdConverter(), false);

                                                // brak zapisu rozchodu - dodajemy nowy, inaczej aktualizujemy ilosc
                                                if (tab == null) {
                                                    LotQueries.addLotClear(n, lotiid, docId, lotquantitiy, DateUtils.now(), getIdConverter(), false, false);
                                                } else {
                                                    if (tab.hasField("Quantity")) {
                                                        Amount qtyss2 = lotquantitiy.subtract(AmountFactory.of(tab.getDecimal("quantity")));
                                                        LotQueries.addLotClear(n, lotiid, docId, qtyss2, DateUtils.now(), getIdConverter(), true, false);
                                                    }
                                                }
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            throw new DbException(ex.getLocalizedMessage(), ex);
                                        }
                                    }
                                    // Items that went through MMFormulaLotTab are kept with their
                                    // new item id for the DocItems replacement below.
                                    final DataMap savedItem = RecordUtils.toMap(val);
                                    savedItem.put("SavedReceiptItemId", getIdConverter().fromInt(receiptItemId));
                                    lotMMTab.add(savedItem);
                                }
                            }
                        }
                        // A fuel item sold through a dispenser gets one ReceiptItemIndex row built
                        // from dispenser, tank and nozzle codes; type and ordinal are always 0.
                        if (val.getBoolean("IsFuel") && val.hasField("NrDystrybutora")) {
                            final ArrayList viparams = new ArrayList();
                            final String itemIndex = FuelItemIndex.build(val.getString("NrDystrybutora"), val.getString("KodZbiornika"), val.getString("KodWeza"),
                                    val.getBoolean("SprzedazPozaDystrybutorem").booleanValue(),
                                    val.getBoolean("AutoryzacjaDystrybutora").booleanValue()
                            );
                            viparams.add(NamedQueryParams.of("dPosId", posId));
                            viparams.add(NamedQueryParams.of("dReceiptItemId", receiptItemId));
                            viparams.add(NamedQueryParams.of("dReceiptId", rcptId));
                            viparams.add(NamedQueryParams.of("dType", 0));
                            viparams.add(NamedQueryParams.of("dOrdinal", 0));
                            viparams.add(NamedQueryParams.of("dItemIndex", itemIndex));
                            NamedQueryParams.execute(n, buildItemIndexInsertSql(), viparams, "", false);
                        }

                        if (val.hasField("BaseItemIndex")) {
                            ItemInfoWriter.writeItemDescription(Integer.toString(val.getInteger("BaseItemIndex").intValue()), DescriptionType.BASE_ITEM_INDEX, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("BaseItemExtId")) {
                            ItemInfoWriter.writeItemDescription(val.getString("BaseItemExtId"), 15, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("ItemRelatedInfo")) {
                            ItemInfoWriter.writeItemDescription(val.getString("ItemRelatedInfo"), 16, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("ItemRelatedInfoExt")) {
                            ItemInfoWriter.writeItemDescription(val.getString("ItemRelatedInfoExt"), 19, posId, rcptId, receiptItemId, n, false);
                        }
                        // ParentUUID is written only if the item does not have one stored yet.
                        if (val.hasField("ParentUUID")) {
                            String parentUUID = val.getString("ParentUUID");
                            String parentDescr = ItemInfoWriter.readItemDescription(n, posId, rcptId, receiptItemId, DescriptionType.PARENT_UUID, false);
                            if (parentDescr == null || parentDescr.isEmpty()) {
                                ItemInfoWriter.writeItemDescription(parentUUID, DescriptionType.PARENT_UUID, posId, rcptId, receiptItemId, n, false);
                            }
                        }
                        // Delete before write keeps exactly one description of this type per item.
                        if (val.hasField("ModifiedForKitchen")) {
                            boolean isModForKitcen = val.getBoolean("ModifiedForKitchen");
                            ItemInfoWriter.deleteItemDescription(DescriptionType.MODIFIED_FOR_KITCHEN, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeItemDescription(String.valueOf(isModForKitcen), DescriptionType.MODIFIED_FOR_KITCHEN, posId, rcptId, receiptItemId, n, false);
                        }
                        if (val.hasField("SentToKitchen")) {
                            boolean isSentKitcen = val.getBoolean("SentToKitchen");
                            ItemInfoWriter.deleteItemDescription(DescriptionType.SENT_TO_KITCHEN, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeItemDescription(String.valueOf(isSentKitcen), DescriptionType.SENT_TO_KITCHEN, posId, rcptId, receiptItemId, n, false);
                        }
                        // grupa GTU pozycji zapisywana tylko przy NIP klienta
                        if (val.hasValue("ProduktGrupaGTU")
                                && result.hasValue("CUSTOMERNIP") && result.getString("CUSTOMERNIP").length() > 0) {
                            String producktgtu = val.getString("ProduktGrupaGTU");
                            ItemInfoWriter.deleteItemDescription(27, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeItemDescription(producktgtu, 27, posId, rcptId, receiptItemId, n, false);
                        }
                        // The item UUID description is written only if none is stored yet.
                        if (val.hasField("UUID")) {
                            String itemUuid = val.getString("UUID");
                            String itemUuidDescr = ItemInfoWriter.readItemDescription(n, posId, rcptId, receiptItemId, DescriptionType.ITEM_UUID, false);
                            if (itemUuidDescr == null || itemUuidDescr.isEmpty()) {
                                ItemInfoWriter.writeItemDescription(itemUuid, DescriptionType.ITEM_UUID, posId, rcptId, receiptItemId, n, false);
                            }
                        }
                        if (val.hasField("LinkItemToOrderFromCustomer")) {
                            String linkItemInfo = val.getString("LinkItemToOrderFromCustomer");
                            ItemInfoWriter.deleteItemDescription(22, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeItemDescription(linkItemInfo, 22, posId, rcptId, receiptItemId, n, false);
                        }
                        // The bulk pack quantity is written with four decimals, and only when it
                        // is not zero.
                        if (val.hasField("QuantityBulkPack") && !AmountFactory.of(val.getDecimal("QuantityBulkPack")).isZero()) {
                            String bulkpackval = AmountFactory.of(val.getDecimal("QuantityBulkPack")).formatScale(4);
                            ItemInfoWriter.deleteItemDescription(26, posId, rcptId, receiptItemId, n, false);
                            ItemInfoWriter.writeItemDescription(bulkpackval, 26, posId, rcptId, receiptItemId, n, false);
                        }
                        // Only the first forced-weight entry whose ProdId equals the item's
                        // product is stored, formatted with three decimals as description type 28.
                        if (val.hasField("WymusWazenie") && val.getBoolean("WymusWazenie")) {
                            if (val.hasField("WagaDlaWymuszonegoWazenia")) {
                                RecordList forcedWeights = val.getList("WagaDlaWymuszonegoWazenia");
                                ProductRef2 productIdVal = val.getId("ProductId");
                                for (int l = 0; l < forcedWeights.size(); l++) {
                                    DataRecord weight = (DataRecord) forcedWeights.get(l);
                                    ProductRef2 currentStockValue = weight.getId("ProdId");
                                    Amount currWeight = AmountFactory.of(weight.getDecimal("Waga"));
                                    if (productIdVal.compareTo(currentStockValue) == 0) {
                                        ItemInfoWriter.deleteItemDescription(28, posId, rcptId, receiptItemId, n, false);
                                        ItemInfoWriter.writeItemDescription(currWeight.format("0.000"), 28, posId, rcptId, receiptItemId, n, false);
                                        break;
                                    }
                                }
                            }
                        }

                        RecordUtils.toMap(val).put("receiptItemId", Integer.valueOf(receiptItemId));
                    }
                }
                // DocItems in the result is replaced by the saved copies, which carry
                // SavedReceiptItemId, only when every item went through the MMFormulaLotTab
                // branch. That means the counts match and there is at least one item. Otherwise
                // the caller gets DocItems as sent.
                if (docItems.size() == lotMMTab.size()) {
                    if (lotMMTab.size() > 0) {
                        final DataList lotDocTab2 = new DataList(ValueType.STRUCT);
                        for (final DataMap rec5 : lotMMTab) {
                            lotDocTab2.add(rec5);
                        }
                        final DataMap docItemsMap = new DataMap();
                        docItemsMap.put("DocItems", lotDocTab2);
                        result = RecordUtils.merge(result, docItemsMap);
                    }
                }
                // Deleted items are inserted into ReceiptItem with the same SQL as live items,
                // except GASTROSET. They get no lots and no descriptions, and QuantityInBulkPack
                // is always NULL.
                if (result.hasField("DeletedDocItems")) {
                    final RecordList deletedDocItems = result.getList("DeletedDocItems");
                    for (int i2 = 0; i2 < deletedDocItems.size(); ++i2) {
                        final ArrayList paramList2 = new ArrayList();
                        final DataRecord val2 = (DataRecord) deletedDocItems.get(i2);
                        if (val2.getInteger("ProductType").intValue() != ProductViewFactory.getCode(ProductKind.GASTROSET)) {
                            paramList2.add(DbConnectionFactory.of(1, posId));
                            paramList2.add(DbConnectionFactory.of(2, rcptId));
                            paramList2.add(DbConnectionFactory.of(3, getIdConverter().toInt(val2.getId("ProductId"))));
                            if (val2.getInteger("VatRateTaxFree").intValue() == 1) {
                                paramList2.add(DbConnectionFactory.of(4, -1));
                            } else {
                                paramList2.add(DbConnectionFactory.of(4, val2.getDecimal("VatRateValue")));
                            }
                            paramList2.add(DbConnectionFactory.of(5, val2.getInteger("ProductType")));
                            paramList2.add(DbConnectionFactory.of(6, val2.getDecimal("BasePrice")));
                            paramList2.add(DbConnectionFactory.of(7, val2.getDecimal("Price")));
                            paramList2.add(DbConnectionFactory.of(8, val2.getInteger("DiscountType")));
                            paramList2.add(DbConnectionFactory.of(9, val2.getDecimal("DiscountValue")));
                            paramList2.add(DbConnectionFactory.of(10, val2.getDecimal("TotalDiscount")));
                            paramList2.add(DbConnectionFactory.of(11, val2.getDecimal("TotalBrutto")));
                            paramList2.add(DbConnectionFactory.of(12, val2.getDecimal("TotalNetto")));
                            paramList2.add(DbConnectionFactory.of(13, val2.getDecimal("Quantity")));
                            paramList2.add(DbConnectionFactory.of(14, val2.getInteger("Storno")));
                            paramList2.add(DbConnectionFactory.of(15, val2.getInteger("IsReturn")));
                            if (val2.hasField("Barcode")) {
                                paramList2.add(DbConnectionFactory.of(16, val2.getString("Barcode")));
                            } else {
                                paramList2.add(DbConnectionFactory.of(16, ""));
                            }
                            if (val2.hasField("PriceMin")) {
                                paramList2.add(DbConnectionFactory.of(17, val2.getDecimal("PriceMin")));
                            } else {
                                paramList2.add(DbConnectionFactory.of(17, BigDecimal.ZERO));
                            }
                            if (val2.hasField("ExternalId")) {
                                paramList2.add(DbConnectionFactory.of(18, val2.getString("ExternalId")));
                            } else {
                                paramList2.add(DbConnectionFactory.of(18, SqlType.STRING));
                            }
                            if (val2.hasField("SellPrice")) {
                                paramList2.add(DbConnectionFactory.of(19, val2.getDecimal("SellPrice")));
                            } else {
                                paramList2.add(DbConnectionFactory.of(19, BigDecimal.ZERO));
                            }
                            paramList2.add(DbConnectionFactory.of(20, SqlType.NUMBER));

                            DbConnectionFactory.execute(n, buildItemInsertSql(true, false, true), paramList2, cod, false);
                        }
                    }
                }

                // Airline data is stored as one description of type 16; any missing part is an
                // empty string.
                if (result.hasField("TargetAirport")) {
                    String airlineCode = "";
                    String airlineCustomerStatus = "";
                    String flightNumber = "";
                    String targetAirport = "";
                    String boardingCardNumber = "";
                    if (result.hasField("AirlineCode")) {
                        airlineCode = result.getString("AirlineCode");
                    }
                    if (result.hasField("AirlineCustomerStatus")) {
                        airlineCustomerStatus = result.getInteger("AirlineCustomerStatus").toString();
                    }
                    if (result.hasField("FlightNumber")) {
                        flightNumber = result.getString("FlightNumber");
                    }
                    if (result.hasField("TargetAirport")) {
                        targetAirport = result.getString("TargetAirport");
                    }
                    if (result.hasField("BoardingCardNumber")) {
                        boardingCardNumber = result.getString("BoardingCardNumber");
                    }
                    writeReceiptDescription(n, getIdConverter().fromPair(posId, rcptId), pwposId, 16,
                            AirlineInfo.build(airlineCode, flightNumber, targetAirport, airlineCustomerStatus, "", boardingCardNumber), false, false);
                }

                // Room reservation id, symbol, name and date go to description types 113, 123, 122
                // and 124. Text values are trimmed, and blank values are skipped.
                if (result.hasField("RoomReservationId")) {
                    if (result.getValue("RoomReservationId") != null) {
                        String roomRecervationId = result.getString("RoomReservationId").trim();
                        if (roomRecervationId.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setDescType(Integer.valueOf(113));
                            rd.setValue(roomRecervationId);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationSymbol")) {
                    if (result.getValue("RoomReservationSymbol") != null) {
                        String roomRecervationSymbol = result.getString("RoomReservationSymbol").trim();
                        if (roomRecervationSymbol.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setDescType(Integer.valueOf(123));
                            rd.setValue(roomRecervationSymbol);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationName")) {
                    if (result.getValue("RoomReservationName") != null) {
                        String roomReservationName = result.getString("RoomReservationName").trim();
                        if (roomReservationName.length() > 0) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setDescType(Integer.valueOf(122));
                            rd.setValue(roomReservationName);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("RoomReservationDate")) {
                    if (result.getValue("RoomReservationDate") != null) {
                        Date roomReservationDate = result.getDate("RoomReservationDate");
                        if (roomReservationDate != null) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setDescType(Integer.valueOf(124));
                            String dateyyyymmdd = DateUtils.fromDate(roomReservationDate).format("yyyyddMM");
                            rd.setValue(dateyyyymmdd);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                // dodanie opisu GTU
                if (result.hasField("CustomerNip")) {
                    String customerNip = result.getString("CustomerNip").trim();
                    if (customerNip.length() > 0) {
                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                        rd.setPosId(Integer.valueOf(posId));
                        rd.setReceiptId(Integer.valueOf(rcptId));
                        rd.setDescType(Integer.valueOf(34));
                        rd.setValue(customerNip);
                        rd.save(n, "", false, new String[0]);
                        // dodaj grupy GTU produktow
                        if (!productGroupNumberList.isEmpty()) {
                            String producktContentGTU = "";
                            for (String productGroupNumber : productGroupNumberList) {
                                if (producktContentGTU.length() > 0) {
                                    producktContentGTU = producktContentGTU + ",";
                                }
                                producktContentGTU = producktContentGTU + productGroupNumber;
                            }
                            Pos72ReceiptDescription rd2 = new Pos72ReceiptDescription();
                            rd2.setPosId(Integer.valueOf(posId));
                            rd2.setReceiptId(Integer.valueOf(rcptId));
                            rd2.setDescType(Integer.valueOf(125));
                            rd2.setValue(producktContentGTU);
                            rd2.save(n, "", false, new String[0]);
                        }
                    }
                }
                // An empty driver id writes nothing; otherwise its int form is stored as
                // description type 114.
                if (result.hasField("DeliveryDriverId")) {
                    if (result.getValue("DeliveryDriverId") != null) {
                        ProductRef2 deliveryDriverId = result.getId("DeliveryDriverId");
                        if (!deliveryDriverId.isEmpty()) {
                            Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                            rd.setPosId(Integer.valueOf(posId));
                            rd.setReceiptId(Integer.valueOf(rcptId));
                            rd.setDescType(Integer.valueOf(114));
                            String id8010 = String.valueOf(idConverter.toInt(deliveryDriverId));
                            rd.setValue(id8010);
                            rd.save(n, "", false, new String[0]);
                        }
                    }
                }
                if (result.hasField("AnswersOnFinish")) {
                    DataMap probrec = new DataMap();
                    probrec.put("AnswersOnFinish", (result.getString("AnswersOnFinish")));
                    writeReceiptData(probrec, n, getIdConverter().fromPair(posId, rcptId), pwposId);
                }

                if (result.hasField("CommentOnReceipt")) {
                    DataMap commentrec = new DataMap();
                    commentrec.put("CommentOnReceipt", (result.getString("CommentOnReceipt")));
                    writeReceiptData(commentrec, n, getIdConverter().fromPair(posId, rcptId), pwposId);
                }
                final String LoyaltyTransactionId = "LoyaltyTransactionId";
                // A blank loyalty transaction id is skipped.
                if (result.hasField(LoyaltyTransactionId) && !result.getString(LoyaltyTransactionId).trim().isEmpty()) {
                    DataMap loyaltyrec = new DataMap();
                    loyaltyrec.put(LoyaltyTransactionId, (result.getString(LoyaltyTransactionId)));
                    writeReceiptData(loyaltyrec, n, getIdConverter().fromPair(posId, rcptId), pwposId);
                }
                if (result.hasField("MMFormulaComment")) {
                    if (result.getString("MMFormulaComment") != null) {
                        final String commentMMFormula = result.getString("MMFormulaComment");
                        writeReceiptDescription(n, getIdConverter().fromPair(posId, rcptId), pwposId, 0, commentMMFormula, false, false);
                    }
                }

                // A record with AdditionalInfo uses only that. Otherwise the older flat fields are
                // gathered into one record and written only if at least one is present.
                // PetrolComment, Mileage, CarDriverName and CarLicensePlate are renamed to
                // Comment, MeterInfo, Name and RegistrationNumber.
                if (result.hasField("AdditionalInfo")) {
                    final DataRecord recAdditionalInfo = result.getRecord("AdditionalInfo");
                    writeReceiptAdditionalInfo(recAdditionalInfo, n, getIdConverter().fromPair(posId, rcptId), pwposId);
                } else {
                    // stary format
                    boolean found = false;
                    DataMap infoRecord = new DataMap();

                    if (result.hasField("PetrolComment")) {
                        if (result.getString("PetrolComment") != null) {
                            infoRecord.put("Comment", result.getString("PetrolComment"));
                            found = true;
                        }
                    }

                    if (result.hasField("Mileage")) {
                        if (result.getString("Mileage") != null) {
                            infoRecord.put("MeterInfo", result.getString("Mileage"));
                            found = true;
                        }
                    }
                    if (result.hasField("CarDriverName")) {
                        if (result.getString("CarDriverName") != null) {
                            infoRecord.put("Name", result.getString("CarDriverName"));
                            found = true;
                        }
                    }

                    if (result.hasField("CarType")) {
                        if (result.getString("CarType") != null) {
                            infoRecord.put("CarType", result.getString("CarType"));
                            found = true;
                        }
                    }

                    if (result.hasField("CarLicensePlate")) {
                        if (result.getString("CarLicensePlate") != null) {
                            infoRecord.put("RegistrationNumber", result.getString("CarLicensePlate"));
                            found = true;
                        }
                    }

                    final String Description = "Description";
                    if (result.hasField(Description)) {
                        if (result.getString(Description) != null) {
                            infoRecord.put(Description, result.getString(Description));
                            found = true;
                        }
                    }

                    final String KitchenComment = "KitchenComment";
                    if (result.hasField(KitchenComment)) {
                        if (result.getString(KitchenComment) != null) {
                            infoRecord.put(KitchenComment, result.getString(KitchenComment));
                            found = true;
                        }
                    }

                    final String ServiceRequestId = "ServiceRequestId";
                    if (result.hasField(ServiceRequestId)) {
                        if (result.getString(ServiceRequestId) != null) {
                            infoRecord.put(ServiceRequestId, result.getString(ServiceRequestId));
                            found = true;
                        }
                    }

                    final String CustomerCannotBeChanged = "CustomerCannotBeChanged";
                    // Only a true value is stored, as "1"; false writes nothing.
                    if (result.hasField(CustomerCannotBeChanged)) {
                        if (result.getBoolean(CustomerCannotBeChanged)) {
                            infoRecord.put(CustomerCannotBeChanged, "1");
                            found = true;
                        }
                    }

                    if (found == true) {
                        writeReceiptData(infoRecord, n, getIdConverter().fromPair(posId, rcptId), pwposId);
                    }
                }
                // Description type 15 marks documents whose stock must not change on PCM
                // synchronization.
                if (hasRemoteStockChange(result)
                        || (result.hasValue("IsNotChangeStockOnPcmSynchronization") && result.getBoolean("IsNotChangeStockOnPcmSynchronization"))) {
                    writeReceiptDescription(n, getIdConverter().fromPair(posId, rcptId), pwposId, 15, "NotChangeStockOnPcmSynchronization", false, false);
                }

                // total weight
                final String ReceiptWeightTotal = "ReceiptWeightTotal";
                if (result.hasField(ReceiptWeightTotal)) {
                    final BigDecimal sum = result.getDecimal(ReceiptWeightTotal);
                    final String strweight = AmountFactory.of(sum).format("0.000");
                    writeReceiptDescription(n, getIdConverter().fromPair(posId, rcptId), pwposId, 100, strweight, false, false);
                }
                // LoyaltyRules
                final String LOYALTYWEBRULES = "LoyaltyWebRules";
                if (result.hasField(LOYALTYWEBRULES)) {
                    LoyaltyRules.save(n, posId, rcptId, result.getList(LOYALTYWEBRULES), idConverter, DocIdUuidToReceiptItemIdMap);
                }

                // pozycje receptur
                if (lotIngredientsFormula != null) {
                    result = RecordUtils.merge(lotIngredientsFormula, result);
                }
                if (lotIngredients != null) {
                    DataMap da1 = new DataMap();
                    da1.put("LotIngredientFormula", lotIngredients);
                    result = RecordUtils.merge(da1, result);
                }

            } catch (RecordException ex34) {

                throw new DbException("Błąd zapisu głównych danych w funkcji TDbLibDocument.docWrite " + ex34.getMessage(), ex34);
            }
            // Rachunki
            if (result.hasField("BillInfo")) {
                try {
                    writeReceiptBills(result.getList("BillInfo"), n, cod, pwposId, new Integer(rcptId));

                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu rachunków w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }
            }
            // dodatkowy operator
            if (result.hasField("ExtOperatorId")) {
                final ArrayList dbList = new ArrayList();
                try {
                    dbList.add(DbConnectionFactory.of(1, posId));
                    dbList.add(DbConnectionFactory.of(2, rcptId));
                    DbConnectionFactory.execute(n, buildOperatorDeleteSql(), dbList, "", false);
                    final ArrayList dbList2 = new ArrayList();
                    // Parameter order follows insertAddReceiptOperatorSql: ReceiptId first, then
                    // PosId, then OperatorId.
                    dbList2.add(DbConnectionFactory.of(1, getIdConverter().toInts(result.getId("DocId"))[1]));
                    dbList2.add(DbConnectionFactory.of(2, getIdConverter().toInt(pwposId)));
                    dbList2.add(DbConnectionFactory.of(3, getIdConverter().toInt(result.getId("ExtOperatorId"))));
                    DbConnectionFactory.execute(n, insertAddReceiptOperatorSql, dbList2, "", false);

                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu dodatkowego operatora w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }
            if (rcpttype == DocumentFormulaType.RECEIPTREFUND) {
                try {

                    int siePosId = -1;
                    int sieRcptId = -1;
                    // For an external original receipt, a local Receipt record is created first so
                    // the refund has something to link to. Otherwise OriginalReceiptId is split
                    // into its POS and receipt parts.
                    if (result.hasField("OrgReceiptIsExternal") && (result.getBoolean("OrgReceiptIsExternal"))) {
                        final String OrgReceiptExternalId = result.getString("OrgReceiptExternalId");
                        final DataRecord OrgReceipt = result.getRecord("OrgReceipt");
                        int OperatorId = getIdConverter().toInt(result.getId("OperatorId"));
                        int ShiftId = getIdConverter().toInts(activeShiftId)[0];
                        final Pos72Receipt newOrgReceiptRecord = createReceiptRecord(n, OrgReceiptExternalId, OrgReceipt, Integer.valueOf(getIdConverter().toInt(pwposId)), Integer.valueOf(OperatorId), Integer.valueOf(ShiftId));
                        siePosId = newOrgReceiptRecord.getPosId();
                        sieRcptId = newOrgReceiptRecord.getReceiptId();
                    } else if (result.hasField("OriginalReceiptId")) {

                        final ProductRef2 OrgReceiptId = result.getId("OriginalReceiptId");
                        siePosId = getIdConverter().toInts(OrgReceiptId)[0];
                        sieRcptId = getIdConverter().toInts(OrgReceiptId)[1];
                    }
                    // A link is saved only when both parts of the original are positive; this
                    // block runs only for refunds, so the link type is always 2.
                    if (siePosId > 0 && sieRcptId > 0) {
                        DocumentLink documentLink = new DocumentLink();
                        documentLink.setPosId(getIdConverter().toInt(pwposId));
                        documentLink.setReceiptId(getIdConverter().toInts(result.getId("DocId"))[1]);
                        documentLink.setType(1);
                        switch (rcpttype) {
                            case RECEIPTREFUND:
                                documentLink.setType(2);
                                break;
                            case INVOICEFORRECEIPT:
                                documentLink.setType(1);
                                break;
                            case FORMULA:
                                documentLink.setType(4);
                                break;
                            case FORMULA_CORRECTION:
                                documentLink.setType(5);
                                break;
                            default:
                                documentLink.setType(0);
                                break;
                        }
                        // dokument zrodlowy
                        documentLink.setTargetPosId(siePosId);
                        documentLink.setTargetReceiptId(sieRcptId);
                        documentLink.save(true, n, false);
                    }

                } catch (Throwable th) {
                    throw new DbException("Błąd podczas zapisywania OriginalReceiptExtId (DescType=48) w tabeli 'ReceiptDescription': " + th.getMessage(), th);
                }
            }
            // Links this document to the customer order with type 22.
            if (result.hasField("OrderFromCustomerDocumentId")) {
                try {
                    final ProductRef2 OrderFromCustomerDocumentId = result.getId("OrderFromCustomerDocumentId");

                    final DocumentLink documentLink = new DocumentLink();
                    documentLink.setReceiptId(getIdConverter().toInts(result.getId("DocId"))[1]);
                    documentLink.setPosId(getIdConverter().toInt(pwposId));
                    documentLink.setTargetReceiptId(getIdConverter().toInts(OrderFromCustomerDocumentId)[1]);
                    documentLink.setTargetPosId(getIdConverter().toInts(OrderFromCustomerDocumentId)[0]);
                    documentLink.setType(22);
                    documentLink.save(true, n, false);
                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu powiązania do zamówienia w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }

            // Links this document to the external receipt issue document with type 24.
            if (result.hasField("ExternalReceiptIssueDocumentId")) {
                try {
                    final ProductRef2 ExternalReceiptIssueDocumentId = result.getId("ExternalReceiptIssueDocumentId");

                    final DocumentLink documentLink = new DocumentLink();
                    documentLink.setReceiptId(getIdConverter().toInts(result.getId("DocId"))[1]);
                    documentLink.setPosId(getIdConverter().toInt(pwposId));
                    documentLink.setTargetReceiptId(getIdConverter().toInts(ExternalReceiptIssueDocumentId)[1]);
                    documentLink.setTargetPosId(getIdConverter().toInts(ExternalReceiptIssueDocumentId)[0]);
                    documentLink.setType(24);
                    documentLink.save(true, n, false);
                } catch (RecordException ex18) {
                    throw new DbException("Błąd zapisu powiązania do zamówienia w funkcji TDbLibDocument.docWrite " + ex18.getMessage(), ex18);
                }

            }

            // Each entry of CustomerPrintData becomes a ReceiptDescription whose type is the map
            // key.
            if (result.hasField("CustomerPrintData")) {
                try {
                    HashMap<Integer, String> dd4 = PrintDataParser.toDescriptionMap(result.getRecord("CustomerPrintData"));
                    Set<Integer> keys = dd4.keySet();
                    for (Integer descId : keys) {
                        String descval = dd4.get(descId);
                        Pos72ReceiptDescription rd = new Pos72ReceiptDescription();
                        rd.setReceiptId(new Integer(rcptId));
                        rd.setPosId(Integer.valueOf(posId));
                        rd.setDescType(descId);
                        rd.setValue(descval);
                        rd.save(n, "", false, new String[0]);
                    }
                } catch (Throwable th) {
                    throw new DbException("Błąd podczas zapisywania CustomerPrintData: " + th.getMessage(), th);
                }
            }

            // powiazania z innymi dokumentami
            if (result.hasField("ConnectedDocument")) {
                try {
                    RecordList connectedDocuments = result.getList("ConnectedDocument");
                    for (int i3 = 0; i3 < connectedDocuments.size(); i3++) {
                        DataRecord connected = (DataRecord) connectedDocuments.get(i3);
                        if (connected.hasField("ConnectedDocumentId") && connected.hasField("Type")) {
                            DocumentLink documentLink = new DocumentLink();
                            documentLink.setReceiptId(getIdConverter().toInts(connected.getId("ConnectedDocumentId"))[1]);
                            documentLink.setPosId(getIdConverter().toInt(pwposId));
                            documentLink.setTargetReceiptId(getIdConverter().toInts(result.getId("DocId"))[1]);
                            documentLink.setTargetPosId(getIdConverter().toInts(result.getId("DocId"))[0]);
                            documentLink.setType(connected.getInteger("Type").intValue());
                            documentLink.save(true, n, false);
                        }
                    }
                } catch (RecordException ex19) {
                    ex19.printStackTrace();
                }
            }

            try {
                final RecordList currfieldsInfo = result.getList("CurrencyInfo");
                // For these types the receipt is linked and its rates are saved from CurrencyInfo.
                // A refund of a local receipt copies the rates instead.
                if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                        || rcpttype == DocumentFormulaType.PAY_IN
                        || rcpttype == DocumentFormulaType.PAY_OUT
                        || rcpttype == DocumentFormulaType.DOCUMENT_ON_OPEN
                        || rcpttype == DocumentFormulaType.DOCUMENT_ON_CLOSE
                        || rcpttype == DocumentFormulaType.SAFE_ACCEPTATION
                        || rcpttype == DocumentFormulaType.SAFE_CLOSE
                        || rcpttype == DocumentFormulaType.SAFE_INVENTORY
                        || rcpttype == DocumentFormulaType.SAFE_OPEN
                        || rcpttype == DocumentFormulaType.SAFE_PAY_IN
                        || rcpttype == DocumentFormulaType.SAFE_PAY_OUT
                        || rcpttype == DocumentFormulaType.SAFE_RELEASE) {
                    linkReceiptToReceipt(n, false, posId, rcptId);
                    saveReceiptRates(n, false, posId, rcptId, currfieldsInfo);
                } else if (rcpttype == DocumentFormulaType.RECEIPTREFUND && !result.getBoolean("OrgReceiptIsExternal")) {
                    linkReceiptToReceipt(n, false, posId, rcptId);
                    copyReceiptRates(n, false, true, posId, rcptId);
                }
            } catch (RecordException ex14) {
                throw new DbException("Błąd w metodzie TDbLibDocument.docWrite podczas zapisu do tabeli ReceiptRateLog" + ex14.getMessage(), ex14);
            }

            // Same type list as the VatRateInfo delete in the update branch. Changing one without
            // the other leaves stale or duplicate VAT rows.
            if (rcpttype == DocumentFormulaType.NON_CANCEL_RECEIPT
                    || rcpttype == DocumentFormulaType.CANCEL_RECEIPT
                    || rcpttype == DocumentFormulaType.INVOICEFORRECEIPT
                    || rcpttype == DocumentFormulaType.RECEIPTREFUND
                    || rcpttype == DocumentFormulaType.RECEIPTEXTERNALRELEASE
                    || rcpttype == DocumentFormulaType.EXTERNALRELEASE
                    || rcpttype == DocumentFormulaType.DOMESTIC_RELEASE
                    || rcpttype == DocumentFormulaType.NOTAOBCIAZENIOWA
                    || rcpttype == DocumentFormulaType.WYDANIE_PREZENTU
                    || rcpttype == DocumentFormulaType.PRZYJECIE_ZUZYTYCH_OPAKOWAN) {
                if (result.hasField("VatRateInfo")) {
                    try {
                        final RecordList vatRateInfoList = result.getList("VatRateInfo");
                        writeVatRateInfo(result.getId("DocId"), vatRateInfoList, n, getIdConverter(), true, false);
                    } catch (RecordException ex15) {
                        throw new DbException("Błąd w funkcji TDbLibDocument.docWrite " + ex15.getMessage(), ex15);
                    }
                }
            }

            if (autocommit) {
                commitTransaction(n);
            }
            return result;
        } catch (ConnectionException ex) {
            if (autocommit) {
                rollbackTransaction(n);
            }
            throw new DbException("Błąd obsługi transakcji w funkcji TDbLibDocument.docWrite " + ex.getMessage(), ex);
        } catch (Throwable th) {
            th.printStackTrace();
            if (autocommit) {
                rollbackTransaction(n);
            }
            throw new DbException("Błąd w funkcji TDbLibDocument.docWrite " + th.getMessage(), th);
        } finally {
            // The connection is closed on success and on failure, after any rollback, when the
            // caller asked for it.
            if (closeConn) {
                n.close();
            }
        }

    }

}
