/*
 * Static helpers that persist and look up products over a DbConnection3. writeProductFull turns an
 * incoming DataRecord into a ProductRecord and inserts or updates it according to
 * CurrencyWriteMode. It then rewrites the product's dependent rows (package link, barcodes, sets,
 * categories, descriptions, gastro elements), optionally inside one transaction it begins and
 * commits itself. deleteById marks a product inactive and removes its barcodes in a transaction,
 * and the find methods return ProductRef2 arrays from barcode, name or article queries. Each
 * method that runs SQL calls prepareForNextQuery in its finally block, either always or only when
 * its flag is set.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import unnamed.FleetCodeEncoder;
import unnamed.ReadException;
import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DateUtils;
import unnamed.Amount;
import unnamed.AmountFactory;

public class ProductDbLib {

	/**
	 * Shared by every caller and null until setIdConverter is called. deleteById reads it through
	 * getIdConverter, and the GastroSet step of writeProductFull and the CatGroupId mapping in
	 * buildProductRecord read it directly, even though those methods also receive a converter
	 * parameter.
	 */
	private static IdentifierFactory idConverter = null;

	private static IdentifierFactory getIdConverter() {
		return idConverter;
	}

	public static void setIdConverter(IdentifierFactory idConverter) {
		ProductDbLib.idConverter = idConverter;
	}

	/**
	 * Rewraps the connection's ConnectionException2 as ConnectionException, so callers such as
	 * deleteById and writeProductFull catch a single type and can roll back.
	 */
	public static void beginTransaction( DbConnection3 dbConnection ) throws ConnectionException {
		try {
			dbConnection.beginTransaction();
		} catch (ConnectionException2 e) {
			throw new ConnectionException( e.getMessage(), e );
		}
	}

	/**
	 * commitTransaction has no throws clause, so DbException is unchecked. Both SQLException and
	 * ConnectionException2 from commit surface as DbException, which callers route into their
	 * rollback branches.
	 */
	public static void commitTransaction( DbConnection3 dbConnection ) {
		try {
			dbConnection.commit();
		} catch (SQLException e) {
			throw new DbException( e.getMessage(), e );
		} catch (ConnectionException2 e) {
			throw new DbException( e.getMessage(), e );
		}
	}

	/**
	 * Failures are only printed, never thrown. A failed rollback therefore cannot replace the
	 * exception the caller is about to rethrow after calling this.
	 */
	public static void rollbackTransaction( DbConnection3 dbConnection ) {
		try {
			dbConnection.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}

	private static String getUpdateLastUpdateSql() {
		// Uses a named :ProductId parameter, so it must be run through NamedQueryParams. getDate()
		// takes the timestamp from the database server, not from the application clock.
		return "UPDATE Product SET LastUpdate = getDate() WHERE ProductId=:ProductId";
	}

	/**
	 * Aktualizuje pole LastUpdate w tabeli product na teraz.
	 * @param productRef
	 * @param dbConnection
	 * @param prepareForNextConnection
	 * @throws DbException
	 */
	public static void touchLastUpdate( IdentifierFactory idConverter, ProductRef2 productRef, DbConnection3 dbConnection, boolean prepareForNextConnection ) throws DbException {
		// The ref is converted to the local int id before execution. RecordException from the
		// conversion and DbException from the update are both rewrapped as DbException. The
		// connection is prepared in finally whether or not the update succeeded.
		ArrayList queryParams = new ArrayList();
		try {
			queryParams.add(NamedQueryParams.param("ProductId", idConverter.toLocalId( productRef )));
			NamedQueryParams.execute(dbConnection, getUpdateLastUpdateSql(), queryParams, "", false);
		} catch (RecordException e) {
			throw new DbException( e.getLocalizedMessage(), e );
		} catch (DbException e) {
			throw new DbException( e.getLocalizedMessage(), e );
		} finally {
			if (prepareForNextConnection)
				dbConnection.prepareForNextQuery();
		}

	}

	public static String getDeactivateSql()
	{
		// Keeps the Product row: it only sets IsActive to 0 and refreshes LastUpdate with the
		// server time. The single positional parameter is the local product id.
		return "UPDATE Product SET  IsActive=0,LastUpdate=getdate() WHERE ProductId=?";
	}
	
	static String getBarcodeLookupSql()
	{
		// Ordering by ProductId makes the returned refs come back in ascending id order, which
		// findProductIdsByBarcode preserves in its result array.
		return  new String ("SELECT Productid FROM Barcode WHERE code=? ORDER BY ProductId");
	}
	
	/**
	 * Deactivation and barcode deletion share one transaction, so either both take effect or,
	 * after a rollback, neither does. Any failure, including unexpected runtime exceptions, rolls
	 * back and is rethrown as DbException. The returned map is built only after a successful
	 * commit and carries the ref and IsDeleted=true.
	 */
	public static DataRecord deleteById( ProductRef2 ref,DbConnection3 db ) throws DbException {
		try {
			// Usun barcody
			beginTransaction(db);
			// Uses the static converter from setIdConverter, not a parameter, so it must be set
			// before this method is called.
			DbConnectionFactory.execute(db, getDeactivateSql(), DbConnectionFactory.idParams(ref, getIdConverter()), "", false);
			try {
				ArrayList qParams = new ArrayList();
				qParams.add(	DbConnectionFactory.param( 1, getIdConverter().toLocalId(ref) )	);
				DbConnectionFactory.execute(db, getDeleteBarcodesSql(), qParams, "", false);
			} catch (RecordException e) {
				throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById ", e );
			}

			// Reached only when both statements succeeded. An exception from either one skips this
			// commit and goes to a rollback branch below.
			commitTransaction(db);
		}

		catch (ConnectionException e) {
			rollbackTransaction(db);
			throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e ); 
		}
		catch (DbException e) {
			rollbackTransaction(db);
			throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e ); 
		} catch( Exception e ) {
			e.printStackTrace();
			rollbackTransaction(db);
			throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.productDeleteById", e ); 
		} finally {
			// Runs after commit and after rollback alike, so the connection is prepared even when
			// the method throws.
			db.prepareForNextQuery();
		}

		DataMap resultRecord = new DataMap();
		resultRecord.put( "ProductId", ref );
		resultRecord.put( "IsDeleted", true );
		return resultRecord;
	}

	/**
	 * Always runs in its own transaction (inTransaction=true) and always writes categories
	 * (skipCategories=false).
	 */
	public static DataRecord writeProduct(
			DataRecord productData, 
			DbConnection3 dbConnection, 
			String warehouseName, 
			CurrencyWriteMode writeMode, 
			boolean currencyExist, 
			IdentifierFactory idConverter, 
			boolean prepareForNextConnection
		) throws ReadException, DbException 
	{
		return writeProductFull(productData, dbConnection, warehouseName, writeMode, currencyExist, idConverter, prepareForNextConnection, false, true);
	}

	public static DataRecord writeProductFull(
			DataRecord productData, 
			DbConnection3 dbConnection, 
			String warehouseName, 
			CurrencyWriteMode writeMode, 
			boolean currencyExist, 
			IdentifierFactory idConverter, 
			boolean prepareForNextConnection,
			boolean skipCategories,
			boolean inTransaction
		) throws ReadException, DbException {
		// ConnectionException, ReadException and DbException from every step below land in the
		// catches at the end of this block. There they roll back when this method owns the
		// transaction, and then they are rethrown.
		try {
	
			// With inTransaction false the caller owns the transaction. This method then never
			// begins, commits or rolls back, and a failure leaves the caller's partial writes for
			// the caller to handle.
			if ( inTransaction ) {
				beginTransaction(dbConnection);
			}
			try {
				int productId = -1;
				// An empty ref is tested first, so a new product is always inserted whatever
				// writeMode is. writeMode then only decides whether LastUpdate is copied from the
				// input.
				ProductRef2 productRef = productData.getRef("ProductId");
	
				// przerobic na switcha
				if ( productRef.isEmpty() ) {
	
					// Na podstawie zaimportowanych danych tworzony jest nowy ProductRecord
					ProductRecord product = buildProductRecord(productData, idConverter);
	
					// zapisuje date last update z parametru
					if ( writeMode == CurrencyWriteMode.SYNCHRONIZATION || writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK || writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
						// In the synchronisation modes the source LastUpdate is stored as is, so
						// the row keeps the timestamp of the side it came from.
						Timestamp lastUpdate = DateUtils.toTimestamp(productData.getDate("LastUpdate"));
						product.setLastUpdate(lastUpdate);
					}
	
					product.insert( false, dbConnection );
	
					// The id produced by insert is read back from the record, since the input had
					// none.
					productId = product.getProductId();
	
					DataMap resultRecord = new DataMap();
					resultRecord.put("ProductId", idConverter.createIntIdentifier(productId));
					// Every later step reads productData.getRef("ProductId"), so the new id has to
					// be merged in here. Without this, barcodes, sets and descriptions would be
					// written against the empty ref.
					productData = RecordUtils.merge(productData, resultRecord);
	
					// Dodanie towaru przy synchronizacji
				} else if ( writeMode == CurrencyWriteMode.SYNCHRONIZATION ) {
					// SYNCHRONIZATION with a known id always inserts with that id and the source
					// Creation date, without checking whether the row already exists.
					ProductRecord product = buildProductRecord(productData, idConverter);
					// zapisuje date utworzenia z parametru
					Timestamp createDate = DateUtils.toTimestamp(productData.getDate("Creation"));
					product.setCreation( createDate );
					product.setProductId(
						Integer.valueOf( idConverter.toLocalId(productData.getRef("ProductId")) )
					);
					product.insert( false, dbConnection );
					productId = product.getProductId();
	
					DataMap resultRecord = new DataMap();
					resultRecord.put("ProductId", idConverter.createIntIdentifier(productId));
					productData = RecordUtils.merge(productData, resultRecord);
	
				} else if ( writeMode == CurrencyWriteMode.SYNCHRONIZATION_WITH_CHECK || writeMode == CurrencyWriteMode.REGENERATEDATABASE) {
					// Starts as true and becomes false only if the LastUpdate lookup throws. Any
					// DbException from that lookup is taken to mean the row is absent, which leads
					// to insert instead of update.
					boolean productExist = true;
					try {
						// Wczytaj towar z bazy
						DataRecord dbProductData = DbConnectionFactory.querySingle(
							dbConnection, 
							getSelectLastUpdateSql(), 
							DbConnectionFactory.idParams( productData.getRef("ProductId"), idConverter ), 
							new LastUpdateMapper(), 
							"", 
							false
						);
						// porownaj daty last update
						if ( writeMode == CurrencyWriteMode.REGENERATEDATABASE ) {
							// Only REGENERATEDATABASE compares timestamps. If the stored
							// LastUpdate is strictly later, the method rolls back (when it owns
							// the transaction) and returns the input unchanged, skipping every
							// dependent write. Example: stored 10:05 and incoming 10:00 returns
							// early; equal times fall through and overwrite.
							Date lastUpdateFromDb = dbProductData.getDate("LastUpdate");
							Date lastUpdateFromParam = productData.getDate("LastUpdate");
	
							// jesli data last update jest nowsza to nie nalezy podmieniac danych
							if ( lastUpdateFromDb.after( lastUpdateFromParam ) ) {
								if ( inTransaction ) {
									rollbackTransaction(dbConnection);
								}
								// The finally block below still runs on this early return, so
								// prepareForNextQuery is honoured here too.
								return productData;
							}
						}
	
					} catch (DbException e) {
						productExist = false;
					}
	
					// The record is rebuilt from the input here. Creation always comes from the
					// input, and LastUpdate only in REGENERATEDATABASE.
					ProductRecord product = buildProductRecord(productData, idConverter);
					// zapisuje date utworzenia z parametru
					Timestamp createDate = DateUtils.toTimestamp(productData.getDate("Creation"));
					product.setCreation( createDate );
					// zapisuje date last update z parametru
					if ( writeMode == CurrencyWriteMode.REGENERATEDATABASE ) {
						Timestamp lastUpdate = DateUtils.toTimestamp(productData.getDate("LastUpdate"));
						product.setLastUpdate(lastUpdate);
					}
	
					product.setProductId( Integer.valueOf( idConverter.toLocalId(productData.getRef("ProductId")) ) );
					if ( !productExist ) {
						// Only this insert passes currencyExist; every other insert in this method
						// passes false.
						product.insert( currencyExist, dbConnection );
					} else {
						product.update(dbConnection);
					}
				} else if (writeMode == CurrencyWriteMode.NORMAL) {
					// NORMAL only updates an existing row and never inserts. For any other mode
					// with a non-empty ref, the product row isn't written, but the dependent rows
					// below still are.
					ProductRecord product = buildProductRecord(productData, idConverter);
					product.setProductId(Integer.valueOf( idConverter.toLocalId(productData.getRef("ProductId")) ) );
					product.update( dbConnection );
				}
			} catch (RecordException e) {
				// The RecordException is rewrapped as DbException. The outer DbException catch
				// then rolls back and wraps it once more.
				e.printStackTrace();
				throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
			}
	
			try {
				// A non-empty PackageId must name a product that ProductRecord.read finds;
				// otherwise a ReadException is raised. An empty PackageId clears the column to
				// null.
				if( !productData.getRef("PackageId").isEmpty()  ) {
					ArrayList qParams = new ArrayList();
					int packageId  = idConverter.toLocalId( productData.getRef("PackageId") );
					int productId  = idConverter.toLocalId( productData.getRef("ProductId") );
	
					ProductRecord productPkg = ProductRecord.read( dbConnection, packageId, false, false );
	
					if( productPkg == null ) {
						throw new ReadException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite brak PackageId ");
					}
	
					// Parameter order follows getSetPackageSql: PackageId first, ProductId second.
					qParams.add(	DbConnectionFactory.param( 1, packageId	)	);
					qParams.add(	DbConnectionFactory.param( 2, productId	)	);
	
					DbConnectionFactory.execute(dbConnection, getSetPackageSql(), qParams, "", false);
				} else {
					// wypadnie na null
					DbConnectionFactory.execute(dbConnection, getClearPackageSql(), DbConnectionFactory.idParams(productData.getRef("ProductId"), idConverter), "", false);
				}
			} catch (Throwable e) {
				throw new ReadException("B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite zapis PackageId  " + e.getMessage(), e );
			}
	
			try {
				// Usun barcody tylko wtedy gdy nie ma synchronizacji
				if ( writeMode != CurrencyWriteMode.SYNCHRONIZATION ) {
					ArrayList qParams = new ArrayList();
					qParams.add(	DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId"))	))	;
					DbConnectionFactory.execute(dbConnection, getDeleteBarcodesSql(), qParams, "", false);
				}
			} catch (RecordException e) {
				throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
			}
	
			// Dodaj nowe barcody
			boolean barcodesWithDetails = true;  
	
			try {
				RecordList barcodes = productData.getList("Barcodes");
				for (int i = 0; i < barcodes.size(); i++) {
					ArrayList qParams = new ArrayList();
					DataRecord barcode = (DataRecord) barcodes.get(i);
					// NormalizedCode wins over Code when both are present, so the stored code may
					// differ from the raw one.
					if (barcode.has("NormalizedCode"))
						qParams.add(	DbConnectionFactory.param( 1, barcode.getString("NormalizedCode") )	);
					else
						qParams.add(	DbConnectionFactory.param( 1, barcode.getString("Code") )	);
	
					qParams.add(	DbConnectionFactory.param( 2, idConverter.toLocalId(productData.getRef("ProductId"))	))	;
					// Every barcode is inserted with IsDefault=0; the default flag is set
					// afterwards by one UPDATE.
					qParams.add(	DbConnectionFactory.param( 3, 0 ))	;
	
					qParams.add(DbConnectionFactory.param(4, barcode.getBigDecimal( "Multiplier" )));
	
					if (barcodesWithDetails) {
						qParams.add(	DbConnectionFactory.param( 5, barcode.getInteger("PriceLevel" ))	)	;
						qParams.add(	DbConnectionFactory.param( 6, barcode.getString("ProductName" ))	)	;
					}
	
					DbConnectionFactory.execute(dbConnection, getInsertBarcodeSql(barcodesWithDetails), qParams, "", false);
				}
	
				// The UPDATE matches ProductId and Code exactly. Example: codes A and B with
				// DefaultBarcode B gives B IsDefault=1. A DefaultBarcode that matches no stored
				// code, such as a raw code when the normalized one was stored, changes nothing.
				if (productData.has("DefaultBarcode")) {
					ArrayList qParams = new ArrayList();
					qParams.add(
						DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId")))
					);
					qParams.add(
						DbConnectionFactory.param( 2, productData.getString("DefaultBarcode"))
					);
	
					DbConnectionFactory.execute(dbConnection, getSetDefaultBarcodeSql(), qParams, "", false);
				}
			} catch (RecordException e) {
				throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
			}
	
			// Product set rows are cleared and rebuilt except in SYNCHRONIZATION, where the
			// entries below are added to the existing ones.
			if ( writeMode != CurrencyWriteMode.SYNCHRONIZATION ) {
				// usuniecie wszystkich kompletacji
				try {
					ArrayList qParams = new ArrayList();
					qParams.add(
						DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId")))    
					);
					DbConnectionFactory.execute(dbConnection, getDeleteProductSetsSql(), qParams, "", false);
				} catch (RecordException e) {
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
				}
			}
	
			// Kompletacja towarow
			if ( productData.has("ProductSet") ) {
				try {
					RecordList productSet = productData.getList("ProductSet");
					for (int i = 0; i < productSet.size(); i++) {
						ArrayList qParams = new ArrayList();
						DataRecord set = (DataRecord) productSet.get(i);
	
						// Entries missing SetType or SetSubType are skipped without error.
						if ( !( set.has("SetType") && set.has("SetSubType") ) ) {
							continue;
						}
	
						qParams.add(
							DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId")) )   
						);
						qParams.add(DbConnectionFactory.param(2, set.getInteger("SetType")));
						qParams.add(DbConnectionFactory.param(3,set.getInteger("SetSubType")));
	
						// With SetElementId the four-column insert is used, otherwise the
						// three-column one, matching the number of parameters bound.
						if ( set.has("SetElementId") ) {
							qParams.add(
								DbConnectionFactory.param( 4, idConverter.toLocalId(set.getRef("SetElementId")) )
							);
							DbConnectionFactory.execute(dbConnection, getInsertSetElementSql(), qParams, "", false);
						} else {
							DbConnectionFactory.execute(dbConnection, getInsertSetSql(), qParams, "", false);
						}
					}
				} catch (RecordException e) {
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
				}
			}
	
			// This clearing is not governed by skipCategories. In non-synchronisation modes with
			// skipCategories=true, existing category values are removed and none are re-added.
			if ( writeMode != CurrencyWriteMode.SYNCHRONIZATION ) {
				// kategorie
				try {
					ArrayList qParams = new ArrayList();
					qParams.add(
						DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId"))    )
					);
					DbConnectionFactory.execute(dbConnection, getDeleteCategoryValuesSql(), qParams, "", false);
				} catch (RecordException e) {
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
				}
			}
	
			if (!skipCategories) {
				if ( productData.has("Categories") ) {
					try {
						RecordList records = productData.getList("Categories");
	
						for (int i = 0; i < records.size(); i++) {
							ArrayList qParams = new ArrayList();
	
							DataRecord category = (DataRecord) records.get(i);
							// Only the first element of the CatVal ref's int array is used as
							// CategoryValueId.
							qParams.add(
									DbConnectionFactory.param( 1, idConverter.getIntArrayValue(category.getRef("CatVal"))[0] )
							);
							qParams.add(
									DbConnectionFactory.param( 2, idConverter.toLocalId(productData.getRef("ProductId"))    )
							);
							DbConnectionFactory.execute(dbConnection, getInsertCategorySql(), qParams, "", false);	
						}
					} catch (RecordException ex) {
						ex.printStackTrace();
						throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Categories " + ex.getMessage(), ex );
					}
				}
			}
	
			// The integers are joined with commas into one string, e.g. [1, 3] becomes "1,3", and
			// stored as description type 12.
			if ( productData.has("KitchenPrinterNumberTab") ) {
				try {
					RecordList records = productData.getList("KitchenPrinterNumberTab");
					String description = "";
					for (int i = 0; i < records.size(); i++) {
						if (i > 0)
							description += ",";
						description += ((Integer) records.get(i)).toString();  
					}
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 12, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			// Each Description key is written only when present. A present but empty value still
			// overwrites the stored description with an empty one.
			if ( productData.has("Description1") ) {
				try {
					String description = productData.getString("Description1");
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 0, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("Description2") ) {
				try {
					String description = productData.getString("Description2");
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 2, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("Description3") ) {
				try {
					String description = productData.getString("Description3");
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 3, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("Description4") ) {
				try {
					String description = productData.getString("Description4");
					int productId = idConverter.toLocalId(productData.getRef("ProductId"));
					ProductDescriptionDao.saveDescription( dbConnection, productId, 4, description, true, false );
					// Description4 is encoded only when it has non-blank text, and the fixed
					// prefix is added only to a non-empty result. A blank Description4 therefore
					// saves an empty type-1 description, replacing any previous one.
					if (productData.has("SaveFleetCode") && productData.getBoolean("SaveFleetCode"))
					{
						String fleetCode = "";
						if (description.trim().length() > 0)
						{
							fleetCode = FleetCodeEncoder.encode(description);
						}
						if (fleetCode.length() > 0)
							fleetCode = "UTA=" + fleetCode;
						ProductDescriptionDao.saveDescription( dbConnection, productId,  1, fleetCode, true, false );						
					}
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("Description5") ) {
				try {
					String description = productData.getString("Description5");
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 5, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite Description " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("GastroComments") ) {
				try {
					RecordList records = productData.getList("GastroComments");
					String description = "";
					// Comments are joined with newline separators, e.g. ["a", "b"] becomes "a\nb",
					// and stored as description type 7.
					for (int i = 0; i < records.size(); i++) {
						if (i > 0)
							description += '\n';
						description += (String) records.get(i);
					}
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 7, description, true, false );
				} catch (RecordException e) {
					e.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [GastroComments] " + e.getMessage(), e );
				}
			}
	
			
			if ( productData.has("DanieNaWage") ) {
				try {
					// Boolean flags are stored as the strings "1" and "0".
					String description = productData.getBoolean("DanieNaWage").booleanValue() ? "1" : "0";
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 13, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [DanieNaWage] " + ex.getMessage(), ex );
				}
			}
			
			if ( productData.has("PytacOWyslanieNaDrukarki") ) {
				try {
					String description = productData.getBoolean("PytacOWyslanieNaDrukarki").booleanValue() ? "1" : "0";
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 19, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [pytacOWyslanieNaDrukarki] " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("DiscountLimits") ) {
				try {
					RecordList records = productData.getList("DiscountLimits");
					// Only a list of exactly two values is formatted as a range. Any other size,
					// e.g. three entries, saves an empty type-6 description.
					Amount[] drange = new Amount[] {};
					String description = "";
					if (records.size() == 2)
					{
						drange = new Amount[] {
							AmountFactory.of( (BigDecimal)records.get(0) ),
							AmountFactory.of( (BigDecimal)records.get(1) )
						};
						description = ProductDescriptionDao.formatRange(drange);
					}
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 6, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [DanieNaWage] " + ex.getMessage(), ex );
				}
			}
	
			if ( productData.has("ZestawJakoReceptura") ) {
				try {
					String description = productData.getString("ZestawJakoReceptura");
					ProductDescriptionDao.saveDescription( dbConnection, idConverter.toLocalId(productData.getRef("ProductId")), 14, description, true, false );
				} catch (RecordException ex) {
					ex.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite [DanieNaWage] " + ex.getMessage(), ex );
				}
			}
			
			// Gastro list rows are deleted before the gastro elements they belong to. As with sets
			// and categories, the rows are kept in SYNCHRONIZATION.
			if ( writeMode != CurrencyWriteMode.SYNCHRONIZATION && productData.has("ProductId") ) {

				// usuniecie dań Gastro
				try {
					ArrayList qParams = new ArrayList();
					qParams.add(
						DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId")))
					);
					DbConnectionFactory.execute(dbConnection, getDeleteGastroElementListSql(), qParams, "", false);
					qParams.clear();
					qParams.add(
						DbConnectionFactory.param( 1, idConverter.toLocalId(productData.getRef("ProductId")))
					);
					DbConnectionFactory.execute(dbConnection, getDeleteGastroElementSql(), qParams, "", false);
				} catch (RecordException e) {
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite (GastroSet) " + e.getMessage(), e );
				}
			}
			
			if ( productData.has("GastroSet") ) {
				try {
					if (productData.has("ProductId")) {
						ProductRef2 mainProductId = productData.getRef("ProductId");
						// Converted with the static converter from setIdConverter, not the
						// idConverter parameter.
						int mainProductIdLocal = ProductDbLib.idConverter.toLocalId(mainProductId);
	
						// dodawanie danych Gastro
	
						DataRecord gastroData = (DataRecord) productData.getRecord("GastroSet"); 
						if (gastroData.has("Skladniki")) {
							RecordList gastroList = gastroData.getList("Skladniki");
							for (int gastroListIdx = 0; gastroListIdx < gastroList.size(); gastroListIdx++) {
								// Input records are modified in place, so the caller's data gains
								// GastroSetProductId, Ordinal and ListOrdinal. Example: the third
								// product of the second ingredient gets Ordinal 1 and ListOrdinal
								// 2. Each element is saved before its list entries.
								DataRecord gastroRecord = (DataRecord) gastroList.get(gastroListIdx);
								((DataMap) gastroRecord).put("GastroSetProductId", (new Integer( mainProductIdLocal )));
								((DataMap) gastroRecord).put("Ordinal", (new Integer( gastroListIdx )));
								new GastroElementWriter( gastroRecord ).save( true, dbConnection, false );
								// Zaladuj liste elementow
								if (gastroRecord.has("Produkty")) {
									RecordList gastroElementList = gastroRecord.getList("Produkty");
									for (int gastroListRecordIdx = 0; gastroListRecordIdx < gastroElementList.size(); gastroListRecordIdx++) {
										DataRecord gastroElementRecord = (DataRecord) gastroElementList.get(gastroListRecordIdx);
										((DataMap) gastroElementRecord).put("GastroSetProductId", (new Integer( mainProductIdLocal )));
										((DataMap) gastroElementRecord).put("Ordinal", (new Integer( gastroListIdx )));
										((DataMap) gastroElementRecord).put("ListOrdinal", (new Integer( gastroListRecordIdx )));
										new GastroElementListWriter( gastroElementRecord ).save( true, dbConnection, false );
									}
								}
							}
						}
					}
				} catch (RecordException e) {
					e.printStackTrace();
					throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite (GastroSet) " + e.getMessage(), e );
				}
			}
	
			// Reached only after every step succeeded. All writes of this call are committed
			// together.
			if ( inTransaction ) {
				commitTransaction(dbConnection);
			}
	
		} catch (ConnectionException e) {
			if ( inTransaction ) {
				rollbackTransaction(dbConnection);
			}
			throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
		} catch (ReadException e) {
			if ( inTransaction ) {
				rollbackTransaction(dbConnection);
			}
			// ReadException is rethrown as is, keeping the message built in the package step.
			throw e;
		} catch (DbException e) {
			e.printStackTrace();
			if ( inTransaction ) {
				rollbackTransaction(dbConnection);
			}
			throw new DbException( "B\u0142\u0105d w funkcji TDbLibProduct.ProductWrite " + e.getMessage(), e );
		} finally {
			// Runs on success, on every exception and on the REGENERATEDATABASE early return.
			if ( prepareForNextConnection ) { 
				dbConnection.prepareForNextQuery();
			}
		}
	
		// For a new product this carries the ProductId produced by the insert; otherwise it is the
		// input record with any gastro fields added.
		return productData;	
	}

	private static ProductRecord buildProductRecord(DataRecord productData, IdentifierFactory idConverter) throws DbException {
		ProductRecord product = new ProductRecord();

		try {
			// Visibility starts at 1. IsDeleted=true sets it to 0, and IsActive=false also forces
			// 0. Example: IsDeleted=false with IsActive=false gives 0; neither key gives 1.
			int p_nIsVisible = 1;
			if ( productData.has("IsDeleted") ) {
				p_nIsVisible = productData.getBoolean("IsDeleted").booleanValue() ? 0 : 1;
			}
			if ( productData.has("IsActive") && !productData.getBoolean("IsActive") ) {
				p_nIsVisible = 0;
			}

			product.setIsActive( Integer.valueOf( p_nIsVisible ) );
			// Name, the three reference ids, prices 1 to 4, Type, PriceModifyLevel, PKWIU and
			// IsExisable are read without a presence check.
			product.setName( productData.getString("Name") );
			product.setVatRateId( Integer.valueOf( idConverter.toLocalId(productData.getRef("VatRateId")	) )	);
			product.setUnitNameId( Integer.valueOf( idConverter.toLocalId(productData.getRef("UnitNameId")) )	);
			product.setProductGroupId( Integer.valueOf( idConverter.toLocalId(productData.getRef("ProductGroupId")) )	);
			product.setPrice1Brutto( AmountFactory.of( productData.getBigDecimal("Price1Brutto") )	);
	
			BigDecimal price2Brutto = null;
			if ( productData.has("Price2Brutto") )
				price2Brutto = productData.getBigDecimal("Price2Brutto");
			else 
				price2Brutto = productData.getBigDecimal("Price2Brutto");
			product.setPrice2Brutto( AmountFactory.of(price2Brutto) );
			product.setPrice3Brutto( AmountFactory.of( productData.getBigDecimal("Price3Brutto")) );
			product.setPrice4Brutto( AmountFactory.of( productData.getBigDecimal("Price4Brutto")) );
			product.setType( productData.getInteger("Type") );
			product.setPriceModifyLevel( productData.getInteger("PriceModifyLevel") );
			product.setPkwiu( productData.getString("PKWIU") );
			product.setIsExisable( productData.getInteger("IsExisable")	);
	
			// Optional integer and boolean flags default to 0 when the key is absent; booleans are
			// stored as 1 or 0.
			int isSeparateFiscalPrinter = 0;
			if ( productData.has("IsSeparateFiscalPrinter") )
				isSeparateFiscalPrinter = productData.getInteger("IsSeparateFiscalPrinter");
			product.setIsSeparateFiscalPrinter( Integer.valueOf(isSeparateFiscalPrinter) );
	
			int kitchenPrinterNumber = 0;
			if ( productData.has("KitchenPrinterNumber") )
				kitchenPrinterNumber = productData.getInteger("KitchenPrinterNumber");
			product.setKitchenPrinterNumber( Integer.valueOf(kitchenPrinterNumber) );
	
			String sAbbrevName = "";
			if ( productData.has("AbbrevName")) {
				String s = productData.getString("AbbrevName");
				// Long abbreviations are cut to their first 40 characters, e.g. 45 characters keep
				// characters 0 to 39.
				if ( s.length() > 40 )
					s = s.substring(0, 40);
				sAbbrevName = s;
			}
			product.setAbbrevName(sAbbrevName);
			String strExternalId = ""; 
			if (
				productData.has("ExternalId")
			) {
				strExternalId = productData.getString("ExternalId");
			}
			product.setExternalId( strExternalId );
	
			int isQuantityRequired = 0;
			if ( productData.has("IsQuantityRequired") )
				isQuantityRequired = productData.getBoolean("IsQuantityRequired") ? 1 : 0;
			product.setIsQuantityRequired( Integer.valueOf(isQuantityRequired) );   
	
			int isWeightRequired = 0;
			if ( productData.has("IsWeightRequired") )
				isWeightRequired = productData.getBoolean("IsWeightRequired") ? 1 : 0;
			product.setIsWeightRequired( Integer.valueOf(isWeightRequired) );   
	
			int customerAge = 0;
			if ( productData.has("CustomerAge") )
				customerAge = productData.getInteger("CustomerAge");
			product.setCustomerAge( Integer.valueOf(customerAge) );   
	
			int isFuel = 0;
			if ( productData.has("IsFuel") )
				isFuel = productData.getBoolean("IsFuel") ? 1 : 0;
			product.setIsFuel( Integer.valueOf(isFuel) );   
	
			// AdditionalDiscount and PriceMinBrutto default to zero when missing or null.
			// PriceForUnit and PricePurchaseNetto below stay null instead.
			Amount additionalDiscount = AmountFactory.ZERO;
			if ( productData.hasField("AdditionalDiscount") && productData.getDecimal("AdditionalDiscount") != null )
				additionalDiscount = AmountFactory.of( productData.getBigDecimal("AdditionalDiscount") );
			product.setAdditionalDiscount( additionalDiscount );   
	
			Amount priceMinBrutto = AmountFactory.ZERO;
			if ( productData.hasField("PriceMinBrutto") && productData.getDecimal("PriceMinBrutto") != null )
				priceMinBrutto = AmountFactory.of( productData.getBigDecimal("PriceMinBrutto") );
			product.setPriceMinBrutto( priceMinBrutto );
	
			Amount priceForUnit = null;
			if ( productData.hasField("PriceForUnit") && productData.getDecimal("PriceForUnit") != null )
				priceForUnit = AmountFactory.of( productData.getBigDecimal("PriceForUnit") );
			product.setPriceForUnit( priceForUnit );
	
			Amount pricePurchaseNetto = null;

			if ( productData.hasField("PricePurchaseNetto") && productData.getDecimal("PricePurchaseNetto") != null ) {
				pricePurchaseNetto = AmountFactory.of( productData.getBigDecimal("PricePurchaseNetto") );
			}
			product.setPricePurchaseNetto( pricePurchaseNetto );
	
			// Left null unless ManufacturerId is present with a non-empty ref.
			Integer nManufacturerId = null;
			if ( 
					productData.has("ManufacturerId") 
				&& 
					productData.getRef("ManufacturerId") != null
				&& 
					!productData.getRef("ManufacturerId").isEmpty()
			) {
				nManufacturerId = Integer.valueOf(idConverter.toLocalId(productData.getRef("ManufacturerId")));
			}
			product.setManufacturerId( nManufacturerId );
	
			int nIsPending = 0;
			if ( productData.has("IsPending") && productData.getBoolean("IsPending") != null ) {
				nIsPending = productData.getBoolean("IsPending") ? 1 : 0;
			}
			product.setIsPending( Integer.valueOf(nIsPending) );
	
			int nIsLocalProduct = 0;
			if ( productData.has("IsLocalProduct") && productData.getBoolean("IsLocalProduct") != null ) {
				nIsLocalProduct = productData.getBoolean("IsLocalProduct") ? 1 : 0;
			}
			product.setIsLocalProduct( Integer.valueOf(nIsLocalProduct) );
	
			int nLotControl = 0;
			String klucz = "LotControl";
			if ( productData.has(klucz) && productData.getInteger(klucz) != null ) {
				nLotControl = productData.getInteger(klucz);
			}
			product.setLotControl( Integer.valueOf(nLotControl) );
	
			int nHideOnPos = 0;
			String sKluczHideOnPos = "HideOnPos";
			if ( productData.has(sKluczHideOnPos) && productData.getInteger(sKluczHideOnPos) != null ) {
				nHideOnPos = productData.getInteger(sKluczHideOnPos);
			}
			product.setHideOnPos( Integer.valueOf(nHideOnPos) );
	
			Integer nCatGroupId = null;
			String sKluczCatGroupId = "CatGroupId";
			if (
					productData.has(sKluczCatGroupId) 
				&& 
					productData.getValue(sKluczCatGroupId) != null
				&& 
					!productData.getRef(sKluczCatGroupId).isEmpty()
			) {
				// Uses the static converter from setIdConverter rather than the idConverter
				// parameter.
				nCatGroupId = ProductDbLib.idConverter.toLocalId(productData.getRef(sKluczCatGroupId));
			}
			product.setCatGroupId( nCatGroupId );
			
			Amount quantityInBullPack = AmountFactory.ZERO;
			String sKluczQuantityInBullPack = "QuantityInBullPack";
			if ( 
					productData.has(sKluczQuantityInBullPack) 
				&&
					productData.getBigDecimal(sKluczQuantityInBullPack) != null
			)
				quantityInBullPack = AmountFactory.of( productData.getBigDecimal(sKluczQuantityInBullPack) );
			product.setQuantityInBullPack(quantityInBullPack);

			int nKatalogwoOrdynacyjny = 0;
			String sKluczKatalogowyOrdynacyjny = "StatusOrd";
			if (
					productData.has(sKluczKatalogowyOrdynacyjny) 
				&& 
					productData.getInteger(sKluczKatalogowyOrdynacyjny) != null
			)
				nKatalogwoOrdynacyjny = productData.getInteger(sKluczKatalogowyOrdynacyjny);
			
			product.setStatusOrd(Integer.valueOf(nKatalogwoOrdynacyjny));

			// A top-level ArticleId takes precedence. Otherwise the ArticleId inside a nested
			// "article" record is used, and without either the value stays null.
			Integer articleId = null;
			String sKluczArticleId = "ArticleId";
			if (
					productData.has(sKluczArticleId) 
				&& 
					productData.getInteger(sKluczArticleId) != null
			) {
				articleId = productData.getInteger(sKluczArticleId);
			} else
			if (
					productData.has("article") 
				&& 
					productData.getRecord("article").has("ArticleId")
			) {
				articleId = productData.getRecord("article").getInteger("ArticleId");
			}
			product.setArticleId(articleId);

			// GrupaGTU and KodCN default to an empty string when absent or null.
			String strGroupGTU = "";
			if ( 
					productData.has("GrupaGTU") 
				&&
					productData.getValue("GrupaGTU") != null
			) {
				strGroupGTU = productData.getString("GrupaGTU");
			}
			product.setGrupaGtu( strGroupGTU );

			String strKodCN = "";
			if ( 
					productData.has("KodCN") 
				&&
					productData.getValue("KodCN") != null
			) {
				strKodCN = productData.getString("KodCN");
			}
			product.setKodCn( strKodCN );
	
		} catch (RecordException e) {
			// Any field read failure is reported as a DbException, which writeProductFull handles
			// with rollback.
			throw new DbException( "B\u0142\u0105d w funkcji createProduct " + e.getMessage(), e );
		} 
		return product;
	}

	/**
	 * Column order matches parameters 1 to 4 bound in writeProductFull: product id, SetType,
	 * SetSubType, SetElementId.
	 */
	private static String getInsertSetElementSql() {
		return "INSERT INTO ProductSet(MainProductId,SetType,setSubType,SetElementId) VALUES(?,?,?,?)";
	}

	private static String getInsertSetSql() {
		return "INSERT INTO ProductSet(MainProductId,SetType,setSubType) VALUES(?,?,?)";
	}

	public static String getDeleteBarcodesSql()
	{
		return "DELETE FROM Barcode WHERE ProductId= ?";
	}

	public static String getClearPackageSql()
	{
		return "UPDATE Product SET  PackageId=null WHERE ProductId=?";
	}

	private static String getInsertCategorySql()
	{
		return "INSERT INTO  ProductCategoryValue( CategoryValueId,ProductId) VALUES(?,?)";
	}
	
	private static String getSelectLastUpdateSql() {
		return "Select LastUpdate from Product WHERE ProductId=?";
	}

	public static String getSetPackageSql() {
		return "UPDATE Product SET  PackageId=? WHERE ProductId=?";
	}

	/**
	 * The number of placeholders must match the parameters bound: six with details, four without.
	 */
	public static String getInsertBarcodeSql( boolean showDetails ) {
		if (showDetails)
			return "INSERT INTO Barcode(Code,ProductId,IsDefault,Multiplier,PriceLevel,ProductName) VALUES(?,?,?,?,?,?)";
		else
			return "INSERT INTO Barcode(Code,ProductId,IsDefault,Multiplier) VALUES(?,?,?,?)";
	}

	public static String getSetDefaultBarcodeSql()
	{
		// Called after the barcode inserts, so only rows just written for this product can match.
		return "UPDATE Barcode SET  IsDefault=1 WHERE ProductId=? and Code=?";
	}

	public static String getDeleteProductSetsSql()
	{
		return "DELETE FROM ProductSet WHERE MainProductId= ?";
	}

	public static String getDeleteGastroElementListSql()
	{
		return "DELETE FROM GastroElementList WHERE GastroSetProductId= ?";
	}
	
	public static String getDeleteGastroElementSql()
	{
		return "DELETE FROM GastroElement WHERE GastroSetProductId= ?";
	}
	
	
	public static String getDeleteCategoryValuesSql()
	{
		return "DELETE FROM ProductCategoryValue WHERE ProductId= ?";
	}

	/**
	 * The flag is stored as 1 or 0 through named parameters. Unlike getDeactivateSql, this update
	 * leaves LastUpdate unchanged. The connection is prepared only when the flag is set and the
	 * connection is not null.
	 */
	public static void setActive(ProductRef2 ref, boolean isActive, DbConnection3 dbConnection, IdentifierFactory converter, boolean prepareForNextConnection) throws DbException {
		try {
			String sql =
				 
			"update Product set isActive = :isActive where ProductId = :productId";
			
			ArrayList qparams = new ArrayList();
			qparams.add( 
				NamedQueryParams.param("isActive", isActive ? 1 : 0)	
			);
			qparams.add( 
				NamedQueryParams.param("productId", converter.toLocalId(ref))	
			);
			NamedQueryParams.execute(dbConnection, sql, qparams, "", false);
		} catch (RecordException e) {
			throw new DbException(e.getMessage(), e);
		} finally {
			if (prepareForNextConnection)
				if (dbConnection != null)
					dbConnection.prepareForNextQuery();
		}
	}

	/**
	 * Looks up the exact code first. If nothing is found and the code contains '?', it retries
	 * once with every '?' replaced by '0'. Example: "12?4?" is retried as "12040". With
	 * requireResult, an empty outcome throws, and the message shows the rewritten code.
	 */
	public static ProductRef2[] findProductIdsByBarcode(String code, DbConnection3 dbConnection, IdentifierFactory converter, boolean requireResult, boolean preparedForNextSqlQuery) throws DbException {
		ArrayList queryParams = new ArrayList();
		ArrayList<ProductRef2> refs = new ArrayList<ProductRef2>();
		
		queryParams.add( DbConnectionFactory.param(1, code) );
		try {
			RecordCursor cursor = DbConnectionFactory.query(
				dbConnection,
				getBarcodeLookupSql(), 
				queryParams, 
				(QueryOptions) null, 
				false
				);
			
			// The productid column is converted to int and wrapped by the given converter, not the
			// static one.
			while ( cursor.next() ) {
				refs.add( converter.createIntIdentifier( RecordUtils.toInt( cursor.getRecord().getValue("productid") ) ));
			}
			cursor.close();
			// gdy nic nie znaleziono, ponow wyszukiwanie z '?' zamienionymi na '0'
			if ( refs.size() == 0 && code.contains( new String( "?") ) ) {
				code = code.replace( '?', '0' );
				queryParams.clear();
				queryParams.add( DbConnectionFactory.param(1, code) );
				cursor = DbConnectionFactory.query(
					dbConnection,
					getBarcodeLookupSql(), 
					queryParams, 
					(QueryOptions) null, 
					false
					);
				
				while ( cursor.next() ) {
					refs.add( converter.createIntIdentifier( RecordUtils.toInt( cursor.getRecord().getValue("productid") ) ));
				}
				cursor.close();
			}
			
			// This DbException is caught just below and wrapped once more before it leaves the
			// method.
			if ( refs.size() == 0 && requireResult ) {
				throw new DbException( "[TDbLibProduct:readProductIdByBarcode] Wystapil blad przy odczycie Barcode z bazy: " + code );
			}
			
			// Copies the refs in query order, ascending ProductId, into an array; it is empty when
			// nothing was found and requireResult is false.
			ProductRef2[] result = new ProductRef2[refs.size()];
			for (int i = 0; i < refs.size(); i++) {
				result[i] = refs.get(i); 
			}
			
			return  result;
		} catch (DbException de) {
			throw new DbException( de.getMessage(), de );
		} catch (RecordException e) {
			throw new DbException( e.getMessage(), e );
		}
		finally {
			if (preparedForNextSqlQuery) {
				dbConnection.prepareForNextQuery();	
			}
		}
	}

	public static ProductRef2[] findProductIdsByName(String productName, String sortField, boolean asc, DbConnection3 dbConnection, IdentifierFactory converter, boolean preparedForNextSqlQuery, boolean includeNotVisible) throws DbException {
		ArrayList queryParams = new ArrayList();
		ArrayList<ProductRef2> refs = new ArrayList<ProductRef2>();
		
		// Only the exact value "name" sorts by Name; any other sortField, including null, sorts by
		// ProductId.
		String sortColumn = "Productid";
		if ("name".equals(sortField))
		{
			sortColumn = "Name";
		}
		
		// The name is embedded in a LIKE with wildcards on both sides after doubling single
		// quotes, e.g. O'Neil becomes '%O''Neil%'. Only rows with IsActive=1 are returned.
		String sql = "SELECT Productid FROM Product WHERE Name LIKE '%" + productName.replaceAll("'", "''") + "%' AND IsActive=1 ORDER BY " + sortColumn + " " + (asc ? "ASC" : "DESC");
		try {
			RecordCursor cursor = NamedQueryParams.query(
					dbConnection,
					sql, 
					queryParams, 
					(QueryOptions) null, 
					false
				);
			while ( cursor.next() ) {
				refs.add(converter.createIntIdentifier(RecordUtils.toInt(cursor.getRecord().getValue("productid"))));
			}
			cursor.close();
			return refs.toArray(new ProductRef2[refs.size()]);
		}
		catch (Exception e) {
			throw new DbException(e.getMessage(), e);
		}
		finally {
			// The connection is prepared every time, whatever the preparedForNextSqlQuery argument
			// says.
			dbConnection.prepareForNextQuery();
		}
	}
		

	public static ProductRef2[] findProductIdsByArticle(Integer articleId, DbConnection3 dbConnection, IdentifierFactory converter) throws DbException {
		ArrayList queryParams = new ArrayList();
		ArrayList<ProductRef2> refs = new ArrayList<ProductRef2>();
		
		// A null articleId is passed through as the parameter value unchanged.
		queryParams.add( NamedQueryParams.param( "dArticleId", articleId ) );
		try {
			RecordCursor cursor = NamedQueryParams.query(
					dbConnection,
					"SELECT Productid FROM Product WHERE articleId=:dArticleId ORDER BY ProductId", 
					queryParams, 
					(QueryOptions) null, 
					false
				);
			while ( cursor.next() ) {
				refs.add(converter.createIntIdentifier(RecordUtils.toInt(cursor.getRecord().getValue("productid"))));
			}
			cursor.close();
			// Returns refs in ascending ProductId order, or an empty array when no product has
			// this article.
			return refs.toArray(new ProductRef2[refs.size()]);
		}
		catch (Exception e) {
			throw new DbException(e.getMessage(), e);
		}
		finally {
			dbConnection.prepareForNextQuery();
		}
	}

	// The names PosPremiumController calls these members by (through ProductDbAccess).
	public static DataRecord deleteProduct(ProductRef2 ref, DbConnection3 db) throws DbException, ConnectionException {
		// Pure pass-through, so the transaction, rollback and result-map behaviour are those of
		// deleteById.
		return deleteById(ref, db);
	}

	public static ProductRef2[] findProducts(String code, DbConnection3 dbConnection, IdentifierFactory converter,
			boolean requireResult, boolean preparedForNextSqlQuery) throws DbException {
		// Delegates with all arguments unchanged, including the '?'-to-'0' retry and the
		// requireResult check.
		return findProductIdsByBarcode(code, dbConnection, converter, requireResult, preparedForNextSqlQuery);
	}

	public static ProductRef2[] findProductsByRange(String productName, String sortField, boolean asc,
			DbConnection3 dbConnection, IdentifierFactory converter, boolean preparedForNextSqlQuery,
			boolean includeNotVisible) throws DbException {
		// Delegates with all arguments unchanged, so sorting and the active-only filter are those
		// of findProductIdsByName.
		return findProductIdsByName(productName, sortField, asc, dbConnection, converter, preparedForNextSqlQuery,
				includeNotVisible);
	}

	public static ProductRef2[] findProductsByArticleId(Integer articleId, DbConnection3 dbConnection,
			IdentifierFactory converter) throws DbException {
		// Delegates unchanged and always prepares the connection afterwards.
		return findProductIdsByArticle(articleId, dbConnection, converter);
	}
}
