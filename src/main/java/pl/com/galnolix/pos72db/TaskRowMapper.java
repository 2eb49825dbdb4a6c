/*
 * Folds the rows of the task and parameter join into one task record. Rows are grouped by TaskId
 * through isNewGroup. mapRows then builds a nine-element array whose header values come from the
 * group's first row, since each joined row repeats them. Parameter name and value pairs from all
 * rows are collected into a list of records stored at position 8.
 */
package pl.com.galnolix.pos72db;

import java.sql.Date;
import java.util.ArrayList;

import unnamed.DbConnectionFactory;
import unnamed.DataList;
import unnamed.DataMap;
import unnamed.RecordUtils;
import unnamed.ColumnMap;
import unnamed.ColumnDef;
import unnamed.ValueType;
import unnamed.GroupRowMapper;
import unnamed.AmountFactory;

/**
 * Sklada wiersze zlaczenia zadania z parametrami w jeden rekord zadania
 */
class TaskRowMapper implements GroupRowMapper{
    
    @Override
    public ColumnMap describeColumns(final ColumnMap columnRef) {
        ColumnMap c = RecordUtils.newColumnMap();
        c.put("PosId",DbConnectionFactory.column(0,ValueType.IDENTIFIER));
        c.put("TaskId",DbConnectionFactory.column(1,ValueType.IDENTIFIER));
        c.put("TaskType",DbConnectionFactory.column(2,ValueType.IDENTIFIER));
        c.put("Status",DbConnectionFactory.column(3,ValueType.INTEGER));
        c.put("Completed",DbConnectionFactory.column(4,ValueType.BOOLEAN));
        c.put("ExternalId",DbConnectionFactory.column(5,ValueType.STRING));
        c.put("Creation",DbConnectionFactory.column(6,ValueType.DATE));
        c.put("LastUpdate",DbConnectionFactory.column(7,ValueType.DATE));
        c.put("Params",DbConnectionFactory.column(8,ValueType.TABLE));
        return c;
    }
    
    @Override
    public Object[] mapRows(ColumnMap columnRef, ArrayList<Object[]> rows) {
        DataMap paramRec;
        String paramName;
        String paramValue;
        // Only rows whose parameter name and value are both non-empty become entries. The null
        // columns produced for a task without parameters turn into empty strings and are skipped,
        // which leaves an empty list.
        DataList params = new DataList(ValueType.STRUCT);
        int i;
        Object[] v = new Object[9];
        
        for (i=0;i<rows.size();i++){
            paramName = asText(rows.get(i)[columnRef.get("paramName").getIndex()]);
            paramValue = asText(rows.get(i)[columnRef.get("paramValue").getIndex()]);
            // A parameter stored with an empty value is also dropped, so it does not appear in the
            // loaded task.
            if (paramName.length()>0 && paramValue.length()>0){
                paramRec = new DataMap();
                paramRec.put("paramName", paramName);
                paramRec.put("paramValue", paramValue);
                params.add(paramRec);
            }
        }
		
        // The ids are built with TaskDao's static resolver, so it must be set before any task is
        // mapped.
        v[0]=TaskDao.getResolver().createIntIdentifier(RecordUtils.toInt(((Object[])rows.get(0))[columnRef.get("PosId").getIndex()]));
        v[1]=TaskDao.getResolver().createIntIdentifier(RecordUtils.toInt(((Object[])rows.get(0))[columnRef.get("TaskId").getIndex()]));
        v[2]=Integer.valueOf(asInt(((Object[])rows.get(0))[columnRef.get("TaskType").getIndex()]));
        v[3]=Integer.valueOf(asInt(((Object[])rows.get(0))[columnRef.get("Status").getIndex()]));
        // Completed is true only when the column parses to exactly 1; 0, null (read as 0) or any
        // other number give false.
        v[4]=Boolean.valueOf((asInt(((Object[])rows.get(0))[columnRef.get("Completed").getIndex()])) == 1 ? true : false);
        v[5]=asText(((Object[])rows.get(0))[columnRef.get("ExternalId").getIndex()]);
        // Dates are cast directly, so a null date stays null.
        v[6]=(Date) (((Object[]) rows.get(0))[columnRef.get("Creation").getIndex()]);
        v[7]=(Date) (((Object[]) rows.get(0))[columnRef.get("LastUpdate").getIndex()]);
        v[8]=params;
        return v;
    }
    
    @Override
    public boolean isNewGroup(ColumnMap columnRef, Object[] row1, Object[] row2) {
        ColumnDef keyCol = columnRef.get("TaskId");
        // Rows are compared by their integer TaskId. Loading filters on a single taskid, so its
        // rows form one group.
        if(RecordUtils.toInt(row1[keyCol.getIndex()]) != RecordUtils.toInt(row2[keyCol.getIndex()]))
            return true;
        return false;
    }    
    
    /**
     * Null becomes 0, and any other value is parsed through its string form.
     */
    private int asInt(final Object pValue){
        if (pValue!=null)
            return AmountFactory.parse(pValue.toString()).intValue();
        else
            return 0;
    }
	
    /**
     * Null becomes an empty string, which the parameter filter in mapRows treats as absent.
     */
    private String asText(final Object pValue){
        if (pValue!=null)
            return pValue.toString();
        else
            return "";
    }
}
