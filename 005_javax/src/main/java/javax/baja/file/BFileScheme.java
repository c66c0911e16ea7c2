package javax.baja.file;

import com.tridium.util.BRestrictedFileSpace;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.space.BSpace;
import javax.baja.space.BSpaceScheme;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFileScheme implements an ORD scheme for wrapping
 * a BFileSpace and resolving files.
 *
 */
public class BFileScheme
    extends BSpaceScheme
{

/////////////////////////////////////////////////////////////////
// BOrdScheme
/////////////////////////////////////////////////////////////////

/**
 * Return a FilePath instance for the body.
 */
public OrdQuery parse(String body)
{
  return new FilePath(getId(), body);
}

/**
 * Return BFileSpace.
 */
public Type getSpaceType()
{
  return BFileSpace.TYPE;
}

/**
 * Resolve a BIFile.
 */
public OrdTarget resolve(OrdTarget base, OrdQuery query, BSpace s)
{
  FilePath filePath = (FilePath)query;
  BFileSpace space = (BFileSpace)s;
  
  // override BFileSystem for security
  if (space == BFileSystem.INSTANCE &&
      base != null && (base.getUser() != null || base.getFacet("username") instanceof BString))
  {
    space = BRestrictedFileSpace.INSTANCE;
  }

  // check for no file path - a space reference
  String body = filePath.getBody();
  // An empty body or "/" resolves to the space itself rather than to a file.
  if (body.equals("") || body.equals("/"))
    return new OrdTarget(base, space);

  // The result of resolveFile is cast to BObject to become the ord target.
  return new OrdTarget(base, (BObject)space.resolveFile(filePath));
}

////////////////////////////////////////////////////////////////
// BIObject
////////////////////////////////////////////////////////////////

public static final BFileScheme INSTANCE = new BFileScheme("file");
public static final Type TYPE = Sys.loadType(BFileScheme.class);
/**
 * @return the ObjectType representing the Java class: {@code BFileScheme}
 */
public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

protected BFileScheme(String id) { super(id); }              
              
}
