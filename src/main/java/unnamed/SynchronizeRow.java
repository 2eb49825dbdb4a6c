/*
 * Base for table copiers that build parameterized SQL from a DataRecord and run it through
 * DbConnectionFactory. Each statement builder walks the record's fields, skips null values,
 * appends either "name =?" or a column plus a "?" with the right separator, and adds a matching
 * QueryParam2 numbered from 1 through addParamFromField or addParamFromStruct, so placeholder
 * order and parameter index advance together. Subclasses pass key column names to the constructor,
 * which isKey, getKeys and updateRowWithKeys use for matching, and implement saveRow, insertRow
 * and loadRows. Other helpers test whether a row exists, record update notes and reset a sequence.
 */
package unnamed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;

public abstract class SynchronizeRow
{
    //przechowywanie nazw kluczy
    TreeSet<String> keys = new TreeSet<String>();

    /*
     * konstruktor
     */
    SynchronizeRow(String[] keysArray){
                
        // Stores every key upper-cased so isKey can match names in any case; e.g. "Id" and "ID"
        // both become "ID" and collapse to one entry. The TreeSet keeps them sorted, which fixes
        // the order getKeys returns.
        keys = new TreeSet<String>();
        for( int i = 0; i < keysArray.length; i ++)
            keys.add(keysArray[i].toUpperCase());
    }
    /*
     * Metoda dodajaca pary Nazwa pola, wartosc do dynamicznego pola typu ArrayList<QueryParam2>
     * z polem, ktore jest typu UdrStruct
     */
    static ArrayList<QueryParam2> addParamFromStruct(ArrayList<QueryParam2> params, int i, DataRecord data, String name, IdentifierFactory resolver)
      throws PosPremiumException, RecordException
    {
        // Reads the named field by its declared type and binds it at position i. STRUCT, TABLE and
        // any other type throw, so a record holding such a field cannot be bound.
        switch (data.getType(name))
        {
                case IDENTIFIER:
                    try
                    {
                        // Identifier fields are bound as the int the resolver gives for the
                        // reference.
                        params.add(DbConnectionFactory.param(i, resolver.getIntValue(data.getRef(name))));
                    }
                    catch(RecordException e)
                    {
                        throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Blad pczy odczycie identyfikatora z UdrStruct ", e);
                    }
                    break;
                case DATE:
                    params.add(DbConnectionFactory.param(i, data.getDate(name)));
                    break;
                case BIGDECIMAL:
                    params.add(DbConnectionFactory.param(i, data.getBigDecimal(name)));
                    break;
                case BOOLEAN:
                	Boolean j = data.getBoolean(name);
                	if( j ){
                		params.add(DbConnectionFactory.param(i, new Integer(0)));
                	}else{
                		params.add(DbConnectionFactory.param(i, new Integer(1)));
                	}
                    break;                    
                case INTEGER:
                    params.add(DbConnectionFactory.param(i, data.getInteger(name)));
                    break;
                case STRING:
                    params.add(DbConnectionFactory.param(i, data.getString(name)));
                    break;
                case STRUCT:
                    throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nie mozna dodawac STRUCT do zapytania sql ");
                case TABLE:
                    throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nie mozna dodawac TABLE do zapytania sql ");
                default:
                    throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nowy typ danych..nie obslugiwany w tym miejscu ");
        }
        // Returns the same list it was given, with exactly one element added when no exception was
        // thrown.
        return params;
    }
    /*
     * Metoda dodajaca pary Nazwa pola, wartosc do dynamicznego pola typu QueryParam2
     * z polem,ktore jest typu DocumentField
     */
    static ArrayList<QueryParam2> addParamFromField(ArrayList<QueryParam2> params, DocumentField fieldd, int i, IdentifierFactory resolver)
      throws PosPremiumException
    {
        // Same type dispatch as addParamFromStruct, but the value comes from
        // DocumentField.getValue and is cast to the Java type the field type implies.
        switch (fieldd.getType())
        {
            case IDENTIFIER:
                try
                {
                    // An IDENTIFIER value must be a ProductRef2, or the cast throws
                    // ClassCastException before the resolver is called.
                    params.add(DbConnectionFactory.param(i, resolver.getIntValue(
                    		(ProductRef2)((DocumentField)fieldd).getValue())));
                }
                catch(RecordException e)
                {
                    throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Blad pczy odczycie identyfikatora z UdrStruct ");
                }
                break;
            case DATE:
                params.add(DbConnectionFactory.param(i, (Date)((DocumentField)fieldd).getValue()));
                break;
            case BIGDECIMAL:
                params.add(DbConnectionFactory.param(i, (BigDecimal)((DocumentField)fieldd).getValue()));
                break;
            case BOOLEAN:
                if( (Boolean)((DocumentField)fieldd).getValue() ){
                	params.add(DbConnectionFactory.param(i, new Integer(0)));
                }else{
                	params.add(DbConnectionFactory.param(i, new Integer(1)));
                }
                break;                 
            case INTEGER:
                params.add(DbConnectionFactory.param(i, (Integer)((DocumentField)fieldd).getValue()));
                break;
            case STRING:
                params.add(DbConnectionFactory.param(i, (String)((DocumentField)fieldd).getValue()));
                break;
            case STRUCT:
                throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nie mozna dodawac STRUCT do zapytania sql ");
            case TABLE:
                throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nie mozna dodawac TABLE do zapytania sql ");
            default:
                throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Nowy typ danych..nie obslugiwany w tym miejscu ");
        }
        return params;
    }
    
    /*
     * Metoda czytajaca dane z podanej tabeli i zwracajaca RecordCursor
     */
    static RecordCursor readRowList(DbConnection3 db, String table, DataRecord struktura, IdentifierFactory resolver, boolean commit) 
    throws PosPremiumException
    {	
        // isNotKulama stays true until the first condition is written; it picks WHERE for the
        // first condition and AND for later ones, the same pattern every builder below uses.
        boolean isNotKulama = true;
        ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
        String kwerenda = "Select * FROM "+table;
        DocumentField fieldd;
        int i = 1;//pierwszy parametr do kwerendy
        // A null record, or one whose values are all null, gives a query without WHERE over the
        // whole table.
        if( struktura != null)
        {
            Iterator iterator = struktura.fieldIterator();
            while (iterator.hasNext())
            {
                fieldd = (DocumentField)iterator.next();
                if( fieldd.getValue() != null)
                {
                    if( isNotKulama == false )
                    {
                        kwerenda  += " AND ";
                    }else
                    {
                        kwerenda += " WHERE ";
                        isNotKulama = false;
                    }
                    // Example: fields Code="A" and Qty=null give "Select * FROM T WHERE Code =?"
                    // with one parameter at index 1.
                    kwerenda += fieldd.getName() + " =?"; 

                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
                }
            }
        }
        
        RecordCursor result = null;
        try
        {
            // The cursor is handed back to the caller unread; parameters are passed in the order
            // the placeholders were written.
            result = DbConnectionFactory.query(db, kwerenda, params, null,commit);
        }
        catch(DbException e)
        {
            throw new PosPremiumException("[PosPremium:SynchronizeRow:readRowList] Blad przy odczycie z bazy ", e);
        }
        return result;
    }
    
    /*
     * Metoda wpisujaca dane do tabeli
     */
    static void writeRow(DbConnection3 db, String table, DataRecord struktura, IdentifierFactory resolver, boolean isGetDate, boolean isAutoIncrement, boolean isDatabaseIncrement, boolean commit) 
    throws PosPremiumException
    {

          boolean isNotKulama= true;
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          String insertString = "";
          // With isAutoIncrement on MS SQL Server the insert is wrapped in SET IDENTITY_INSERT ON
          // and OFF so explicit values can be written to an identity column; other databases get
          // no wrapper.
          if( isAutoIncrement )
          {  
              if ( db.getDbType() == DbType.MS_SQL_SERVER ) 
                  insertString += " SET IDENTITY_INSERT "+table+" ON; ";
          }
          
          insertString += "INSERT INTO " +table+ "(";
          String table2=" VALUES (";
          DocumentField fieldd;
          int i = 1;//pierwszy parametr do kwerendy
          Iterator iterator = struktura.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              if( fieldd.getValue() != null)
              {

                    if( isNotKulama == false )
                    {
                        insertString  += ",";
                        table2 += ",";
                    }else
                    {
                        isNotKulama = false;
                    }
                  String cos = fieldd.getName();
                  // w MySQL nazwy zarezerwowane trzeba ujac w odwrotne apostrofy
                  if (db.getDbType() == DbType.MYSQL) {
                      // On MySQL these column names are wrapped in backticks, compared without
                      // regard to case; e.g. "change" becomes `change`. Only the column list is
                      // affected, not the VALUES part.
                      String tab1[] = {"Int1", "Int2", "Int3", "Int4", "Int5", "Change", "Describe"};
                      for (int b = 0; b < tab1.length; b++) {
                          if (cos.equalsIgnoreCase(tab1[b])) {
                              cos = "`"+cos+"`";
                              break;
                          }
                      }
                  }
                  insertString += cos;


                    String cos1 = fieldd.getName();
                    // With isGetDate, columns named creation or lastupdate (any case) get
                    // getdate() instead of a placeholder; continue skips adding a parameter, so i
                    // stays aligned with the remaining ? marks.
                    if( ( isGetDate ) && ( ( cos1.toLowerCase().equals(new String("creation")) ) ||
                            (cos1.toLowerCase().equals(new String("lastupdate")) ) ) )
                    {
                        table2 += " getdate() ";
                        continue;
                    }
                    table2 += "?";
                  
                  params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                  i += 1;
              }
          }
          // Example: fields Id=5 and Name="X" give "INSERT INTO T(Id,Name) VALUES (?,?);" with
          // parameters 1 and 2.
          insertString += ")";
          table2 += ");";
          insertString += table2;
          if( isAutoIncrement && db.getDbType() == DbType.MS_SQL_SERVER )
              insertString += " SET IDENTITY_INSERT "+table+" OFF; ";
          try
          {
              // The statement runs as one execute call, including any IDENTITY_INSERT wrapper
              // added above.
              DbConnectionFactory.execute(db, insertString, params,"",commit);
          }
          catch(DbException e)
          {
              throw new PosPremiumException("[PosPremium:SynchronizeRow:writeRow] Blad przy zapisie do bazy ", e);
          }
    }
    
    /*
     * Metoda aktualizujaca dane
     */
     void updateRow(DbConnection3 db, String table, DataRecord struktura, DataRecord where, IdentifierFactory resolver, boolean isGetDate, boolean commit) 
    throws PosPremiumException
    {
          boolean isNotKulama= true;
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          String updateString = "UPDATE " +table+ " SET ";
          DocumentField fieldd;
          int i = 1;//pierwszy parametr do kwerendy
          Iterator iterator = struktura.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              // Sets every non-null field that is not also a field of where; fields present in
              // where are left out of SET and used only as conditions.
              if( ((fieldd.getValue() == null) || (where.hasField(fieldd.getName()) ))== false)
              {
                    if( isNotKulama == false )
                    {
                        updateString  += ", ";
                    }else
                    {
                        isNotKulama = false;
                    }
                    updateString += fieldd.getName();

                    String cos = fieldd.getName();
                    // Creation and lastupdate are set to getDate() without a parameter when
                    // isGetDate is on, as in writeRow.
                    if( ( isGetDate ) && ( ( cos.toLowerCase().equals(new String("creation")) ) ||
                            (cos.toLowerCase().equals(new String("lastupdate")) ) ) )
                    {
                        updateString += " = getDate()";
                        continue;
                    }
                    updateString += " =?";
                  
                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
              }
          }
          
          //powielam i dodaje warunki
          updateString += " WHERE ";
          // Reset so the WHERE part gets its own separators; parameter numbering continues from
          // SET, e.g. two SET values take 1 and 2 and the first condition takes 3.
          isNotKulama = true;
          iterator = where.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              // Null values in where are skipped and add no condition.
              if( fieldd.getValue() != null)
              {
                    if( isNotKulama == false )
                    {
                        updateString  += " AND ";
                    }else
                    {
                        isNotKulama = false;
                    }
                    updateString += fieldd.getName() + " =?";

                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
              }
          }
          try
          {
              DbConnectionFactory.execute(db, updateString, params,"",commit);
          }
          catch(DbException e)
          {
              throw new PosPremiumException("[PosPremium:SynchronizeRow:updateRow] Blad przy aktualizacij zapisu w bazie ", e);
          }
    }

    /*
     * Metoda aktualizujaca dane uzywajac klucze klasy dozcziczonej
     */
     void updateRowWithKeys(DbConnection3 db, String table, DataRecord struktura, IdentifierFactory resolver, boolean isGetDate, boolean commit)
    throws PosPremiumException
    {
          boolean isNotKulama= true;
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          String updateString = "UPDATE " +table+ " SET ";
          DocumentField fieldd;
          int i = 1;//pierwszy parametr do kwerendy
          Iterator iterator = struktura.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              // Key columns are excluded through isKey, which compares upper-cased names, so SET
              // holds only non-key, non-null fields.
              if( ((fieldd.getValue() == null) || (isKey(fieldd.getName()) ))== false)
              {
                    if( isNotKulama == false )
                    {
                        updateString  += ", ";
                    }else
                    {
                        isNotKulama = false;
                    }
                    updateString += fieldd.getName();



                    String cos = fieldd.getName();
                    if( ( isGetDate ) && ( ( cos.toLowerCase().equals(new String("creation")) ) ||
                            (cos.toLowerCase().equals(new String("lastupdate")) ) ) )
                    {
                        updateString += " = getDate()";
                        continue;
                    }
                    updateString += " =?";

                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
              }
          }

          //powielam i dodaje warunki
          updateString += " WHERE ";
          isNotKulama = true;
          // Keys come back upper-cased and sorted; both the WHERE names and the record lookups in
          // addParamFromStruct use those upper-cased names.
          String tab[] = getKeys();
          // Conditions are added only when every key exists in the record and holds a non-null
          // value.
          if( isExistKeysAndNotEmpty(struktura, tab) )
          {
              for (int j=0; j < tab.length; j++ )
              {
                  try
                  {
                        // The key is bound before its text is appended, and i moves only after
                        // both, so its ? stays at index i.
                        params = SynchronizeRow.addParamFromStruct(params, i, struktura, tab[j], resolver);
                        if( isNotKulama == false )
                        {
                            updateString  += " AND ";
                        }else
                        {
                            isNotKulama = false;
                        }
                        updateString += tab[j] + " =?";

                        i += 1;
                  }
                  catch(RecordException e)
                  {
                      throw new PosPremiumException("[PosPremium:SynchronizeRow:updateRow] Blad przy odczycie z Udrstruct ", e);
                  }
              }
          }
          try
          {
              DbConnectionFactory.execute(db, updateString, params,"",commit);
          }
          catch(DbException e)
          {
              throw new PosPremiumException("[PosPremium:SynchronizeRow:updateRow] Blad przy aktualizacij zapisu w bazie ", e);
          }
    }

    /*
     * Metoda usuwajaca dane
     */
     void deleteRow(DbConnection3 db, String table, DataRecord struktura, IdentifierFactory resolver, boolean commit)
    throws PosPremiumException
    {
          boolean isNotKulama= true;
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          // Every non-null field becomes an AND-joined equality condition; null fields are only
          // printed to standard output.
          String deleteString = "DELETE FROM " +table+ " WHERE ";
          DocumentField fieldd;
          int i = 1;//pierwszy parametr do kwerendy
          Iterator iterator = struktura.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              if( fieldd.getValue() != null)
              {
                    if( isNotKulama == false )
                    {
                        deleteString  += " AND ";
                    }else
                    {
                        isNotKulama = false;
                    }
                    deleteString += fieldd.getName() + " =?";

                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
              }else
              {
                  System.out.println("To jest puste: " + fieldd.getName());
              }
          }
          try
          {
              DbConnectionFactory.execute(db, deleteString, params,"",commit);
          }
          catch(DbException e)
          {
              throw new PosPremiumException("[PosPremium:SynchronizeRow:deleteRow] Blad przy usuwaniu danych z bazy ", e);
          }
    }

    /**
     * Sprawdza czy w UdrStruct istnieja pola o podanych nazwach oraz sprawdza czy jst null
     * @param struktura 
     * @param nazwy tablica nazw do sprawdzenia
     * @return true jezeli jest, false kiedy nie ma jakiegos lub jest null
     */
    public static boolean isExistKeysAndNotEmpty(DataRecord struktura, String nazwy[])
    		throws PosPremiumException{
    	// Stops at the first key that is missing or null and returns false; an empty names array
    	// returns true. STRUCT, TABLE and unknown types throw instead of returning false.
    	boolean isExist = true;
        for (int i = 0 ; i< nazwy.length; i++)
        {
        	 if (struktura.hasField(nazwy[i]))
             {
        		 try
                 {
		        	 switch (struktura.getType(nazwy[i]))
		             {
		                 case IDENTIFIER:
		                     if( struktura.getRef(nazwy[i]) == null ) isExist = false;
		                     break;
		                 case DATE:
		                	 if( struktura.getDate(nazwy[i]) == null ) isExist = false;
	                     	 break;
		                 case BIGDECIMAL:
		                     if( struktura.getBigDecimal(nazwy[i]) == null ) isExist = false;
		                     break;
		                 case BOOLEAN:
		                     if( struktura.getBoolean(nazwy[i]) == null ) isExist = false;
                             break;
		                 case INTEGER:
		                     if( struktura.getInteger(nazwy[i]) == null ) isExist = false;
		                     break;
		                 case STRING:
		                     if( struktura.getString(nazwy[i]) == null ) isExist = false;
		                     break;
		                 case STRUCT:
		                     throw new PosPremiumException("[PosPremium:SynchronizeRow:isExistKeysAndNotEmpty] Nie mozna dodawac STRUCT do zapytania sql ");
		                 case TABLE:
		                     throw new PosPremiumException("[PosPremium:SynchronizeRow:isExistKeysAndNotEmpty] Nie mozna dodawac TABLE do zapytania sql ");
		                 default:
		                     throw new PosPremiumException("[PosPremium:SynchronizeRow:isExistKeysAndNotEmpty] Nowy typ danych..nie obslugiwany w tym miejscu ");
		             }
		         }catch(RecordException e){
		        	 throw new PosPremiumException("[PosPremium:SynchronizeRow:isExistKeysAndNotEmpty] Blad przy odczycie z UdrStruct..cos nie tak z przechowywanymi danymi w UdrStruct ");
		         }
             }else{
            	 isExist = false;
             }
        	 if(! isExist) break;
        }
        return isExist;
    }
    /*
     * metoda sprawdzajaca czy w podanej tabeli istnieje wiersz o podanych wartosciach pol
     */
     static boolean isExistRow(DbConnection3 db, String table, DataRecord struktura, IdentifierFactory resolver, boolean commit)
    throws PosPremiumException
    {
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          // Conditions are built the same way as in deleteRow.
          String selectSString = "Select 1 from "+table+" WHERE ";
          DocumentField fieldd;
          int i = 1;//pierwszy parametr do kwerendy
          boolean isNotKulama = true;
          Iterator iterator = struktura.fieldIterator();
          while (iterator.hasNext())
          {
              fieldd = (DocumentField)iterator.next();
              if( fieldd.getValue() != null)
              {
                    if( isNotKulama == false )
                    {
                        selectSString  += " AND ";
                    }else
                    {
                        isNotKulama = false;
                    }
                    selectSString += fieldd.getName() + " =?";

                    params = SynchronizeRow.addParamFromField(params, fieldd, i, resolver);
                    i += 1;
              }else
              {
                  System.out.println("To jest puste: " + fieldd.getName());
              }
          }
        try
        {
            // The result of querySingle is not inspected; the method answers false only when it
            // throws DbException and true otherwise.
            DbConnectionFactory.querySingle(db, selectSString, params, DbConnectionFactory.defaultMapper(),"",commit);
        }
        catch(DbException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Unlike isExistRow, only the named key fields form the condition, read by type through
     * addParamFromStruct.
     */
    static boolean isExist(DbConnection3 db, String table, DataRecord struktura, String keys[], IdentifierFactory resolver, boolean commit)
    throws PosPremiumException
    {
          ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
          String selectSString = "Select 1 from "+table+" WHERE ";
          int i = 1;//pierwszy parametr do kwerendy
          boolean isNotKulama = true;
          // Missing or null keys answer false without running any query.
          if( isExistKeysAndNotEmpty(struktura, keys) )
          {
              for (int j=0; j < keys.length; j++ )
              {
                  try
                  {
                        params = SynchronizeRow.addParamFromStruct(params, i, struktura, keys[j], resolver);
                        if( isNotKulama == false )
                        {
                            selectSString  += " AND ";
                        }else
                        {
                            isNotKulama = false;
                        }
                        selectSString += keys[j] + " =?";

                        i += 1;
                  }
                  catch(RecordException e)
                  {
                      throw new PosPremiumException("[PosPremium:SynchronizeRow:isExist] Blad przy odczycie z Udrstruct ", e);
                  }
              }
          }else{
        	  return false;
          }

        try
        {
            DbConnectionFactory.querySingle(db, selectSString, params, DbConnectionFactory.defaultMapper(),"",commit);
        }
        catch(DbException e)
        {
            return false;
        }
        return true;
    }

    /**
     * porownuje podane TableName oraz lastUpdate z ostatnimi wstawionymi wpisami
     * jezeli takie wartosci nie istnieja zapisuje tam nowe wartosci
     * @param bazaServicing baza danych
     * @param tablename nazwa dodawanej tabeli
     * @param lastUpdate data ostatniego update
     */
    static void writeToLastUpdateNotes(DbConnection3 bazaServicing, String tablename, String lastUpdate, boolean commit)
    throws PosPremiumException
    {
        // Both statements use the named parameters :dUpdateName and :dUpdateValue, so the one
        // two-element list serves both.
        String insertString = "INSERT INTO LastUpdateNotes(UpdateName, UpdateValue) VALUES (:dUpdateName, :dUpdateValue)";

        String selectString = "select UpdateName from LastUpdateNotes where UpdateName = :dUpdateName and " +
                "UpdateValue = :dUpdateValue";
        ArrayList params = new ArrayList();
        params.add(NamedQueryParams.param("dUpdateName", tablename));
        params.add(NamedQueryParams.param("dUpdateValue", lastUpdate));

        try
        {
            // Inserts only when no row has this exact name and value; e.g. a second call with the
            // same table and lastUpdate writes nothing, while a new lastUpdate adds another row.
            if( NamedQueryParams.querySingle(bazaServicing, selectString, params, null, false) == null)
            {//dane nie istnieja
                NamedQueryParams.execute(bazaServicing, insertString, params,"",false);
            }
        }catch (DbException e)
        {
            throw new PosPremiumException("[PosPremium:SynchronizeRow:writeToLastUpdateNotes] Blad przy zapisie do bazy ", e);
        }finally
        {
            // Both statements run with commit false; the transaction is ended here only when
            // commit is true, after success or failure.
            if ( commit )    bazaServicing.endTransaction();
        }
    }
    /*
     * Metoda przerabiajaca wartosc klucza na Stringa do ogolnej unikalnosci
     */
     static String keyToString(String key, DataRecord struktura)
      throws PosPremiumException
    {
        try
        {
            String name = null;
            // Turns the key's value into text by its type; for every type but STRING, toString is
            // called on the value, so it must be non-null, while a null STRING is returned as
            // null.
            switch (struktura.getType(key))
            {
                case IDENTIFIER:
                    try
                    {
                        name = struktura.getRef(key).toString();
                    }
                    catch(RecordException e)
                    {
                        throw new PosPremiumException("[PosPremium:SynchronizeRow:addParam] Blad pczy odczycie identyfikatora z UdrStruct ", e);
                    }
                    break;
                case DATE:
                     name = struktura.getDate(key).toString();
                    break;
                case BIGDECIMAL:
                     name = struktura.getBigDecimal(key).toString();
                    break;
                case BOOLEAN:
                    name = struktura.getBoolean(key).toString();
                     break;
                 case INTEGER:
                     name = struktura.getInteger(key).toString();
                     break;
                 case STRING:
                     name = struktura.getString(key);
                     break;
                 case STRUCT:
                     throw new PosPremiumException("[PosPremium:SynchronizeRow:keyToString] Nie mozna dodawac STRUCT do zapytania sql ");
                 case TABLE:
                     throw new PosPremiumException("[PosPremium:SynchronizeRow:keyToString] Nie mozna dodawac TABLE do zapytania sql ");
                 default:
                     throw new PosPremiumException("[PosPremium:SynchronizeRow:keyToString] Nowy typ danych..nie obslugiwany w tym miejscu ");
            }
            return name;
        }catch(RecordException e){
            throw new PosPremiumException("[PosPremium:SynchronizeRow:keyToString]Blad przy konwersij z pola UdrStruct na String ", e);
        }
    }
    /**
	 * metoda synchronizujaca dane z baza
	 */
    abstract boolean saveRow(DbConnection3 db, DataRecord tempStruktura, IdentifierFactory resolver, boolean update)
      throws PosPremiumException;
    /**
	 * metoda dodajaca pojedynczy wiersz do bazy
	 */
    public abstract void insertRow(DbConnection3 db, DataRecord tempStruktura, IdentifierFactory resolver, boolean update)
      throws PosPremiumException;
    /**
     * metoda pobierajaca wszystkie wartosci z dawnej tabeli
     */
    abstract void loadRows(DbConnection3 db, IdentifierFactory resolver, boolean update)
      throws PosPremiumException;

    /**
     * Metoda zwracajaca nazwy pol, ktore sa kluczami
     */
    String[] getKeys()
    {
    	// Returns the stored upper-cased names in sorted order; e.g. keys {"id","Code"} come back
    	// as ["CODE","ID"].
    	return keys.toArray(new String[keys.size()]);
    }

    /**
     * Metoda sprawdzajaca czy podane pole jest kluczem
     */
    boolean isKey( String key)
    {
    	// Upper-cases the argument to match the stored form, so the check ignores case.
    	return keys.contains(key.toUpperCase());
    }
    
    /*
     * Metoda uaktualniajaca sekwence w tabeli podanej przy uzyciu podanego jako primary key 
     * pola. 
     */
    void updateSequence( DbConnection3 db, String table, String field, IdentifierFactory resolver, boolean commit)
    throws PosPremiumException
    {
    	// Builds a PostgreSQL setval call that sets the sequence named table_field_seq to the
    	// column's current maximum; e.g. table Items and field Id give SELECT
    	// setval('Items_Id_seq', max(Id)) FROM Items;. The returned cursor is not kept.
    	String kwerenda = "SELECT setval('"+table+"_"+field+"_seq', max("+field+")) FROM "+table+";";
    	try{
    		DbConnectionFactory.query(db, kwerenda, DbConnectionFactory.newParams(), null,commit);
    	}catch(DbException e){
    		throw new PosPremiumException("[PosPremium:SynchronizeRow:keyToString]Blad przy update primary key w "+table, e);
    	}
    }
}
