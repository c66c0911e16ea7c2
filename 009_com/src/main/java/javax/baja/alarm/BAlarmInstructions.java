/*
 * Holds an immutable, ordered list of alarm instruction formats together with a cached
 * newline-joined string encoding. The static factories build a new instance instead of changing
 * one, cloning arrays passed in or out. Binary encoding writes that string, so decodeFromString is
 * the one parsing path, and an empty string decodes to the shared NULL instance.
 */
package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BAlarmInstructions represents an array of alarm instructions.
 *
 */
public final class BAlarmInstructions
  extends BSimple
{
  
  /**
   * Public constant for null instructions.
   */
  public static final BAlarmInstructions NULL = new BAlarmInstructions(new BFormat[0], "");

  /**
   * Public default used when encoded instructions are not present.
   */
  public static final BAlarmInstructions DEFAULT = NULL;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmInstructions.class);
  
  public static final BAlarmInstructions make(BFormat instruction) 
    throws IOException
  {
    // A single instruction's own encoding is cached at once, matching what encodeToString produces
    // for a length of one.
    return new BAlarmInstructions(new BFormat[] { instruction }, instruction.encodeToString());
  }
  
  public static final BAlarmInstructions make(BFormat[] instructions)
  {
    // An empty array maps to the shared NULL; the clone keeps later changes to the caller's array
    // out of this value.
    if (instructions.length == 0) return NULL;
    
    return new BAlarmInstructions(instructions.clone(), null);
  }

  public static final BAlarmInstructions add(BAlarmInstructions ai, BFormat inst)
  {
    // Builds an array one longer and leaves the given instance unchanged; e.g. two instructions
    // plus inst gives three, with inst at index 2.
    BFormat[] merge = new BFormat[ai.instructions.length + 1];
    
    System.arraycopy(ai.instructions, 0, merge, 0, ai.instructions.length);
    merge[merge.length - 1] = inst;
    
    return new BAlarmInstructions(merge, null);
  }
  
  public static final BAlarmInstructions remove(BAlarmInstructions ai, int ndx)
  {
    BFormat[] prune = new BFormat[ai.instructions.length - 1];
    
    // Copies the elements before ndx, then shifts those after it down by one; e.g. length 3 and
    // ndx 1 keeps the old indexes 0 and 2.
    System.arraycopy(ai.instructions, 0, prune, 0, ndx);

    if (ndx < ai.instructions.length)
      System.arraycopy(ai.instructions, ndx + 1, prune, ndx, ai.instructions.length - ndx - 1);

    return new BAlarmInstructions(prune, null);
  }

  public static final BAlarmInstructions make(String str)
  {
    // decodeFromString reads no state of its receiver, so DEFAULT only serves as the instance to
    // call it on.
    return (BAlarmInstructions)DEFAULT.decodeFromString(str);
  }

  public final BFormat get(int ndx) { return instructions[ndx]; }

  public final int size() { return instructions.length; }

  public final boolean isNull() { return instructions.length == 0; }

  public final BFormat[] toArray() { return instructions.clone(); }
  
  public final int hashCode()
  {
    // A value of -1 marks the hash as not yet computed. XOR ignores order, which still gives equal
    // instances equal hashes.
    if (hashCode == -1)
    {
      int hash = 11;
      
      for (int i=0; i<instructions.length; i++) hash ^= instructions[i].hashCode();
      
      hashCode = hash;
    }
    
    return hashCode;
  }
  
  public final boolean equals(Object o)
  {
    if (o instanceof BAlarmInstructions)
    {
      BFormat[] lhs = instructions;
      BFormat[] rhs = ((BAlarmInstructions)o).instructions;
      
      // Equal only when both lists have the same length and match element by element in the same
      // order.
      if (lhs.length != rhs.length) return false;
      
      for (int i=0; i<lhs.length; i++)
        if (!lhs[i].equals(rhs[i])) return false;
      
      return true;
    }
    else 
      return false;
  }

  public final void encode(DataOutput out) throws IOException
  {
    out.writeUTF(encodeToString());
  }

  public final BObject decode(DataInput in) throws IOException
  {
    return decodeFromString(in.readUTF());
  }
  
  public final String encodeToString() throws IOException
  {
    // A null string means no cached encoding; instances from make(BFormat[]), add and remove start
    // this way. Zero instructions encode as an empty string, and several are joined by '\n', e.g.
    // "a\nb".
    if (string == null)
    {
      if (instructions.length != 1)
      {
        StringBuffer buf = new StringBuffer();

        for (int i=0; i<instructions.length; i++)
        {
          if (i > 0) buf.append('\n');

          buf.append(instructions[i].encodeToString());
        }

        string = buf.toString();
      }
      else
        string = instructions[0].encodeToString();
    }
    
    return string;
  }
  
  public final BObject decodeFromString(String str)
  {
    if (str.length() == 0) return DEFAULT;
    
    // Text without a newline is one instruction, and str is kept as the cache so re-encoding
    // returns the same text. StringTokenizer skips empty tokens, so "a\n\nb" yields two
    // instructions.
    if (str.indexOf('\n') < 0)
      return new BAlarmInstructions(new BFormat[] { BFormat.make(str) }, str);
    else
    {
      ArrayList<BFormat> list = new ArrayList<BFormat>();
      
      StringTokenizer toks = new StringTokenizer(str, "\n");
      
      while (toks.hasMoreTokens())
      {
        BFormat inst = BFormat.make(toks.nextToken());
        
        list.add(inst);
      }

      BFormat[] instructions = list.toArray(new BFormat[list.size()]);
      
      return new BAlarmInstructions(instructions, str);
    }
  }
    
  public final String toString(Context cx)
  {
    // Display text joins instructions with "; ", unlike the '\n' used in the encoding.
    if (instructions.length == 1)
      return instructions[0].toString(cx);
    else
    {
      StringBuffer buf = new StringBuffer();
      
      for (int i=0; i<instructions.length; i++)
      {
        if (i > 0) buf.append("; ");
        
        buf.append(instructions[i].toString(cx));
      }
      
      return buf.toString();
    }
  }
    
  private BAlarmInstructions(BFormat[] instructions, String string)
  {
    this.instructions = instructions;
    this.string = string;
  }

  /**
   * The encoded form, filled lazily by encodeToString or set directly by the constructor.
   */
  private String string = null;
  private BFormat[] instructions = null;
  private int hashCode = -1;
}
