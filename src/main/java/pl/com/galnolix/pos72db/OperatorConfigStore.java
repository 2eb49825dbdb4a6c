/*
 * Static helpers for per-operator settings in OperatorConfig, keyed by operator id, a group taken
 * from an OperatorConfigKey's text, and a parameter name. Loading joins a value's rows in Ordinal
 * order, deleting removes every row of the key, and saving writes one row through ConfigWriter
 * stamped with the current time. formatDateRange does not touch the database; it builds the
 * ';'-separated text for a date-range setting. The load and delete methods close the connection in
 * a finally block when closeWhenDone is set, even after a failure.
 */
package pl.com.galnolix.pos72db;

import java.util.ArrayList;

import unnamed.DatePeriod;
import unnamed.DateUtils;
import unnamed.DbConnection3;
import unnamed.DbException;
import unnamed.NamedQueryParams;
import unnamed.QueryOptions;
import unnamed.RecordCursor;
import unnamed.DataRecord;


public class OperatorConfigStore {


    public static String loadOperatorConfigByEnum(DbConnection3 conn, int operatorId, OperatorConfigKey configKey,  String paramName,
            boolean closeWhenDone) throws DbException {


    try {

        String sql = "select * from OperatorConfig where OperatorId = :dOperatorId and paramGroup=:dParamGroup and  paramName= :dparamName order by Ordinal";


        String str = null;


        ArrayList lQP = NamedQueryParams.newParams();

        lQP.add(NamedQueryParams.param("dOperatorId", operatorId));
        lQP.add(NamedQueryParams.param("dParamGroup", configKey.toString()));
        lQP.add(NamedQueryParams.param("dParamName", paramName));

        RecordCursor rc = NamedQueryParams.query(conn,sql,lQP, (QueryOptions) null, false);


        // stays null when no row is found
        while (rc.next()) {

            DataRecord rec = rc.getRecord();
            // The first row turns null into an empty string, since appending to a null String in
            // Java would put the text null in front of the value.
            if (str == null)
                str = "";

            str = str + rec.getString("ParamValue");

        }


        rc.close();

        return str;

    }

    finally {
      if (closeWhenDone)
          conn.close();
    }


    }


    public static void deleteOperatorConfigByEnum(DbConnection3 conn, int operatorId, OperatorConfigKey configKey, String paramName,
            boolean closeWhenDone) throws DbException {

        try {

        String sql = "DELETE From OperatorConfig where OperatorId = :dOperatorId and paramGroup=:dParamGroup and  paramName= :dparamName";


        ArrayList lQP = NamedQueryParams.newParams();

        lQP.add(NamedQueryParams.param("dOperatorId", operatorId));
        lQP.add(NamedQueryParams.param("dParamGroup", configKey.toString()));
        lQP.add(NamedQueryParams.param("dParamName", paramName));

        NamedQueryParams.execute(conn,sql,lQP, "", closeWhenDone);

        }

        finally {
          if (closeWhenDone)
          conn.close();
        }
    }



    /**
     * Writes a single row at the given ordinal without clearing others, so a value spread over
     * several ordinals needs one call per chunk; LastUpdate comes from DateUtils.now(), not from
     * the caller.
     */
    public static void saveOperatorConfigValue(DbConnection3 conn, int operatorId, OperatorConfigKey configKey, String paramName, int ordinal, String value, boolean autoClose, boolean checkpoint)          throws DbException
    {
       {

           ConfigWriter configWriter = new ConfigWriter();
           configWriter.setOperatorId(operatorId);

           configWriter.setParamGroup(configKey.toString());

           configWriter.setParamName(paramName);
           configWriter.setOrdinal(ordinal);

           configWriter.setParamValue(value);
           configWriter.setLastUpdate(DateUtils.now());


           configWriter.save(autoClose,conn,checkpoint);
       }
   }


    // encodes the range as ';'-separated text; falls back to Today when the needed values are missing
    public static String formatDateRange(DateRangeMode mode, Integer days, DatePeriod fromDate, DatePeriod toDate, boolean appendFlag) {
        String separator = ";";
        switch (mode) {
            // All and Today need no extra value, so they never reach the fallback.
            case All:
            case Today:
                {
                    String result = mode.toString();
                    if (appendFlag) {
                        result = result + separator + "Y";
                    }
                    return result;
                }
            // Example: with days 7 and appendFlag set the result is the mode text followed by
            // ;7;Y, while a null days breaks out to the Today fallback.
            case LastDay:
                if (days != null) {
                    String result = mode.toString() + separator + days;
                    if (appendFlag) {
                        result = result + separator + "Y";
                    }
                    return result;
                }
                break;
            case FromDate:
                if (fromDate != null) {
                    String result = mode.toString() + separator + fromDate.toString();
                    if (appendFlag) {
                        result = result + separator + "Y";
                    }
                    return result;
                }
                break;
            // Beetwen never gets the ;Y suffix, whatever appendFlag says.
            case Beetwen:
                if (fromDate != null && toDate != null) {
                    return mode.toString() + separator + fromDate.toString() + separator + toDate.toString();
                }
                break;
            default:
                break;
        }
        // The fallback carries no ;Y suffix even when appendFlag is set.
        return DateRangeMode.Today.toString();
    }

}
