package javax.baja.bql;

import javax.baja.agent.BIAgent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIBqlFilter is a filter over values of one type, registered as an agent on that type: it
 * states itself as a BQL predicate over a field and tests values directly.
 */
public interface BIBqlFilter
  extends BIAgent
{
  /**
   * Prepare the filter for values of the given type (or instance).
   */
  public void init(BObject type);

  /**
   * The BQL predicate of this filter over the field path prop, or null when the filter
   * constrains nothing.
   */
  public String getPredicate(String prop);

  /**
   * True when the value passes the filter.
   */
  public boolean accept(BObject value);

  public static final Type TYPE = Sys.loadType(BIBqlFilter.class);
}
