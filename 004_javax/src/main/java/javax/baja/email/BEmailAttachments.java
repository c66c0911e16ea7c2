package javax.baja.email;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEmailAttachments holds the attachments of an email as its children, in order.
 */
public class BEmailAttachments
  extends BComponent
{
  /**
   * Children of any type other than BEmailPart are left out of the result.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEmailAttachments.class);

  /**
   * The attachments in slot order.
   */
  public BEmailPart[] getParts()
  {
    // The array follows slot order, so reordering the children reorders the attachments.
    return (BEmailPart[])getChildren(BEmailPart.class);
  }
}
