package unnamed;
import java.util.List;

import pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PosPremiumOperatorDb;
import pl.com.galnolix.pos72db.CustomerDataExchange;
import pl.com.galnolix.pos72db.DbLibDocument;
import pl.com.galnolix.pos72db.ExternalReceipt;
import pl.com.galnolix.pos72db.Pos72ReceiptDescription;
import pl.com.galnolix.pos72db.ReceiptItem;
import pl.com.galnolix.pos72db.StoreDao;

/**
 * Static helpers that turn one stored document into a DataMap. With withExtIds true the map
 * carries external ids, store and POS numbers; with false it carries internal refs and the raw
 * connected-document lists.
 */
public class ReceiptQueries {

    private static pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium.PospremiumDbController premiumHandler = null;

    /**
     * <p>
     * Pobiera mapę z danymi dekretu</p>
     *
     * @param docRef ProductRef2
     * @param session DbConnection3
     * @param idMapper IdMapper
     * @param withExtIds boolean
     * @param closeSession boolean
     * @param callback Callback
     * @returns DataRecord
     */
    static DataRecord buildDocument( ProductRef2 docRef, DbConnection3 session, IdentifierFactory idMapper,
            boolean withExtIds, boolean closeSession, Callback callback )
            throws DatabaseException, DbException, RecordException {

        DataMap mResult = null;

        try {

            //Oryginał dekretu ze wszystkimi polami
            DataRecord recDocsHdr = loadDocument( docRef, session, idMapper, false );
            //pobranie pozycji dekretu
            RecordList recRows = loadReceiptItems( docRef, session, idMapper, withExtIds, false, recDocsHdr.getInteger( "DocumentType" ), callback );
            //pobranie wierszy ze sprzedawanymi walutami
            RecordList recCurRows = loadReceiptRows( docRef, session, idMapper, false );
            //pobranie wierszy ze sprzedawanymi VAT rate-ami
            RecordList recAddRows = loadAddReceiptRows( docRef, session, idMapper, false );
            //tabela z podłączonymi dokumentami
            RecordList tableReceiptMethodRef = DbLibDocument.loadConnectedDocuments( docRef, session, idMapper, -1, false, false );
            // This is the same lookup as the line above but with the fifth argument true. This
            // list becomes DocumentTable and feeds the type 25, 26 and 3 checks for document type
            // 1026.
            RecordList tabMessages = DbLibDocument.loadConnectedDocuments( docRef, session, idMapper, -1, true, false );

            mResult = new DataMap();

            RecordList tabEv = null;

            // For types 1008 and 1004 the type-10 documents are looked up from the connected
            // type-1 sub-document, not from docRef. If several type-1 entries exist, the last one
            // wins because the loop does not stop. With no type-1 entry, tabEv stays null and
            // TempDocItems is not set.
            if ( recDocsHdr.getInteger( "DocumentType" ) == 1008 || recDocsHdr.getInteger( "documentType" ) == 1004 ) {
                RecordList tab = DbLibDocument.loadConnectedDocuments( docRef, session, idMapper, 1, false, false );
                //pobieramy poddokument typu 1
                ProductRef2 docRe = null;
                for ( int i = 0; i < tab.size(); i++ ) {
                    DataRecord rec = (DataRecord) tab.get( i );
                    if ( rec.getInteger( "Type" ) == 1 ) {
                        docRe = rec.getRef( "DocId" );
                    }
                }
                if ( docRe != null && !docRe.isEmpty() ) {
                    tabEv = DbLibDocument.loadConnectedDocuments( docRe, session, idMapper, 10, true, false );
                }
            } else {
                tabEv = DbLibDocument.loadConnectedDocuments( docRef, session, idMapper, 10, true, false );
            }

            if ( tabEv != null )
                for ( int i = 0; i < tabEv.size(); i++ ) {
                    DataRecord rec2 = (DataRecord) tabEv.get( i );
                    if ( rec2.getInteger( "Type" ) == 10 ) {
                        RecordList lTableRows = loadReceiptItems( rec2.getRef( "DocId" ), session, idMapper, withExtIds, false, -1, callback );
                        // Each type-10 match overwrites TempDocItems, so only the items of the
                        // last match remain. The document type is passed as -1 here.
                        mResult.put( "TempDocItems", lTableRows );
                    }
                }

            if ( !withExtIds ) {
                switch ( recDocsHdr.getInteger( "DocumentType" ) ) {
                    case 1008: {
                        // Only the first connected document is used. Each row's PowiazaniePoz is
                        // an index into that document's item list. A row gets ConnectedDocItemExt
                        // only when the index is in range and both items carry the same product
                        // id.
                        if ( tableReceiptMethodRef != null && tableReceiptMethodRef.size() > 0 ) {
                            ProductRef2 cprefertRef = ((DataRecord) tableReceiptMethodRef.get( 0 )).getRef( "docid" );
                            int[] receiptRef = idMapper.toIds( cprefertRef );

                            try {
                                List<ReceiptItem> lItems = ReceiptItem.loadItems( session, receiptRef[0], receiptRef[1], true, false );
                                DataList listNewItems = new DataList( ValueType.STRUCT );

                                if ( lItems.size() > 0 ) {
                                    for ( int i = 0; i < recRows.size(); i++ ) {

                                        DataMap mItemHDR = RecordUtils.toMap( (DataRecord) recRows.get( i ) );

                                        DataRecord ReceiptItemConnected = mItemHDR.getRecord( "receiptitemconnected" );

                                        if ( ReceiptItemConnected.containsField( "PowiazaniePoz" ) ) {
                                            Integer liItem = ReceiptItemConnected.getInteger( "PowiazaniePoz" );

                                            if ( liItem < lItems.size() ) {
                                                int lProductID = idMapper.toId( mItemHDR.getRef( "productid" ) );

                                                ReceiptItem lItem = (ReceiptItem) lItems.get( liItem );

                                                if ( lItem.getProductId() == lProductID ) {

                                                    DataRecord recItem = loadReceiptItem( session, lItem.getPosNumber(), lItem.getReceiptNumber(), lItem.getItemNumber() );
                                                    if ( recItem != null ) {

                                                        mItemHDR.put( "ConnectedDocItemExt", recItem );
                                                    }
                                                }
                                            }
                                        }
                                        listNewItems.add( mItemHDR );
                                    }
                                    // recRows becomes a list of maps only when the connected
                                    // document has items and the loop finishes. If it has no
                                    // items, or anything throws, the rows stay as first loaded and
                                    // the error is only printed.
                                    recRows = listNewItems;
                                }
                            } catch ( Exception ex ) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    break;

                    case 31: {
                        try {
                            // The first element of the id pair selects the POS whose number is
                            // returned as PosNumber. A failure only leaves PosNumber out.
                            int posNumber = pl.com.galnolix.pos72db.PosDao.readPos( session, idMapper.toIds( docRef )[0], false ).getNumber();
                            mResult.put( "PosNumber", posNumber );
                        } catch ( Exception ex ) {
                            ex.printStackTrace();
                        }
                    }
                        break;
                    case 1003: {
                        mResult.put( "DocumentCreatedSource", recDocsHdr.getInteger( "documentsource" ) );
                    }
                    break;
                }
            }

            // flaga pozostaje false - lokalna zmienna poniżej jej nie ustawia
            boolean lfNeedOneItem = false;
            if ( recDocsHdr.getInteger( "DocumentType" ) == 1001 ) {
                boolean lfOneItem = true;
            }

            if ( lfNeedOneItem ) {
                for ( int i = 0; i < recRows.size(); i++ ) {
                    RecordUtils.toMap( (DataRecord) recRows.get( i ) ).getRef( "receiptitemid" );
                    for ( int r = 0; r < tabMessages.size(); r++ ) {
                        DataRecord MessRec = (DataRecord) tabMessages.get( r );
                        if ( MessRec.getInteger( "type" ) == 7 ) {
                            pl.com.galnolix.pos72db.ItemInfoWriter.write( session, idMapper, MessRec.getRef( "docid" ), i, false );
                        }
                    }
                }

            }

            // With ext ids, the full operator record is read so that ExternalId can be added when
            // it is non-empty. Otherwise only the name is read. OperatorId is added whenever the
            // header has one.
            if ( recDocsHdr.getRef( "OperatorId" ) != null && !recDocsHdr.getRef( "OperatorId" ).isEmpty() )
            {
                if ( withExtIds ) {
                    DataRecord recOperatorRec = PosPremiumOperatorDb.readOperator( session, recDocsHdr.getRef( "OperatorId" ), false );
                    mResult.put( "OperatorName", recOperatorRec.getString( "Name" ) );
                    if ( recOperatorRec.getString( "ExternalId" ) != null && recOperatorRec.getString( "ExternalId" ).length() > 0 ) {
                        mResult.put( "OperatorExtId", recOperatorRec.getString( "ExternalId" ) );
                    }
                } else {
                    mResult.put( "OperatorName", PosPremiumOperatorDb.readOperatorName( session, recDocsHdr.getRef( "OperatorId" ), false ) );
                }
                mResult.put( "OperatorId", recDocsHdr.getRef( "operatorId" ) );
            }

            if ( withExtIds ) {

                int storeID = StoreDao.getStoreNumber( session, recDocsHdr.getRef( "WarehouseId" ), idMapper, false );

                mResult.put( "StoreNumber", storeID );

                // The customer's external id is preferred. The full customer record is exported
                // only when that id is null or empty.
                if ( recDocsHdr.containsField( "CustomerId" ) && recDocsHdr.getRef( "CustomerId" ) != null ) {
                    String customerExtName = CustomerDataExchange.readExternalId( recDocsHdr.getRef( "CustomerId" ), session, idMapper, false );
                    if ( customerExtName == null || customerExtName.length() == 0 ) {
                        DataRecord cust = CustomerDataExchange.readCustomerByIdForExchange( recDocsHdr.getRef( "CustomerId" ), session, false, idMapper );
                        mResult.put( "Customer", cust );
                    } else {
                        mResult.put( "CustomerExternalId", customerExtName );
                    }

                }
            }

            if ( recDocsHdr.containsField( "LastUpdate" ) && recDocsHdr.getDate( "LastUpdate" ) != null ) {
                mResult.put( "LastUpdate", recDocsHdr.getDate( "LastUpdate" ) );
            }

            if ( recDocsHdr.containsField( "IsPending" ) && recDocsHdr.getInteger( "IsPending" ) != null ) {
                mResult.put( "IsPending", recDocsHdr.getInteger( "IsPending" ) );
            }
            // This runs after the operator lookup, so a header OperatorExtId replaces the one
            // taken from the operator record.
            if ( recDocsHdr.containsField( "OperatorExtId" ) && recDocsHdr.getRawValue( "OperatorExtId" ) != null ) {
                mResult.put( "OperatorExtId", recDocsHdr.getString( "OperatorExtId" ) );
            }

            try {
                // For type 8, the first connected document of type 1 or 34 supplies description
                // type 34 as customerNip. Any failure here is swallowed and customerNip is then
                // absent.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 8 && tableReceiptMethodRef.size() > 0 ) {
                    //sprawdzamy czy nie ma podłączonego rachunku po to by pobrać NIP
                    ProductRef2 tableEvReceiptRef = null;

                    for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                        DataRecord tableEvReceiptRec = (DataRecord) tableReceiptMethodRef.get( i );
                        if ( tableEvReceiptRec.hasValue( "typeconnecteddocument" ) && ( tableEvReceiptRec.getInteger( "typeconnecteddocument" ) == 1 || tableEvReceiptRec.getInteger( "typeconnecteddocument" ) == 34 ) ) {
                            tableEvReceiptRef = tableEvReceiptRec.getRef( "docid" );
                            break;
                        }

                    }
                    if ( tableEvReceiptRef != null ) {
                        int[] iDs = IdentifierFactories.create().toIds( tableEvReceiptRef );
                        String evReceiptNip = Pos72ReceiptDescription.load( session, iDs[0], iDs[1], 34, false ).getText();
                        if ( evReceiptNip != null ) {

                            mResult.put( "customerNip", evReceiptNip );
                        }
                    }
                }
            } catch ( Exception ex ) {
            }

            mResult.put( "ExtType", recDocsHdr.getInteger( "ExtType" ) );
            mResult.put( "PriceLevel", recDocsHdr.getInteger( "PriceLEvel" ) );
            mResult.put( "DocItems", recRows );

            mResult.put( "CurrencyInfo", recCurRows );

            mResult.put( "VatRateRetailInfo", recAddRows );

            //dołączenie dokumentów podłączonych
            if ( withExtIds ) {
                // Connected documents without an external id are dropped. If none is left,
                // ConnectedDocumentTable is omitted rather than written empty.
                DataList lTableConnectedDocuments = new DataList( ValueType.STRUCT );

                for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                    DataRecord recDocRec = (DataRecord) tableReceiptMethodRef.get( i );
                    DataMap d = new DataMap();

                    d.put( "Type", recDocRec.getInteger( "Type" ) );
                    DataRecord drAllDoc = loadDocument( recDocRec.getRef( "DocId" ), session, idMapper, false );

                    String lsExternalId = drAllDoc.getString( "ExternalId" );

                    if ( lsExternalId != null && lsExternalId.length() > 0 ) {
                        d.put( "DocId", lsExternalId );

                        lTableConnectedDocuments.add( d );
                    }
                }

                if ( lTableConnectedDocuments.size() > 0 ) {
                    mResult.put( "ConnectedDocumentTable", lTableConnectedDocuments );
                }
            } else {
                mResult.put( "ConnectedDocumentTable", tableReceiptMethodRef );
                mResult.put( "DocumentTable", tabMessages );
            }

            String sDescription = DbLibDocument.readDescription( session, docRef, 0, idMapper, false );
            if ( sDescription != null ) {
                mResult.put( "Description", sDescription );
            }

            // Description types 119 and 120 are copied to these two keys only when present.
            String nazwaBanku = DbLibDocument.readDescription( session, docRef, ( int ) 119, idMapper, false );
            if ( nazwaBanku != null )
                mResult.put( "SklepBankNazwa", nazwaBanku );

            nazwaBanku = DbLibDocument.readDescription( session, docRef, ( int ) 120, idMapper, false );
            if ( nazwaBanku != null )
                mResult.put( "SklepKontoBankowe", nazwaBanku );

            {
                RecordList recDescription = DbLibDocument.loadDescriptions( session, docRef, idMapper, false );

                // UpdatedByPcm defaults to 0, and the last type-25 description wins. A non-numeric
                // value makes Integer.parseInt throw. That exception is unchecked and leaves this
                // method.
                int isSet = 0;
                for ( int i = 0; i < recDescription.size(); i++ ) {
                    DataRecord d = (DataRecord) recDescription.get( i );
                    if ( d.getInteger( "Type" ) == 25 ) {
                        String sValue = d.getString( "Description" );
                        isSet = Integer.parseInt( sValue );
                    }
                }
                mResult.put( "UpdatedByPcm", isSet );
                mResult.put( "Descriptions", recDescription );
            }

            // In ext-id mode DocId is the external id string, set only when it is non-empty.
            // PosNumber is the first element of the document's id pair.
            if ( withExtIds ) {
                if ( recDocsHdr.getString( "ExternalId" ).length() > 0 ) {
                    mResult.put( "DocId", recDocsHdr.getString( "ExternalId" ) );
                }
                int nrStacji = idMapper.toIds( recDocsHdr.getRef( "DocId" ) )[0];
                mResult.put( "PosNumber", nrStacji );

            } else {
                // In internal mode DocId is the ref itself, and ExternalId is copied as it stands.
                mResult.put( "DocId", recDocsHdr.getRef( "DocId" ) );
                mResult.put( "ExternalId", recDocsHdr.getString( "ExternalId" ) );
            }

            if ( recDocsHdr.containsField( "CustomerId" ) && recDocsHdr.getRef( "CustomerId" ) != null ) {
                mResult.put( "CustomerId", recDocsHdr.getRef( "CustomerId" ) );
            }

            if ( recDocsHdr.containsField( "TaxPayerId" ) && recDocsHdr.getRef( "TaxPayerId" ) != null ) {
                mResult.put( "TaxPayerId", recDocsHdr.getRef( "TaxPayerId" ) );
            }

            mResult.put( "IssueDateTime", recDocsHdr.getDate( "IssueDateTime" ) );
            mResult.put( "DeliveryDateTime", recDocsHdr.getDate( "DeliveryDateTime" ) );
            mResult.put( "CreationDateTime", recDocsHdr.getDate( "CreationDateTime" ) );
            mResult.put( "TotalRetailBrutto", recDocsHdr.getMoney( "TotalRetailBrutto" ) );
            mResult.put( "TotalRetailNetto", recDocsHdr.getMoney( "TotalRetailNetto" ) );
            mResult.put( "TotalRetailVat", recDocsHdr.getMoney( "TotalRetailVat" ) );
            mResult.put( "DocNumber", recDocsHdr.getString( "DocNumber" ) );
            mResult.put( "DocumentType", recDocsHdr.getInteger( "DocumentType" ) );

            // ShiftID is an internal ref, so it is exported only without ext ids.
            if ( !withExtIds )
                mResult.put( "ShiftID", recDocsHdr.getRef( "ShiftID" ) );

            mResult.put( "ExternalDocNumber", recDocsHdr.getString( "ExternalDocNumber" ) );
            mResult.put( "Value1", recDocsHdr.getMoney( "Value1" ) );
            mResult.put( "Value2", recDocsHdr.getMoney( "Value2" ) );
            mResult.put( "Value4", recDocsHdr.getMoney( "Value4" ) );
            mResult.put( "Value5", recDocsHdr.getMoney( "Value5" ) );
            mResult.put( "isActive", recDocsHdr.getInteger( "isActive" ) );
            mResult.put( "Status", recDocsHdr.getInteger( "Status" ) );
            mResult.put( "OperationDate", recDocsHdr.getDate( "OperationDate" ) );
            mResult.put( "TotalToPay", recDocsHdr.getMoney( "TotalToPay" ) );
            mResult.put( "StoreId", recDocsHdr.getRef( "StoreId" ) );
            mResult.put( "ReceiptPayments", ReceiptQueries.getPaymentForms( docRef, session, idMapper, false ) );
            if ( recDocsHdr.hasValue( "GroupsGTU" ) ) {
                mResult.put( "GroupsGTU", recDocsHdr.getString( "GroupsGTU" ) );
            }
 
            //zbieranie informacji o obrocie opakowań
            try {
                // For type 1026 the last type-25 entry gives OOconnectedInvoiceDocNumber. Any type
                // 26 or 3 entry sets the payment flag.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 1026 && tabMessages != null ) {
                    for ( int i = 0; i < tabMessages.size(); i++ ) {
                        DataRecord rec = (DataRecord) tabMessages.get( i );
                        if ( rec.hasValue( "type" ) ) {
                            if ( rec.getInteger( "type" ) == 25 ) {
                                mResult.put( "OOconnectedInvoiceDocNumber", rec.getString( "docnr" ) );
                            } else if ( rec.getInteger( "type" ) == 26 || rec.getInteger( "type" ) == 3 ) {
                                mResult.put( "OOisPaymentForObrotOpak", true );
                            }
                        }
                    }
                }

                // For type 31 each type-25 connected document overwrites the two OO totals, so the
                // last match wins.
                if ( recDocsHdr.getInteger( "DocumentType" ) == 31 && tableReceiptMethodRef != null ) {
                    for ( int i = 0; i < tableReceiptMethodRef.size(); i++ ) {
                        DataRecord rec = (DataRecord) tableReceiptMethodRef.get( i );
                        if ( rec.hasValue( "type" ) && rec.getInteger( "type" ) == 25 ) {
                            ProductRef2 evRec = rec.getRef( "DocId" );
                            int[] constDocRef = IdentifierFactories.create().toIds( evRec );
                            ExternalReceipt recEv = ExternalReceipt.load( session, constDocRef[0], constDocRef[1], false );
                            mResult.put( "OOTotalBrutto", recEv.getTotalBrutto().getValue() );
                            mResult.put( "OOTotalToPay", recEv.getTotalToPay().getValue() );
                        }
                    }
                }
            } catch ( Exception ex ) {
                // A failure in either block is printed only. Keys written before it stay in the
                // map and later ones are missing.
                ex.printStackTrace();
            }
        } finally {
            // The session is closed here only when the caller asked for it, and it is closed even
            // when a loader throws. Every inner loader gets false as its close flag so the shared
            // session stays open until this point.
            if ( closeSession ) {
                session.close();
            }
        }

        // The map is returned as a DataRecord. It is never null here, because any failure before
        // its creation leaves by exception.
        return mResult;
    }


    /**
     * Lighter variant that returns only DocumentType, UpdatedByPcm and Descriptions. Any
     * Throwable, including a parse error in a type-25 description, is rethrown as DbException with
     * the original as cause.
     */
    static DataRecord buildDocumentHeader( ProductRef2 docRef, DbConnection3 session, IdentifierFactory idMapper, boolean withExtIds, boolean closeSession, Callback callback )
            throws DbException {

        DataMap mResult = null;

        try {
            mResult = new DataMap();

            DataRecord recMax = loadDocument( docRef, session, idMapper, false );

            RecordList recDescription = DbLibDocument.loadDescriptions( session, docRef, idMapper, false );

            // This follows the same rule as buildDocument: default 0, last type-25 description
            // wins.
            int isSet = 0;
            for ( int i = 0; i < recDescription.size(); i++ ) {
                DataRecord d = (DataRecord) recDescription.get( i );
                if ( d.getInteger( "Type" ) == 25 ) {
                    String sValue = d.getString( "Description" );
                    isSet = Integer.parseInt( sValue );
                }
            }

            mResult.put( "DocumentType", recMax.getInteger( "DocumentType" ) );
            mResult.put( "UpdatedByPcm", isSet );
            mResult.put( "Descriptions", recDescription );

        } catch ( Throwable ex ) {
            throw new DbException( ex.getMessage(), ex );
        } finally {
            if ( closeSession ) {
                session.close();
            }
        }
        return mResult;
    }

}
