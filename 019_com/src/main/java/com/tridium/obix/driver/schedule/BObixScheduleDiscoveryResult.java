package com.tridium.obix.driver.schedule;

import java.util.Vector;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * One node of the schedule discovery tree; kids holds child results or href strings still to be
 * fetched.
 */
public class BObixScheduleDiscoveryResult
    extends BComponent {
// Property "obixName"

/**
 * Slot for the <code>obixName</code> property.
 * The oBIX name of this object.
 * @see #getObixName
 * @see #setObixName
 */
  public static final Property obixName =
      newProperty( 0,  "", null );

  /**
   * Get the <code>obixName</code> property.
   * The oBIX name of this object.
   * @see #obixName
   */
  public String getObixName() { return getString(obixName); }

  /**
   * Set the <code>obixName</code> property.
   * The oBIX name of this object.
   * @see #obixName
   */
  public void setObixName( String v) { setString(obixName,v,null); }

// Property "href"

/**
 * Slot for the <code>href</code> property.
 * The href value for this object.
 * @see #getHref
 * @see #setHref
 */
  public static final Property href =
      newProperty( 0,  "", null );

  /**
   * Get the <code>href</code> property.
   * The href value for this object.
   * @see #href
   */
  public String getHref() { return getString(href); }

  /**
   * Set the <code>href</code> property.
   * The href value for this object.
   * @see #href
   */
  public void setHref( String v) { setString(href,v,null); }

// Property "schedule"

/**
 * Slot for the <code>schedule</code> property.
 * True if this object represents a schedule.
 * @see #getSchedule
 * @see #setSchedule
 */
  public static final Property schedule =
      newProperty( 0,  false, null );

  /**
   * Get the <code>schedule</code> property.
   * True if this object represents a schedule.
   * @see #schedule
   */
  public boolean getSchedule() { return getBoolean(schedule); }

  /**
   * Set the <code>schedule</code> property.
   * True if this object represents a schedule.
   * @see #schedule
   */
  public void setSchedule( boolean v) { setBoolean(schedule,v,null); }

// Property "kids"

/**
 * Slot for the <code>kids</code> property.
 * The children of this component.
 * @see #getKids
 * @see #setKids
 */
  public static final Property kids =
      newProperty( 0,  new BComponent(), null );

  /**
   * Get the <code>kids</code> property.
   * The children of this component.
   * @see #kids
   */
  public BComponent getKids() { return (BComponent)get(kids); }

  /**
   * Set the <code>kids</code> property.
   * The children of this component.
   * @see #kids
   */
  public void setKids( BComponent v) { set(kids,v,null); }

  //////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(getClassRef());



  static Class getClassRef( ) {
    if( forCls0 == null )
      forCls0 = classForName( "[Lcom.tridium.obix.driver.schedule.BObixScheduleDiscoveryResult;", false );

    return forCls0;
  }

  static  Class forCls0 = null;

  static Class classForName( String clsName, boolean component ) {
    try {
      Class cls = Class.forName( clsName );

      if( !component ) cls = cls.getComponentType();

      return cls;
    } catch( ClassNotFoundException cnfe ) {
      String name = cnfe.getMessage();

      throw new java.lang.NoClassDefFoundError( name );
    }
  }

  //////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////

  public BObixScheduleDiscoveryResult() {
    initFields();
  }

  private final void initFields( ) {
    children = null;
  }

// Fields
  private BObixScheduleDiscoveryResult[] children;

  /**
 * Get the children of this object.
 */
  public BObixScheduleDiscoveryResult[] getChildren(BObixScheduleDiscoveryJob searcher)
  {
    // The child array is built once and cached; later calls return the same array without fetching
    // again.
    if( children != null)
      return children;
    BComponent kids  = getKids();
    int regularKids = kids.getSlotCount();
    Vector temp = new Vector(regularKids);
    SlotCursor sc = kids.getProperties();
    Object component = null;
    // Walks the slots in order, assuming every slot of kids is a property.
    for(int i=0; i<regularKids; i++) {
      sc.next();
      component = null;
      // A string slot is an unfetched ref; it is fetched now through the searcher, and a failed
      // fetch gives null and is skipped.
      if(sc.get() instanceof BString)
        component = searcher.fetch((BString)sc.get());
      else component = (BObixScheduleDiscoveryResult)sc.get();

      if(component!=null) {
        temp.addElement(component);
        // A child with no oBIX name takes the slot name it was stored under.
        if(((BObixScheduleDiscoveryResult)component).getObixName().equals(""))
          ((BObixScheduleDiscoveryResult)component).setObixName(sc.slot().getName());
      }
    }

    children = new BObixScheduleDiscoveryResult[temp.size()];
    temp.copyInto(children);
    return children;
  }
}
