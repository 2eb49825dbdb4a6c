package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import pl.com.galnolix.pos72db.RecordChangeSet;
import pl.com.galnolix.pos72db.SyncLogger;
import unnamed.RecipeTemplateList;
import unnamed.AppContext2;
import unnamed.RecipeProduct;
import unnamed.RecipeIngredient;
import unnamed.DatabaseException;
import unnamed.ConfigException;
import unnamed.ProductLookupException;
import unnamed.StorageException;
import unnamed.ProcessException2;
import unnamed.MissingProductException;
import unnamed.DbException;
import unnamed.DbCommitException;
import unnamed.DbConnection3;
import unnamed.QueryParam2;
import unnamed.QueryParam2;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.DbConnectionFactory;
import unnamed.NamedQueryParams;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.QueryOptions;
import unnamed.DataRecord;
import unnamed.ValueType;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.IdentifierFactories;
import unnamed.DatePeriod;
import unnamed.Amount;
import unnamed.AmountFactory;

/**
 * DAO wzorców receptur i wzorców przesunięć towarów przecenionych. Odpowiada za zapis z
 * bufora do bazy, odczyt zmian z bazy oraz odczyt wzorca receptury na
 * asortyment.
 */
public class RecipeIngredientDao {

	/**
	 * Odczytaj wzorce receptur dla towaru podanego w parametrze.
	 * Wzorzec przechowuje się w tabeli Ingredient. Wszystkie pozycje receptury istnieją kiedy packetid=productid towaru, dla którego chcemy odczytać wzorzec.
	 *
	 * @param productRef
	 * @param session
	 * @return
	 * @throws DatabaseException
	 */
	public static ArrayList<RecipeTemplateList> loadIngredients(ProductRef2 productRef, DbConnection3 session) throws DatabaseException {

        try {
    		// [1] wykonaj zapytanie SQL aby odczytać rekordy
    		RecordCursor cursor = queryIngredients(productRef, session, false);

    		// [2] zmapuj wiersze SQL do listy składników receptury
    		ArrayList<RecipeTemplateList> recipeTemplateList = new ArrayList<RecipeTemplateList>();

            // [3] wyodrębnij atrybuty z zestawu rekordów i zbuduj tablicę wzorców
   			if (cursor.next()) {
   	            // [4] uzyskaj rekord
   	            DataRecord record = cursor.getRecord();

   	            // [5] uzyskaj tablicę wzorców składników
   	            RecordList ingredientItems = record.getList("IngredientItems");
   	            for (int j=0; j < ingredientItems.size(); ++j ) {
   	            	// [6] uzyskaj wzorzec
   	 	            DataRecord ingredient = (DataRecord)ingredientItems.get(j);
   	 	            ProductRef2 productRef2 =ingredient.getRef("IngredientId");
   	 	            Amount qnt = AmountFactory.of(ingredient.getDecimal("Quantity"));
   	 	            // [7] zmapuj atrybuty
   	 	            RecipeProduct product = new RecipeProduct(AppContext2.lookup(productRef2));
   	 	            recipeTemplateList.add(new RecipeIngredient(qnt, product));
   	            }
    		}

            // [8] fertig
    		cursor.close();
    		return recipeTemplateList;

        } catch (DbException e) {
			e.printStackTrace();
			throw new DatabaseException("Odczyt SQL jednego wzorca receptury z bazy pos 7.3 ",e);
		} catch (RecordException e) {
			e.printStackTrace();
			throw new DatabaseException("Odczyt SQL jednego wzorca receptury z bazy pos 7.2 ",e);
		} catch (StorageException e) {
			e.printStackTrace();
			throw new DatabaseException("Odczyt SQL jednego wzorca receptury z bazy pos 7.2 ",e);
		} catch (ProductLookupException e) {
			e.printStackTrace();
			throw new DatabaseException("Odczyt SQL jednego wzorca receptury z bazy pos 7.2 ",e);
		}


	}


	/**
	 * Wykonaj zapytanie SQL aby odczytać rekordy z bazy
	 *
	 * @param productRef - id towaru dla którego szukamy receptury
	 * @param session parametry połączenia do bazy
	 * @param xDisconnectOnExit nieużywany; połączenie pozostaje otwarte
	 * @return obiekt wynikowy z bazy
	 * @throws DbException
	 */
	public static RecordCursor queryIngredients(ProductRef2 productRef, DbConnection3 session, boolean xDisconnectOnExit) throws DbException {
        // [1] zbuduj zapytanie aby wybrać rekordy z bazy
		StringBuilder sql = new StringBuilder("");

		sql.append("SELECT ");
		sql.append("Ingredient.PacketId AS PacketId, ");
		sql.append("Ingredient.IngredientId AS IngredientId, ");
		sql.append("Ingredient.Quantity AS Quantity ");
		sql.append("FROM Ingredient ");
		// Lines with IsAuto = 0 are left out and NULL is included like 1. ingredientQuery and
		// receiptRecipeQuery have no IsAuto filter.
		sql.append("WHERE Ingredient.PacketId = :PacketId AND Ingredient.Type = :Type And (IsAuto IS NULL OR IsAuto = 1) ");

		// [2] przygotuj parametry filtru
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();

        params.add(NamedQueryParams.param("PacketId", PremiumRegistry.getDialect().getIntValue(productRef)));
        // Type 1 selects recipe lines; Type 2 rows hold transfer patterns.
        params.add(NamedQueryParams.param("Type", 1));

        // [3] wykonaj zapytanie SQL celem odczytania wyników
        return NamedQueryParams.query(
				session,
				sql.toString(),
				params,
				new RecipeLineMapper(),
				false
		);
	}


	/**
	 * Wykonaj zapytanie SQL aby odczytać wzorce receptur dla paragonu
	 *
	 * @param xDisconnectOnExit. Jeśli <i>true</i> to zamknij połączenie w blokach finally.
	 * @return obiekt wynikowy z bazy
	 * @throws DatabaseException
	 */
	public static RecordCursor queryReceiptRecipes(DbConnection3 session, boolean xDisconnectOnExit) throws DatabaseException   {

		// [3] ustaw parametry zapytania
		ArrayList<QueryParam2> params;

		try {
			params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dType", 1));

			// [4] wykonaj zapytanie SQL i cyklicznie odczytuj wyniki
			return NamedQueryParams.query(
					session,
					receiptRecipeQuery(),
					params,
					new ShiftMapper(),
					xDisconnectOnExit
			);

		} catch (DbException e) {
			throw new DatabaseException("Odczyt SQL wzorców receptur z bazy pos 7.2 dla paragonu ", e);
		}
	}


	/**
	 * Wykonaj zapytanie SQL aby odczytać rekordy z bazy
	 *
	 * @param xTransferOutcomeId - id towaru rozchodowywanego wyszukiwanego wzorca; null - wszystkie wzorce
	 * @param xDisconnectOnExit. Jeśli <i>true</i> to zamknij połączenie w blokach finally.
	 * @return obiekt wynikowy z bazy
	 * @throws DatabaseException
	 */
	public static RecordCursor queryTransferPatterns(ProductRef2 xTransferOutcomeId, DbConnection3 session, boolean xDisconnectOnExit) throws DatabaseException {

		try {
   		    // [3] ustaw parametry zapytania
			IdentifierFactory mapper = PremiumRegistry.getDialect();
			ArrayList<QueryParam2> params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("dType", 2));
			// The parameter is bound only when the id is given, and transferOutcomeQuery adds the
			// matching condition under the same null check, so both must change together.
			if(xTransferOutcomeId != null) {
				params.add(NamedQueryParams.param("dProductOutcomeId", mapper.getIntValue(xTransferOutcomeId)));
			}

			// [4] wykonaj zapytanie SQL i cyklicznie odczytuj wyniki
			return NamedQueryParams.query(
					session,
					transferOutcomeQuery(xTransferOutcomeId),
					params,
					new TransferOutcomeMapper(mapper),
					xDisconnectOnExit
			);

		} catch (DbException e) {
			throw new DatabaseException("Odczyt SQL wzorców przesunięć z bazy pos 7.2 ", e);
		} catch (RecordException e) {
			throw new DatabaseException("Odczyt SQL wzorców przesunięć z bazy pos 7.2 ", e);
		}
	}


	/**
	 * Zapisz do bazy wzorzec receptury z bufora
	 *
	 * @param xIngredientItem. Rekord zawierający listę pozycji wzorca dla danego asortymentu
	 * @param xProductMap. Mapa indeksowana extId towaru, val = RecordChangeSet
	 * @param logger
	 * @param commitDocket
	 * @param session
	 * @param xDisconnectOnExit. Jeśli <i>true</i> to zamknij połączenie w blokach finally.
	 */
    public static void saveRecipe(DataRecord xIngredientItem,
    							  HashMap<String, RecordChangeSet> xProductMap,
    							  SyncLogger   logger,
    							  Set<Integer> commitDocket,
    							  DbConnection3 session, boolean xDisconnectOnExit) throws ProcessException2, MissingProductException {

        try {
        	// [1] true, jeśli rekord ma pole isActive ustawione na false
        	boolean isActive = xIngredientItem.hasField("isActive");
        	isActive = isActive && !xIngredientItem.getBoolean("isActive");

        	// This branch runs only when the record carries isActive and it is false; a record
        	// without the field goes to the save branch.
        	if(isActive) {
            	// [2] uzyskaj id produktu pośredniego z bufora towarów
            	int productId = resolveProductId(xIngredientItem.getInteger("PacketExtId"), xProductMap);

   				// [3] skasuj w bazie wzorzec receptury nieaktywnego towaru
                beginTransaction(session);

    			// The product is touched inside the same transaction as the delete, so the
    			// LastUpdate change and the removed lines take effect together.
    			touchProduct(productId, session);
    			deleteIngredients(productId, 1, session, false);

    			commitTransaction(session);

        	} else {
            	// [4] uzyskaj id produktu pośredniego z bufora towarów
            	int productId = resolveProductId(xIngredientItem.getInteger("PacketExtId"), xProductMap);

    			// [5] zapamiętaj id pakietu otrzymanego z silnika wymiany
    			commitDocket.add(productId);

    			// [6] odczytaj podpozycje wzorca z pakietu
    			RecordList ingredientList = xIngredientItem.getList("IngredientItems");

    			// [7] lista rekordów do zapisu
                DataList recipeItemList = new DataList(ValueType.STRUCT);

                // [8] zaindeksuj przysłany wzorzec receptury oraz zbuduj listę rekordów do zapisu
                HashMap<Integer, RecipeLine> prevRecipe = new HashMap<Integer, RecipeLine>();
    			for (int i = 0; i < ingredientList.size(); ++i) {
    				// [9] utwórz rekord wzorca z pojedynczej pozycji receptury
    				DataRecord IngredientRecord = (DataRecord) ingredientList.get(i);

    				// [10] zmień externalId -> internalId dla asortymentu wzorca
    				int ingredientId = resolveProductId(IngredientRecord.getInteger("IngredientExtId"), xProductMap);
    				Amount quantity = AmountFactory.of(IngredientRecord.getDecimal("Quantity"));
    	    		// IsAuto is read from the packet record, not from the line, so every line of
    	    		// one recipe gets the same value; isRecipeChanged also keeps a single stored
    	    		// value per recipe.
    	    		Integer isAuto = xIngredientItem.getInteger("IsAuto");

    				// [11] zbuduj rekord pozycji wzorca
    				DataMap recipeItem = new DataMap();
    				recipeItem.put("PacketId", productId);
    				recipeItem.put("IngredientId", ingredientId);
    				recipeItem.put("Type", 1);               // Recipe
    				recipeItem.put("Quantity", quantity.toBigDecimal());
    				recipeItem.put("Value", IngredientRecord.getDecimal("value"));
    				recipeItem.put("name", xIngredientItem.getString("IngredientName"));
    				recipeItem.put("isAuto", isAuto);
    	            recipeItemList.add(recipeItem);

    				// [12] aktualizuj bieżący wzorzec
    				prevRecipe.put(ingredientId, new RecipeLine(quantity, isAuto));
    			}

    			// [13] skoro wynikowy wzorzec nie jest pusty to zapisz go
                if (recipeItemList.size() > 0) {
                	// [14] sprawdź czy wzorzec w bazie różni się od przysłanego
                	boolean recipeChanged = isRecipeChanged(productId, prevRecipe, logger, session);

                	if(recipeChanged) {
                		// [15] rozpocznij transakcję
                        beginTransaction(session);

                		// [16] skasuj w bazie wcześniej zapisany wzorzec receptury
                		deleteIngredients(productId, 1, session, false);

                		// [17] wstaw przesłany wzorzec receptury
                		for (int i = 0; i < recipeItemList.size(); ++i) {
                			// [18] wartość parametrów dla rekordu wstawki SQL
                        	DataRecord recipeItem = (DataRecord) recipeItemList.get(i);
                        	ArrayList<QueryParam2> params = ingredientParams(recipeItem);
                        	NamedQueryParams.execute(session, insertQuery(), params, "", false);
                		}

                		// [19] oznacz zmianę towaru
                	    touchProduct(productId, session);
                        commitTransaction(session);
                	}
                 }
        	}
		} catch (ConfigException e) {
            rollbackTransaction(session);
		} catch (RecordException e) {
            rollbackTransaction(session);
            throw new ProcessException2("Zapis wzorca receptury: ", e);
		} catch (DbException e) {
			e.printStackTrace();
            rollbackTransaction(session);
            throw new ProcessException2("Zapis wzorca receptury: ", e);
		} finally {
			// [20] uwolnij połączenie SQL
			if (xDisconnectOnExit) {
				session.disconnect();
			}
		}
	}


	/**
	 * Skasuj wzorce receptur pasujące do identyfikatora packetId towaru pośredniego przekazanego w parametrze packetId
	 *
	 * @param packetId
	 * @param xRecipeType
	 * @param xConn
	 * @param xDisconnectOnExit
	 * @throws DbException
	 */
	public static void deleteIngredients(int packetId, int xRecipeType, DbConnection3 xConn, boolean xDisconnectOnExit) throws DbException {
		// Only rows of the given Type are deleted, so recipe and transfer rows sharing a PacketId
		// do not affect each other.
		try {
			// [1] utwórz mapy parametrów dla poleceń SQL
			ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
			params.add(NamedQueryParams.param("PacketId", packetId));
			params.add(NamedQueryParams.param("Type", xRecipeType));

			// [2] wykonaj polecenie usunięcia
			NamedQueryParams.execute(xConn, deleteByPacketQuery(), params, "", false);

		} finally {
			// [3] uwolnij połączenie SQL
			if (xDisconnectOnExit) {
				xConn.disconnect();
			}
		}
	}


	/**
	 * Zlicz zmodyfikowane całe receptury
	 *
	 * @param xConn
	 * @param xCreatedOn
	 * @param xDisconnectOnExit
	 * @return
	 * @throws DatabaseException
	 */
	static int countUpdatedIngredients(DbConnection3 xConn, DatePeriod xCreatedOn, boolean xDisconnectOnExit) throws DatabaseException {
    	String methodContext = xConn.getDescription();
    	int counter = 0;
		try {
			// [1] zapytaj o ilość zmian
			counter = DbConnectionFactory.querySingle(
					xConn,
					countUpdatedQuery(),
					DbConnectionFactory.dateParams(xCreatedOn),
					DbConnectionFactory.columnMapping("Count","Ile"),
					"",
					xDisconnectOnExit
			).getInteger("Count").intValue();

			// [2] fertig
			return counter;

		} catch (RecordException e) {
			throw new DatabaseException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + methodContext + "Wystąpił błąd przy odczycie ilości klientów bazie");

		} catch (DbException e) {
			throw new DatabaseException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + methodContext + "Wystąpił błąd przy odczycie ilości klientów bazie");
		}
	}


	/**
	 * Zlicz wszystkie pozycje receptur
	 *
	 * @param xConn
	 * @param xCreatedOn nieużywany
	 * @param xDisconnectOnExit
	 * @return
	 * @throws DatabaseException
	 */
	static int countIngredients(DbConnection3 xConn, DatePeriod xCreatedOn, boolean xDisconnectOnExit) throws DatabaseException {
    	String methodContext = xConn.getDescription();
		try {
			return DbConnectionFactory.querySingle(
					xConn,
					countQuery(),
					new ArrayList<QueryParam2>(),
					DbConnectionFactory.columnMapping("Count","Ile"),
					"",
					xDisconnectOnExit
			).getInteger("Count");

		} catch (RecordException e) {
			throw new DatabaseException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + methodContext + "Wystąpił błąd przy odczycie ilości klientów bazie");

		} catch (DbException e) {
			throw new DatabaseException("[TSqlDbFactoryCustomer:customerCountSinceLastUpdate]" + methodContext + "Wystąpił błąd przy odczycie ilości klientów bazie");
		}
	}


	/**
	 * Odczytaj zmodyfikowane receptury dla aktualizowanych asortymentów
	 *
	 * @param xConn
	 * @param xCreatedOn
	 * @param xMapper
	 * @param xDisconnectOnExit
	 * @return
	 * @throws DatabaseException
	 */
	static RecordCursor queryUpdatedIngredients(DbConnection3 xConn, DatePeriod xCreatedOn, IdentifierFactory xMapper, boolean xDisconnectOnExit) throws DatabaseException {
		try {
			return DbConnectionFactory.query(
					xConn,
					updatedIngredientsQuery(),
					DbConnectionFactory.dateParams(xCreatedOn),
					new ProductUpdateMapper(xMapper),
					xDisconnectOnExit
			);
		} catch (DbException e) {
			throw new DatabaseException(e.getMessage(), e);
		}
	}


	/**
	 * Zapisz zmiany w pojedynczej pozycji receptury pochodzącej z silnika wymiany.
	 * Jeśli rekord zawiera pole DeleteSynchronizedIngredient, usuń wszystkie wzorce receptur.
	 *
	 * @param xData
	 * @param xConn
	 * @param xDisconnectOnExit
	 * @param xMapper
	 * @return przekazany rekord
	 * @throws DatabaseException
	 * @throws ConfigException
	 */
	static DataRecord saveSynchronizedIngredient(DataRecord xData, DbConnection3 xConn, boolean xDisconnectOnExit, IdentifierFactory xMapper) throws DatabaseException, ConfigException {
		// The transaction is started before the try, so a ConfigException from here leaves the
		// method with no rollback and no disconnect.
		beginTransaction(xConn);

    	try {

			// Only the presence of the field matters, not its value. It removes every type-1 row
			// for all products.
			if (xData.hasField("DeleteSynchronizedIngredient")) {
				// [1] ustaw parametry SQL
				ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
				params.add(NamedQueryParams.param("Type", 1));

				// [2] wykonaj usunięcie wszystkich wzorców receptur
				NamedQueryParams.execute(xConn, deleteAllQuery(), params, "", false);
    		} else {
    		    // [3] ustaw parametry SQL
    			ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
    			params.add(NamedQueryParams.param("PacketId", xMapper.getIntValue(xData.getRef("PacketId"))));
    			params.add(NamedQueryParams.param("IngredientId", xMapper.getIntValue(xData.getRef("IngredientId"))));
    			// Type comes from the record, so this path may write rows of any type, while the
    			// delete-all branch covers type 1 only.
    			params.add(NamedQueryParams.param("Type", xData.getInteger("Type")));

				// [4] wykonaj usunięcie wzorca receptury
				NamedQueryParams.execute(xConn, deleteIngredientQuery(), params, "", false);

				// [5] ustaw parametry SQL
				params = new ArrayList<QueryParam2>();
    			params.add(NamedQueryParams.param("PacketId", xMapper.getIntValue(xData.getRef("PacketId"))));
    			params.add(NamedQueryParams.param("IngredientId", xMapper.getIntValue(xData.getRef("IngredientId"))));
    			params.add(NamedQueryParams.param("Type", xData.getInteger("Type")));
    			params.add(NamedQueryParams.param("Quantity", xData.getDecimal("Quantity")));
    			params.add(NamedQueryParams.param("Value", xData.getDecimal("Value")));
    			params.add(NamedQueryParams.param("Name", xData.getString("Name")));
    			params.add(NamedQueryParams.param("IsAuto", xData.getInteger("IsAuto")));
    			params.add(NamedQueryParams.param("Param1", xData.getInteger("Param1")));

    			// [6] wykonaj utworzenie nowego wzorca receptury
				NamedQueryParams.execute(xConn, insertWithParam1Query(), params, "", false);
    		}

			// [7] approve
			commitTransaction(xConn);

		} catch (RecordException e) {
			rollbackTransaction(xConn);
			throw new DatabaseException(e.getMessage(), e);

		} catch (DbException e) {
			rollbackTransaction(xConn);
			throw new DatabaseException(e.getMessage(), e);

		} finally {
			if (xDisconnectOnExit) {
				xConn.disconnect();
			}
		}
		// The record is returned as received.
		return xData;
	}


	/**
	 * Skasuj z bazy pos wzorce receptur, których identyfikatory nie zostały przysłane z silnika wymiany
	 *
	 * @param xRecordsKeys. id wzorca otrzymane z silnika wymiany
	 * @param xLogger
	 * @param xConn
	 * @param xDisconnectOnExit
	 * @throws ProcessException2
	 */
	public static int deleteRecipesExcept(Set<Integer> xRecordsKeys, SyncLogger xLogger,
			DbConnection3 xConn, boolean xDisconnectOnExit) throws ProcessException2 {
		int deletedCounter = 0;
		boolean inTransaction = false;
		Set<Integer> localRecipeKeys = new HashSet<Integer>();

		try {
			// [1] odczytaj listę wszystkich asortymentów dla których istnieją receptury w bazie pos 7
			String sql = "select distinct PacketId from Ingredient where Type = :type";
			Integer type = 1;
			RecordCursor recordCursor = NamedQueryParams.query(
					xConn,
					sql,
					NamedQueryParams.singleParams("type", type),
					(QueryOptions)null,
					false
			);

			// [2] Odczytane zestawy rekordów dodaj do listy
			while (recordCursor.next()) {
				DataRecord localDataRecord = recordCursor.getRecord();
				int packedId = RecordUtils.toInt(localDataRecord.getValue("PacketId"));
				localRecipeKeys.add(packedId);
			}
			// The cursor is closed before the transaction starts, so reading and writing do not
			// overlap on the connection.
			recordCursor.close();

			// [2] usuń z listy wzorce otrzymane z silnika wymiany
			localRecipeKeys.removeAll(xRecordsKeys);

			// [3] jeśli brak wzorców do usunięcia to zakończ
			if (localRecipeKeys.size() == 0) {
				return 0;
			}

			// [3] rozpocznij transację
			beginTransaction(xConn);
			inTransaction = true;

	        // [4] oznacz zmianę towaru i usuń jego wzorzec receptury
	        for (int productId: localRecipeKeys) {
	        	touchProduct(productId, xConn);
	        	deleteIngredients(productId, type, xConn, false);
				xLogger.info("Kasowanie wzorca receptury dla productId = " + productId);
	        }

			// [7] zakomituj transację
	        commitTransaction(xConn);
	        inTransaction = false;

		} catch (Throwable e) {
            // Rollback runs only if the transaction was started; a failure while reading just
            // wraps the error.
            if (inTransaction) {
            	rollbackTransaction(xConn);
            }
            throw new ProcessException2("Kasowanie wzorców receptury: ", e);

		} finally {
			// [8] uwolnij połączenie SQL
			if (xDisconnectOnExit) {
				xConn.disconnect();
			}
		}
		return deletedCounter;
	}



	/**
	 * Skasuj wszystkie wzorce przesunięć z bazy lokalnej
	 *
	 * @param xLogger
	 * @param xConn
	 * @param xDisconnectOnExit
	 * @return liczba usuniętych wzorców
	 * @throws ProcessException2
	 */
	public static int deleteTransferPatterns(SyncLogger  xLogger,
			DbConnection3 xConn, boolean xDisconnectOnExit) throws ProcessException2 {
		boolean inTransaction = false;
		int deletedCounter = 0;
		try {
			// [1] declares
			IdentifierFactory mapper = IdentifierFactories.create();
			ArrayList<TransferPattern> localPatterns = readTransferPatterns(xConn, mapper);

			// [2] jeśli brak wzorców to zakończ
			if (localPatterns.size() == 0) {
				return 0;
			}

			// [3] rozpocznij transację
			beginTransaction(xConn);
			inTransaction = true;

			// [4] usuń wszystkie wzorce przesunięć
			for (TransferPattern trp : localPatterns) {
				// In type-2 rows PacketId holds the income product and IngredientId the outcome
				// product. That pair plus Type 2 is the key for deleteOneQuery.
				int income = mapper.getIntValue(trp.income.productRef);
				int outcome = mapper.getIntValue(trp.outcome.productRef);
				xLogger.warning("Kasowanie wzorca przesunięć towarów o identyfikatorze wewnętrznym = [" + income + ";" + outcome + "]. Wzorzec z bazy lokalnej zostanie usunięty. ");

				ArrayList<QueryParam2> params = transferKeyParams(trp, income, outcome);
				NamedQueryParams.execute(
						xConn,
						deleteOneQuery(),
						params,
						"",
						false
				);
				// One executed delete is counted per pattern read.
				++deletedCounter;

			}
			// [5] zakomituj transację
	        commitTransaction(xConn);
	        inTransaction = false;

		} catch (Throwable e) {
            if (inTransaction) {
            	rollbackTransaction(xConn);
            }
            throw new ProcessException2("Kasowanie wzorców receptury: ", e);

		} finally {
			// [6] uwolnij połączenie SQL
			if (xDisconnectOnExit) {
				xConn.disconnect();
			}
		}
		return deletedCounter;
	}



	/**
	 * Synchronizuj bazę PosPremium do zestawu wzorców przesunięć towarów przecenionych
	 *
	 * @param xConn
	 * @param xTransferPatterns
	 * @param xAssortmentIndex
	 * @param xLogger
	 * @param xDisconnectOnExit
	 */
	public static void syncTransferPatterns(DbConnection3 xConn,
			ArrayList<DataRecord> xTransferPatterns, HashMap<String,RecordChangeSet> xAssortmentIndex,  SyncLogger  xLogger,
			boolean xDisconnectOnExit) {

		boolean inTransaction = false;

		ArrayList<TransferPattern> localPatterns;
		try {
			// [2] declares
			IdentifierFactory mapper = PremiumRegistry.getDialect();

			// [3] indeksuj i grupuj wzorce
			PatternIndex index = new PatternIndex();
			for (DataRecord record : xTransferPatterns) {
				index.add(record);
			}

			// [4] uaktualnij wewnętrzne identyfikatory towarów w indeksie
			for (PatternGroup pg : index.groups) {
		        for (TransferPattern tpn : pg.patterns) {
		        	Integer income = tpn.income.externalId;
		        	Integer outcome = tpn.outcome.externalId;

		        	// Lookup keys are external ids as decimal strings, the same form
		        	// resolveProductId builds with "" + extId. A side not found here keeps the
		        	// productRef it already had.
		        	if (xAssortmentIndex.containsKey(income.toString())) {
		        		tpn.income.productRef = xAssortmentIndex.get(income.toString()).getRecordId();
		        	}

					if (xAssortmentIndex.containsKey(outcome.toString())) {
						tpn.outcome.productRef = xAssortmentIndex.get(outcome.toString()).getRecordId();
					}
				}
			}

			// [5] stwórz listę wzorców do zarejestrowania w bazie lokalnej
			Set<String> keys = new HashSet<String>();
			ArrayList<TransferPattern> msPatterns = new ArrayList<TransferPattern>();

			for (PatternGroup pg : index.groups) {
				for (TransferPattern tpn : pg.patterns) {
					if (tpn.isResolved()) {
						// Keys are built from database ids, e.g. income 12 and outcome 34 give
						// "12:34", so two external groups that resolve to the same product pair
						// share one key.
						String key = patternKey(mapper, tpn.income.productRef, tpn.outcome.productRef);
						// externalId comes from the group, so all patterns of one group report the
						// same id in the log lines.
						tpn.externalId = String.valueOf(pg.externalId);

						// [6] pomiń powtórzony wzorzec o tym samym kluczu
						if(!keys.contains(key)) {
							keys.add(key);
							msPatterns.add(tpn);
						} else {
							xLogger.warning("Zapis wzorca przesunięcia o identyfikatorze zewnętrznym [" + pg.externalId + "] zostanie pominięty");
						}

					} else {
						if(tpn.income.isMissing() && tpn.outcome.isMissing()) {
							xLogger.warning("Zapis wzorca przesunięcia o identyfikatorze zewnętrznym [" + pg.externalId + " ] zostanie pominięty, w bazie lokalnej brak towaru przychodowego o identyfikatorze zewnętrznym [" +
									tpn.income.externalId + "], brak towaru rozchodowywanego o identyfikatorze wewnętrznym ["+ tpn.outcome.externalId + "] ");

						} else if(tpn.income.isMissing()) {
							xLogger.warning("Zapis wzorca przesunięcia o identyfikatorze zewnętrznym [" + pg.externalId + "] zostanie pominięty, w bazie lokalnej brak towaru przychodowego o identyfikatorze zewnętrznym  [" +
									tpn.income.externalId + "]");

						} else if (tpn.outcome.isMissing()) {
							xLogger.warning("Zapis wzorca przesunięcia o identyfikatorze zewnętrznym [" + pg.externalId + "] zostanie pominięty, w bazie lokalnej brak towaru rozchodowywanego o identyfikatorze zewnętrznym  [" +
									tpn.outcome.externalId + "]");
						}
					}
				}
			}

			// [7] Odczytaj z bazy danych wszystkie lokalne wzorce
			localPatterns = readTransferPatterns(xConn, mapper);

			// [8] podziel wzorce na nowe, zmienione i identyczne; pozostałe lokalne wzorce zostaną usunięte
			ArrayList<TransferPattern> inserting = new ArrayList<TransferPattern>();
			ArrayList<TransferPattern> updating = new ArrayList<TransferPattern>();
			ArrayList<TransferPattern> identical = new ArrayList<TransferPattern>();

            for (TransferPattern src : msPatterns) {
            	boolean identicalFound = false;
            	TransferPattern dst = null;

            	// [9] wyszukaj pasujący wzorzec w bazie danych
            	for (TransferPattern trp : localPatterns) {
            		// [10] porównaj klucz, a następnie wartości wzorca
            		if (src.compareKey(trp) == 0) {
            			if (src.compareValues(trp) == 0) {
            				identicalFound = true;
            			} else {
            				src.compareValues(trp);
            				identicalFound = false;
            			}
            			// dst points to the incoming pattern, not the local one, so the UPDATE at
            			// [15] writes the values received from the exchange engine.
            			dst = src;
                    	// Removing from localPatterns inside the for-each only works because break
                    	// follows at once; going on with the loop after remove would throw
                    	// ConcurrentModificationException. Whatever stays in localPatterns after
                    	// this loop is exactly the set deleted at [16].
                    	localPatterns.remove(trp);
            			break;
            		}
				}

            	// [11] wzorzec identyczny z lokalnym
            	if (identicalFound == true) {
    				identical.add(src);

            	// [12] wzorzec istnieje w bazie - aktualizuj, w przeciwnym razie wstaw nowy
            	} else if (dst != null) {
            		updating.add(dst);
            	} else {
    		  		inserting.add(src);
            	}
            }

			// [13] Rozpocznij transakcję
			beginTransaction(xConn);
			inTransaction = true;

			// [14] enumerate inserting patterns
            for (TransferPattern trp : inserting) {
				int income = mapper.getIntValue(trp.income.productRef);
				int outcome = mapper.getIntValue(trp.outcome.productRef);

				xLogger.info("Zapis nowego wzorca przesunięcia towarów przecenionych - identyfikator wewnętrzny = [" + income + ";" + outcome + "], identyfikator zewnętrzny [" + trp.externalId + "]");

				ArrayList<QueryParam2> params = transferParams(trp, income, outcome);
				NamedQueryParams.execute(
						xConn,
						insertQuery(),
						params,
						"",
						false
				);
			}

			// [15] enumerate updating patterns
            for (TransferPattern trp : updating) {
				int income = mapper.getIntValue(trp.income.productRef);
				int outcome = mapper.getIntValue(trp.outcome.productRef);

				xLogger.info("Aktualizacja wzorca przesunięcia towarów przecenionych - identyfikator wewnętrzny = [" + income + ";" + outcome + "], identyfikator zewnętrzny [" + trp.externalId + "]");

    			ArrayList<QueryParam2> params = transferParams(trp, income, outcome);
    			NamedQueryParams.execute(
    					xConn,
    					updateQuery(),
    					params,
    					"",
    					false
    					);
			}

			// [16] enumerate patterns to delete
			for (TransferPattern trp : localPatterns) {
				int income = mapper.getIntValue(trp.income.productRef);
				int outcome = mapper.getIntValue(trp.outcome.productRef);
				xLogger.info("W bazie zewnętrznej nie istnieje wzorzec przesunięcia towaru przecenionych, powiązany z wzorcem w bazie lokalnej o identyfikatorze wewnętrznym = ["
						+ income + ";" + outcome + "]. Wzorzec z bazy lokalnej zostanie usunięty. ");

				ArrayList<QueryParam2> params = transferKeyParams(trp, income, outcome);
				NamedQueryParams.execute(
						xConn,
						deleteOneQuery(),
						params,
						"",
						false
				);
			}

	        // [17] zakomituj transację
	        commitTransaction(xConn);
	        inTransaction = false;

		} catch (Exception e) {
            if (inTransaction) {
            	rollbackTransaction(xConn);
            }
            e.printStackTrace();
			return;

		} finally {
			// [18] uwolnij połączenie SQL
			if (xDisconnectOnExit) {
				xConn.disconnect();
			}
		}
	}


	// ------------ Private methods ------------

	/**
	 * Przygotuj pełny zestaw parametrów do polecenia SQL dla rekordu wzorca
	 *
	 * @param xPattern
	 * @param xProductIncome
	 * @param xProductOutcome
	 * @return
	 */
	private static ArrayList<QueryParam2> transferParams(TransferPattern xPattern, int xProductIncome, int xProductOutcome) {
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(NamedQueryParams.param("PacketId", xProductIncome));
		params.add(NamedQueryParams.param("IngredientId", xProductOutcome));
		params.add(NamedQueryParams.param("Type", 2));
		// Quantity and Value come from the income side only, and IsAuto is always 0 for transfer
		// rows.
		params.add(NamedQueryParams.param("Quantity", xPattern.income.quantity.toBigDecimal()));
		params.add(NamedQueryParams.param("Value", xPattern.income.value.toBigDecimal()));
		params.add(NamedQueryParams.param("Name", xPattern.name));
		params.add(NamedQueryParams.param("IsAuto", 0));
		return params;
	}


    /**
     * Przygotuj parametry klucza do polecenia SQL dla rekordu wzorca
	 *
	 * @param xPattern
	 * @param xProductIncome
	 * @param xProductOutcome
	 * @return
	 */
	private static ArrayList<QueryParam2> transferKeyParams(TransferPattern xPattern, int xProductIncome, int xProductOutcome) {
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		params.add(NamedQueryParams.param("PacketId", xProductIncome));
		params.add(NamedQueryParams.param("IngredientId", xProductOutcome));
		params.add(NamedQueryParams.param("Type", 2));
		return params;
	}


	/**
	 * Odczytaj z bazy danych wszystkie lokalne wzorce przesunięć
	 *
	 * @param xConn bazy danych
	 * @param xMapper identyfikatorów
	 * @return lista wzorców przesunięć znajdujących się w bazie operacyjnej
	 * @throws DbException
	 */
	private static ArrayList<TransferPattern> readTransferPatterns(DbConnection3 xConn, IdentifierFactory xMapper) throws DbException {
		RecordCursor cursor = NamedQueryParams.query(
				xConn,
				transferSelectQuery(),
				NamedQueryParams.newParams(),
				new TransferPatternMapper(xMapper),
				false
		);

		ArrayList<TransferPattern> out = new ArrayList<TransferPattern>();
		while(cursor.next()) {
			DataRecord trp = cursor.getRecord();
			TransferPattern p = new TransferPattern();

			p.name = trp.getString("name");
			p.income = new PatternSide(trp.getRef("packetId"));
			p.income.value = AmountFactory.of(trp.getDecimal("value"));
			p.income.quantity = AmountFactory.of(trp.getDecimal("quantity"));

			p.outcome = new PatternSide(trp.getRef("ingredientid"));

			out.add(p);
		}

		if (cursor != null) {
			cursor.close();
		}
		return out;
	}


	/**
	 * @param xMapper identyfikatorów
	 * @param xIncome identyfikator towaru przychodowanego we wzorcu
	 * @param xOutcome identyfikator towaru rozchodowywanego we wzorcu
	 */
	private static String patternKey(IdentifierFactory xMapper, ProductRef2 xIncome, ProductRef2 xOutcome) {
		return String.valueOf(xMapper.getIntValue(xIncome)) + ":" + String.valueOf(xMapper.getIntValue(xOutcome));
	}


	/**
	 * Ustal czy zmienił się wzorzec receptury
	 *
	 * @param productId
	 * @param prevRecipe
	 * @param logger
	 * @param conn
	 * @return
	 * @throws DbException
	 */
	private static boolean isRecipeChanged(int productId, HashMap<Integer, RecipeLine> prevRecipe, SyncLogger logger, DbConnection3 conn) throws DbException {
		// [1] dla pojedynczego packetId odczytaj pozycje receptury
		ArrayList<QueryParam2> params = NamedQueryParams.newParams();
		// packetid1 matches the single placeholder produced by packetWhereClause(1) in
		// ingredientQuery, and type matches typeFilter.
		params.add(NamedQueryParams.param("packetid1", productId));
		params.add(NamedQueryParams.param("type", 1));

		RecordCursor cursor = NamedQueryParams.query(
				conn,
				ingredientQuery(),
				params,
				new IngredientCheckMapper(),
				false
		);

		// [2] Zapisz wyniki do mapy
		boolean IsAutoNull = false;
		int received = 0;
		HashMap<Integer, Amount> currRecipe = new HashMap<Integer, Amount>();
		Integer receivedIsAuto = 0;
		while(cursor.next()) {
  		   	DataRecord dataRecord = cursor.getRecord();
  		   	RecordList recordList = dataRecord.getList("IngredientItems");
            for (int i = 0; i < recordList.size(); i++) {
    		   	DataRecord trp = (DataRecord)recordList.get(i);

    		   	// Duplicate stored ingredient ids collapse to the last one read.
    		   	currRecipe.put(trp.getInteger("ingredientid"), AmountFactory.of(trp.getDecimal("quantity")));
    		   	// IsAutoNull becomes true if any stored line has NULL, and receivedIsAuto keeps
    		   	// the last non-null value read, so mixed stored values are judged by the last one.
    		   	if(trp.getInteger("isAuto") == null) {
    		   		IsAutoNull = true;
    		   	} else {
    		   		receivedIsAuto = trp.getInteger("IsAuto");
    		   	}
            }
			++received;
		}
		cursor.close();

		// [3] porównaj zestawy, najpierw porównaj liczbę pozycji
		if (received != 1) {
			logger.warning("W bazie pos nie ma wzorca receptury o productid = " + productId + ". Wydaję polecenie zapisu wzorca.");
			return true;
		}else if (prevRecipe.size() != currRecipe.size()) {
			logger.warning("W bazie pos wzorzec receptury o productid = " + productId + " jest inny niż przysłany z silnika wymiany . Wydaję polecenie  update wzorca.");
			return true;
		}

		for (Map.Entry<Integer, RecipeLine> e : prevRecipe.entrySet()) {
			Amount data = currRecipe.get(e.getKey());

			// [4] dla wszystkich asortymentów we wzorcu porównaj ilość
			if (data == null || data.compareTo(e.getValue().quantity) != 0) {
				logger.warning("W bazie pos wzorzec receptury o productid = " + productId + " jest inny niż przysłany z silnika wymiany . Wydaję polecenie  update wzorca.");
				return true;
			}else{
    			// [5] dla wszystkich asortymentów we wzorcu sprawdz isAuto
				if(IsAutoNull && e.getValue().isAuto != null) {
					logger.warning("W bazie pos wzorzec receptury o productid = " + productId + " ma wartość null w polu isAuto . Wydaję polecenie update wzorca.");
					return true;
				} else if(!IsAutoNull && e.getValue().isAuto != null) {
					if(!receivedIsAuto.equals(e.getValue().isAuto)){
						logger.warning("W bazie pos wzorzec receptury o productid = " + productId + " ma inna wartosc w polu isAuto . Wydaję polecenie update wzorca.");
						return true;
					}
				}
			}
		}

		logger.info("W bazie pos wzorzec receptury o productid = " + productId + " jest taki sam jak przysłany z silnika wymiany. Brak zadania do wykonania.");
		return false;
	}


	/**
	 * Ustaw datę ostatniej zmiany towaru na bieżącą
	 *
	 * @param productId
	 * @param conn
	 * @throws DbException
	 */
	private static void touchProduct(int productId,DbConnection3 conn) throws DbException {
    	// [1] ustaw parametry SQL
		ArrayList<QueryParam2> params = NamedQueryParams.newParams();
    	params.add(NamedQueryParams.param("id", productId));

		// [2] wykonaj polecenie
    	NamedQueryParams.execute(
    			conn,
    			"Update product set lastupdate = getdate() where productid = :id",
    			params,
    			"",
    			false
    	);
	}


	/**
	 * Wyciągnij id towaru z mapy rekordów
	 *
	 * @param extId
	 * @param xProductMap potencjalna lista rekordów zawierająca towar o polu extId = xExtId
	 * @return id pasującego towaru
	 * @throws MissingProductException
	 */
	private static int resolveProductId(int extId, HashMap<String,RecordChangeSet> xProductMap) throws MissingProductException {
		// Keys are extId as a decimal string, e.g. 57 looks up "57".
		RecordChangeSet productChangeSet = xProductMap.get("" + extId);

		if(productChangeSet == null) {
			String msg = "Zapis wzorca receptury. W buforze towarów kontrolera wymiany brak towaru o extId = " + extId + ". Sprawdź czy asortyment towaru jest uwzględniony na kasie";
			throw new MissingProductException(msg);
		} else {
			// The record id must print as a decimal integer for parseInt.
			return Integer.parseInt(productChangeSet.getRecordId().toString());
		}
	}


	/**
	 * Przygotuj pełny zestaw parametrów do polecenia SQL dla rekordu wzorca
	 *
	 * @param xData
	 * @return
	 * @throws RecordException
	 */
	private static ArrayList<QueryParam2> ingredientParams(DataRecord xData) throws RecordException {
		ArrayList<QueryParam2> params = new ArrayList<QueryParam2>();
		try {
			params.add(NamedQueryParams.param("PacketId", xData.getInteger("PacketId")));
			params.add(NamedQueryParams.param("IngredientId", xData.getInteger("IngredientId")));
			params.add(NamedQueryParams.param("Type", xData.getInteger("Type")));
			params.add(NamedQueryParams.param("Quantity", xData.getDecimal("Quantity")));
			params.add(NamedQueryParams.param("Value", xData.getDecimal("Value")));
			params.add(NamedQueryParams.param("Name", xData.getString("Name")));
			params.add(NamedQueryParams.param("IsAuto", xData.getInteger("IsAuto")));
			return params;
		} catch (RecordException e) {
			throw e;
		}
	}


	// sql routines....................................................................................................................

	/**
	 * rozpocznij transakcję
	 *
	 * @param session
	 * @throws ConfigException
	 */
	private static void beginTransaction(DbConnection3 session) throws ConfigException {
        // Both connection exception types become ConfigException, which is what the callers
        // declare or catch.
        try {
			session.beginTransaction();
		} catch (ConnectionException e) {
			throw new ConfigException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			throw new ConfigException(e.getMessage(), e);
		}
	}


	/**
	 * zakomituj bieżącą transację
	 *
	 * @param session
	 */
	private static void commitTransaction(DbConnection3 session) {
        try {
			session.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		} catch (ConnectionException2 e) {
			e.printStackTrace();
			throw new DbCommitException(e.getMessage(), e);
		}
	}


	/**
	 * wycofaj transację
	 *
	 * @param session
	 */
	private static void rollbackTransaction(DbConnection3 session) {
        try {
			session.rollback();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (ConnectionException2 e) {
			e.printStackTrace();
		}
	}


	// sql queries.....................................................................................................................
	/**
	 * Buduje warunek WHERE łączący przez OR porównania packetId z kolejnymi parametrami
	 *
	 * @param countPacket. Ilość parametrów packetId w zapytaniu SQL

	 * @return warunek WHERE dla packetId
	 */
	static String packetWhereClause(final int countPacket) {
		// For countPacket 3 this gives " WHERE (Ingredient.packetid = :packetid1  OR
		// Ingredient.packetid = :packetid2 OR Ingredient.packetid = :packetid3)". Values of 1 or
		// less give only packetid1. Callers must bind packetid1 up to packetidN.
		String whereClause = " WHERE (Ingredient.packetid = :packetid1 ";

		if (countPacket > 1) {
			for(int i = 2; i < countPacket+1; i++) {
				whereClause += " OR Ingredient.packetid = :packetid" + i;
			}
		}
		whereClause += ")";
		return whereClause;
	}


	private static String ingredientQuery() {
		return selectPrefix() + packetWhereClause(1) + typeFilter() + orderByPacketId();
	}

	private static String transferSelectQuery() {
		// Only transfer-pattern rows, Type 2.
		return "SELECT * From Ingredient WHERE Ingredient.Type = 2";
	}
	private static String selectPrefix() {
		return "SELECT Ingredient.packetid as packetid, Ingredient.ingredientid as ingredientid, Ingredient.quantity as quantity, Ingredient.IsAuto as IsAuto "+
			   " FROM Ingredient ";
	}

	/**
	 * Filtering on ProductOutcome.ProductID drops rows whose outcome product is missing, even
	 * though the join is LEFT.
	 */
	private static String transferOutcomeQuery(ProductRef2 xTransferOutcomeId) {
		return

		// fetch transfers
		 "    SELECT Ingredient.*," +
		 "ProductIncome.name as ProductIncomeName, ProductOutcome.name as ProductOutcomeName FROM Ingredient " +

		 // join incoming and outgoing product names
		 "  LEFT JOIN Product ProductIncome ON (Ingredient.packetId = ProductIncome.ProductId) " +
		 "  LEFT JOIN Product ProductOutcome ON (Ingredient.ingredientID = ProductOutcome.ProductId) " +

		 // filter patterns by PatternType: (dType)
		 "  WHERE Ingredient.Type=:dType " +

		 (xTransferOutcomeId != null?


				 // filter patterns by outcome product , Parameter:(dProductOutcomeId)
				 " AND ProductOutcome.ProductID =:dProductOutcomeId  "
		 				:
		 			" ") +

		 "  ORDER BY Ingredient.Name ASC ";

	}

	/**
	 * Ordering by packetId keeps the lines of one product next to each other in the cursor.
	 */
	private static String receiptRecipeQuery() {
		return

		// fetch recipes
		 "SELECT Ingredient.packetid as packetid, Ingredient.ingredientid as ingredientid, " +
		 " Ingredient.quantity as quantity ," +
		 " Ingredient.Name as IngredientName," +
		 " Product.name as Name " +
		 " FROM Ingredient "+

		 // join product names
		 " LEFT JOIN Product ON (Ingredient.packetId=Product.ProductId) " +

		 // filter patterns by PatternType: (dType)
		 " WHERE Ingredient.Type=:dType "+

		 " ORDER BY Ingredient.packetId ";
	}

	private static String orderByPacketId() {
		return " order by Ingredient.packetid";
	}

	private static String typeFilter() {
		return " AND Ingredient.Type = :type";
	}

	private static String deleteByPacketQuery() {
		return "DELETE FROM Ingredient WHERE packetid = :packetid AND type = :type";
	}

	private static String deleteOneQuery() {
		return "DELETE FROM Ingredient WHERE packetid = :packetid AND IngredientId=:IngredientId AND type = :type";
	}

	private static String insertQuery() {
		return
		 "INSERT INTO Ingredient (PacketId,IngredientId,Type,Quantity,Value, Name, IsAuto) " +
		 " VALUES (:PacketId,:IngredientId,:Type,:Quantity,:Value,:Name,:IsAuto)";
	}


	/**
	 * Key columns appear only in WHERE. A pattern whose product pair changes is handled by
	 * syncTransferPatterns as a delete plus an insert.
	 */
	private static String updateQuery() {
		return
		 "UPDATE Ingredient " +
		 " SET Quantity=:Quantity, Value=:Value, Name=:Name, IsAuto=:IsAuto " +
		 "   WHERE PacketId=:PacketId AND IngredientId=:IngredientId AND Type=:Type ";
	}

	private static String countUpdatedQuery() {
		return "SELECT Count(*) as Ile FROM Ingredient LEFT JOIN Product " +
				" ON (Ingredient.PacketId=Product.ProductId) " +
				" Where Product.LastUpdate>=? AND Ingredient.Type=1";
	}

	private static String countQuery() {
		return "SELECT Count(*) as Ile FROM Ingredient WHERE Ingredient.Type=1";
	}

	/**
	 * The positional ? is bound by sinceParams. Ordering by LastUpdate returns older changes
	 * first.
	 */
	private static String updatedIngredientsQuery() {
		return
			"SELECT Ingredient.*, Product.LastUpdate "+
			"FROM Ingredient LEFT JOIN Product " +
		 	" ON (Ingredient.PacketId=Product.ProductId)" +
		 	" WHERE Product.LastUpdate>=?  AND Ingredient.Type=1" +
		 	" ORDER BY Product.LASTUPDATE ";
	}

	private static String deleteIngredientQuery() {
		return "DELETE FROM Ingredient WHERE PacketId=:PacketId AND IngredientId=:IngredientId AND Type=:Type ";
	}

	/**
	 * Removes rows of the given type for every product.
	 */
	private static String deleteAllQuery() {
		return "DELETE FROM Ingredient WHERE Type=:Type ";
	}

	private static String insertWithParam1Query() {
		return "INSERT INTO Ingredient (PacketId,IngredientId,Type,Quantity,Value,Name,IsAuto,Param1) VALUES " +
				"(:PacketId,:IngredientId,:Type,:Quantity,:Value,:Name,:IsAuto,:Param1)";
	}

}
