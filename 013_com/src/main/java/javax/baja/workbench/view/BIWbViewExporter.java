package javax.baja.workbench.view;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIWbViewExporter marks an exporter (a BExporter agent) that exports
 * what a workbench view shows rather than the object the view is on.
 */
public interface BIWbViewExporter
  extends BInterface
{
  /**
   * A marker type: it declares no methods, only this Type, which exporters implement.
   */
  public static final Type TYPE = Sys.loadType(BIWbViewExporter.class);
}
