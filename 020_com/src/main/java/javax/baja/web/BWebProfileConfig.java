package javax.baja.web;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeConfig;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * BWebProfileConfig configures the web profile type used for
 * web sessions and their auto logoff.
 *
 */
public class BWebProfileConfig
  extends BTypeConfig
  implements BIMixIn, HttpSessionBindingListener
{

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////
  
/*-
  class BWebProfileConfig 
  {
    properties
    {
      autoLogoffEnabled         : boolean = true
      autoLogoffPeriod          : BRelTime = BRelTime.make( 15L * 60 * 1000 )
        facets { min=BRelTime.makeMinutes( 5 ), showSeconds=BBoolean.FALSE, showMilliseconds=BBoolean.FALSE }
    }
  }
-*/

/*+  begin property blocks  +*/

//begin property autoLogoffEnabled
  
  /**
   * Slot for the <code>autoLogoffEnabled</code> property.
   * @see #getAutoLogoffEnabled
   * @see #setAutoLogoffEnabled
   */
  public static final Property autoLogoffEnabled = newProperty( 0, true, null );

  /**
   * Get the <code>autoLogoffEnabled</code> property.
   * @see #autoLogoffEnabled
   */
  public boolean getAutoLogoffEnabled() { return getBoolean( autoLogoffEnabled ); }

  /**
   * Set the <code>autoLogoffEnabled</code> property.
   * @see #autoLogoffEnabled
   */
  public void setAutoLogoffEnabled( boolean v ) { setBoolean( autoLogoffEnabled, v, null ); }

//end property autoLogoffEnabled  

//begin property autoLogoffPeriod
  
  /**
   * Slot for the <code>autoLogoffPeriod</code> property.
   * @see #getAutoLogoffPeriod
   * @see #setAutoLogoffPeriod
   */
  public static final Property autoLogoffPeriod = newProperty( 0, BRelTime.make( 15L * 60 * 1000 ), BFacets.make( "min", BRelTime.makeMinutes( 5 ), "showSeconds", BBoolean.FALSE, "showMilliseconds", BBoolean.FALSE ) );

  /**
   * Get the <code>autoLogoffPeriod</code> property.
   * @see #autoLogoffPeriod
   */
  public BRelTime getAutoLogoffPeriod() { return (BRelTime)get( autoLogoffPeriod ); }

  /**
   * Set the <code>autoLogoffPeriod</code> property.
   * @see #autoLogoffPeriod
   */
  public void setAutoLogoffPeriod( BRelTime v ) { set( autoLogoffPeriod, v, null ); }

//end property autoLogoffPeriod  

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  /**
   * The property slots above are created before this type is loaded, since static initializers run
   * in source order.
   */
  public static final Type TYPE = Sys.loadType(BWebProfileConfig.class);

  public String getDisplayNameInParent(Context context)
  {
    // The name shown in the parent comes from the lexicon key "webProfileConfig" in this type's
    // module, not from the slot name, so it follows the caller's locale.
    return Lexicon.make( TYPE.getModule(), context ).getText( "webProfileConfig" );
  }
  
////////////////////////////////////////////////////////////////
// Target Type
////////////////////////////////////////////////////////////////

  public TypeInfo getTargetType()
  {
    // Only types that implement BIWebProfile can be chosen as the configured type, which is why
    // makeWebProfile can cast the result of make().
    return BIWebProfile.TYPE.getTypeInfo();
  }

////////////////////////////////////////////////////////////////
// Type Spec
////////////////////////////////////////////////////////////////

  /**
   * Return the display name of the configured type.
   */
  public String toString(Context context)
  {
    // The config is displayed by the name of the profile type it selects, not by its own class
    // name.
    return getTypeSpec().getTypeInfo().getDisplayName( context );
  }

////////////////////////////////////////////////////////////////
// Sessions 
////////////////////////////////////////////////////////////////

  @Override
  public void valueBound( HttpSessionBindingEvent evt )
  {
    HttpSession session = evt.getSession();

    // The servlet API reads the interval in seconds, so the 15 minute default becomes 900 and the
    // 5 minute facet minimum becomes 300. A value of -1 means the session never times out for
    // inactivity.
    if( getAutoLogoffEnabled() )
      session.setMaxInactiveInterval( getAutoLogoffPeriod().getSeconds() );
    else
      session.setMaxInactiveInterval( -1 );
  }

  /**
   * Unbinding leaves the session's timeout as it was; it is set only when this config is bound.
   */
  @Override
  public void valueUnbound( HttpSessionBindingEvent evt )
  {
    // nothing to do when unbound
  }
  
////////////////////////////////////////////////////////////////
// Api
////////////////////////////////////////////////////////////////   
  
  public BIWebProfile makeWebProfile() { return (BIWebProfile)make(); }
  
  /**
   * Every new instance starts on this profile type until setTypeSpec is called with a different
   * one.
   */
  static final BTypeSpec DEFAULT_TYPE_SPEC;
  static
  {
    DEFAULT_TYPE_SPEC = BTypeSpec.make( "workbench:DefaultWbWebProfile" );
  }
  
  public BWebProfileConfig()
  {
    // The constructor sets the spec so that makeWebProfile has a type to create even before
    // anything is configured.
    setTypeSpec( DEFAULT_TYPE_SPEC );
  }
  
}
