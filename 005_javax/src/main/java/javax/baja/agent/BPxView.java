package javax.baja.agent;

import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A px view whose widget tree is read from a px file.
 */
public class BPxView
  extends BAbstractPxView
{
  /**
   * Ord of the px file which holds the view.
   */
  public static final Property pxFile = newProperty(0, BOrd.NULL, null);
  public BOrd getPxFile() { return (BOrd)get(pxFile); }
  public void setPxFile(BOrd v) { set(pxFile, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPxView.class);

  public BPxView(BIcon icon, BPermissions permissions, BTypeSpec media, BOrd pxFile)
  {
    super(icon, permissions, media);
    // Unlike the other arguments, pxFile is not checked for null and is always set.
    setPxFile(pxFile);
  }

  /**
   * Leaves pxFile at BOrd.NULL.
   */
  public BPxView() {}
}
