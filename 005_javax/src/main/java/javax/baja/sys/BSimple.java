package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import com.tridium.sys.schema.SimpleType;

/**
 * BSimple is the base class for immutable values. A simple is
 * copied by reference, and it knows how to encode itself to and
 * decode an instance from a binary stream and a string.
 */
public abstract class BSimple
  extends BValue
{

  /**
   * Subclasses must be immutable, because copies share the instance.
   */
  protected BSimple() {}

////////////////////////////////////////////////////////////////
// Copy
////////////////////////////////////////////////////////////////

  /**
   * Simples are immutable, so the copy is this instance.
   */
  public final BValue newCopy() { return this; }

  /**
   * Every newCopy variant returns this; the hints and flags are ignored.
   */
  public final BValue newCopy(boolean useDefaultsOnClones) { return this; }

  public final BValue newCopy(CopyHints hints) { return this; }

  /**
   * Return the shared instance equal to this one, when the type
   * keeps an intern table, otherwise this.
   */
  public final BSimple intern()
  {
    Type type = getType();
    // Types without an intern table (not a SimpleType) return this instance unchanged.
    if (type instanceof SimpleType) return ((SimpleType)type).intern(this);
    return this;
  }

////////////////////////////////////////////////////////////////
// Value semantics
////////////////////////////////////////////////////////////////

  public abstract int hashCode();

  /**
   * Subclasses must define value equality, with hashCode consistent with it.
   */
  public abstract boolean equals(Object obj);

  /**
   * Simples are equivalent when equal.
   */
  public boolean equivalent(Object obj) { return equals(obj); }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public abstract void encode(DataOutput out)
    throws IOException;

  /**
   * Returns a new value read from the stream. In BLong and BRelTime the receiver's own value is
   * not used.
   */
  public abstract BObject decode(DataInput in)
    throws IOException;

  public abstract String encodeToString()
    throws IOException;

  public abstract BObject decodeFromString(String s)
    throws IOException;

  /**
   * The string encoding, unless a subclass formats itself.
   */
  public String toString(Context cx)
  {
    try
    {
      return encodeToString();
    }
    catch (IOException e)
    {
      // If encoding fails, falls back to BObject's type@hash form.
      return super.toString(cx);
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSimple.class);
}
