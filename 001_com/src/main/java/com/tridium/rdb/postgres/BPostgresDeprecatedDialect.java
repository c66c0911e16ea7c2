package com.tridium.rdb.postgres;

import com.tridium.rdb.BRdbmsDeprecatedDialect;
import com.tridium.rdb.jdbc.trans.BSqlType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.baja.rdb.BRdbms;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLong;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The table building SQL of PostgreSQL (the agent of BPostgresDatabase).
 */
public class BPostgresDeprecatedDialect
  extends BRdbmsDeprecatedDialect
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPostgresDeprecatedDialect.class);

  /**
   * Looks the table up in the catalog of the current schema; unquoted names
   * are kept in lower case there.
   */
  public boolean tableExists(BRdbms db, Connection conn, String tableName)
    throws SQLException
  {
    PreparedStatement ps = conn.prepareStatement(
      "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema() AND table_name = ?");
    try
    {
      // The name is lowered to match the folded form of unquoted names. Tables in other schemas
      // are not counted.
      ps.setString(1, tableName.toLowerCase());
      ResultSet rs = ps.executeQuery();
      try
      {
        // count(*) gives one row; the rs.next() guard keeps an empty result false.
        return rs.next() && rs.getInt(1) > 0;
      }
      finally
      {
        rs.close();
      }
    }
    finally
    {
      ps.close();
    }
  }

  public String getSqlType(Type t, BFacets f)
  {
    if (t.is(BString.TYPE)) return "VARCHAR(" + getVarcharSize(f) + ")";
    if (t.is(BInteger.TYPE) || t.is(BStatus.TYPE)) return "INTEGER";
    if (t.is(BLong.TYPE) || t.is(BRelTime.TYPE)) return "BIGINT";
    if (t.is(BFloat.TYPE)) return "REAL";
    if (t.is(BDouble.TYPE)) return "DOUBLE PRECISION";
    // TIMESTAMPTZ holds an instant, so times read back do not depend on the server's time zone
    // setting.
    if (t.is(BAbsTime.TYPE)) return "TIMESTAMPTZ";
    // booleans are kept as 0 and 1 (see loadField), as the alarm queries compare them with numbers
    if (t.is(BBoolean.TYPE)) return "SMALLINT";
    // every other value is stored as its encoded string, which has no fixed bound
    return "TEXT";
  }

  /** TIMESTAMPTZ keeps microseconds, so a millisecond time comes back exact */
  public long getTimestampAccuracy() { return 1; }

  /**
   * SERIAL gives the column its own sequence default, so inserts leave the id out (see
   * hasSequences).
   */
  public String getPrimaryKeySql() { return "SERIAL PRIMARY KEY"; }

  /** PostgreSQL names are at most 63 bytes long */
  public int getMaxTableName() { return 63; }
  public int getMaxIndexName() { return 63; }
  public int getMaxColumnName() { return 63; }
  public int getMaxSequenceName() { return 63; }

  /** ids come from the SERIAL column's own default, not from a named sequence in the insert */
  public boolean hasSequences() { return false; }

  public boolean allowsUnicode() { return true; }

  /**
   * Booleans go into their SMALLINT columns as 1 and 0; every other value as
   * the base dialect loads it.
   */
  public void loadField(PreparedStatement statement, int idx, BObject field, BFacets facets)
    throws SQLException
  {
    // Booleans skip the base dialect so that they fit the SMALLINT column from getSqlType.
    if (field instanceof BBoolean)
      statement.setInt(idx, ((BBoolean)field).getBoolean() ? 1 : 0);
    else
      super.loadField(statement, idx, field, facets);
  }

  /**
   * Quoted (so reserved words such as USER can be column names) in the lower
   * case that PostgreSQL folds unquoted names to, so that SQL naming the
   * columns without quotes finds them.
   */
  protected String makeColumnName(String columnName)
  {
    // For example, UserName becomes "username", with the quotes.
    return '"' + columnName.toLowerCase() + '"';
  }

  public String makeAlterColumnTypeSql(String theTableName, String theColumnName, BSqlType theSqlType, int theSqlTypeLength)
  {
    String type = getDataType(theSqlType);
    // Any negative length leaves the type bare; a length of 0 still adds "(0)".
    if (theSqlTypeLength > -1) type = type + "(" + theSqlTypeLength + ")";
    // The table name goes in unquoted, while the column is lowered and quoted the same way it was
    // made.
    return "ALTER TABLE " + theTableName + " ALTER COLUMN " + makeColumnName(theColumnName) + " TYPE " + type;
  }

  /**
   * tableName is not used.
   */
  public String makeDropIndexSql(String tableName, String indexName)
  {
    // index names belong to the schema in PostgreSQL, not to the table
    return "DROP INDEX " + indexName;
  }
}
