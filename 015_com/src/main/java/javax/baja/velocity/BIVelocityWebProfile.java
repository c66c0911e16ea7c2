package javax.baja.velocity;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;

import org.apache.velocity.VelocityContext;

/**
 * BIVelocityWebProfile is a web profile that frames Velocity views: it
 * makes the context a view's template is merged with, then writes the
 * page of the view.
 */
public interface BIVelocityWebProfile
  extends BIWebProfile
{
  /**
   * Called before write; the context it returns is the one passed to write.
   */
  public VelocityContext makeVelocityContext(BVelocityView view, WebOp op)
    throws Exception;

  /**
   * Writes the whole response of the view; doGet returns right after and adds nothing.
   */
  public void write(BVelocityView view, VelocityContext cx, WebOp op)
    throws Exception;

  public static final Type TYPE = Sys.loadType(BIVelocityWebProfile.class);
}
