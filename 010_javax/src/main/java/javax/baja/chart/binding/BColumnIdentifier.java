/*
 * Identifies which data column a chart binding reads: no column (NULL), the row index, or a table
 * column named by a string. Each kind is an int code, and only table columns carry a meaningful
 * name. The NULL and row-index kinds are shared instances, while makeTableColumn builds a new
 * instance for each name. Binary and string encodings store the kind code first and add the name
 * only for table columns, and decoding maps the code back to the shared instance or a new column
 * identifier.
 */
package javax.baja.chart.binding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BColumnIdentifier
  extends BSimple
{
  
//////////////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////////////      
 
  public static final BColumnIdentifier makeRowIndexColumn()
  {
    // Row-index identifiers carry no name, so one shared instance serves every caller.
    return ROW_INDEX_ID; 
  } 
  
  public static final BColumnIdentifier makeTableColumn(String columnName)
  {
    return new BColumnIdentifier(TABLE_COLUMN_TYPE, columnName);
  }
  
//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////  

  public final boolean isRowIndex()
  {
    boolean result = false;
    if (type == ROW_INDEX_TYPE)
      result = true;
    return result;
  }
  
  public final boolean isTableColumn()
  {
    boolean result = false;
    if (type == TABLE_COLUMN_TYPE)
      result = true;
    return result;
  }
  
  public final String getColumnName()
  {
    return columnName;
  }
  
  public final boolean isNull()
  {
    boolean result = false;
    if (type == NULL_TYPE)
      result = true;
    return result;
  }

//////////////////////////////////////////////////////////////////////////
// BSimple
//////////////////////////////////////////////////////////////////////////   
  
  public final int hashCode()
  {
    // The hash is the kind code alone, so all table columns hash to 3 whatever their name; equals
    // then separates them by name.
    return type;
  }
  
  public final boolean equals(Object obj)
  {
    if (obj instanceof BColumnIdentifier)
    {
      BColumnIdentifier other = (BColumnIdentifier)obj;

      // if not the same type
      if (this.type != other.type)
        return false;

      // if they're both null
      if (this.type == NULL_TYPE)
        return true;

      // if they're both rowindex
      if (this.type == ROW_INDEX_TYPE)
      {
        boolean result = false;
        if (other.type == ROW_INDEX_TYPE)
          result = true;
        return result;
      }

      // if they're both table columns
      if (this.type == TABLE_COLUMN_TYPE)
      {
        // Names are never null here because the constructor rejects a null name for table columns.
        return (this.columnName.equals(other.columnName));
      }

      // unknown type
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }
  
  public final void encode(DataOutput out) throws IOException
  {
    // The binary layout is the int kind code, plus a UTF name only for table columns; the name is
    // read back only when the code is 3.
    out.writeInt(type);
    if (type == TABLE_COLUMN_TYPE)
    {
      out.writeUTF(columnName);
    }
  }
  
  public final BObject decode(DataInput in) throws IOException
  {
    int t = in.readInt();
    String cname = null;
    if (t == TABLE_COLUMN_TYPE) cname = in.readUTF();

    // NULL and row-index codes decode to the existing shared instances, and a table-column code
    // decodes to a new instance with the stored name.
    if (t == NULL_TYPE)
    {
      return NULL;
    }
    else if (t == ROW_INDEX_TYPE)
    {
      return ROW_INDEX_ID;
    }
    else if (t == TABLE_COLUMN_TYPE)
    {
      return makeTableColumn(cname);
    }
    else
    {
      throw new IllegalArgumentException("Invalid column identifier type: " + t);
    }
  }
  
  public final String encodeToString() throws IOException
  {
    if (type == NULL_TYPE)
    {
      return "null";
    }
    else if (type == ROW_INDEX_TYPE)
    {
      return "rowIndex";
    }
    else if (type == TABLE_COLUMN_TYPE)
    {
      return "tableColumn:" + columnName;
    }
    else
    {
      return "" + type + ':' + columnName;
    }
  }
  
  public final BObject decodeFromString(String str) throws IOException
  {
    if (str.equals("null")) return NULL;
    
    if (str.equals("rowIndex"))
    {
      return ROW_INDEX_ID;
    }

    // otherwise expect "type:columnName"
    int x = str.indexOf(':');
    // The string is split at its first colon only, so "tableColumn:a:b" gives the kind
    // "tableColumn" and the column name "a:b".
    String typeStr = str.substring(0, x);
    if (typeStr.equals("tableColumn"))
    {
      return makeTableColumn(str.substring(x+1));
    }
    else
    {
      throw new IllegalArgumentException("Invalid column identifier type: " + typeStr);
    }
  }
  
  public final Type getType() { return TYPE; }    

  /**
   * Resolve a class by name; an array descriptor is unwrapped
   * to its component type unless keepArray is set.
   */
  static Class class_(String name, boolean keepArray)
  {
    try
    {
      Class c = Class.forName(name);
      if (!keepArray) c = c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  private BColumnIdentifier(int type, String columnName)
  {
    // A table column must have a name; the other kinds accept any name, and their shared instances
    // pass the empty string.
    if ((type == TABLE_COLUMN_TYPE) && (columnName == null)) throw new NullPointerException();
    this.type = type;
    this.columnName = columnName;
  }
  
  /**
   * This initial kind is overwritten by the constructor, which always assigns type.
   */
  private int type = ROW_INDEX_TYPE;
  private String columnName;

  /**
   * These codes are written into the binary form, so changing them would stop previously encoded
   * identifiers from decoding to the same kind.
   */
  private static final int NULL_TYPE = 1;
  private static final int ROW_INDEX_TYPE = 2;
  private static final int TABLE_COLUMN_TYPE = 3;

  private static final BColumnIdentifier ROW_INDEX_ID = new BColumnIdentifier(ROW_INDEX_TYPE, "");
  public static final BColumnIdentifier NULL = new BColumnIdentifier(NULL_TYPE, "");
  public static final BColumnIdentifier DEFAULT = NULL;

  public static final Type TYPE;
  static Class typeClass;
  static
  {
    Class tc = typeClass;
    if (tc == null)
    {
      // The array descriptor is unwrapped to this class before Sys.loadType registers it as TYPE.
      tc = class_("[Ljavax.baja.chart.binding.BColumnIdentifier;", false);
      typeClass = tc;
    }
    TYPE = Sys.loadType(tc);
  }
}
