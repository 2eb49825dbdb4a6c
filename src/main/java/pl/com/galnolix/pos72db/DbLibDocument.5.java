package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import unnamed.DocumentKind;
import unnamed.DocumentTypeCode;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.DbCommitException;
import unnamed.DbTransactionException;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;

public class DbLibDocument
{

	/**
	 * Shared by all callers of this class, since both fields are static.
	 */
	private static Integer cachedId = null;
	private static DocumentContext cachedContext = null;
	private static String insertReceiptBillSql = "INSERT INTO ReceiptBill(ReceiptId,PosId,Value,Interest,Fee ,Issuer,Reason,Barcode,Type) VALUES(?,?,?,?, ?,?,?,?,?)";
	private static String deleteDescriptionSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId=:ReceiptId AND PosId=:PosId AND DescType=:DescType";
	private static String selectDescriptionByTypeSql = "SELECT * FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId AND DescType=:DescType ORDER BY Ordinal ";
	private static String selectDescriptionsSql = "SELECT * FROM ReceiptDescription WHERE PosId=:PosId AND ReceiptId=:ReceiptId  ORDER BY DescType,Ordinal ";
	/**
	 * The LEFT JOIN keeps items without a matching product, and their VatRateId is null.
	 */
	private static String selectItemsSql = "SELECT ReceiptItem.* , product.VatRateId FROM ReceiptItem LEFT JOIN Product ON (ReceiptItem.productId = Product.productId) WHERE ReceiptItem.PosId = ? AND ReceiptItem.ReceiptId = ? ";
	private static String selectReceiptLinksQuery = "SELECT * FROM ReceiptToReceipt WHERE PosId= ? AND RecEiptId = ? AND Type NOT IN ( 25)";
	private static String selectReceiptTypeSql = "SELECT Type , IsActive FROM Receipt WHERE ReceiptId = :dReceiptId AND PosId = :dPosId ";
	static String insertReceiptLinkSql = " INSERT INTO ReceiptToReceipt  (ReceiptId,PosId,ReceiptId2,PosId2,Type) VALUES (?,?,?,?,?)";
	static String updateDocNrSql = "UPDATE Receipt SET DocNr = :docNr WHERE ReceiptId = :receiptId";

	    /**
     * Liczy dokumenty z typem > 1000
     * @param dbSession sesja
     * @param bCloseAtFinish czy zamknąć sesję po funkcji
     * @return liczba dokumentów z typem > 1000
     * @throws DbException
     */
    public static int countHighTypeReceipts(DbConnection3 dbSession, boolean bCloseAtFinish) throws DbException {
        try {
            int res = 0;
            // Any failure, including runtime errors, is wrapped in DbException. A missing row or
            // column counts as 0.
            DataRecord record = NamedQueryParams.selectRecord(dbSession, "select count(*) as ilosc from Receipt where Type > 1000",
                    NamedQueryParams.emptyParams(), (QueryOptions)null, false);
            if (record != null && record.hasValue("ilosc")) {
                res = record.getInt("ilosc");
            }
            return res;
        } catch (Throwable e) {
            throw new DbException(e.getMessage(), e);
        } finally {
            // The session is closed even after an error when the caller asks for it.
            if (bCloseAtFinish) {
                dbSession.close();
            }

        }
    }

    /**
     * Pobiera wartość numeratora dokumentów
     *
     * @param iDocType Typ dokumentu
     * @param iSlipType Typ podparagonu
     * @param oDate Okres numeratora
     * @param dbSession Sesja bazy danych
     * @param bDoTransaction Czy w funkcji ma być obsługiwany transaction.
     * @param bCloseAtFinish czy zamknąć sesje po zakończeniu funkcji
     * @return Aktualna wartość numeratora lub 0
     * @throws DbException
     */
    public static int getDocumentCounter(int iDocType, int iSlipType, DatePeriod oDate, DbConnection3 dbSession, boolean bDoTransaction, boolean bCloseAtFinish)
            throws DbException {
        // Invoices to receipts (types 9 and 12) and split-payment invoices (31) keep their own
        // counters under negative type ids -1, -3 and -2. This mapping must stay in step with
        // allocateDocumentCounterForType and linkReceiptCounter, or reads and writes will hit
        // different counter rows.
        if (iDocType == 9 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
            iDocType = -1;
        } else if (iDocType == 12 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
            iDocType = -3;
        } else if (iDocType == 31 && iSlipType == DocumentKind.tdFakturaVatSplitPayment.getValue()) {
            iDocType = -2;
        }

        Integer counter = readDocumentCounter(iDocType, oDate, dbSession, bDoTransaction, bCloseAtFinish);
        // A missing counter and a failed read both return 0.
        return counter == null ? 0 : counter;
    }
    
    /**
     * The two flags control whether this method opens its own transaction and whether it closes
     * the session on exit.
     */
    private static Integer readDocumentCounter(int pDocType, DatePeriod pWithCheckDate, DbConnection3 pDbSession, boolean pDoTransaction, boolean pbCloseSessionOnExit)
    throws DbException {
    	Integer counter = null;
        try {
            if (pDoTransaction) {
                beginTransaction(pDbSession);
            }

            // Type 0 has no counter. Nothing is read and null is returned.
            if (pDocType != 0) {
                List params = new ArrayList();
                params.add(DbConnectionFactory.param(1, pDocType));
                // With a period, the counter row is looked up by type, start and end. Without one,
                // only the type is bound.
                if (pWithCheckDate != null) {
					try {
						if (false) {
							throw (RecordException) null;
						}
						params.add(DbConnectionFactory.param(2, pWithCheckDate.getStart()));
						params.add(DbConnectionFactory.param(3, pWithCheckDate.getEnd()));
						counter = DbConnectionFactory.selectRecord(pDbSession, buildDocCounterSelectSql(), params,
								   new CounterMapper(), "documentCounterRead(", false).getInt("Counter");
					} catch (RecordException e) {
						e.printStackTrace();
					}
                } else {
					try {
						if (false) {
							throw (RecordException) null;
						}
						counter = DbConnectionFactory.selectRecord(pDbSession, buildDocTypeCounterSelectSql(), params,
								   new CounterMapper(), "documentCounterRead(", false).getInt("Counter");
					} catch (RecordException e) {
						e.printStackTrace();
					}
                }
            }

            if (pDoTransaction) {
            	commitTransaction(pDbSession);
            }
        } catch (DbException e) {
            counter = null;
            if (pDoTransaction) {
            	rollbackTransaction(pDbSession);
            }
        } catch (DbCommitException err) {
            if (pDoTransaction) {
            	rollbackTransaction(pDbSession);
            }

            throw new DbException("Błąd w funkcji  TDbLibDocument.doDocumentCounterRead " + err.getMessage(),
                    err);
        } finally {
            if (pbCloseSessionOnExit) {
            	pDbSession.close();
            }

        }

        return counter;
    }    
    
	public static void writeReceiptBillByIndex(DbConnection3 pDbSession, ProductRef2 pReceipt, int pIndex, String pBarcode, String pReason, boolean pDbDoTransaction, boolean pCloseAtFinish) throws DbException {
	    int posId = 0;
		try {
			// Only the PosId of the receipt is used. It is turned back into a reference and passed
			// as the second reference.
			int[] array = getReceiptKeyResolver().toIds(pReceipt);
			posId = array[0];
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(e.getLocalizedMessage(), e);
		}
		ProductRef2 posRef = getReceiptKeyResolver().toRef(posId);
		// The index becomes the description type and the barcode becomes the description text.
		writeReceiptDescription(pDbSession, pReceipt, posRef, pIndex, pBarcode, pDbDoTransaction, pCloseAtFinish);
	}

	public static void writeReceiptCurrencyEntries(DbConnection3 pDbSession,
												   ProductRef2 receiptRef,
												   ProductRef2 pWorkStationRef,
												   ProductRef2 pDocumentRef,
												   Amount pPayment,
												   String pFeatures,
												   boolean pDoDbTransaction,
												   boolean pCloseAtFinish) throws DbException {
		try {
			if (pDoDbTransaction) {
				beginTransaction(pDbSession);
			}

			// The exchange rate always comes from the default currency, read in this session
			// without closing it.
			DataRecord currency = CurrencyDbFactory.readDefaultRate(pDbSession, false);

			ProductRef2 currencyRef = currency.getRef("CurrencyId");
			BigDecimal currencyRate = currency.getDecimal("Rate");

			int[] array = getReceiptKeyResolver().toIds(receiptRef);				
			ReceiptRateRecord currencyRec = new ReceiptRateRecord();
			currencyRec.setPosId(getReceiptKeyResolver().toId(pWorkStationRef));
			// ReceiptId is taken from the receipt reference, while PosId comes from the
			// workstation reference.
			currencyRec.setReceiptId(array[1]);

			currencyRec.setCurrencyId(getReceiptKeyResolver().toId(currencyRef));
			currencyRec.setRate(AmountFactory.fromDecimal(currencyRate));
			currencyRec.setAmount(pPayment);
			// Amount and currency amount are both the payment, so the stored rate is the only
			// currency-specific value.
			currencyRec.setCurrencyAmount(pPayment);
            
			ReceiptRateLogRecord currencyLogRec = new ReceiptRateLogRecord();
			currencyLogRec.setPosId(getReceiptKeyResolver().toId(pWorkStationRef));
            currencyLogRec.setReceiptId(array[1]);
            currencyLogRec.setDocumentId(getReceiptKeyResolver().toId(pDocumentRef));
			currencyLogRec.setCurrencyId(getReceiptKeyResolver().toId(currencyRef));
			currencyLogRec.setAmount(pPayment);
			currencyLogRec.setCurrencyAmount(pPayment);
			// The log entry starts with no correction.
			currencyLogRec.setCorrectionAmount(AmountFactory.DEFAULT_VALUE);
			currencyLogRec.setCorrectionCurrencyAmount(AmountFactory.DEFAULT_VALUE);
			currencyLogRec.setDescription("");
			// The rate record is saved before its log entry.
			currencyRec.save(true, pDbSession, false);
			currencyLogRec.save(true, pDbSession, false);

			
			if (pDoDbTransaction) {
				commitTransaction(pDbSession);
			}
		} catch (DbCommitException e2) {
			throw new DbException(e2.getMessage());
		} catch (RecordException e) {
			throw new DbException(e.getMessage());
		} finally {
			if (pCloseAtFinish) {
				pDbSession.close();
			}
		}
	}

	public static void writeReceiptDescription(DbConnection3 pDbSession, ProductRef2 pReceiptRef, ProductRef2 pContrRef, int pDescType, String pValue, boolean pDbDoTransaction, boolean pCloseAtFinish) throws DbException {
		try {
			if (pDbDoTransaction) {
				beginTransaction(pDbSession);
			}

			Pos72ReceiptDescription description = new Pos72ReceiptDescription();
			// The resolver returns PosId at index 0 and ReceiptId at index 1. Every method in this
			// class relies on that order.
			int[] array = getReceiptKeyResolver().toIds(pReceiptRef);
			description.setPosId(array[0]);
			description.setReceiptId(array[1]);
			description.setDescType(pDescType);
			description.setDescription(pValue);
			description.save(pDbSession, "", pCloseAtFinish, new String[0]);

			if (pDbDoTransaction) {
				commitTransaction(pDbSession);
			}
		} catch (DbCommitException e) {
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} catch (RecordException e) {
			if (pDbDoTransaction) {
				rollbackTransaction(pDbSession);
			}
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} catch (DbException e) {
			if (pDbDoTransaction) {
				rollbackTransaction(pDbSession);
			}
			throw new DbException("Bład przy zapisie TDbLibDocument.receiptDescriptionWrite", e);
		} finally {
			if (pCloseAtFinish) {
				pDbSession.close();
			}
		}
	}

  	/**
	 * Odczyt opisu dokumentu
	 */
	public static String readReceiptDescriptionText(DbConnection3 dbSession, ProductRef2 receipt, int descType, IdentifierFactory resolver, boolean closeAtFinish)
	throws DbException {
		List params = new ArrayList();

		try {
			int[] array = resolver.toIds(receipt);
			params.add(NamedQueryParams.param("PosId", array[0]));
			params.add(NamedQueryParams.param("ReceiptId", array[1]));
			params.add(NamedQueryParams.param("DescType", descType));
			RecordCursor resultSet = NamedQueryParams.openCursor(dbSession, selectDescriptionByTypeSql,
													   params, new DescriptionMapper(), false);
			String ret = "";
			// Long text can be split across several rows of the same type. These rows are joined
			// in Ordinal order. With no rows, the result is an empty string.
			while (resultSet.next()) {
				DataRecord descRec = resultSet.current();
				ret += descRec.getString("Description");
			}

			resultSet.close();
			return ret;
		} catch (RecordException e) {
			// Only the cause is kept, so the wrapper exception drops this level's message.
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} catch (DbException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} finally {
			if (closeAtFinish) {
				dbSession.close();
			}
		}
	}

	public static RecordList readReceiptDescriptions(DbConnection3 dbSession, ProductRef2 receipt, IdentifierFactory resolver, boolean closeAtFinish)
	throws DbException {
		List params = new ArrayList();
		try {
			int[] array = resolver.toIds(receipt);
			params.add(NamedQueryParams.param("PosId", array[0]));
			params.add(NamedQueryParams.param("ReceiptId", array[1]));
			RecordCursor resultSet = NamedQueryParams.openCursor(dbSession, selectDescriptionsSql,
													params, new DescriptionMapper(), false);

			// Rows are ordered by DescType and then Ordinal, so parts of one description stay
			// adjacent.
			DataList descList = new DataList(ValueType.STRUCT);
			while (resultSet.next()) {
				descList.add(resultSet.current());
			}

			resultSet.close();
			return descList;
		} catch (RecordException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} catch (DbException e) {
			throw new DbException("Błąd podczas odczytu opisu dokumentu", e.getCause());
		} finally {
			if (closeAtFinish) {
				dbSession.close();
			}
		}
	}

	
	public static void deleteReceiptDescription(DbConnection3 dbSession, ProductRef2 receipt, int descType, IdentifierFactory resolver, boolean pCloseAtFinish)
	throws DbException
	{
        List params = new ArrayList();

        try {
            int[] array = resolver.toIds(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            params.add(NamedQueryParams.param("DescType", descType));
            NamedQueryParams.execute(dbSession, deleteDescriptionSql, params, "", false);
        } catch (RecordException e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } catch (DbException e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                dbSession.close();
            }
        }
	}	

    /**
     * Usuwa opisy dokumentu o typach 59-74, 95, 96 i 135
     */    
	public static void deleteReceiptSystemDescriptions(DbConnection3 pDbSession, ProductRef2 receipt, IdentifierFactory pResolver, boolean pCloseAtFinish)
	throws DbException {
        List params = new ArrayList();
        try {
            int[] array = pResolver.toIds(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            // The type list is built from literals only, so the IN clause holds no user input. The
            // order inside the list has no effect.
            String dTypes = "";
            dTypes += "59,";
            dTypes += "60,";
            dTypes += "61,"; 
            dTypes += "62,"; 
            dTypes += "63,"; 
            dTypes += "64,"; 
            dTypes += "65,";
            dTypes += "66,"; 
            dTypes += "67,"; 
            dTypes += "68,"; 
            dTypes += "69,"; 
            dTypes += "70,"; 
            dTypes += "71,"; 
            dTypes += "72,";
            dTypes += "74,";
            dTypes += "73,";
            dTypes += "95,";
            dTypes += "96,";
            dTypes += "135";
    		String dSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId = :ReceiptId AND PosId = :PosId AND DescType IN (" + dTypes + ")"; 
            		
            NamedQueryParams.execute(pDbSession, dSql, params, "", false);
        } catch (Exception e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                pDbSession.close();
            }
        }
	}
	   
    /**
     * Usuwa opisy dokumentu o typach 75-90, 97, 98 i 136
     */    
	public static void deleteReceiptOtherDescriptions(DbConnection3 pDbSession, ProductRef2 receipt, IdentifierFactory pResolver, boolean pCloseAtFinish)
	throws DbException {
        List params = new ArrayList();
        try {
            int[] array = pResolver.toIds(receipt);
            params.add(NamedQueryParams.param("PosId", array[0]));
            params.add(NamedQueryParams.param("ReceiptId", array[1]));
            // This is the same pattern as the system description delete, but for the complementary
            // range of types.
            String dTypes = "";
            dTypes += "75,";
            dTypes += "76,";
            dTypes += "77,"; 
            dTypes += "78,"; 
            dTypes += "79,"; 
            dTypes += "80,"; 
            dTypes += "81,";
            dTypes += "82,"; 
            dTypes += "83,"; 
            dTypes += "84,"; 
            dTypes += "85,"; 
            dTypes += "86,"; 
            dTypes += "87,"; 
            dTypes += "88,";
            dTypes += "90,";
            dTypes += "89,";
            dTypes += "97,";
            dTypes += "98,";
            dTypes += "136";
    		String dSql = "DELETE FROM ReceiptDescription  WHERE  ReceiptId = :ReceiptId AND PosId = :PosId AND DescType IN (" + dTypes + ")"; 
            		
            NamedQueryParams.execute(pDbSession, dSql, params, "", false);
        } catch (Exception e) {
            throw new DbException("Błąd podczas odczytu opisu dokumentu", e);
        } finally {
            if (pCloseAtFinish) {
                pDbSession.close();
            }
        }
	}   
	
	public static int allocateDocumentCounter(int pDocType, DatePeriod pDate, DbConnection3 dbSession, boolean pDoDbTransaction, boolean pCloseAtFinish)
	throws DbCommitException {
		return allocateDocumentCounterForType(pDocType, 0, pDate, dbSession, pDoDbTransaction, pCloseAtFinish);
	}

	 /*--------------------------------------------------------------------------
	  * Zwiększa numerator dla podanego typu dokumentu i okresu.
	  *
	  * @param docType typ dokumentu
	  * @param docSubType typ podparagonu
	  * @param oDate okres numeratora
	  * @param dbSession sesja bazy danych
	  * @param bDoDbTransaction czy obsługiwać transakcję
	  * @param bCloseAtFinish czy zamknąć sesję po zakończeniu funkcji
	  * @return Nowa wartość numeratora
	*/
	 public static int allocateDocumentCounterForType(int docType, int docSubType, DatePeriod oDate, DbConnection3 dbSession, boolean bDoDbTransaction, boolean bCloseAtFinish)
	 throws DbCommitException {
	 	int iReturnValue = 0;
		try {
			// Mapowanie typu dokumentu na typ numeratora
			int checkDocType = docType;
			// Types 21, 23 and 25 share counter 23, and types 22, 24, 26 and 27 share counter 24.
			// The sub-type only matters for 9, 12 and 31.
			switch (checkDocType) {
				case 9 : {
                    if (docSubType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
                        docType = -1;
                    }
                    break;
				}
				case 12 :
					if (docSubType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
						docType = -3;  
					}
					break;
				case 21 :
				case 23 :
				case 25 : 
					docType = 23;
					break;
				case 22 :
				case 24 :
				case 26 :
				case 27 :
					docType = 24;
					break;
				case 31 : 
					if (docSubType == DocumentKind.tdFakturaVatSplitPayment.getValue()) {
						docType = -2;
					}
					break;					
			}

			// The read runs before this method's own transaction, and it must not close the
			// session, because the write below reuses it.
			Integer iDocCounter = readDocumentCounter(docType, oDate, dbSession, false, false);
			// For type 0, nothing is written and 0 is returned.
			if (docType != 0) {
				if (bDoDbTransaction) {
					beginTransaction(dbSession);
				}
				// With no counter row, numbering starts at 1 and a row is inserted. Otherwise the
				// stored value is incremented, for example 41 becomes 42, and updated. oDate must
				// be non-null on this path, because its start and end are bound.
				if (iDocCounter == null) {
					iReturnValue = 1;
					
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, docType));
	                params.add(DbConnectionFactory.param(2, oDate.getStart()));
	                params.add(DbConnectionFactory.param(3, oDate.getEnd()));
	                params.add(DbConnectionFactory.param(4, iReturnValue));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterInsertSql(), params, "", false);
				} else {
					iReturnValue = iDocCounter;
					iReturnValue++;
	                // The update binds the new value first and then type, start and end. This
	                // order must match the placeholders of buildDocCounterUpdateSql.
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iReturnValue));
	                params.add(DbConnectionFactory.param(2, docType));
	                params.add(DbConnectionFactory.param(3, oDate.getStart()));
	                params.add(DbConnectionFactory.param(4, oDate.getEnd()));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterUpdateSql(), params, "", false);
				}	
				if (bDoDbTransaction) {
					commitTransaction(dbSession);
				}
			}				
		} catch (DbException e) {
			// On a database error, the increment is undone in the returned value: 42 goes back to
			// 41, and a fresh counter gives 0. The error itself is not rethrown.
			iReturnValue--;
			if (bDoDbTransaction) {
				rollbackTransaction(dbSession);
			}
		} finally {
			if (bCloseAtFinish)
				dbSession.close();
		}
		
		return iReturnValue;
	}

	/*--------------------------------------------------------------------------
	 * Ustawia numerator dla podanego typu dokumentu i okresu na podaną wartość.
	 * 
	 * @param iDocType typ dokumentu
	 * @param iSlipType typ podparagonu
	 * @param oDate okres numeratora
	 * @param iReceiptCounter wartość do ustawienia w numeratorze
	 * @param dbSession sesja bazy danych
	 * @param bDoDbTransaction czy obsługiwać transakcję
	 * @param pCloseAtFinish czy zamknąć sesję po zakończeniu funkcji
	*/
	public static void linkReceiptCounter(int iDocType, int iSlipType, DatePeriod oDate, int iReceiptCounter, DbConnection3 dbSession, boolean bDoDbTransaction, boolean pCloseAtFinish)
	throws DbCommitException {
		int iDocCounter = 0;
		try {
			if (iDocType == 9 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
				iDocType = -1;
			} else if (iDocType == 12 && iSlipType == DocumentTypeCode.rrkFakturaDoParagonuZNIP.getValue()) {
				iDocType = -3;
			} else if (iDocType == 31 && iSlipType == DocumentKind.tdFakturaVatSplitPayment.getValue()) {
				iDocType = -2;
			}
			Integer i = readDocumentCounter(iDocType, oDate, dbSession, false, false);
			if (i != null ) {
				iDocCounter = i;
			}
			if (iDocType != 0) {
				if (bDoDbTransaction) {
					beginTransaction(dbSession);
				}
				// Brak numeratora: wstawia nowy wpis, w przeciwnym razie nadpisuje wartość
				if (iDocCounter == 0) {
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iDocType));
	                params.add(DbConnectionFactory.param(2, oDate.getStart()));
	                params.add(DbConnectionFactory.param(3, oDate.getEnd()));
	                // The insert binds type, start, end and then value. The update below binds
	                // value first. Each order must match its SQL.
	                params.add(DbConnectionFactory.param(4, iReceiptCounter));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterInsertSql(), params, "", false);
				} else {
	                List params = new ArrayList();
	                params.add(DbConnectionFactory.param(1, iReceiptCounter));
	                params.add(DbConnectionFactory.param(2, iDocType));
	                params.add(DbConnectionFactory.param(3, oDate.getStart()));
	                params.add(DbConnectionFactory.param(4, oDate.getEnd()));
	            	DbConnectionFactory.execute(dbSession, buildDocCounterUpdateSql(), params, "", false);
				}
				if (bDoDbTransaction) {
					commitTransaction(dbSession);
				}
			}
		} catch (DbException e) {
			if (bDoDbTransaction)
				rollbackTransaction(dbSession);
		} finally {
			// Jeżeli trzeba, zamyka sesję
			if (pCloseAtFinish)
				dbSession.close();
		}
	}

	private static void writeReceiptBills(
	        RecordList billsList, DbConnection3 pDbSession, String pTableName,
	        ProductRef2 pRefContractor, Integer iDocId)
			throws DbException {
		int i = 0;

		try {
			if (false) {
				throw (RecordException) null;
			}
			// One ReceiptBill row is inserted per record. All rows share the document id iDocId
			// and the PosId resolved from pRefContractor.
			while (i < billsList.size()) {
				DataRecord billRec = (DataRecord)billsList.get(i);
                List params = new ArrayList();
                params.add(DbConnectionFactory.param(1, iDocId));
                params.add(DbConnectionFactory.param(2, getReceiptKeyResolver().toId(pRefContractor)));
                params.add(DbConnectionFactory.param(3, billRec.getDecimal("Value")));
                params.add(DbConnectionFactory.param(4, billRec.getDecimal("Interest")));
                params.add(DbConnectionFactory.param(5, billRec.getDecimal("Fee")));
                params.add(DbConnectionFactory.param(6, billRec.getString("Issuer")));
                params.add(DbConnectionFactory.param(7, billRec.getString("Reason")));
                params.add(DbConnectionFactory.param(8, billRec.getString("Barcode")));
                // The nine parameters follow the column order of insertReceiptBillSql.
                params.add(DbConnectionFactory.param(9, billRec.getInt("Type")));
                DbConnectionFactory.execute(pDbSession, insertReceiptBillSql, params, pTableName, false);
				++i;
			}
		} catch (RecordException e) {
			throw new DbException("Błąd w funkcji  TDbLibDocument.writeReceiptBill " + e.getMessage(), e);
		} catch (DbException e) {
			throw new DbException("Błąd w funkcji  TDbLibDocument.writeReceiptBill " + e.getMessage(), e);
		}
	}

	/**
	 * A failure to start the transaction surfaces as DbCommitException, which callers handle
	 * separately from DbException.
	 */
	private static void beginTransaction(DbConnection3 pDbSession) throws DbCommitException {
		try {
			pDbSession.startTransaction();
		} catch (DbTransactionException e) {
			throw new DbCommitException(e.getMessage(), e);
		}
	}

	/**
	 * Commit errors are only printed and never propagate. Callers continue as if the commit
	 * succeeded.
	 */
	private static void commitTransaction(DbConnection3 pDbSession) {
		try {
			if (false) {
				throw (SQLException) null;
			}
			pDbSession.commit();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rollback errors are only printed, so a failed rollback never hides the exception that caused
	 * it.
	 */
	private static void rollbackTransaction(DbConnection3 pDbSession) {
		try {
			if (false) {
				throw (SQLException) null;
			}
			pDbSession.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (DbTransactionException e) {
			e.printStackTrace();
		}
	}
}
