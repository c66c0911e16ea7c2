package com.tridium.rdb.jdbc;

import com.tridium.rdb.aes.AesSysKeyEncoder;

import javax.baja.rdb.BRdbmsNetwork;
import javax.baja.rdb.RdbmsContext;
import javax.baja.rdb.ddl.BOnDelete;
import javax.baja.rdb.ddl.Constraint;
import javax.baja.sys.Sys;

/**
 * RdbmsDialect holds the differences between the SQL of one database product
 * and another that the rdb code has to know of.
 */
public abstract class RdbmsDialect
  implements RdbmsContext
{
  /**
   * True when TIMESTAMP columns hold UTC times (read and written with a UTC
   * calendar), false when they hold the station's local time.
   */
  public abstract boolean useUtcTimestamps();

  /**
   * The encoder of passwords stored in databases: the one of the rdb
   * network's security settings.
   */
  public AesSysKeyEncoder getAesEncoder()
  {
    // The network service is looked up on each call, so the encoder always follows the network's
    // current security settings.
    return ((BRdbmsNetwork)Sys.getService(BRdbmsNetwork.TYPE)).getRdbSecuritySettings().getEncoder();
  }

  /**
   * True when TIMESTAMP columns keep milliseconds.
   */
  public boolean supportsMillisecondTimestamp()
  {
    return true;
  }

  /**
   * True when the database has a boolean column type; else booleans are kept
   * as numbers 0 and 1.
   */
  public boolean supportsBooleanType()
  {
    return true;
  }

  /**
   * True when blobs are written as a binary stream of known length (the JDBC
   * default); else they go through setBlobValue.
   */
  public boolean usesDefaultBlobTranslator()
  {
    return true;
  }

  /**
   * Writes a blob for databases that do not take a binary stream: here as the
   * plain bytes of the parameter.
   */
  public void setBlobValue(RdbmsPreparedStatement ps, int index, byte[] bytes)
  {
    ps.setBytes(index, bytes);
  }

  /**
   * True when clobs are written as a character stream of known length (the
   * JDBC default); else they go through setClobValue.
   */
  public boolean usesDefaultClobTranslator()
  {
    return true;
  }

  /**
   * Writes a clob for databases that do not take a character stream: here as
   * the plain string of the parameter.
   */
  public void setClobValue(RdbmsPreparedStatement ps, int index, String data)
  {
    ps.setString(index, data);
  }

////////////////////////////////////////////////////////////////
// DDL (javax.baja.rdb.ddl) and object mapping (orm)
////////////////////////////////////////////////////////////////

  /**
   * How an identity column gets its value: 0 when the database has no
   * identity columns, 1 when it makes them itself and the JDBC driver hands
   * them back as generated keys.
   */
  public int getInsertionMode()
  {
    // With mode 0, getIdentityCreation is not used. A dialect that returns 1 also gives the
    // identity clause there.
    return 0;
  }

  /**
   * The clause after the type of an identity column (insertion mode 1).
   */
  public String getIdentityCreation()
  {
    // null means no identity clause, which matches insertion mode 0.
    return null;
  }

  /**
   * The word between the column name and its type in ALTER TABLE column
   * changes, or null for none.
   */
  public String getAlterColumnSuffix()
  {
    return null;
  }

  /**
   * True when NOT NULL may be given in an ALTER TABLE column change.
   */
  public boolean getAlterColumnSupportsNotNull()
  {
    return true;
  }

  /** Column types, by the value kind of the translator (BSqlType). */
  public String getIntType() { return "INTEGER"; }
  /**
   * Dialects override only the names their database writes differently.
   */
  public String getLongType() { return "BIGINT"; }
  public String getFloatType() { return "REAL"; }
  public String getDoubleType() { return "DOUBLE PRECISION"; }
  public String getBooleanType() { return "BOOLEAN"; }
  public String getCharType() { return "CHAR"; }
  public String getVarCharType() { return "VARCHAR"; }
  public String getClobType() { return "CLOB"; }
  public String getBlobType() { return "BLOB"; }
  public String getTimestampType() { return "TIMESTAMP"; }
  public String getDateType() { return "DATE"; }
  /** uuids are written as their 16 bytes */
  public String getUuidType() { return "BINARY(16)"; }

  /**
   * True when the database has a DATE column type; else dates are kept in
   * timestamp columns.
   */
  public boolean supportsDateType()
  {
    return true;
  }

  /**
   * True when ALTER TABLE ... DROP COLUMN works.
   */
  public boolean supportsDropColumn()
  {
    return true;
  }

  /**
   * True when key and unique constraints take a CLUSTERED or NONCLUSTERED
   * clause.
   */
  public boolean supportsClusteredIndex()
  {
    // Since this is false, clusteredDdl gives "" for every flag.
    return false;
  }

  /**
   * The ON DELETE action of a foreign key of the given BOnDelete ordinal.
   */
  public String getOnDelete(int onDelete)
  {
    // Every ordinal other than CASCADE gives NO ACTION.
    return onDelete == BOnDelete.CASCADE ? "CASCADE" : "NO ACTION";
  }

  /**
   * The statement that drops the constraint from the table.
   */
  public String getDropConstraint(String tableName, Constraint constraint)
  {
    // The constraint name goes in unquoted, so it has to match the name as the database keeps it.
    return "ALTER TABLE " + tableName + " DROP CONSTRAINT " + constraint.getName();
  }

  /**
   * The statement that drops the index of the table.
   */
  public String getDropIndex(String tableName, String indexName)
  {
    // The table name is left out here. Dialects whose DROP INDEX needs the table override this.
    return "DROP INDEX " + indexName;
  }
}
