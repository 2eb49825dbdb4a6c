/*
 * Keeps an in-memory copy of the Config parameters, keyed by "group|name", and copies differences
 * into a second database. The private constructor loads the rows once through
 * DocumentNumberFormats.readConfig. getInstance hands out one shared instance, built from the
 * first connection it is given. sync rereads a source connection, writes inserts, updates and
 * deletes to a target connection inside one transaction, and changes the map to match, so the map
 * mirrors what was last written to the target. The static helpers wrap begin, commit and rollback
 * on a connection.
 */
package unnamed;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import pl.com.galnolix.pos72db.DocumentNumberFormats;

/*
 * Samopoprawiana pamiêæ podrêczna automatycznie synchronizuj¹ca siê z baz¹ danych
 * (conajmniej w tym spacjalnym przypadku parametrów konfiguracyjnych).
 *
 */
public class ConfigCache
{
	/**
	 * Maps "group|name" to its entry; e.g. group POS and name Port give key "POS|Port". The
	 * constructor and sync build keys the same way, so sync finds the entries loaded at start.
	 */
	private Hashtable<String, ConfigEntry2> entries;
	
	/**
	 * Created lazily by getInstance and never reset afterwards.
	 */
	private static ConfigCache instance = null; // singleton
	
	/*
	 * konstruktor tworzy pamiêæ podrêczn¹ 
	 * na podstawie wskazanej bazy danych (Config)
	 * 
	 */
	private ConfigCache(DbConnection3 db) throws DatabaseException, RecordException
	{ 
		entries = new Hashtable<String, ConfigEntry2>();

		RecordCursor dane;

		try
		{
			// The cursor opened here is closed by the finally block below, even when reading a row
			// throws.
			dane = DocumentNumberFormats.readConfig(db, false);
		}
		catch (DbException e)
		{
			throw new DatabaseException(e.getMessage(),e);
		}

		try
		{
			while (dane.next())
			{
				DataRecord struktura = dane.getRecord();
				
				String group = struktura.getString("ParamGroup");
				// Groups whose first three characters are underscores are left out; a group
				// shorter than three characters fails regionMatches and is kept. sync applies the
				// same filter, so such rows are neither copied nor deleted.
				if (group.regionMatches(0, "___", 0, 3))
				{
            		//Poprostu pomin pokazywanie.
            		continue;
				}
				
				String name = struktura.getString("Name");
				String value = struktura.getString("Value");
				// A later row with the same group and name replaces the earlier entry.
				entries.put((group+"|"+name), new ConfigEntry2(this, group, name, value));
			}
		}
		finally
		{
			dane.close();
		}
	}
	
	/*
	 * D³ugowloty sposób pobrania lub utworzenia instancji pamiêci podrêcznej.
	 * 
	 */
    public static ConfigCache getInstance(DbConnection3 db, boolean commit) throws PosPremiumException
    {
    	
		try
		{
    		// The db argument is used only on the first call; later calls return the cached
    		// instance even for another connection.
    		if(instance == null)
    		{
    			try
    			{
    				instance = new ConfigCache(db);
				}
    			catch (RecordException e)
    			{
                    e.printStackTrace();
    	    		throw new PosPremiumException(e.getMessage(),e);					
				} catch (DatabaseException e) {
                    e.printStackTrace();
					throw new PosPremiumException(e.getMessage(),e);
				} 
			}
			return instance;
		}
		finally
		{
			// Runs in finally, so with commit true the connection is committed whether creation
			// succeeded or threw.
			if (commit){
                commitTransaction(db);
			}
		}		
	}
    
	/*
	 * Metoda aktualizacji zawartoœci pamiêci iin danych w bazie docelowej
	 */
	public void sync(DbConnection3 serviceDb, boolean isCommitServiceDB, DbConnection3 transitionDb, boolean isCommitTransitionDB) throws PosPremiumException 
	{
		try
		{
			RecordCursor dane = DocumentNumberFormats.readConfig(serviceDb, false);
			
			try
			{
				// The target transaction starts before any write, so the inserts, updates and
				// deletes below can be rolled back together on DbException.
				startTransaction(transitionDb);
				
				//usuwanie nie aktualizowanych wpisów
				HashSet<String> synchronized_entries = new HashSet<String>();
				// synchronized_entries collects every key seen in the source during this pass;
				// keys not in it are deleted afterwards.
				ConfigEntry2 entry;
				
				
				// Each source row is sorted into one case: a known key with a changed value is
				// updated, a known key with an equal value is only marked as seen, an unknown key
				// is inserted.
				while (dane.next())
				{
					DataRecord struktura = dane.getRecord();
					
					String group = struktura.getString("ParamGroup");
					if (group.regionMatches(0, "___", 0, 3))
					{
	            		//Poprostu pomin pokazywanie.
	            		continue;
					}
					
					String name = struktura.getString("Name");
					String value = struktura.getString("Value");
					
					String key = group+"|"+name;
					if( entries.containsKey(key) )
					{
						entry = entries.get(key);
						// compareTo is an exact, case-sensitive comparison; e.g. "10" against
						// "010" counts as a change and triggers an update.
						if (entry.value.compareTo(value) != 0)
						{
							DocumentNumberFormats.updateParam(transitionDb, "Config", group, name, value);// aktualizuj rekord
						    entries.put(key, new ConfigEntry2(this, group, name, value));
						}
						
						synchronized_entries.add(key);
					}
					else
					{
						DocumentNumberFormats.insertParam(transitionDb, "Config", group, name, value);// dodaj rekord
					    entries.put(key, new ConfigEntry2(this, group, name, value));
					    synchronized_entries.add(key);
					}			
				}
				
				//usun nie synchronizowane wpisy
				String[] keys_arr = new String[entries.keySet().size()];
				// Keys are copied to an array first because entries is changed while walking them;
				// each key not seen in the source is deleted from the target table and from the
				// map.
				keys_arr = entries.keySet().toArray(keys_arr);
				for(String k: keys_arr)
				{
					if (!synchronized_entries.contains(k))
					{
						entry = entries.get(k);
						DocumentNumberFormats.deleteParam(transitionDb, "Config", entry.group, entry.name, false);
						entries.remove(k);
					}
				}
			}
			catch (DbException e)
			{
	            e.printStackTrace();
				// A DbException during the writes undoes everything written to the target in this
				// pass.
				rollbackTransaction(transitionDb);
				
				throw new PosPremiumException(e.getMessage(),e);
			}
			catch (ConfigException e) {
	            // A ConfigException is rethrown without a rollback.
	            e.printStackTrace();
				throw new PosPremiumException(e.getMessage(),e);
			}
			finally
			{
				dane.close();
			}
			// Reached only after every write succeeded and the cursor was closed.
			commitTransaction(transitionDb);
		}
		catch (RecordException e)
		{
            e.printStackTrace();
			rollbackTransaction(transitionDb);
			throw new PosPremiumException(e.getMessage(),e);
		}
		catch (DbException e)
		{
            e.printStackTrace();
			rollbackTransaction(transitionDb);
			throw new PosPremiumException(e.getMessage(),e);
		}
		finally
		{
			// Runs after every outcome, including after a rollback or the commit above, whenever
			// the caller asks for it.
			if (isCommitTransitionDB)    commitTransaction(transitionDb);

			if (isCommitServiceDB)  commitTransaction(serviceDb);
		}
	}
	
	private static void startTransaction(DbConnection3 db) throws ConfigException
	{
		try
		{
			db.beginTransaction();
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(),e);
			
		} catch (ConnectionException2 e) {
			throw new ConfigException(e.getMessage(),e);
		}
	}
	
	/**
	 * Failures are printed and swallowed, so callers get no signal that the commit did not happen.
	 */
	private static void commitTransaction(DbConnection3 db)
	{
		try
		{
			db.commit();
		} catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
            e.printStackTrace();
		}
	}
	
	private static void rollbackTransaction(DbConnection3 db)
	{
		try 
		{
			db.rollback();
		} catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}
}
