/*
 * Stores and reads POS tasks, each a Task header row plus named TaskParam rows keyed by posid and
 * taskid. createTask and updateTaskStatus wrap several statements in one transaction and roll back
 * on failure. Reads first select matching task ids, then load each task through a joined query
 * that TaskRowMapper folds into one record with a Params list. The static resolver set through
 * setResolver is shared with TaskRowMapper and must be set before tasks are loaded, found or
 * updated, because those paths call getResolver() directly. Methods that run several statements
 * pass closeConnection false to each of them and close the connection once in their own finally
 * block when asked.
 */
package pl.com.galnolix.pos72db;

import java.sql.SQLException;
import java.util.ArrayList;

import unnamed.DbException;
import unnamed.DbCommitException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.NamedQueryParams;
import unnamed.DataMap;
import unnamed.QueryParam2;
import unnamed.RecordCursor;
import unnamed.RecordException;
import unnamed.RecordUtils;
import unnamed.ProductRef2;
import unnamed.DataRecord;
import unnamed.RecordList;
import unnamed.IdentifierFactory;
import unnamed.DatePeriod;

/**
 * Zestaw metod odczytu i zapisu zadań do i z bazy
* Zadanie to para nagłówka i listy parametrów
 * <p>Parametr musi mieć unikalną nazwę w obrębie zadania 
 * <p>Zadanie jest utworzone dla określonego PosId
 * Zadanie pozostaje niedokonczone (completed=false) do momentu potwierdzenia wykonania
 */
public class TaskDao{
    
	/**
	 * This is shared static state read by TaskRowMapper as well as by the lookups and updates
	 * here. createTask does not use it and relies on its own resolver argument instead.
	 */
	private static IdentifierFactory resolver = null;
	
	/**
	 * Package-level access lets TaskRowMapper build identifiers with the same resolver.
	 */
	static IdentifierFactory getResolver() {
		return resolver;
	}
	
	public static void setResolver(final IdentifierFactory pResolver){
		resolver=pResolver;
	}
    
    /**
     * Name of the task parameter that updateTaskStatus rewrites with the latest error message.
     */
    private static String errorParamName = "Error";

	public static ProductRef2 createTask(final DataRecord newRecord, final IdentifierFactory newRecordResolver,  final String errorMessage, final DbConnection3 connection, final boolean closeConnection) throws DbException {
		int posId;
		ArrayList<QueryParam2> params;
		int newTaskId;
		RecordList taskParams;
		
		try {
			// The header insert and every parameter insert share this transaction, so a failure in
			// any of them rolls back the whole task.
			beginTransaction(connection);
		
			posId = newRecordResolver.toId(newRecord.getRef("posid"));
			params = NamedQueryParams.newParams();
			params.add(NamedQueryParams.param("posid",posId));
			params.add(NamedQueryParams.param("status",newRecord.getInteger("status")));
			params.add(NamedQueryParams.param("tasktype",newRecord.getInteger("tasktype")));
			// New tasks always start incomplete, with an empty external id.
			params.add(NamedQueryParams.param("completed",0));
			params.add(NamedQueryParams.param("externalid",""));
			// The value returned by execute is taken as the new task id and reused as the taskid
			// of each parameter row.
			newTaskId = NamedQueryParams.execute(connection,insertTaskSql(),params,errorMessage,false);

			// dodaj parametry z struktury
			taskParams = newRecord.getList("Params");
			// Parameters are inserted in list order, each as its own TaskParam row under the new
			// task's posid and taskid; every entry must be a record with paramName and paramValue.
			for (int i=0; i < taskParams.size(); i++){
				DataRecord param = (DataRecord) taskParams.get(i);
				addTaskParam(posId,newTaskId,param.getString("paramName"),param.getString("paramValue"),connection);
			}
			
			commitTransaction(connection);
			// The returned identifier is built with the caller's resolver, the same one used to
			// read posid, not with the static one.
			return newRecordResolver.createIntIdentifier(newTaskId);
		}catch (RecordException e) {
			e.printStackTrace();
			rollbackTransaction(connection);
			throw new DbException(e.getMessage(),e);
		}catch (DbException e) {
			e.printStackTrace();
			rollbackTransaction(connection);
			throw e;
		}catch (ConnectionException e) {
			throw new DbException(e.getMessage(),e);
		}finally{
			if (closeConnection)
				connection.close();
		}
    }
    
    public static DataRecord loadTask(final ProductRef2 taskId,  final DbConnection3 connection, final boolean closeConnection) throws DbException {
        try {
            // The taskid parameter is converted with the static resolver, and TaskRowMapper groups
            // the joined task and parameter rows into one record.
            return NamedQueryParams.querySingle(connection,selectTaskSql(),NamedQueryParams.idParams("taskid",taskId,getResolver()),new TaskRowMapper(),"Odczy polecenia wydawanego kasie po identyfikatorze",closeConnection);
        }catch (DbException e) {
            throw new DbException(e.getMessage(),e);
        }
    }
	
    public static RecordCursor findTasks(final ProductRef2 posId,final DatePeriod setFilter, final DbConnection3 connection, final boolean closeConnection) throws DbException {
        try {
            // With a period, the result holds incomplete tasks plus tasks changed after it. The
            // whole list is read before the cursor is built, so the connection can still be closed
            // in finally.
            return RecordUtils.toCursor(queryTasks(posId,setFilter,connection));
		}catch (RecordException e) {
			e.printStackTrace();
			throw new DbException(e.getMessage(),e);
		}catch (DbException e) {
			e.printStackTrace();
			throw new DbException(e.getMessage(),e);
		}finally{
			if (closeConnection)
				connection.close();
		}
	}
    
    public static RecordCursor findIncompleteTasks(final ProductRef2 posId, final DbConnection3 connection, final boolean closeConnection) throws DbException {
        try {
            // A null period selects only the tasks still marked incomplete for this POS.
            return RecordUtils.toCursor(queryTasks(posId,null,connection));
        }catch (RecordException e) {
            e.printStackTrace();
            throw new DbException(e.getMessage(),e);
        }catch (DbException e) {
            e.printStackTrace();
            throw new DbException(e.getMessage(),e);
        }finally{
            if (closeConnection)
                connection.close();
        }
    }
	
    public static void completeTask(final ProductRef2 taskId, final ProductRef2 posId, final IdentifierFactory taskResolver, final DbConnection3 connection, final boolean closeConnection) throws DbException {
        DataMap updateTaskRec = new DataMap();
		try {
            // posId is converted with the static resolver, but taskId with the caller's
            // taskResolver.
            updateTaskRec.put("posid", Integer.valueOf(getResolver().getIntValue(posId)));
            updateTaskRec.put("taskid", Integer.valueOf(taskResolver.getIntValue(taskId)));
            updateTaskRec.put("Completed", Boolean.valueOf(true));
            // Status 2 is written together with Completed true as a single UPDATE, without opening
            // a transaction.
            updateTaskRec.put("Status", Integer.valueOf(2));
			updateTask(updateTaskRec,connection,closeConnection);
        } catch (RecordException e) {
            throw new DbException(e.getMessage(),e);
        } catch (DbException dbException) {
            throw new DbException(dbException.getMessage(), dbException);
        }
	}
    
    public static void updateTaskStatus(final ProductRef2 task, final ProductRef2 posRef, final int newStatus, final boolean completed, final String errorMessage, final DbConnection3 con, final boolean closeConnection) throws DbException{
        DataMap taskData;
        try {
            beginTransaction(con);
            taskData = new DataMap();
            taskData.put("posid", Integer.valueOf(getResolver().getIntValue(posRef)));
            // In this method both ids go through the static resolver.
            taskData.put("taskid", Integer.valueOf(getResolver().getIntValue(task)));
            taskData.put("Completed", Boolean.valueOf(completed));
            taskData.put("Status", Integer.valueOf(newStatus));
            updateTask(taskData,con,false);
            // An empty errorMessage leaves task parameters untouched. Otherwise any existing Error
            // parameter is deleted before the new one is inserted, so the task keeps a single
            // Error entry, all within the same transaction as the status update.
            if(errorMessage.length() > 0){
                deleteTaskParam(getResolver().toId(posRef),getResolver().toId(task),errorParamName,con);
                TaskDao.addTaskParam(getResolver().toId(posRef),getResolver().toId(task),errorParamName,errorMessage,con);
            }
            commitTransaction(con);
        } catch (RecordException e) {
            e.printStackTrace();
            rollbackTransaction(con);
            throw new DbException(e.getMessage(),e);
        } catch (DbException dbException) {
            dbException.printStackTrace();
            rollbackTransaction(con);
            throw new DbException(dbException.getMessage(), dbException);
        } catch (ConnectionException e) {
            e.printStackTrace();
            throw new DbException( e.getMessage(), e);
        } finally{
            if(closeConnection){
                con.close();
            }
        }
        
    }
	
	// ---- zapytania wewnetrzne
	
    private static void updateTask(final DataRecord updateTaskRec, final DbConnection3 connection, final boolean closeConnection) throws DbException {
        String sql = "";
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        
        try {
            // Every update refreshes lastupdate; Completed and Status are added only when present
            // in the record, each followed by a comma.
            sql = "UPDATE Task SET lastupdate = Getdate(), ";        
            //znajdz Completed
            if(updateTaskRec.hasField("Completed")){
                String fieldName = "Completed";
                sql += fieldName + " = :" + fieldName + ", ";
                // The Boolean is stored as 1 or 0.
                params.add(NamedQueryParams.param(fieldName, (updateTaskRec.getBoolean("Completed").booleanValue() ? 1 : 0)));
            }
            //znajdz Status
            if(updateTaskRec.hasField("Status")){
                String fieldName = "Status";
                sql += fieldName + " = :" + fieldName + ", ";
                params.add(NamedQueryParams.param(fieldName, updateTaskRec.getInteger("Status")));
            }
            //usun , jesli istnieje
            String temp = sql.trim();
            // Removes the comma left after the last SET item. Example: with both fields the
            // trimmed text ends in ":Status," and that comma becomes a space; with neither field
            // the comma after Getdate() is removed the same way.
            if (temp.endsWith(",")) {
                 char[] chars = temp.toCharArray();
                 chars[chars.length - 1] = ' ';
                 temp = new String(chars);
            }
            temp += " WHERE TaskId = :TaskId and PosId = :PosId";
            // Rows are matched on both TaskId and PosId, so a task id under a different POS is not
            // touched.
            params.add(NamedQueryParams.param("TaskId", updateTaskRec.getInteger("TaskId")));
            params.add(NamedQueryParams.param("PosId", updateTaskRec.getInteger("PosId")));
            
            NamedQueryParams.execute(connection,temp,params,"",false);
        }catch (RecordException e) {
            throw new DbException(e.getMessage(),e);
        }finally{
            if (closeConnection)
                connection.close();
        }
    }
	
    private static ArrayList<DataRecord> queryTasks(final ProductRef2 posId,final DatePeriod setFilter, final DbConnection3 connection) throws DbException {
        RecordCursor tasks;
        boolean isFilterSet = false;
        ArrayList<QueryParam2> params;
        String sql;
        ArrayList<DataRecord> records;
		
		// stwórz zapytanie o taskid
        isFilterSet = setFilter != null ? true : false;
		params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("posid",getResolver().toId(posId)));
        params.add(NamedQueryParams.param("completed",0));
        if (isFilterSet){
            params.add(NamedQueryParams.param("lastUpdate", setFilter));
        }
        sql = isFilterSet ? selectUpdatedSql() : selectIncompleteSql();
        // Only taskid is fetched here. Each task is then loaded in full by a separate loadTask
        // call on the same connection, one query per task, in taskid order.
        tasks = NamedQueryParams.query(connection,sql,params,NamedQueryParams.columnMapping("taskid","taskid"),false);

		records = new ArrayList<>();
        while (tasks.next()) {
            DataRecord taskidRec = tasks.current();
            records.add(TaskDao.loadTask(getResolver().createIntIdentifier(taskidRec.getInteger("taskid").intValue()), connection, false));				
		}
		tasks.close();
		
		return records;
	}
	
    /**
     * Each call inserts one TaskParam row and does not replace an existing row with the same name,
     * which is why updateTaskStatus deletes first.
     */
    private static void addTaskParam(final int posid, final int taskid, final String paramName, final String paramValue, final DbConnection3 connection) throws DbException {
        ArrayList<QueryParam2> params = NamedQueryParams.newParams();
        params.add(NamedQueryParams.param("posid",posid));
        params.add(NamedQueryParams.param("taskid",taskid));
        params.add(NamedQueryParams.param("paramName",paramName));
        params.add(NamedQueryParams.param("paramValue",paramValue));
        NamedQueryParams.execute(connection,insertParamSql(),params,"",false);
	}
	
	private static void deleteTaskParam(final int posid, final int taskid, final String paramName, final DbConnection3 connection) throws DbException {
		ArrayList<QueryParam2> params = NamedQueryParams.newParams();
		params.add(NamedQueryParams.param("posid",posid));
		params.add(NamedQueryParams.param("taskid",taskid));
		params.add(NamedQueryParams.param("paramName",paramName));
		NamedQueryParams.execute(connection,deleteParamSql(),params,"",false);
	}
	
    private static String insertTaskSql() {
        // creation and lastupdate are both taken from the database clock through getdate().
        return "  INSERT INTO Task(posid,status,tasktype,completed,externalid,creation,lastupdate) VALUES (:posid,:status,:tasktype,:completed,:externalid,getdate(),getdate())";
	}
	
	private static String insertParamSql() {
        return "  INSERT INTO TaskParam(posid,taskid,paramName,paramValue) VALUES (:posid,:taskid,:paramName,:paramValue)";
	}
	
	private static String deleteParamSql() {
		String sql = "";

		sql  += "DELETE FROM TaskParam ";
		sql  += "WHERE posid = :posid ";
		sql  += "AND taskid = :taskid ";
		sql  += "AND paramName = :paramName ";
		
        return sql;
	}
		
	private static String selectTaskSql() {
		String sql = "";

		sql  += selectTaskJoinSql();
		sql  += " WHERE T.taskid = :taskid ";				//warunek
		
		return sql;
	}
    
	private static String selectIncompleteSql(){
        return "SELECT taskid FROM Task  WHERE  posid = :posid AND completed = :completed order by taskid";
	}
	private static String selectUpdatedSql(){
		// A task is returned if it is still incomplete or, when a period is set, if it was updated
		// after the bound period value.
		return "SELECT taskid FROM Task  WHERE  posid = :posid AND (completed = :completed OR lastupdate > :lastUpdate) order by taskid";
	}
	private static String selectTaskJoinSql() {

		String sql = "";
        sql  += " SELECT T.posid as posid , T.taskid as taskid , T.status as status, ";
        sql  += " T.TaskType as tasktype, T.Completed as completed, T.externalid as externalId, ";
        sql  += " T.creation as creation, T.lastupdate as lastupdate , ";
		
		sql  += " P.ParamName as paramName , P.paramValue as ParamValue ";
		
		sql  += " FROM Task T ";
		// LEFT JOIN keeps a task that has no parameters as one row whose parameter columns are
		// null, and TaskRowMapper skips such rows when building Params.
		sql  += " LEFT JOIN TaskParam P ON (T.posid = P.posid and T.taskId = P.taskid)";
		
        return sql;
	}
    
    /**
     * Converts the connection's ConnectionException2 into ConnectionException, which the callers
     * catch separately and wrap without a rollback.
     */
    private static void beginTransaction(final DbConnection3 con) throws ConnectionException {
        try {
            con.beginTransaction();
        } catch (ConnectionException2 ex) {
            throw new ConnectionException(ex.getMessage(), ex);
        }
    }
    
    /**
     * A failed commit triggers a rollback and is rethrown as DbCommitException. That exception is
     * not declared here, so it must be unchecked.
     */
    private static void commitTransaction(final DbConnection3 con) {
        try {
            con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            rollbackTransaction(con);
            throw new DbCommitException(e.getMessage(), e);
        } catch (ConnectionException2 e) {
            e.printStackTrace();
            rollbackTransaction(con);
            throw new DbCommitException(e.getMessage(), e);
        }
    }
    
    /**
     * Rollback failures are only printed, so the exception that caused the rollback is the one the
     * caller sees.
     */
    private static void rollbackTransaction(final DbConnection3 con) {
        try {
            con.rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (ConnectionException2 ex) {
            ex.printStackTrace();
        }
    }
	
}
