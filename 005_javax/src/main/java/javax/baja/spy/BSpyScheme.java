/*
 * Implements the "spy" ord scheme. Parse turns the query text into a FilePath tagged "spy", and
 * resolve passes that path to the BSpySpace, which finds the spy object that becomes the target.
 * The constructor is private, so INSTANCE is the single shared scheme object.
 */
package javax.baja.spy;

import javax.baja.file.FilePath;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
  * Ord scheme "spy" resolving paths within a BSpySpace.
  */
public class BSpyScheme
  extends BSpaceScheme
{

  public static final BSpyScheme INSTANCE = new BSpyScheme();

////////////////////////////////////////////////////////////////
// OrdScheme
////////////////////////////////////////////////////////////////

  public OrdQuery parse(String s)
  {
    return new FilePath("spy", s);
  }

  public Type getSpaceType() { return BSpySpace.TYPE; }

  public OrdTarget resolve(OrdTarget base, OrdQuery q, BSpace space)
  {
    // Both casts assume the query came from parse and the space is a BSpySpace; any other type
    // throws ClassCastException.
    FilePath path = (FilePath)q;
    BSpySpace spySpace = (BSpySpace)space;
    // The new target is chained to base.
    return new OrdTarget(base, spySpace.resolveSpy(path));
  }

////////////////////////////////////////////////////////////////
// Obj
////////////////////////////////////////////////////////////////

  public Type getType()             { return TYPE; }
  public static final Type TYPE     = Sys.loadType(BSpyScheme.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  private BSpyScheme()
  {
    super("spy");
  }
}
