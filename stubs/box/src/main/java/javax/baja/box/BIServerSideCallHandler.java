// Stands in for a part this project does not ship (the box service's call types, javax.baja.box).
package javax.baja.box;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIServerSideCallHandler is a singleton whose public methods a box client calls by name on a
 * target component: method(BComponent target, Context cx) or method(BComponent target,
 * BValue argument, Context cx), answering a value or nothing (see BBoxService.serverSideCall).
 */
public interface BIServerSideCallHandler
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BIServerSideCallHandler.class);
}
