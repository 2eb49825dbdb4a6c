/*
 * Stores and reads product descriptions as ordered chunks in the ProductDescription table, keyed
 * by product and description type. Reading joins the chunks of one type in Ordinal order, or of
 * several types grouped by DescType. Writing replaces all chunks of a type with 255-character
 * pieces, either inside the caller's transaction or in one it opens and ends itself.
 * getConfigValue reads the type 1 description as a list of name=value settings. parseRange and
 * formatRange convert between "index:low-high" text and a pair of amounts.
 */
package pl.com.galnolix.pos72db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import unnamed.DbException;
import unnamed.DbConnection3;
import unnamed.ConnectionException;
import unnamed.ConnectionException2;
import unnamed.NamedQueryParams;
import unnamed.Paths;
import unnamed.RecordCursor;
import unnamed.QueryOptions;
import unnamed.Amount;
import unnamed.AmountFactory;

public class ProductDescriptionDao
{
  /**
   * Appends every Description row in Ordinal order, so the chunks that saveDescription wrote are
   * rebuilt into the full text. Returns "" when the product has no rows of that type.
   */
  public static String getDescription(DbConnection3 connection, int aProductId, int aDescType, boolean openNewSession) throws DbException
  {
    ArrayList params = new ArrayList();
    params.add(NamedQueryParams.param("dProductId", aProductId));
    params.add(NamedQueryParams.param("dDescType", aDescType));
    RecordCursor cursor = NamedQueryParams.query(connection, selectDescriptionSql(), params, (QueryOptions) null, openNewSession);
    String result = "";
    while (cursor.next())
    {
      result = (new StringBuilder(result)).append(cursor.getRecord().getString("Description")).toString();
    }
    cursor.close();
    return result;
  }

  /**
   * Binds one parameter per requested type, named dDescType0 to dDescTypeN-1, to match the
   * placeholders from selectDescriptionsByTypeSql. Rows arrive ordered by DescType, so all chunks
   * of a type are adjacent and can be joined in one pass. Example: types {2,5} and rows (2,"ab"),
   * (2,"c"), (5,"x") give {"2":"abc","5":"x"}. Requested types with no rows are left out of the
   * map.
   */
  public static HashMap<String, String> getDescriptionsByType(DbConnection3 connection, int aProductId, int[] aDescTypes, boolean openNewSession)
    throws DbException
  {
    HashMap<String, String> result = new HashMap<String, String>();

    ArrayList params = new ArrayList();
    params.add(NamedQueryParams.param("dProductId", aProductId));
    for (int i = 0; i < aDescTypes.length; i++)
    {
      params.add(NamedQueryParams.param((new StringBuilder("dDescType")).append(i).toString(), aDescTypes[i]));
    }

    RecordCursor cursor = NamedQueryParams.query(connection, selectDescriptionsByTypeSql(aDescTypes.length), params, (QueryOptions) null, openNewSession);
    String desc = "";
    // -1 means no group has been started yet. The collected text is stored when the type changes,
    // and once more after the loop.
    int prevType = -1;

    while (cursor.next())
    {
      if (prevType != cursor.getRecord().getInteger("DescType"))
      {
        if (prevType != -1)
        {
          result.put(Integer.toString(prevType), desc);
        }
        prevType = cursor.getRecord().getInteger("DescType");
        desc = "";
      }

      desc = (new StringBuilder(desc)).append(cursor.getRecord().getString("Description")).toString();
    }

    cursor.close();
    // Stores the last group, which the loop never reaches a type change for.
    if (prevType != -1)
    {
      result.put(Integer.toString(prevType), desc);
    }

    return result;
  }

  /**
   * When txInProgress is false, this method begins, commits or rolls back its own transaction.
   * Otherwise the caller's transaction is left open. ConnectionException and DbException are both
   * wrapped in a new DbException after the rollback. When aCloseSession is true, the connection is
   * closed on success and on failure alike.
   */
  public static void saveDescription(DbConnection3 connection, int aProductId, int aDescType, String aDescription, boolean txInProgress, boolean aCloseSession) throws DbException
  {
    try
    {
      if (!txInProgress)
        beginTransaction(connection);

      // Old chunks are removed first, so a shorter new text leaves no stale trailing chunks. An
      // empty aDescription therefore just clears the type.
      deleteDescription(connection, aProductId, aDescType, false);

      // opis zapisywany w kawałkach po 255 znaków
      int ordNo = 0;
      // Example: 600 characters are stored as pieces of 255, 255 and 90 characters, with Ordinal
      // 0, 1 and 2.
      while (aDescription.length() > 0)
      {
        String currDesc;
        if (aDescription.length() > 255)
        {
          currDesc = aDescription.substring(0, 255);
          aDescription = aDescription.substring(255);
        } else
        {
          currDesc = aDescription.substring(0);
          aDescription = "";
        }

        ArrayList params = new ArrayList();
        params.add(NamedQueryParams.param("dProductId", aProductId));
        params.add(NamedQueryParams.param("dDescType", aDescType));
        params.add(NamedQueryParams.param("dOrdinal", ordNo));
        params.add(NamedQueryParams.param("dDescription", currDesc));
        NamedQueryParams.execute(connection, insertDescriptionSql(), params, "", false);

        ordNo++;
      }

      if (!txInProgress)
      {
        try
        {
          connection.commit();
        } catch (SQLException e)
        {
          throw new ConnectionException(e.getMessage(), e);
        } catch (ConnectionException2 e)
        {
          throw new ConnectionException(e.getMessage(), e);
        }
      }
    } catch (ConnectionException e)
    {
      if (!txInProgress)
        rollbackTransaction(connection);
      throw new DbException("Zapis parametru do tabeli konfiguracji", e);
    } catch (DbException e)
    {
      if (!txInProgress)
        rollbackTransaction(connection);
      throw new DbException("Zapis parametru do tabeli konfiguracji", e);
    } finally
    {
      if (aCloseSession)
        connection.close();
    }
  }

  private static void deleteDescription(DbConnection3 connection, int aProductId, int aDescType, boolean openNewSession) throws DbException
  {
    ArrayList params = new ArrayList();
    params.add(NamedQueryParams.param("dProductId", aProductId));
    params.add(NamedQueryParams.param("dDescType", aDescType));
    NamedQueryParams.execute(connection, deleteDescriptionSql(), params, "", openNewSession);
  }

  private static String deleteDescriptionSql()
  {
    return "delete from ProductDescription where ProductId = :dProductId and DescType = :dDescType";
  }

  private static String insertDescriptionSql()
  {
    return "insert into ProductDescription (ProductId, DescType, Ordinal, Description) values (:dProductId, :dDescType, :dOrdinal, :dDescription)";
  }

  private static String selectDescriptionSql()
  {
    return "select Description from ProductDescription where ProductId = :dProductId and DescType = :dDescType order by Ordinal";
  }

  /**
   * Example: a count of 3 gives "... DescType in (:dDescType0,:dDescType1,:dDescType2) order by
   * DescType, Ordinal".
   */
  private static String selectDescriptionsByTypeSql(int aDescTypeCount)
  {
    String sql = "select DescType, Description from ProductDescription where ProductId = :dProductId and DescType in (";
    for (int i = 0; i < aDescTypeCount; i++)
    {
      if (i > 0)
        sql = (new StringBuilder(sql)).append(",").toString();
      sql = (new StringBuilder(sql)).append(":dDescType").append(i).toString();
    }
    sql = (new StringBuilder(sql)).append(") order by DescType, Ordinal").toString();
    return sql;
  }

  private static void beginTransaction(DbConnection3 connection) throws ConnectionException
  {
    try
    {
      connection.beginTransaction();
    } catch (ConnectionException2 e)
    {
      throw new ConnectionException(e.getMessage(), e);
    }
  }

  private static void commitTransaction(DbConnection3 connection)
  {
    try
    {
      connection.commit();
    } catch (SQLException e)
    {
      e.printStackTrace();
    } catch (ConnectionException2 e)
    {
      e.printStackTrace();
    }
  }

  private static void rollbackTransaction(DbConnection3 connection)
  {
    try
    {
      connection.rollback();
    } catch (SQLException e)
    {
      e.printStackTrace();
    } catch (ConnectionException2 e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Reads description type 1 and splits it on ";" and then each entry on "=". Names are compared
   * after trimming and without regard to case. The first matching entry that has a value wins. A
   * matching entry without "=" is skipped and the search goes on. Example: "a=1; B = 2" looked up
   * with "b" returns "2". Returns "" when nothing matches.
   */
  public static String getConfigValue(DbConnection3 connection, int aProductId, String aParamName, boolean openNewSession) throws DbException
  {
    String desc = getDescription(connection, aProductId, 1, openNewSession);
    if (desc.length() == 0) {
      return "";
    }
    String[] params = Paths.split(desc, ";");
    for (String param : params)
    {
      String[] arr1 = Paths.split(param, "=");

      if (arr1.length <= 0) {
        continue;
      }
      if (arr1[0].trim().compareToIgnoreCase(aParamName) != 0) {
        continue;
      }
      if (arr1.length > 1)
      {
        return arr1[1].trim();
      }

    }

    return "";
  }

  /**
   * Only the first "|" segment is read. It must be exactly "prefix:low-high". The prefix is
   * ignored. Example: "1:10.00-20.00|2:5-6" gives [10.00, 20.00]. Any other shape, including a "-"
   * inside either number, yields an empty array.
   */
  public static BigDecimal[] parseRange(String aS)
  {
    BigDecimal[] result = new BigDecimal[0];
    String[] arr1 = aS.split("[|]");
    if (arr1.length > 0)
    {
      String[] arr11 = arr1[0].split("[:]");
      if (arr11.length == 2)
      {
        String[] arr2 = arr11[1].split("[-]");
        if (arr2.length == 2)
        {
          result = new BigDecimal[2];
          result[0] = AmountFactory.parse(arr2[0]).toBigDecimal();
          result[1] = AmountFactory.parse(arr2[1]).toBigDecimal();
        }
      }
    }
    return result;
  }

  /**
   * Writes the index 1 and both amounts with the "0.00" pattern, in the shape parseRange reads.
   * aRange needs at least two elements.
   */
  public static String formatRange(Amount[] aRange)
  {
    return String.format("1:%s-%s", new Object[] { aRange[0].format("0.00"), aRange[1].format("0.00") });
  }

  public static String formatIndexedRange(int aIndex, Amount[] aRange)
  {
    return String.format("%d:%s-%s", new Object[] { Integer.valueOf(aIndex), aRange[0].format("0.00"), aRange[1].format("0.00") });
  }

    // The name PosPremiumController calls getConfigValue by.
    public static String readValue(DbConnection3 connection, int aProductId, String aParamName, boolean openNewSession)
            throws DbException {
        // Delegates unchanged, so the same chunk-join and first-match rules apply.
        return getConfigValue(connection, aProductId, aParamName, openNewSession);
    }
}
