/*
 * Reads and changes the rows that link a POS to product groups, always on a connection the caller
 * supplies. selectByPos returns a cursor whose rows PosGroupParamMapper maps to identifiers.
 * removeGroup deletes one link, and assignGroup deletes and then re-inserts it. Each of these two
 * opens a transaction, stamps the group's LastUpdate through touchGroup, and commits through
 * commitOrThrow. Record and database errors roll back and are rethrown as DatabaseException. When
 * findAll is true, every public method closes the connection in its finally block, whether it
 * succeeded or failed.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DatabaseException;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.NamedQueryParams;
import unnamed.ProductRef2;
import unnamed.RecordCursor;
import unnamed.RecordException;

class PosProductGroupDao {
	
	/**
	 * Shared with PosGroupParamMapper, which uses it to build identifiers for mapped rows; here it
	 * turns references into int parameters.
	 */
	static IdentifierFactory converter = IdentifierFactories.create();
	
	/**
	 * Ordering by GroupId lists one POS's groups in group order.
	 */
	private static String selectQuery = "SELECT * FROM PosProductGroup WHERE PosId = :posid ORDER BY GroupId";
	private static String insertQuery = "INSERT INTO PosProductGroup(PosId,GroupId) VALUES(:PosId,:GroupId)";
	/**
	 * Updates the ProductGroup row itself, not the link table, so adding or removing a link also
	 * marks the group as changed.
	 */
	private static String updateQuery = "UPDATE ProductGroup SET LastUpdate = GETDATE() WHERE GroupId = :GroupId";
	private static String deleteQuery = "DELETE FROM PosProductGroup WHERE PosId = :PosId AND GroupId = :GroupId";
	
	static RecordCursor selectByPos( ProductRef2 posRef, DbConnection3 connection, boolean findAll )
		throws DatabaseException {
		ArrayList params = NamedQueryParams.newParams();
		try {
			params.add( NamedQueryParams.param( "posid", converter.getIntValue( posRef ) ) );
			return NamedQueryParams.query( connection, selectQuery, params, new PosGroupParamMapper(), false );
		} catch( RecordException recordException ) {
			throw new DatabaseException( recordException.getMessage(), recordException );
		} catch( DbException dbException ) {
			throw new DatabaseException( dbException.getMessage(), dbException );
		} finally {
			// Runs after the return value is computed and also when the query throws.
			if( findAll )
				connection.close();
		}
	}

	static void removeGroup( ProductRef2 posRef, ProductRef2 groupRef, DbConnection3 connection, boolean findAll )
		throws DatabaseException {
		ArrayList params = NamedQueryParams.newParams();
		try {
			// Opened before the delete and the touch so that both commit or roll back together.
			beginTransaction( connection );
			params.add( NamedQueryParams.param( "posid", converter.getIntValue( posRef ) ) );
			params.add( NamedQueryParams.param( "groupid", converter.getIntValue( groupRef ) ) );
			NamedQueryParams.execute( connection, deleteQuery, params, "", false );
			// Runs inside the same transaction, so a failed touch rolls back the delete too.
			touchGroup( groupRef, connection );
			// On a failed commit, commitOrThrow rolls back itself before throwing
			// DatabaseException.
			commitOrThrow( connection );
		} catch( RecordException recordException ) {
			rollback( connection );
			throw new DatabaseException( recordException.getMessage(), recordException );
		} catch( DbException dbException ) {
			rollback( connection );
			throw new DatabaseException( dbException.getMessage(), dbException );
		} catch( ConnectionException connectionException ) {
			throw new DatabaseException( connectionException.getMessage(), connectionException );
		} finally {
			if( findAll )
				connection.close();
		}
	}
	
	/**
	 * Deleting the pair before inserting it keeps at most one row per POS and group pair; for a
	 * pair that does not exist yet, the delete affects no rows.
	 */
	static void assignGroup( ProductRef2 posRef, ProductRef2 groupRef, DbConnection3 connection, boolean findAll )
		throws DatabaseException {
		try {
			beginTransaction( connection );
			ArrayList dparams = NamedQueryParams.newParams();
			dparams.add( NamedQueryParams.param( "posid", converter.getIntValue( posRef ) ) );
			dparams.add( NamedQueryParams.param( "groupid", converter.getIntValue( groupRef ) ) );
			NamedQueryParams.execute( connection, deleteQuery, dparams, "", false );
			// Uses a separate list for the insert, so the delete's parameters are not reused.
			ArrayList iparams = NamedQueryParams.newParams();
			iparams.add( NamedQueryParams.param( "posid", converter.getIntValue( posRef ) ) );
			iparams.add( NamedQueryParams.param( "groupid", converter.getIntValue( groupRef ) ) );
			NamedQueryParams.execute( connection, insertQuery, iparams, "", false );
			touchGroup( groupRef, connection );
			commitOrThrow( connection );
		} catch( RecordException recordException ) {
			rollback( connection );
			throw new DatabaseException( recordException.getMessage(), recordException );
		} catch( DbException dbException ) {
			rollback( connection );
			throw new DatabaseException( dbException.getMessage(), dbException );
		} catch( ConnectionException connectionException ) {
			throw new DatabaseException( connectionException.getMessage(), connectionException );
		} finally {
			if( findAll )
				connection.close();
		}
	}
	
	/**
	 * A ConnectionException2 is printed and swallowed, so callers go on as if the transaction had
	 * started; a ConnectionException still reaches the caller.
	 */
	private static void beginTransaction( DbConnection3 connection ) throws ConnectionException {
		try {
			connection.beginTransaction();
		} catch( ConnectionException2 e ) {
			e.printStackTrace();
		}
	}
	
	private static void commit( DbConnection3 db ) {
		try {
			db.commit();
		} catch( SQLException e ) {
			e.printStackTrace();
		} catch( ConnectionException2 e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Commits, and on failure rolls back and rethrows as DatabaseException.
	 */
	private static void commitOrThrow( DbConnection3 db ) throws DatabaseException {
		try {
			db.commit();
		} catch( SQLException e ) {
			rollback( db );
			throw new DatabaseException( e.getMessage(), e );
		} catch( ConnectionException2 e ) {
			rollback( db );
			throw new DatabaseException( e.getMessage(), e );
		}
	}
	
	/**
	 * Errors during rollback are only printed, so the exception that triggered the rollback is the
	 * one that propagates.
	 */
	private static void rollback( DbConnection3 db ) {
		try {
			db.rollback();
		} catch( SQLException e ) {
			e.printStackTrace();
		} catch( ConnectionException2 e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Executes on the caller's open transaction; a DbException goes to the caller's catch, which
	 * rolls back.
	 */
	private static void touchGroup( ProductRef2 groupRef, DbConnection3 connection )	throws DbException {
		ArrayList params = NamedQueryParams.newParams();
		params.add( NamedQueryParams.param( "groupid", converter.getIntValue( groupRef ) ) );
		NamedQueryParams.execute( connection, updateQuery, params, "", false );
	}

}
