/*
 * Describes one table column and renders its definition text for CREATE or ALTER TABLE. Static
 * factories fix a flags bitmask and a width, where -1 means none given. getDdl writes the name,
 * then the SQL type that makeTypeDdl picks through a BColumnTranslator built from the dialect and
 * the default value, then any identity and NOT NULL clauses. The stored Type is never read when
 * building DDL, so the default value alone decides the SQL type. Width rules are checked only when
 * the DDL is built, not when the column is created.
 */
package javax.baja.rdb.ddl;

import com.tridium.rdb.jdbc.RdbmsDialect;
import com.tridium.rdb.jdbc.trans.BColumnTranslator;
import com.tridium.rdb.jdbc.trans.BFixedWidthTranslator;

import javax.baja.rdb.RdbmsContext;
import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Type;

/**
 * Column specifies the parameters used to create a table column when
 * generating DDL.  A column can be optionally marked as a key (PRIMARY KEY)
 * column and/or an identity (AUTO_INCREMENT) column.
 */
public class Column
{                     
  public static Column makeIdentity(String columnName, boolean isKey)
  {
    // Identity columns always use an integer default with no width; flags become 1, or 3 when
    // isKey is true.
    return new Column(columnName, BInteger.TYPE, BInteger.DEFAULT, -1, isKey ? IDENTITY | KEY : IDENTITY);
  }
  
  public static Column makeKey(String columnName, Type javaType, BValue defaultValue)
  {
    return new Column(columnName, javaType, defaultValue, -1, KEY);
  }

  public static Column makeKey(String columnName, Type javaType, BValue defaultValue, int width)
  {
    return new Column(columnName, javaType, defaultValue, width, KEY);
  }

  public static Column makeUnique(String columnName, Type javaType, BValue defaultValue)
  {
    return new Column(columnName, javaType, defaultValue, -1, UNIQUE);
  }

  public static Column makeUnique(String columnName, Type javaType, BValue defaultValue, int width)
  {
    return new Column(columnName, javaType, defaultValue, width, UNIQUE);
  }

  public static Column makeClob(String columnName)
  {
    return new Column(columnName, BString.TYPE, BString.DEFAULT, -1, CLOB);
  }

  public static Column make(String columnName, Type javaType, BValue defaultValue)
  {
    return new Column(columnName, javaType, defaultValue, -1, 0);
  }

  public static Column make(String columnName, Type javaType, BValue defaultValue, int width)
  {
    return new Column(columnName, javaType, defaultValue, width, 0);
  }

  /**
   * The flag bit constants are private, so callers pass the raw values, for example 6 for a column
   * that is both key and unique.
   */
  public static Column make(String columnName, Type javaType, BValue defaultValue, int width, int flags)
  {
    return new Column(columnName, javaType, defaultValue, width, flags);
  }

  private Column(String name, Type type, BValue defaultValue, int width, int flags)
  {
    this.name = name;
    this.type = type;
    this.defaultValue = defaultValue;
    this.width = width;
    this.flags = flags;
  }
  
  public String getDdl(RdbmsContext context)
  {
    // Uses the create form, so identity clauses are included; AddColumn relies on this.
    return getDdl(context, false);
  }

  /**
   * With alter true, the dialect's alter suffix follows the name, the identity creation clause is
   * left out, and NOT NULL appears only if the dialect accepts it in ALTER. For example, a
   * create-form identity column "id" with a nonzero insertion mode gives "id <int type> <identity
   * clause> NOT NULL".
   */
  public String getDdl(RdbmsContext context, boolean alter)
  {
    RdbmsDialect db = (RdbmsDialect)context;
    StringBuffer buf = new StringBuffer();
    buf.append(getName()).append(" ");
    if(alter && db.getAlterColumnSuffix() != null)
    {
      buf.append(db.getAlterColumnSuffix()).append(" ");
    }
     // append data type
    buf.append(makeTypeDdl(db));
       
    if (isIdentity())
    {
      // An insertion mode of 0 means the dialect gets no identity clause at all.
      if (db.getInsertionMode() != 0 && !alter)
      {
        buf.append(" ").append(db.getIdentityCreation());
      }
      if(!alter || db.getAlterColumnSupportsNotNull())
      {
        buf.append(" NOT NULL");
      }
    }
    else if (isKey() || isUnique())
    {
      if (alter)
      {
        if (db.getAlterColumnSupportsNotNull())
        {
          buf.append(" NOT NULL");
        }
      }
      else 
      {
        buf.append(" NOT NULL");
      }
    }
    return buf.toString();
  }
  
  /**
   * Maps the translator's SQL type ordinal to the dialect's type name. Types that have their own
   * size must have width -1, and char or varchar types without a fixed-width translator must have
   * a width; either breach throws BajaRuntimeException.
   */
  private String makeTypeDdl(RdbmsDialect db)
  {
    BColumnTranslator trans = BColumnTranslator.makeTranslator(db, defaultValue);
    switch (trans.getSqlType().getOrdinal())
    {
      case 0:
        checkNoWidth();
        return db.getIntType();

      case 1:
        checkNoWidth();
        return db.getLongType();
      
      case 2:
        checkNoWidth();
        return db.getFloatType();

      case 3:
        checkNoWidth();
        return db.getDoubleType();
      
      case 4:
        checkNoWidth();
        // Dialects without a boolean type store booleans as a one-character column.
        return db.supportsBooleanType() ? db.getBooleanType() : db.getCharType()+"(1)";

      case 5:
        checkNoWidth();
        // Without millisecond timestamps the value is stored in the dialect's long type.
        return db.supportsMillisecondTimestamp() ? db.getTimestampType() : db.getLongType();
        
      case 6:
        // A fixed-width translator supplies the width itself, so a width set by the caller is
        // rejected; otherwise a width of 32 gives "<char type>(32)".
        if (trans instanceof BFixedWidthTranslator)
        {
          checkNoWidth();
          return db.getCharType() + '(' + ((BFixedWidthTranslator)trans).getColumnWidth() + ')';
        }
        else
        {
          checkHasWidth();
          return db.getCharType() + '(' + width + ')';
        }
        
      case 7:
        // Ordinal 7 becomes a CLOB only when the CLOB flag is set; this is the only place that
        // flag is used.
        if (isClob())
        {
          checkNoWidth();
          return db.getClobType();
        }
        else
        {
          checkHasWidth();
          return db.getVarCharType() + '(' + width + ')';
        }
        
      case 9:
        checkNoWidth();
        return db.getUuidType();
        
      case 10:
        checkNoWidth();
        return db.getBlobType();
        
      case 11:
        checkNoWidth();
        return db.supportsDateType() ? db.getDateType() : db.getTimestampType();
    }
    // Reached by any ordinal that has no case above.
    throw new IllegalStateException();
  }
  
  private void checkNoWidth()
  {
    if (width != -1) throw new BajaRuntimeException("Illegal WIDTH specification '" + width + "' for column  '" + name + "'");
  }
  
  private void checkHasWidth()
  {
    if (width == -1) throw new BajaRuntimeException("Missing WIDTH specification for column  '" + name + "'");
  }
  
  /**
   * Mirrors the width checks in makeTypeDdl, so a caller can learn whether to pass a width before
   * building a Column. The two switches must stay in step, or columns this method approves would
   * fail in getDdl.
   */
  public static boolean requiresWidth(RdbmsContext context, BValue val)
  {
    BColumnTranslator trans = BColumnTranslator.makeTranslator((RdbmsDialect)context, val);
    switch (trans.getSqlType().getOrdinal())
    {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4: 
      case 5:
      case 9:  
      case 10: 
      case 11:
        return false;

      case 6:
        return trans instanceof BFixedWidthTranslator ? false : true;
        
      case 7:
        return true;
    }
    throw new IllegalStateException();
  }
  
  public String getName() { return name; }
  public Type getType() { return type; }
  public BValue getDefaultValue() { return defaultValue; }
  public int getWidth() { return width; }
  public int getFlags() { return flags; }
  
  public boolean isIdentity() { return (flags & IDENTITY) != 0; }
  public boolean isKey() { return (flags & KEY) != 0; }
  public boolean isUnique() { return (flags & UNIQUE) != 0; }
  public boolean isClob() { return (flags & CLOB) != 0; }

  /**
   * Distinct bits, 1, 2, 4 and 8, so the flags can be combined and tested on their own.
   */
  private static final int IDENTITY = 1 << 0;
  private static final int KEY      = 1 << 1;
  private static final int UNIQUE   = 1 << 2;
  private static final int CLOB     = 1 << 3;
  
  private final String name;
  private final Type type;
  private final BValue defaultValue;
  private final int width;
  private final int flags;
  
}
