package javax.baja.email;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailHeaders holds the extra headers of an email as its children, in order; one name may
 * occur more than once.
 */
public class BEmailHeaders
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailHeaders.class);

  public void addHeader(String name, String value)
  {
    // Each header goes into its own child slot under a null slot name, so one header name can be
    // added more than once.
    add(null, BEmailHeader.make(name, value));
  }

  public BEmailHeader[] getHeaders()
  {
    return (BEmailHeader[])getChildren(BEmailHeader.class);
  }

  /**
   * The headers of the name, ignoring case, in order.
   */
  public BEmailHeader[] getHeader(String name)
  {
    BEmailHeader[] all = getHeaders();
    ArrayList acc = new ArrayList();
    for (int i=0; i<all.length; ++i)
      if (all[i].getHeaderName().equalsIgnoreCase(name)) acc.add(all[i]);
    return (BEmailHeader[])acc.toArray(new BEmailHeader[acc.size()]);
  }
}
