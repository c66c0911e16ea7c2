package javax.baja.agent;

import javax.baja.registry.TypeInfo;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BAbstractPxView is the base class for px views held as properties
 * of a component.  Such a view is itself an agent on the component
 * that holds it: its agent id is its slot name.
 */
public abstract class BAbstractPxView
  extends BComponent
  implements AgentInfo
{

////////////////////////////////////////////////////////////////
// Property "icon"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>icon</code> Property.
   */
  public static final Property icon = newProperty(0, BIcon.std("views/view.png"), null);

  /**
   * Get the <code>icon</code> Property.
   */
  public BIcon getIcon() { return (BIcon)get(icon); }

  /**
   * Set the <code>icon</code> Property.
   */
  public void setIcon(BIcon v) { set(icon, v, null); }

////////////////////////////////////////////////////////////////
// Property "requiredPermissions"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>requiredPermissions</code> Property.
   * Permissions a user needs on the target to use the view.
   */
  public static final Property requiredPermissions = newProperty(0, BPermissions.operatorRead, null);

  /**
   * Get the <code>requiredPermissions</code> Property.
   */
  public BPermissions getRequiredPermissions() { return (BPermissions)get(requiredPermissions); }

  /**
   * Set the <code>requiredPermissions</code> Property.
   */
  public void setRequiredPermissions(BPermissions v) { set(requiredPermissions, v, null); }

////////////////////////////////////////////////////////////////
// Property "media"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>media</code> Property.
   * Type of the media the view is made for.
   */
  public static final Property media = newProperty(0, BTypeSpec.NULL, null);

  /**
   * Get the <code>media</code> Property.
   */
  public BTypeSpec getMedia() { return (BTypeSpec)get(media); }

  /**
   * Set the <code>media</code> Property.
   */
  public void setMedia(BTypeSpec v) { set(media, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractPxView.class);

////////////////////////////////////////////////////////////////
// AgentInfo
////////////////////////////////////////////////////////////////

  /**
   * The agent id is the slot name of the view.
   */
  public String getAgentId() { return getName(); }

  /**
   * Reports the runtime type, so each subclass is listed as its own agent type.
   */
  public TypeInfo getAgentType() { return getType().getTypeInfo(); }

  /**
   * A px view is held by its target, so it is registered on no type.
   */
  public TypeInfo[] getAgentOn() { return noTypes; }

  /**
   * Px views have no application name.
   */
  public String getAppName() { return null; }

  /**
   * The view is its own instance.
   */
  public BObject getInstance() { return this; }

  /**
   * The context is ignored; the icon property is returned for any cx.
   */
  public BIcon getIcon(Context cx) { return getIcon(); }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BAbstractPxView(BIcon icon, BPermissions permissions, BTypeSpec media)
  {
    // A null argument leaves that property at its default (views/view.png, operatorRead,
    // BTypeSpec.NULL), so callers pass null for anything they do not set.
    if (icon != null) setIcon(icon);
    if (permissions != null) setRequiredPermissions(permissions);
    if (media != null) setMedia(media);
  }

  /**
   * Leaves every property at its default.
   */
  public BAbstractPxView()
  {
  }

  /**
   * A zero-length array cannot be changed, so one instance serves every view.
   */
  private static final TypeInfo[] noTypes = new TypeInfo[0];
}
