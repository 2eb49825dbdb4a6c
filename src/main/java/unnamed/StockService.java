package unnamed;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Stock quantity reads and changes per product and store.
 */
public class StockService extends pl.com.galnolix.pos72db.StockDbLib {

	private static String selectStockQuantitySql() {
		
		StringBuilder buf = new StringBuilder() ;
		buf.append( "SELECT Quantity " ) ;
		buf.append( "FROM Stock " ) ;
		buf.append( "WHERE ProductId=:ProductId " ) ;
		buf.append( "AND StoreId=:StoreId" ) ;
		
		return buf.toString() ;
		
	}

	private static String insertStockSql() {
		
		StringBuilder buf = new StringBuilder();
		buf.append("INSERT INTO Stock");
		buf.append("(productId,StoreId,Quantity,blocked,Reserved,Price)");
		buf.append(" VALUES ");
		buf.append("(:ProductId,:StoreId,:Quantity,0,0,0)");
		
		return buf.toString();
	}
	
	private static String updateStockQuantitySql() {
		
		StringBuilder buf = new StringBuilder() ;
		buf.append( "UPDATE Stock " ) ;
		buf.append( "SET Quantity= :Quantity " ) ;
		buf.append("WHERE ProductId = :ProductId ") ;
		buf.append("AND StoreId = :StoreId" ) ;
		
		return buf.toString() ;
	}
	
	/**
	 * zwraca ile jest na stoku tw w danym magazynie
	 * @param dt - id towaru
	 * @param store -  magazyn
	 * @param dbcp - połączenie z bazą
	 * @param reguidbuild - translator identyfikatorow
	 * @return - Amount ile w stocku jest produktu lub null gdy brak wpisu
	 */
	static Amount getStockQuantity(ProductRef2 dt,ProductRef2 store,DbConnection3 dbcp, IdentifierFactory reguidbuild, boolean lock) {
		
		ArrayList xx = new ArrayList<>() ;	
		xx.add ( NamedQueryParams.param("ProductId", reguidbuild.getIntValue(dt)) );
		xx.add ( NamedQueryParams.param("StoreId",reguidbuild.getIntValue(store) ) );
		
		DataRecord stockQuantityRec = NamedQueryParams.querySingle(dbcp, selectStockQuantitySql(), xx, new StockQuantityMapper(), lock  ) ;
		Amount currentStockQuantity =null;
		if (stockQuantityRec != null) {
			currentStockQuantity = AmountFactory.of(stockQuantityRec.getValue("Quantity"));
		}
		return currentStockQuantity;
	}


	
	
	/**
	 * korekta ilosci asortymentu w magazynie produktow
	 * @param dt - identyfikator produktu
	 * @param store - identyfikator magazynu	
	 * @param quantityToAdd - dodawana ilosc
	 * @param dbcp - połączenie
	 * @param reguidbuild - rgb
	 * @param commit - czy komitowac wew transakcji
	 * @param closeSession - czy zamkac polaczenie
	 * @throws DbException
	 * @throws RecordException
	 */
	private static void setQuantityInStock(ProductRef2 dt,ProductRef2 store,Amount quantityToAdd,DbConnection3 dbcp, IdentifierFactory reguidbuild,boolean commit, boolean closeSession) throws DbException, RecordException {
		
		
		try {
			if( commit ) beginTransaction( dbcp );
			// sprawdzam czy cos jest w stocku o tym produkcie
		
			Amount currentStockQuantity = getStockQuantity(dt, store, dbcp, reguidbuild, false) ;
			
			ArrayList xx = new ArrayList<>() ;
			
			xx.add ( NamedQueryParams.param( "ProductId", reguidbuild.getIntValue(dt) ) );
			xx.add ( NamedQueryParams.param( "StoreId", reguidbuild.getIntValue(store) ) );
			
			if ( currentStockQuantity == null ) {
			
				// The change is logged before the write, from 0 for a new row.
				logStockState(
						"PcPos7:changeProductQuantityInStock", 
						store, 
						dt, 
						AmountFactory.ZERO, 
						quantityToAdd 
					);

				xx.add ( NamedQueryParams.decimalParam("Quantity", quantityToAdd) ) ;
				// The connection is kept open here, so the commit and finally below still have it.
				NamedQueryParams.execute ( dbcp , insertStockSql() , xx , "" , false) ;
				
				pl.com.galnolix.pos72db.ProductDbLib.touchLastUpdate(reguidbuild, dt, dbcp, false);
								
			} else {
				
				Amount newStockQuantity = currentStockQuantity.add(quantityToAdd);
				
				logStockState(
					"PcPos7:changeProductQuantityInStock", 
					store, 
					dt, 
					currentStockQuantity, 
					newStockQuantity 
				);
				
				xx.add ( NamedQueryParams.decimalParam("Quantity", newStockQuantity ) ) ;
				
				NamedQueryParams.execute ( dbcp , updateStockQuantitySql() , xx , "" , false) ;
				pl.com.galnolix.pos72db.ProductDbLib.touchLastUpdate(reguidbuild, dt, dbcp, false);
				
			}
			if( commit )
				commitTransaction( dbcp );
			
		} catch (RecordException e) {
			
			e.printStackTrace();
			if( commit )
				rollbackTransaction (dbcp );
			throw e;
		} catch (DbException e) {
			
			e.printStackTrace();
			if( commit )
				rollbackTransaction(dbcp);
			throw e;
			
		} catch (ConfigException e) {
			
			e.printStackTrace();
			throw new DbException (e.getLocalizedMessage() , e );
					
		} finally {
			if (closeSession) 
				dbcp.close()  ; 
		}
		
	}
	

	
	// update'uje stock -> zmieniają sie ilosci w update i w insert
	/**
	 * metoda aktualizuje ilosc w stocku
	 * @param items - pozycje dokumentu
	 * @param docType - typ dokumentu
	 * @param toStore - magazyn
	 * @param dbcp
	 * @param reguidbuild
	 * @param incDec - czy zmiana ilosci w stocku ma byc dodatnia lub ujemna tak/nie
	 * @param commit
	 * @param closeSession
	 * @throws DbException
	 * @throws RecordException
	 */
	private static void applyDeliveryCorrections(
			RecordList items, 
			int docType, 
			ProductRef2 toStore, 
			DbConnection3 dbcp, 
			IdentifierFactory reguidbuild,
			boolean incDec,
			boolean commit, 
			boolean closeSession
		) throws DbException, RecordException {
		
		
		try {
			if( commit ) beginTransaction( dbcp );
			for ( int i = 0 ; i < items.size() ; i++ ) {
				
				DataRecord dr = (DataRecord)items.get(i) ;
				if( dr.getInteger("IsActive").intValue() != 1 )	continue ;
				
				ProductRef2 dt = dr.getRef("ProductId") ;
				
				
				Amount quantity = AmountFactory.of ( dr.getValue( "CorrectedDeliveryQuantity")) ;
				// co towaru przyjeto - do zmiany w stocku
				quantity = quantity.add(AmountFactory.of ( dr.getValue( "OriginalDeliveryQuantity" )).negate()) ;
				
				if (!incDec) {
					quantity = quantity.negate();
				}

				// All items commit together when commit is set, so a failure leaves none
				// of them applied.
				setQuantityInStock (
					dt,	toStore, quantity, dbcp, reguidbuild, false, false
				);
				
			}
			if( commit )
				commitTransaction( dbcp );
		} catch (RecordException e) {
			if( commit )
				rollbackTransaction( dbcp );
			throw e;
		} catch (DbException e) {
			if( commit )
				rollbackTransaction( dbcp );
			throw e;
		} catch (ConfigException e) {
			throw new DbException( e.getLocalizedMessage(), e );
		} finally {
			
			if( closeSession)
				dbcp.close()  ; 
		}
		
	}
	

	
	/**
	 * Loads the document and its items, then applies the delivery corrections. Only this level
	 * closes the connection.
	 */
	static void applyDocumentCorrections(
			ProductRef2 documentId, 
			ProductRef2 toStore, 
			DbConnection3 dbcp, 
			IdentifierFactory reguidbuild,
			boolean incDec,
			boolean commit, 
			boolean closeSession
		) throws DbException, RecordException {
		
		try {
			
			// Pobranie dokumentu na podstawie przekazanego id
			DataRecord rght = ReceiptQueries.loadDocument( documentId, dbcp, reguidbuild, false ) ;
			
			// pobranie pozycji dokumentu
			RecordList items = ReceiptQueries.loadReceiptItems ( 
					documentId, dbcp, reguidbuild, false, false, -1, null
					
			);
	
			applyDeliveryCorrections(
					items, 
					rght.getInteger( "DocumentType" ) , 
					toStore, 
					dbcp, 
					reguidbuild, 
					incDec, 
					commit, 
					false
			);
			
		} finally {
			
			if( closeSession) 
				dbcp.close() ; 
		}
	}
	
	
	/**
	 * Begin failures become ConfigException, which setQuantityInStock rethrows as DbException.
	 */
	private static void beginTransaction (DbConnection3 dbcp ) throws ConfigException {
		try {
			dbcp.beginTransaction()  ; 
		} catch (ConnectionException e) {
		    	throw new ConfigException (e.getMessage() , e );
		} catch (ConnectionException2 e) {
			throw new ConfigException (e.getMessage() , e );
		}
	}
	
	/**
	 * Commit errors are printed and rethrown as DbCommitException, so callers see them.
	 */
	private static void commitTransaction (DbConnection3 dbcp) {
		try {
			dbcp.commit()  ; 
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DbCommitException( e.getMessage(), e );
		} catch (ConnectionException2 e) {
				e.printStackTrace();
				throw new DbCommitException( e.getMessage(), e );
		}
	}
	
	private static void rollbackTransaction (DbConnection3 dbcp ) {
		try {
			dbcp.rollback() ; 
		} catch (SQLException e1) {
				e1.printStackTrace();
		} catch (ConnectionException2 e1) {
			e1.printStackTrace()  ; 
		}
	}
}
