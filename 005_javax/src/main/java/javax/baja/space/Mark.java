package javax.baja.space;

import com.tridium.sys.transfer.TransferStrategy;

import java.io.PrintWriter;
import java.lang.reflect.Array;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * Mark caches a list of object references together with
 * their names.
 *
 */
public class Mark
{

  //////////////////////////////////////////////////////////////
  // Mark Context Support
  //////////////////////////////////////////////////////////////

  // the current mark (i.e. clipboard)
  public static Mark getCurrent()
  {
    return current;
  }

  public static void setCurrent(Mark m)
  {
    // Replacing the current mark clears the pending move flag of the old one, so its nodes stop
    // being drawn as pending.
    if (current != null) current.setPendingMove(false);

    current = m;
  }

  private static Mark current;

  //////////////////////////////////////////////////////////////
  // Mark API
  //////////////////////////////////////////////////////////////

  public BObject getValue(int index)    { return values[index]; }

  /**
   * Both getters return clones, so callers cannot change the mark's arrays.
   */
  public BObject[] getValues()          { return values.clone(); }

  /**
   * This provides the ability to access the values of the Mark without
   * creating a new array if possible.
   * @param dest destination array.
   * @return dest if capacity is sufficient for the current mark, otherwise
   * returns a fresh array of the same type as dest
   */
  public Object[] getValues(Object[] dest)
  {
    // A new array keeps dest's element type, so a BComponent[] dest stays BComponent[]; the copy
    // fails if any value is not of that type.
    if (dest.length < values.length)
      dest = (Object[])Array.newInstance(dest.getClass().getComponentType(), values.length);

    // When dest is longer than the mark, entries past size() keep their old contents; no null
    // terminator is written.
    System.arraycopy(values, 0, dest, 0, values.length);
    return dest;
  }

  public String[] getNames()    { return names.clone(); }

  public int size()     { return values.length; }

  public boolean areAllValuesComponents()
  {
    for(int j=0; j<values.length; j++)
      if (!(values[j] instanceof BComponent)) return false;
    return true;
  }

  /**
   * Return a formatted String representation which makes
   * it a BOrd when resolved via an OrdSession.
   */
  public String toStringFormat()
  {
    try
    {
      // Only the first value is formatted, so a mark of several objects yields the string of its
      // first one.
      BObject obj = values[0];
      if (obj instanceof BComponent)
      {
        SlotPath sp = ((BComponent)obj).getSlotPath();
        // A component with a slot path is given as a station ord, for example station:| followed
        // by the path.
        if (sp!=null) return "station:|" + sp;
      }
      if (obj instanceof BISpaceNode)
      {
        BOrd ord = ((BISpaceNode)obj).getOrdInSession();
        if (ord!=null) return ord.toString();
      }
      return obj.toString();
    }
    catch(Exception e) { e.printStackTrace(); return e.toString(); }
  }

  /**
   * If this mark references BSpaceNodes, then this returns
   * the the pendingMove flag is set.
   */
  public boolean isPendingMove() { return pendingMove; }

  /**
   * If this mark references BSpaceNodes, then this will
   * the pendingMove flag on the node so that it is
   * rendered transparent by some viewers.
   */
  public void setPendingMove(boolean b)
  {
    // Returning early on no change skips the per-node loop and its cast.
    if (pendingMove == b) return;
    pendingMove = b;
    for(int i=0; i<values.length; i++)
      if (values[i] instanceof BISpaceNode)
        ((BISpaceNode)values[i]).setPendingMove(b);
  }

  /**
   * Make a copy of this Mark's contents and paste it as a child of the
   * given <code>dest</code> obect.
   */
  public void copyTo(BObject dest, Context cx)
      throws Exception
  {
    // The number 16 selects copy in the transfer strategy, where moveTo passes 32.
    TransferStrategy ts = TransferStrategy.make(16, this, dest, null, cx);
    ts.transfer();
  }

  /**
   * Make a move all of this Mark's contents to the given <code>dest</code> obect.
   */
  public void moveTo(BObject dest, Context cx)
      throws Exception
  {
    TransferStrategy ts = TransferStrategy.make(32, this, dest, null, cx);
    ts.transfer();
  }

  //////////////////////////////////////////////////////////////
  // Debugging
  //////////////////////////////////////////////////////////////

  public void dump(PrintWriter out)
  {
    // The hash code is printed in base 36 to tell marks apart in the output.
    out.println("Mark [" + values.length + "] " + Integer.toString(hashCode(), 36));
    for(int i=0; i<values.length; i++)
    {
      out.println("  " + names[i] + " = " + values[i].toDebugString());
    }
  }

  public void dump()
  {
    // The writer is flushed but not closed, so System.out stays open.
    PrintWriter out = new PrintWriter(System.out);
    dump(out);
    out.flush();
  }

  //////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////

  /**
   * Make a name for the given object.  If the object
   * implements BINavNode, then return its navName,
   * otherwise return its type name.
   */
  public static String makeName(BObject obj)
  {
    String name = null;
    if (obj instanceof BINavNode)
      name = ((BINavNode)obj).getNavName();
    // A nav node with a null nav name also falls back to the type name.
    if (name == null)
      name = obj.getType().getTypeName();
    return name;
  }

  /**
   * Make an array of names for the given objects.
   */
  public static String[] makeNames(BObject[] values)
  {
    String[] names = new String[values.length];
    for(int i=0; i<names.length; i++)
      names[i] = makeName(values[i]);
    return names;
  }

  //////////////////////////////////////////////////////////////
  // Construction
  //////////////////////////////////////////////////////////////

  public Mark(BObject[] values, String[] names)
  {
    // Values and names are parallel arrays and must match in length, so names[i] always labels
    // values[i].
    if (values.length != names.length)
      throw new IllegalArgumentException("values.length != names.length");

    // No null entries are allowed, so later getters, dump and setPendingMove need no null checks.
    for(int i=0; i<values.length; i++)
      if (values[i]==null || names[i]==null)
        throw new NullPointerException();

    // The arrays are cloned so later changes by the caller do not affect this mark.
    this.values = values.clone();
    this.names = names.clone();
  }

  public Mark(BObject value, String name)
  {
    this(new BObject[] { value }, new String[] { name });
  }

  public Mark(BObject value)
  {
    this(new BObject[] { value }, new String[] { makeName(value) });
  }

  public Mark(BObject[] values)
  {
    this(values, makeNames(values));
  }

  private BObject[] values;
  private String[] names;
  private boolean pendingMove;
}
