package com.tridium.rdb;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BSqlType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.history.BTrendFlags;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * DEPRECATED Used for handling db specific differences between rdbms vendors.
 */
public abstract class BRdbmsDeprecatedDialect extends BObject implements BIAgent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRdbmsDeprecatedDialect.class);
  private BTimeZone timeZone=null;
  private Calendar historyConfigCalendar=null;
  /**
   * Shared calendars are not thread-safe, so setTimestamp uses them only while holding the static
   * lock.
   */
  private static final Calendar utcCalender = Calendar.getInstance(BTimeZone.UTC.getJavaTimeZone());
  private static final Calendar localCalender = Calendar.getInstance(BTimeZone.getLocal().getJavaTimeZone());
  private static final Object lock=new Object();

  /**
   * Picks the default BRdbmsDeprecatedDialect agent registered on the given type and makes a new
   * instance of it.
   */
  public static BRdbmsDeprecatedDialect make(Type agentOn)
  {
    AgentList agents = Sys.getRegistry().getAgents(agentOn.getTypeInfo());
    AgentInfo mine = agents.filter(AgentFilter.is(TYPE)).getDefault();
    return ((BRdbmsDeprecatedDialect)mine.getAgentType().getTypeSpec().getInstance());
  }

  public abstract boolean tableExists(BRdbms db, Connection conn, String tableName)
    throws SQLException;

  public static BRdbmsDeprecatedDialect make(BRdbms database)
  {
    BRdbmsDeprecatedDialect dialect = make(database.getType());
    dialect.database = database;
    return dialect;
  }

  public String getSqlType(Property p)
  {
    return getSqlType(p.getType(), p.getFacets());
  }

  public abstract String getSqlType(Type t, BFacets f);

  public abstract long getTimestampAccuracy();

  public abstract String getPrimaryKeySql();

  public abstract int getMaxTableName();

  public abstract int getMaxIndexName();

  public abstract int getMaxColumnName();

  public abstract int getMaxSequenceName();

  public abstract boolean hasSequences();

  public abstract boolean allowsUnicode();

  // Quotes the identifier so that its case is preserved
  protected String makeColumnName(String columnName)
  {
    // Double quotes keep the exact case, so "Value" and "VALUE" count as different columns.
    return '"' + columnName + '"';
  }

  public boolean supportsTimestamp()
  {
    return true;
  }

  public int getVarcharSize(BFacets facets)
  {
    // Without width facets a column gets 500 characters; strings are cut to this size before they
    // are stored.
    if ((facets == null) || facets.isNull())
      return VARCHAR_SIZE;
    else
      return facets.geti(WIDTH, VARCHAR_SIZE);
  }

////////////////////////////////////////////////////////////////
// SQL Building methods
////////////////////////////////////////////////////////////////

  /**
   * Creates the SQL necessary to create the table specified in the
   * "create table" step of creating a table.
   * @return A string containing the SQL to create the table.
   */
  public String makeCreateTableSql(
    String tableName,
    Property[] fixedCols,
    String[] fixedNames,
    Type[] types,
    BFacets[] facets)
  {
    return makeCreateTableSql(tableName, true, fixedCols, fixedNames, types, facets);
  }

  /**
   * Creates the SQL necessary to create the table specified in the
   * "create table" step of creating a table.
   * @return A string containing the SQL to create the table.
   */
  public String makeCreateTableSql(
    String tableName,
    boolean wantsId,
    Property[] fixedCols,
    String[] fixedNames,
    Type[] types,
    BFacets[] facets)
  {
    StringBuffer ret = new StringBuffer();

    ret.append("CREATE TABLE ");
    ret.append(tableName);
    ret.append(" (");

    /**
     * If the user has indicated that they want an ID column, then we will
     * create it. The primary key definition is supplied by the vendor-specific
     * implementation of RdbmsDeprecatedDialect.
     */
    if (wantsId)
    {
      ret.append("ID");
      ret.append(" ");
      ret.append(getPrimaryKeySql());
    }

    String[] colNames = getTemplateColumnNames(fixedCols, fixedNames);

    /**
     * Roll through the configured properties for this table and add them to the SQL
     * create statement.
     */
    for(int i=0; i<fixedCols.length; i++)
    {
      // A comma is needed before the first fixed column only when the ID column came first.
      if (i > 0 || wantsId) ret.append(", ");  //Only need a comma if there have been other columns

      ret.append(makeColumnName(colNames[i]));
      ret.append(" ");
      ret.append(getSqlType(fixedCols[i]));
    }

    // Add in the dynamically configured columns
    for(int i=0; i<fixedNames.length; i++)
    {
      ret.append(", ");
      ret.append(makeColumnName(fixedNames[i]));
      ret.append(" ");
      ret.append(getSqlType(types[i], facets[i]));
    }

    ret.append(")");

    return ret.toString();
  }

  /**
   * Creates the SQL necessary to insert a record
   * @return A string containing the insert SQL.
   */
  public String makeInsertSql(String tableName, Property[] fixedCols, String[] fixedNames)
  {
    return makeInsertSql(tableName, true, fixedCols, fixedNames);
  }

  /**
   * Creates the SQL necessary to insert a record
   * @return A string containing the insert SQL.
   */
  public String makeInsertSql(String tableName, boolean wantsId, Property[] fixedCols, String[] fixedNames)
  {
    StringBuffer ret = new StringBuffer();
    int index = 0;
    ret.append("INSERT INTO ");
    ret.append(tableName);

    int preppedColumns = 0;
    ret.append(" (");

    // The ID is listed only when sequences exist; otherwise the database fills it in through the
    // primary key definition.
    if(hasSequences() && wantsId)
    {
      ret.append("ID");
      preppedColumns++;
    }

    String[] colNames = getTemplateColumnNames(fixedCols, fixedNames);

    /**
     * Roll through the configured properties for this table and add them to the SQL
     * insert statement.
     */
    for(index=0; index<fixedCols.length; index++)
    {
      if(preppedColumns++ > 0) ret.append(", ");

      ret.append(makeColumnName(colNames[index]));
    }

    for(index=0; index<fixedNames.length; index++)
    {
      if(preppedColumns++ > 0) ret.append(", ");

      ret.append(makeColumnName(fixedNames[index]));
    }

    ret.append(")");

    ret.append(" VALUES (");

    preppedColumns = 0;

    if(hasSequences() && wantsId)
    {
      // The ID value comes from a sequence named table plus "_Q", for example LOG_Q.NEXTVAL for
      // table LOG.
      ret.append(tableName + "_Q.NEXTVAL");
      preppedColumns++;
    }

    // The placeholders follow the column order above, so loadField indexes must follow it too.
    for(index=0; index<fixedCols.length; index++)
    {
      if(preppedColumns++ > 0) ret.append(", ");
      ret.append("?");
    }

    for(index=0; index<fixedNames.length; index++)
    {
      if(preppedColumns++ > 0) ret.append(", ");
      ret.append("?");
    }

    ret.append(")");

    return ret.toString();
  }

  /**
   * Creates the SQL necessary to update the specified properties in a record.
   * @return A string containing the update statement for the given table, properties
   * and the sub-set of properties specified by whereKey.
   */
  public String makeUpdateSql(String tableName, Property[] fixedCols, String[] fixedNames, String whereKey)
  {
    StringBuffer ret = new StringBuffer();
    int index = 0;
    ret.append("UPDATE ");
    ret.append(tableName);

    int preppedColumns = 0;
    ret.append(" SET ");

    String[] colNames = getTemplateColumnNames(fixedCols, fixedNames);

    for(index=0; index<fixedCols.length; index++)
    {
      // The key column is left out of SET and bound last, after the WHERE clause.
      if(!colNames[index].equals(whereKey))
      {
        if(preppedColumns++ > 0) ret.append(", ");

        ret.append(makeColumnName(colNames[index]));
        ret.append(" = ?");
      }
    }

    for(index=0; index<fixedNames.length; index++)
    {
      if(!fixedNames[index].equals(whereKey))
      {
        if(preppedColumns++ > 0) ret.append(", ");

        ret.append(makeColumnName(fixedNames[index]));
        ret.append(" = ?");
      }
    }

    ret.append(" WHERE ");

    // whereKey is not quoted here, unlike the SET columns, so its case is handled by the
    // database's own rules.
    ret.append(whereKey);
    ret.append(" = ?");

    return ret.toString();
  }

  /**
   * Create SQL for add new COLUMN to table
   */
  public String makeAddColumnSql(String tableName, String newColumnName, BSqlType sqlType, int sqlTypeLength, String defaultValue)
  {
    //Create SQL to add a column
    StringBuffer sql = new StringBuffer();
    sql.append("ALTER TABLE ").append(tableName).append(" ");
    sql.append("ADD ").append(newColumnName).append(" ").append(getDataType(sqlType));

    // A length of -1 or less means the type takes no size, for example an integer column.
    if(sqlTypeLength > -1)
    {
      sql.append("(").append(sqlTypeLength).append(") ");
    }
    else
    {
      sql.append(" ");
    }

    sql.append("NOT NULL DEFAULT ");

    // Only string types have the default value put in single quotes; quotes inside the value are
    // not escaped.
    if (sqlType.equals(BSqlType.sqlVarchar) || sqlType.equals(BSqlType.sqlNVarchar))
      defaultValue = '\'' + defaultValue + '\'';

    sql.append(defaultValue);

    return sql.toString();
  }

  public abstract String makeAlterColumnTypeSql(String theTableName, String theColumnName, BSqlType theSqlType, int theSqlTypeLength);

  /**
   * Create SQL for drop index from table
   */
  public abstract String makeDropIndexSql(String tableName, String indexName);

  public String getDataType(BSqlType sqlType)
  {
    switch(sqlType.getOrdinal())
    {
      case 0:
        return getSqlType(BInteger.TYPE, null);
      case 1:
        return getSqlType(BLong.TYPE, null);
      case 2:
        return getSqlType(BFloat.TYPE, null);
      case 3:
        return getSqlType(BDouble.TYPE, null);
      case 5:
        return getSqlType(BAbsTime.TYPE, null);
      default:
        // strip off the length for the data type.
        String base = getSqlType(BString.TYPE, null);
        // Assumes the string SQL type has a size in parentheses, for example a base of "VARCHAR"
        // from "VARCHAR(500)"; without one, indexOf gives -1 and substring throws.
        return base.substring(0, base.indexOf("("));
    }
  }

  /**
   * Attempts to load the specified object and place it into the statement.
   * Objects of no specifically handled type are loaded as their string form.
   * @param statement prepared statement to load
   * @param idx index of field on the statement to be set
   * @param field field to load into the statement
   * @param facets facets for the field if known
   */
  public void loadField(PreparedStatement statement, int idx, BObject field, BFacets facets)
    throws SQLException
  {
    field.getType();

    if(field instanceof BString)
      statement.setString(idx, TextUtil.truncate(((BString)field).getString(), getVarcharSize(facets)));
    else if (field instanceof BInteger)
      statement.setInt(idx, ((BInteger)field).getInt());
    else if (field instanceof BLong)
      statement.setLong(idx, ((BLong)field).getLong());
    else if (field instanceof BFloat)
    {
      float value = ((BFloat)field).getFloat();
      // NaN is written as SQL NULL rather than a number.
      if (Float.isNaN(value))
        statement.setNull(idx, Types.REAL);
      else
        statement.setFloat(idx, value);
    }
   else if (field instanceof BDouble)
    {
      double value = ((BDouble)field).getDouble();
      if (Double.isNaN(value))
        statement.setNull(idx, Types.FLOAT);
      else
        statement.setDouble(idx, value);
    }
    else if (field instanceof BAbsTime)
    {
      if (supportsTimestamp())
      {
        Timestamp ts = new Timestamp(((BAbsTime)field).getMillis());

        Calendar calendar;
        // Timestamps are read as UTC when the dialect asks for it, else in the history's time zone
        // if one was set, else in the station's local zone.
        if (((RdbmsDialect)database.getRdbmsContext()).useUtcTimestamps())
           calendar = utcCalender;
        else if (timeZone!=null)
           calendar = historyConfigCalendar;
        else calendar = localCalender;

        synchronized (lock)
        {
          statement.setTimestamp(idx, ts, calendar);
        }
      }
      else
        statement.setLong(idx, ((BAbsTime)field).getMillis());
    }
    else if (field instanceof BRelTime)
      statement.setLong(idx, ((BRelTime)field).getMillis());
    else if(field instanceof BBoolean)
      statement.setBoolean(idx, ((BBoolean)field).getBoolean());
    else if(field instanceof BStatus)
      statement.setInt(idx, ((BStatus)field).getBits());
    else if(field instanceof BTrendFlags)
      statement.setInt(idx, ((BTrendFlags)field).getBits());
    // time zones are stored as their string form
    else if (field instanceof BTimeZone)
      statement.setString(idx, TextUtil.truncate(field.toString(), getVarcharSize(facets)));
    // The above stops the below from running on BRelTime, BAbsTime, and BBoolean...
    else if(field instanceof BSimple)
    {
      try
      {
        statement.setString(idx, ((BSimple)field).encodeToString());
      }
      catch(Exception e)
      {
        // An encoding failure is only printed; the parameter stays unset and the batch may fail
        // later.
        e.printStackTrace();
      }
    }
    else
    {
      // If we fall all the way through then we just try to load the string
      // representation of the object into the db.
      statement.setString(idx, TextUtil.truncate(field.toString(), getVarcharSize(facets)));
    }
  }

  /**
   * Loads the values from props in the record into the statement and then
   * adds the statement to its batch.
   * @throws SQLException
   */
  public void insertRecord(PreparedStatement statement,
                           BComplex record,
                           Property[] booleanProps,
                           BObject[] booleanNames,
                           BFacets[] booleanFacets)
    throws SQLException
  {
    // JDBC parameter indexes start at 1.
    int prepColumns = 1;

    // With a null record, only the dynamic values are bound; the SQL must then have placeholders
    // for only those values.
    if (record != null)
    {
      for(int i=0; i<booleanProps.length; i++)
      {
        loadField(statement, prepColumns++, record.get(booleanProps[i]), booleanProps[i].getFacets());
      }
    }

    for(int i=0; i<booleanNames.length; i++)
    {
      loadField(statement, prepColumns++, booleanNames[i], booleanFacets[i]);
    }

    statement.addBatch();
  }

  /**
   * Attempts to set all the values in the specified record for the given props.
   * Then, using whereValue as the key for the record, adds the update
   * to the statement's batch.
   *
   * @throws SQLException
   */
  public void updateRecord(PreparedStatement statement,
                           BComplex record,
                           Property[] booleanProps,
                           BObject[] booleanNames,
                           BFacets[] booleanFacets,
                           String whereName,
                           BObject whereValue)
    throws SQLException
  {
    int prepColumns = 1;

    // Names are rebuilt with no extension names, so if makeUpdateSql had extension names that
    // changed a column name, the skip below may not match the SQL.
    String[] colNames = getTemplateColumnNames(booleanProps, new String[]{});
    for(int i=0; i<booleanProps.length; i++)
    {
      if(!colNames[i].equals(whereName))
      loadField(statement, prepColumns++, record.get(booleanProps[i]), booleanProps[i].getFacets());
    }

    for(int i=0; i<booleanNames.length; i++)
    {
      loadField(statement, prepColumns++, booleanNames[i], booleanFacets[i]);
    }

    // The key value is bound last, to match the trailing "WHERE key = ?".
    loadField(statement, prepColumns++, whereValue, BFacets.NULL);

    statement.addBatch();
  }

  /*
   * Gets an array of names that will be used for the property names during
   * all the table creation and manipulation phases. The names are mangled
   * identifiers, truncated to the maximum column name length and made unique
   * against the extension names and each other.
   */
  public String[] getTemplateColumnNames(Property[] fixedCols, String[] extensionNames)
  {
    int maxName = getMaxColumnName();
    Array names = new Array(String.class, fixedCols.length);
    Set uniques = new HashSet();

    // add the extension names, they are considered hard coded and must be uniquified
    uniques.addAll(new Array(extensionNames).list());

    for(int i=0; i<fixedCols.length; ++i)
    {
      String full = mangleIdentifier(fixedCols[i].getName());
      String potential = TextUtil.truncate(full, maxName);

      if (uniques.contains(potential))
      {
        int nth = 1;
        do
        {
          String nthstr = Integer.toString(nth++);
          // Keeps the total within maxName by cutting room for the suffix; for example, with a
          // limit of 5, "VALUE" clashing becomes "VALU1", then "VALU2", and so on.
          potential = TextUtil.truncate(full, maxName - nthstr.length()) + nthstr;
        }
        while(uniques.contains(potential));
        // at this point potential is unique
      }
      uniques.add(potential);
      names.add(potential);
    }
    return (String[])names.trim();
  }

  public String mangleIdentifier(String identifier)
  {
    // Names are upper-cased first, so reserved-word checks and ASCII ranges only need to handle
    // capitals.
    identifier = identifier.toUpperCase();

    // reserved words
    if (identifier.equals("ID"))
      return "ID_";
    else if (identifier.equals("SCHEMA"))
      return "SCHEMA_";
    else if (identifier.equals("INTERVAL"))
      return "INTERVAL_";

    StringBuffer buf = new StringBuffer();

    // character problems
    // mangle the first character, whose requirements are different from non first letter
    char c = identifier.charAt(0);
    // A first character that is a digit or symbol is dropped, so "1ABC" becomes "ABC". An empty
    // identifier makes charAt(0) throw.
    if ((allowsUnicode() && Character.isLetter(c)) ||
        isAsciiLetter(c) ||
        (c == '_'))
      buf.append(c);

    // skip the first character, we have already handled it
    for (int idx = 1; idx < identifier.length(); ++idx)
    {
      c = identifier.charAt(idx);
      if ((allowsUnicode() && Character.isLetterOrDigit(c)) ||
          isAsciiLetterOrDigit(c) ||
          (c == '_'))
        buf.append(c);
    }

    // Can return an empty string when every character is dropped.
    return buf.toString();
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  private static boolean isAsciiLetter(char c)
  {
    return (('A' <= c) && (c <= 'Z'));
  }

  private static boolean isAsciiLetterOrDigit(char c)
  {
    return ((('A' <= c) && (c <= 'Z')) ||
            (('0' <= c) && (c <= '9')));
  }

  /**
   * Sets the time zone to one matching the history configuration.
   */
  public void setTimeZone(BTimeZone timeZone){
    this.timeZone=timeZone;
    // A calendar is built per dialect instance; timeZone must not be null.
    this.historyConfigCalendar=new GregorianCalendar(timeZone.getJavaTimeZone());
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final int VARCHAR_SIZE = 500;

  public static final String WIDTH = "width";

  protected BRdbms database;

}
