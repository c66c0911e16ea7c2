package javax.baja.naming;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlias marks an object which stands in for another
 * object reached through naming.
 */
public interface BIAlias
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIAlias.class);
}
