/*
 * Holds an immutable bound for one end of a chart axis: either automatic, or fixed at a given
 * BSimple value. AUTO is the shared automatic instance, and make wraps a fixed value. Binary and
 * string encodings write the value's type spec ahead of the value, so decoding can first create an
 * instance of that type and then decode the value into it. toString renders the automatic case
 * through the "chart" lexicon and the fixed case through the value's own text.
 */
package javax.baja.chart.binding;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

public final class BAxisBound
  extends BSimple
{
  /**
   * The two-argument constructor leaves value null when auto is true, so AUTO carries no value.
   */
  public static final BAxisBound AUTO = new BAxisBound(true, null);
  public static final BAxisBound DEFAULT = AUTO;
  
  public static final Type TYPE;
  static Class typeClass;
  static
  {
    Class tc = typeClass;
    if (tc == null)
    {
      // Class.forName loads the array descriptor, and class_ then unwraps it to this class, which
      // Sys.loadType registers as TYPE.
      tc = class_("[Ljavax.baja.chart.binding.BAxisBound;", false);
      typeClass = tc;
    }
    TYPE = Sys.loadType(tc);
  }
  
//////////////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////////////
  
  public static final BAxisBound makeAuto()
  {
    return AUTO;
  }   
  
  public static final BAxisBound make(BSimple value)
  {
    if (value == null) throw new NullPointerException("value cannot be null");
    // The no-argument constructor is used here and the fields are set directly; the null check
    // above guarantees that a fixed bound always has a value.
    BAxisBound bound = new BAxisBound();
    bound.auto = false;
    bound.value = value;
    return bound;
  }
  
//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////    
  
  public final boolean isAuto()
  {
    return auto;
  }
  
  public final BSimple getValue() 
  {
    return auto ? null : value;
  }   
  
//////////////////////////////////////////////////////////////////////////
// BSimple
//////////////////////////////////////////////////////////////////////////
  
  public final int hashCode()
  {
    // Every automatic bound hashes to 0; a fixed bound adds 1 to its value's hash.
    if (auto || value == null) return 0;
    return 1 + value.hashCode();
  }  
  
  public final boolean equals(Object obj)
  {
    if (obj instanceof BAxisBound)
    {
      BAxisBound other = (BAxisBound)obj;
      // An automatic bound equals only another automatic bound; a fixed bound compares its value
      // with the other's, which is null when the other is automatic.
      if (this.auto) 
        return other.auto;
      else
        return this.value.equals(other.value);
    }
    else
    {
      return false;
    }
  }  

  public final void encode(DataOutput out) throws IOException
  {
    // The binary layout is a boolean auto flag, followed only for fixed bounds by the value's type
    // spec and then the value's own encoding.
    out.writeBoolean(auto);
    if (!auto)
    {
      BSimple simple = value;
      BTypeSpec type = simple.getType().getTypeSpec();
      type.encode(out);
      simple.encode(out);                      
    }
  }  
  
  public final BObject decode(DataInput in) throws IOException
  {
    if (in.readBoolean()) return makeAuto();
    // The type spec is decoded first, so its instance can act as a prototype whose decode reads
    // the value that follows.
    BTypeSpec type = (BTypeSpec)BTypeSpec.DEFAULT.decode(in);    
    BSimple simple = (BSimple)type.getInstance();
    simple = (BSimple)simple.decode(in);
    return make(simple);
  }      

  public final String encodeToString() throws IOException
  {
    if (auto)
    {
      return "auto";
    }
    else
    {
      BSimple simple = value;
      BTypeSpec type = simple.getType().getTypeSpec();
      StringBuffer buf = new StringBuffer();
      buf.append("fixed");
      buf.append(',').append(type.encodeToString());
      buf.append(',').append(simple.encodeToString());
      return buf.toString();
    }
  }
  
  public final BObject decodeFromString(String str) throws IOException
  {
    if (str.equals("auto")) return makeAuto();
    
    // The text before the first comma ("fixed") is skipped, the text up to the next comma is the
    // type spec, and the rest is the value; for "fixed,<spec>,12.5", remain is "<spec>,12.5", so
    // the value text "12.5" may itself contain commas.
    int x = str.indexOf(',');
    String remain = str.substring(x+1);
    
    x = remain.indexOf(',');
    BTypeSpec typeSpec = BTypeSpec.make(remain.substring(0,x)); 
    BSimple simple = (BSimple)typeSpec.getInstance();
    simple = (BSimple)simple.decodeFromString(remain.substring(x+1));
    return make(simple);
  }  
  
  public final String toString(Context cx)
  {
    if (auto)
    {
      // The automatic case shows the localized "auto" text rather than the raw encoded word.
      return lex.getText("auto");
    }
    else
    {
      return value.toString(cx);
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

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////      
  
  private BAxisBound() 
  {
  }
  
  private BAxisBound(boolean auto, BSimple value) 
  { 
    this.auto = auto;
    if (!auto) this.value = value;
  }
  
  private boolean auto;
  private BSimple value;
  private static Lexicon lex = Lexicon.make("chart");
}
