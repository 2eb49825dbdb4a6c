package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import unnamed.AmountFactory;
import unnamed.ProductRef2;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.DataRecord;
import unnamed.DateUtils;
import unnamed.DbCommitException;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.DbConnection3;
import unnamed.DbConnectionFactory;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordList;
import unnamed.DbConnection3;
import unnamed.ValueType;

public class DbLibDocument {

    static DbConnection3 activeConnection = null;
    private static Integer cachedId = null;
    private static ProductRef2 cachedContractor = null;
    private static DocumentContext cachedContext = null;

    /**
     * The statement takes nine positional parameters, in the column order listed.
     */
    private static String insertReceiptBillSql  = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee "+
                                                  ",Issuer,Reason,Barcode,Type)"+
                                                  " VALUES(?,?,?,?, ?,?,?,?,?)";
    /**
     * The statement takes named parameters :ReceiptId, :PosId and :DescType, and deletes every
     * line of one description type for one receipt.
     */
    private static String deleteDescriptionSql  =
                            "DELETE FROM ReceiptDescription "+
                            " WHERE  ReceiptId=:ReceiptId"+
                            " AND PosId=:PosId"+
                            " AND DescType=:DescType";

    /**
     * Lines come back ordered by Ordinal, so a multi-line description reads in stored order.
     */
    private static String selectDescriptionByTypeSql =
                                 "SELECT * FROM ReceiptDescription "+
                                 "WHERE PosId=:PosId AND ReceiptId=:ReceiptId "+
                                 "AND DescType=:DescType ORDER BY Ordinal ";

    /**
     * All description types for one receipt are returned, grouped by DescType and then by Ordinal.
     */
    private static String selectDescriptionsSql =
                                            "SELECT * FROM ReceiptDescription "+
                                            "WHERE PosId=:PosId AND ReceiptId=:ReceiptId "+
                                            " ORDER BY DescType,Ordinal ";

    private static String selectReceiptTypeSql =
                                 "SELECT Type , IsActive FROM Receipt "+
                                 "WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";



    /**
     * Returns true as soon as one connected-document entry has an id and Type 4. It returns false
     * when there is no ConnectedDocument list, when no entry matches, or when reading a record
     * throws. The exception is printed, not propagated.
     */
    private static boolean hasConnectedDocumentType4(DataRecord rec){
        boolean has=false;
        if (rec.has("ConnectedDocument")) {
            try {
            RecordList connections =rec.getList("ConnectedDocument");
            for(int i=0;i<connections.size();i++){
                DataRecord connectionRec = (DataRecord)connections.get(i);
                if(       connectionRec.has("ConnectedDocumentId")
                        && connectionRec.has("Type")
                        && connectionRec.getInteger("Type")==4
                ){
                    return true;
                }
            }
            } catch (RecordException ex) {
                ex.printStackTrace();
            }
        }
        return has;
    }


    /**
     * Inserts a minimal receipt of type RESERVED stamped with the current time and returns the
     * result of the insert. The work runs in its own transaction, which is rolled back before any
     * error is rethrown. The session is released on every path, including success.
     */
    public static int reserveReceiptSystemNumber(String userName,ProductRef2 operatorId,ProductRef2 storageId,ProductRef2 posId,
                                                 DbConnection3 session
    ) throws DbException,DbCommitException
    {
        int ret =-1;
        try {
            beginTransaction(session);
            ArrayList params = new ArrayList<>();
            params.add(DbConnectionFactory.param(1,
                                        getActiveConnection().idOf(operatorId)));
            params.add(DbConnectionFactory.param(2,
                                        getActiveConnection().idOf(posId)));
            params.add( DbConnectionFactory.param(3, new Date()));
            params.add( DbConnectionFactory.param(4,
                                          docTypeToCode(DocumentFormulaType.RESERVED)));
            ret = DbConnectionFactory.execute(session, buildMinimalReceiptInsertSql(), params, userName, false);
            commitTransaction(session);
        }catch (RecordException re)
        {
            rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.reserveReceiptSystemNumber "+re.getMessage(),re);
        } catch (DbException ex) {
            rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.reserveReceiptSystemNumber "+ex.getMessage(),ex);
        } finally {
           session.release();
        }
        return ret;
    }


    public static void updateFiscalPrintInfo(ProductRef2 receiptID, DataRecord info,
                                             DbConnection3 session,
                                             boolean singleTransaction)  throws DbException
    {

        ArrayList params = new ArrayList<>();
        try{

            // The pair is used as [0] = PosId and [1] = ReceiptId, as the description setters
            // below show. Parameters 4 and 5 therefore pass ReceiptId before PosId, and they must
            // keep the order of the placeholders in buildPrinterStatusSql.
            int ls[] = getActiveConnection().pairOf(receiptID);
            int i=0;
            params.add(DbConnectionFactory.param(1,
                    info.getBoolean("PrimarySuccessful")?1:0));
            // When an external printer number is present, the primary receipt number is stored as
            // -1. The external number itself is written by the separate update at the end.
            if(info.isSet("ExtPrinterNumber")){
                params.add(DbConnectionFactory.param(2,
                        -1));
            }
            else {
               params.add(DbConnectionFactory.param(2,
                       info.getInteger("PrimaryReceiptNumber")));
            }
            params.add(DbConnectionFactory.param(3,
                    info.getInteger("PrimaryReportNumber")));

            params.add(DbConnectionFactory.param(4,
                    ls[1]));
            params.add(DbConnectionFactory.param(5,
                    ls[0]));
            DbConnectionFactory.execute(session, DbLibDocument.buildPrinterStatusSql(), params, "", false);
            // jeżeli rejestrator fiskalny wygenerował unikalny identyfikator zapisujemy go w opisie rachunku
            if (info.has("PrimaryUniqueNumber")) {
                Pos72ReceiptDescription desc = new Pos72ReceiptDescription();
                desc.setPosId(ls[0]);
                desc.setReceiptId(ls[1]);
                // Description type 99 holds the unique number generated by the fiscal printer.
                // Types 0 and 2 are used elsewhere in this class for the free-text and reason
                // descriptions.
                desc.setDescType(99);
                desc.setDescription(info.getString("PrimaryUniqueNumber"));
                desc.save(session, "", false, new String[0]);
            }

            if(info.isSet("ExtPrinterNumber")) {
                String extPrinterNumber =
                info.getString("ExtPrinterNumber");
                // Parameters are rebuilt here because this statement uses named parameters
                // (:dExtPrinterNumber, :dReceiptId, :dPosId), while the printer-status statement
                // above uses positional ones.
                params = NamedQueryParams.create();
                params.add(NamedQueryParams.param("dExtPrinterNumber",extPrinterNumber));
                params.add(NamedQueryParams.param("dReceiptId",ls[1]));
                params.add(NamedQueryParams.param("dPosId",ls[0]));
                NamedQueryParams.execute(session, DbLibDocument.buildExtPrinterNumberSql(), params, "", false);

            }
        }
        catch (RecordException re) {
           throw new DbException("Błąd w funkcji  TDbLibDocument.updateFiscalPrintInfo "+re.getMessage(),re);
        }
        catch (DbException ex) {
          throw new DbException("Błąd w funkcji  TDbLibDocument.updateFiscalPrintInfo "+ex.getMessage(),ex);
        }
        finally {
         // No transaction is begun in this method. The session is released only when the caller
         // asked for a single transaction; otherwise it stays open for the caller's commit.
         if (singleTransaction)
            session.release();
        }

    }


    public static DataRecord writeCashTransfer(DataRecord cashTransferProperties,String userName,
                                        ProductRef2 operatorId,ProductRef2 posId,
                                        DbConnection3 session,
                                        boolean singleTransaction,
                                        boolean autoCommit,
                                        boolean autoFinished,
                                        boolean reserved
                                        ) throws DbException,DbCommitException
    {
      // The presence of TransferDirection selects the older write path. Otherwise DocType drives
      // the document type.
      if (cashTransferProperties.has("TransferDirection"))
          return oldCashTransferWrite(cashTransferProperties,userName,operatorId,posId,session,autoCommit,autoFinished,reserved);
      return cashTransferWrite(cashTransferProperties,userName,operatorId,posId,singleTransaction,session,autoCommit,autoFinished,reserved);
    }

    /*
    * ładuje ostatni zapisany dokument danego typu
    * @param type typ dokumentu
    * @param session
    * @param singleTransaction
    *
    */
    public static DataRecord loadLastReceiptOfType(DbConnection3 session,int type, boolean singleTransaction) throws DbException {
        DataList payments= new DataList(ValueType.STRUCT);
        DataMap ret = new DataMap();
        try {
            DataRecord receipt = NamedQueryParams.queryOne(session,
                    "select ReceiptId, PosId, Creation from Receipt where type=:type order by Creation desc",
                    NamedQueryParams.paramList("type",type),
                    new ReceiptRowMapper(),
                    false);
            if(null!=receipt){

                ret.put("Creation",receipt.getDate("Creation"));
                RecordCursor paymentCursor = ReceiptDao.readReceiptPayments(receipt.getContractor("ReceiptId"), session, false);
                while(paymentCursor.hasNext()){
                    payments.add(paymentCursor.nextRecord());
                }
                ret.put("ReceiptPayments",payments);
            }

        } catch (RecordException ex) {
            throw new DbException(ex.getMessage(),ex);
        } finally {
            // The null check lets callers pass no session without failing in the cleanup.
            if (singleTransaction && session!=null)
               session.release();
        }
        return ret;
    }

    private static DataRecord cashTransferWrite(DataRecord cashTransferProperties,
                                                        String userName,
                                                        ProductRef2 operatorId,
                                                        ProductRef2 posId,
                                                        boolean singleTransaction,
                                                        DbConnection3 session,
                                                        boolean autoCommit,
                                                        boolean autoFinished,
                                                        boolean reserved) throws DbException,DbCommitException
    {
        DocumentFormulaType docType;
        DataMap inputDocumentRecord = new DataMap();
        DataRecord ret=null;
        if (autoCommit)
        {
          beginTransaction(session);
        }
        try {

            // DocType is matched ignoring case, so "PAYIN" and "payIn" both give PAY_IN. Any value
            // not listed, including a typo, falls through to SAFE_INVENTORY. A null DocType throws
            // here and comes back wrapped as a DbException.
            if(cashTransferProperties.getString("DocType").equalsIgnoreCase("payin"))
                docType = DocumentFormulaType.PAY_IN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("payout"))
                docType = DocumentFormulaType.PAY_OUT;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeOpen"))
                docType = DocumentFormulaType.SAFE_OPEN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeClose"))
                docType = DocumentFormulaType.SAFE_CLOSE;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safePayIn"))
                docType = DocumentFormulaType.SAFE_PAY_IN;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safePayOut"))
                docType = DocumentFormulaType.SAFE_PAY_OUT;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeAcceptation"))
                docType = DocumentFormulaType.SAFE_ACCEPTATION;
            else if(cashTransferProperties.getString("DocType").equalsIgnoreCase("safeRelease"))
                docType = DocumentFormulaType.SAFE_RELEASE;
            else
                docType = DocumentFormulaType.SAFE_INVENTORY;

            // Only a non-empty "docId" (lower-case key) is copied into the input record; a
            // missing, null or empty one is skipped. The "DocId" key checked further down is a
            // different key.
            if(!cashTransferProperties.has("docId") || null==cashTransferProperties.getContractor("docId") || cashTransferProperties.getContractor("docId").isEmpty())
                ;
            else inputDocumentRecord.put("docId",cashTransferProperties.getContractor("docId"));


            // DateTime is written up to three times and the last write wins. It starts as now,
            // OperationDate replaces it when present, and an explicit DateTime replaces both, but
            // only when a non-empty DocId is also given.
            inputDocumentRecord.put("DateTime", DateUtils.instance().now());
            inputDocumentRecord.put("OperatorId", cashTransferProperties.getContractor("OperatorId"));
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.instance.zero());
            // TotalBrutto and TotalToPay both carry TotalPaymentValue. Every other total is zero,
            // since the document has no items.
            inputDocumentRecord.put("TotalBrutto", cashTransferProperties.getDecimal("TotalPaymentValue"));
            inputDocumentRecord.put("TotalNetto", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalVat", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositSold", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositReturned", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalToPay", cashTransferProperties.getDecimal("TotalPaymentValue"));
            inputDocumentRecord.put("TotalBill", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.instance.zero());

            Integer extType = cashTransferProperties.getInteger("ExtType");
            inputDocumentRecord.put("ExtType", extType);

            if(cashTransferProperties.has("DocNr"))
              inputDocumentRecord.put("DocNr", cashTransferProperties.getString("DocNr"));
            if(cashTransferProperties.has("OperationDate"))
                inputDocumentRecord.put("DateTime", cashTransferProperties.getDate("OperationDate"));
            if(cashTransferProperties.has("TransactionUUID"))
                inputDocumentRecord.put("TransactionUUID", cashTransferProperties.getString("TransactionUUID"));
            if(cashTransferProperties.has("TaxPayerId"))
                inputDocumentRecord.put("TaxPayerId", cashTransferProperties.getContractor("TaxPayerId"));
            if(cashTransferProperties.has("DocId") && null!=cashTransferProperties.getContractor("DocId") && !cashTransferProperties.getContractor("DocId").isEmpty()
                    && cashTransferProperties.has("DateTime") && cashTransferProperties.getDate("DateTime")!=null)
                inputDocumentRecord.put("DateTime", cashTransferProperties.getDate("DateTime"));


         // sprawdzenie, czy sejf otwarty
            if(docType == DocumentFormulaType.SAFE_OPEN &&
             isUnlinked(session,false))
                  throw new DbException("Sejf jest już otwarty");
         // sprawdzenie, czy sejf zamknięty
            else if((docType == DocumentFormulaType.SAFE_CLOSE ||
                    docType == DocumentFormulaType.SAFE_PAY_IN ||
                    docType == DocumentFormulaType.SAFE_PAY_OUT ||
                    docType == DocumentFormulaType.SAFE_ACCEPTATION ||
                    docType == DocumentFormulaType.SAFE_RELEASE  ||
                    docType == DocumentFormulaType.SAFE_INVENTORY) &&
                    !isUnlinked(session,false))
                throw new DbException("Sejf jest zamkniety");


            inputDocumentRecord.put("CurrencyInfo", cashTransferProperties.getList("CurrencyInfo"));
            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));
            DataRecord newReceipt = prepareDocument(inputDocumentRecord, session, userName, operatorId,
                    posId, docType, false, false, reserved, null, null);
            // The document is activated only in single-transaction mode. Its state is refreshed in
            // both modes.
            if(singleTransaction)
              activateDocument(newReceipt.getContractor("DocId"), "", session);

            refreshReceiptState(newReceipt.getContractor("DocId"), session, false);

            // Only SAFE_CLOSE gets a receipt link.
            if(docType == DocumentFormulaType.SAFE_CLOSE)
              insertReceiptLink(newReceipt.getContractor("DocId"), session, false);

            if( docType == DocumentFormulaType.SAFE_INVENTORY &&
              cashTransferProperties.has("SafeInventoryConnections")
            )
            {
               RecordList connections = cashTransferProperties.getList("SafeInventoryConnections");
               // pierwsze powiązanie ma typ 12, kolejne typ 13
               for(int i=0;i<connections.size();i++)
               {
                  SafeInventoryLinker.link(newReceipt.getContractor("docId"),(ProductRef2) connections.get(i),(i==0)?12:13,session,activeConnection);
               }

            }
            String desc=cashTransferProperties.getString("Description");
            // Empty or null descriptions are not written. Type 0 holds the description and type 2
            // holds the reason.
            if(null!=desc && desc.length()>0 )
               writeReceiptDescription(session,newReceipt.getContractor("DocId"),operatorId,0,
                                       desc,false, false);

            desc=cashTransferProperties.getString("ReasonDescription");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getContractor("DocId"),operatorId,2,
                                        desc,false, false);

            if(cashTransferProperties.has("ReasonDocId"))
            {
                ProductRef2 reasonId = cashTransferProperties.getContractor("ReasonDocId");
                ProductRef2 docId = newReceipt.getContractor("DocId");
                ArrayList params = new ArrayList<>();
                params.add(DbConnectionFactory.param(1,  getActiveConnection().pairOf(docId)[1]));
                params.add(DbConnectionFactory.param(2,  getActiveConnection().idOf(operatorId)));
                params.add(DbConnectionFactory.param(3,  getActiveConnection().pairOf(reasonId)[1]));
                params.add(DbConnectionFactory.param(4,  getActiveConnection().pairOf(reasonId)[0]));
                // typ powiązania zależy od ExtType
                int type=3;
                if(extType==19)
                  type=18;
                else if(extType==22)
                  type=26;
                params.add(DbConnectionFactory.param(5,  type));
                DbConnectionFactory.execute(session, DbLibDocument.insertReceiptToReceiptSql, params, "", false);

            }
            ret = newReceipt;
            if (autoCommit)
               commitTransaction(session);
        } catch (Throwable ex) {
            if (autoCommit)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferWrite "+ex.getMessage(),ex);
        } finally {
            // The session is released only when autoFinished is set. Otherwise the caller still
            // owns it.
            if (autoFinished)
                session.release();

        }
        return ret;
    }


    private static DataRecord oldCashTransferWrite(DataRecord cashTransferProperties,
                                             String userName,
                                             ProductRef2 operatorId,
                                             ProductRef2 posId, DbConnection3 session,
                                             boolean singleTransactionForBill,
                                             boolean singleTransaction,
                                             boolean autoFinished) throws DbException,DbCommitException
    {
        DataMap inputDocumentRecord = new DataMap();
        DocumentFormulaType docType;
        DataRecord ret=null;
        if (singleTransactionForBill)
        {
          beginTransaction(session);
        }
        try {

            // The match is case-sensitive and exact. Only "in" gives PAY_IN, and every other
            // value, such as "In", gives PAY_OUT.
            if(cashTransferProperties.getString("TransferDirection").equals("in"))
              docType = DocumentFormulaType.PAY_IN;
            else
            docType = DocumentFormulaType.PAY_OUT;

            inputDocumentRecord.put("DateTime", DateUtils.instance().now());
            inputDocumentRecord.put("OperatorId", cashTransferProperties.getContractor("OperatorId"));
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.instance.zero());
            // All totals are zero in this path. Any amount travels only inside CurrencyInfo.
            inputDocumentRecord.put("TotalBrutto", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalNetto", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalVat", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositSold", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositReturned", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalToPay", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalBill", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.instance.zero());
            if(cashTransferProperties.has("DocNr"))
             inputDocumentRecord.put("DocNr", cashTransferProperties.getString("DocNr"));
            if(cashTransferProperties.has("TransactionUUID"))
            inputDocumentRecord.put("TransactionUUID", cashTransferProperties.getString("TransactionUUID"));


            // The CurrencyInfo list is added only for a non-empty CurrencyId. Without one the
            // document gets no CurrencyInfo key at all.
            if(null==cashTransferProperties.getContractor("CurrencyId") || cashTransferProperties.getContractor("CurrencyId").isEmpty())
            {
            }
            else{
            DataMap curInfo = new DataMap();
            BigDecimal value = cashTransferProperties.getDecimal("CurrencyValue");
            BigDecimal rate =  cashTransferProperties.getDecimal("CurrencyRate");
            BigDecimal valueInCur = cashTransferProperties.getDecimal("TransferValue");

            DataRecord currency=CurrencyDbFactory.readById(getActiveConnection(),
                                  cashTransferProperties.getContractor("CurrencyId"), session, false);


            curInfo.put("Currency", currency);
            curInfo.put("CurrencyRate", rate);
            curInfo.put("CurrencyCode", currency.getString("Code"));
            curInfo.put("Total", value);
            curInfo.put("TotalInCurrency", valueInCur);
            curInfo.put("Change", AmountFactory.instance.zero());
            curInfo.put("ChangeInCurrency", AmountFactory.instance.zero());
            RecordCursor cursor =  PaymentFormDao.readAllPaymentForms(getActiveConnection(), session, false);
            DataRecord paymentForm = null;
            // pierwsza nieusunięta forma płatności o typie 0
            while(cursor.hasNext() && paymentForm==null){
                DataRecord paymentFormRec =  cursor.nextRecord();
                if(paymentFormRec.getInteger("type")==0 && ! paymentFormRec.getBoolean("IsDeleted")){
                  paymentForm=paymentFormRec;
                }
            }

            // Exactly one payment form entry is built. It carries CurrencyValue as the value and
            // TransferValue as the value in currency.
            DataList forms= new DataList(ValueType.STRUCT);
            DataMap forma = new DataMap();
            forma.put("Value", value);
            forma.put("ValueInCurrency", valueInCur);
            forma.put("Description", new String(""));
            forma.put("PaymentForm", paymentForm);
            forms.add(forma);
            curInfo.put("PaymentForms",forms);

            DataList currInfos = new DataList(ValueType.STRUCT);
            currInfos.add(curInfo);
            inputDocumentRecord.put("CurrencyInfo", currInfos);
            }

            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));


            DataRecord newReceipt = prepareDocument(inputDocumentRecord,
                                                session, userName, operatorId, posId,
                                                docType, false, false,
                                                autoFinished,
                                                null, null);

            // Unlike the newer path, this path always activates the document.
            activateDocument(newReceipt.getContractor("DocId"), "", session);

            refreshReceiptState(newReceipt.getContractor("DocId"), session, false);


            String desc=cashTransferProperties.getString("Description");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getContractor("DocId"),operatorId,0,
                                        desc,false, false);

            desc=cashTransferProperties.getString("ReasonDescription");
            if(null!=desc && desc.length()>0 )
                writeReceiptDescription(session,newReceipt.getContractor("DocId"),operatorId,2,
                                        desc,false, false);

            if(cashTransferProperties.has("ReasonDocId"))
            {
                ProductRef2 reasonId = cashTransferProperties.getContractor("ReasonDocId");
                ProductRef2 docId = newReceipt.getContractor("DocId");
                ArrayList params = new ArrayList<>();
                params.add(DbConnectionFactory.param(1,  getActiveConnection().pairOf(docId)[1]));
                params.add(DbConnectionFactory.param(2,  getActiveConnection().idOf(operatorId)));
                params.add(DbConnectionFactory.param(3,  getActiveConnection().pairOf(reasonId)[1]));
                params.add(DbConnectionFactory.param(4,  getActiveConnection().pairOf(reasonId)[0]));
                // In this path the link to the reason document is always type 3.
                params.add(DbConnectionFactory.param(5,  3));
                DbConnectionFactory.execute(session, DbLibDocument.insertReceiptToReceiptSql, params, "", false);

            }
            ret = newReceipt;
            if (singleTransactionForBill)
               commitTransaction(session);
        }

        catch (RecordException re) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.oldCashTransferWrite "+re.getMessage(),re);
        }
        catch (DbException ex) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.oldCashTransferWrite "+ex.getMessage(),ex);
        }

        finally {
            // The session is released when the singleTransaction flag is set, whatever the
            // transaction flag was.
            if (singleTransaction)
                session.release();

        }
        return ret;
    }

    /**
     * The placeholders are positional in the order ReceiptId, PosId, ReceiptId2, PosId2, Type.
     * Callers add parameters 1 to 5 in exactly that order.
     */
    static String insertReceiptToReceiptSql=" INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
    static String updateDocNrSql="UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

    public static DataRecord cashTransferOnOpenOrCloseWrite(DataRecord docProperty,
                                                                DocumentFormulaType docBillType,
                                                                DataRecord connectedDocument,
                                                                ProductRef2 safeAcceptationId,
                                                                DataRecord payment,
                                                                String userName,
                                                                ProductRef2 operatorId,
                                                                ProductRef2 posId,
                                                                DbConnection3 session,
                                                                boolean singleTransactionForBill,
                                                                boolean autoCommit,
                                                                boolean autoFinished
                                                                ) throws DbException,DbCommitException



    {
        DataRecord  ret=null;
        if (singleTransactionForBill)
        {
          beginTransaction(session);
        }
        DataMap inputDocumentRecord = new DataMap();
        try {

            inputDocumentRecord.put("DateTime", DateUtils.instance().now());
            // The stored OperatorId is the safe-acceptation id. The operatorId argument goes to
            // prepareDocument separately.
            inputDocumentRecord.put("OperatorId", safeAcceptationId);
            inputDocumentRecord.put("DocCounter", 0);
            inputDocumentRecord.put("TotalDiscount", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalBrutto", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalNetto", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalVat", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositSold", AmountFactory.instance.zero());
            inputDocumentRecord.put("DepositReturned", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalToPay", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalBill", AmountFactory.instance.zero());
            inputDocumentRecord.put("TotalPrepaid", AmountFactory.instance.zero());
            if(docProperty.has("DocNr"))
                inputDocumentRecord.put("DocNr", docProperty.getString("DocNr"));

            // An empty CurrencyInfo list is supplied when none is given, so the document always
            // has that key.
            if (docProperty.has("CurrencyInfo"))
                inputDocumentRecord.put("CurrencyInfo", docProperty.getList("CurrencyInfo"));
            else
                inputDocumentRecord.put("CurrencyInfo", new DataList(ValueType.STRUCT));

            inputDocumentRecord.put("DocItems", new DataList(ValueType.STRUCT));
            DataRecord newReceipt = prepareDocument(inputDocumentRecord,
                session, userName, operatorId, posId,
                docBillType,  false, false,autoFinished, null, null);

            activateDocument(newReceipt.getContractor("DocId"),"",session);
            refreshReceiptState(newReceipt.getContractor("DocId"), session, false);

            // The commit comes before ret is set, so a failing commit returns nothing and leaves
            // ret null.
            if (singleTransactionForBill)
               commitTransaction(session);
            ret = newReceipt;
        }
        catch (RecordException re) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferOnOpenOrCloseWrite "+re.getMessage(),re);
        }
        catch (DbException ex) {

            if (singleTransactionForBill)
                rollbackTransaction(session);
            throw new DbException("Błąd w funkcji  TDbLibDocument.cashTransferOnOpenOrCloseWrite "+ex.getMessage(),ex);
        }
        finally {
            // Release here depends on autoCommit, not on autoFinished.
            if (autoCommit)
                session.release();

        }
        return ret;
    }

 }
