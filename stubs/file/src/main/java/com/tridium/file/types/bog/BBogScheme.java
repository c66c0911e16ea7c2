// Stands in for a part this project does not ship: the file types of the module "file".
package com.tridium.file.types.bog;

import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBogScheme is the "bog:" scheme: on a bog file it resolves to the
 * file's component space, opening the file if it is not open.
 */
public class BBogScheme
  extends BOrdScheme
{
  private BBogScheme()
  {
    super("bog");
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
  {
    BObject file = base.get();
    if (!(file instanceof BBogFile)) throw new UnresolvedException("Not a bog file: " + base.getOrd());
    return new OrdTarget(base, ((BBogFile)file).open());
  }

  public static final BBogScheme INSTANCE = new BBogScheme();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBogScheme.class);
}
