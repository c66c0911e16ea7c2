/*
 * Edits an Xfl800 config value as a two-column grid of labels and child field editors. A load
 * builds the grid from the config's active enum property and the display properties that enum
 * selects. An edit to the enum editor fires an action that rebuilds the grid for the newly chosen
 * value. A save writes each child editor's value back to the config slot recorded in its grid slot
 * facets. A load must precede any enum change.
 */
package com.tridium.lonHoneywellXfl800.ui;

import com.tridium.lonHoneywellXfl800.BXfl800Config;

import javax.baja.log.Log;
import javax.baja.lonworks.londata.BLonEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BConfigFE
 *
 *
 */
public final class BConfigFE
    extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /**
   * Slot for the activeLonEnumModified action.
   *
   * @see com.tridium.lonHoneywellXfl800.ui.BConfigFE#activeLonEnumModified
   */
  public static final Action activeLonEnumModified = newAction(  0, null );

  /**
   * Invoke the activeLonEnumModified action.
   *
   * @see com.tridium.lonHoneywellXfl800.ui.BConfigFE#activeLonEnumModified
   */
  public final void activeLonEnumModified() { invoke( activeLonEnumModified, null, null );}

  public Type getType() { return TYPE; }
  public static final Type TYPE;

  /**
   * Log handler.
   */
  private static final Log log;

  public BConfigFE()
  {

  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  /**
   * Initialize UFE with proxy properties of the component's config value.
   */
  protected final void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    if( log.isTraceOn()) log.trace( "Loading Config FE Value: " +  value);
    // A null enum value makes init read the active enum from the config itself, not from an
    // editor.
    init( (BXfl800Config)value, null);
    if( log.isTraceOn()) log.trace( "Loaded Config FE Value: " +  value);
  }

  /**
   * Update component's config properties from UFE
   */
  protected final BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    if( log.isTraceOn()) log.trace( "Loading Config FE Value: " +  value);

    BComponent comp = (BComponent)value;
    BGridPane grid = (BGridPane)getContent();
    Property[] dynProps = grid.getDynamicPropertiesArray();
    for( int i = 0; i < dynProps.length; i++)
    {
      // Labels are also dynamic children of the grid, so this type test keeps only the field
      // editors.
      if(dynProps[i].getType().is(BWbFieldEditor.TYPE))
      {
        BWbFieldEditor fe = (BWbFieldEditor)grid.get(dynProps[i]);
        BValue v = (BValue)fe.saveValue(cx);
        // The target slot is the Property that addFe packed into this child's slot facets, so each
        // editor writes back to the config property it was built from.
        comp.set(
          (Property)grid.getSlotFacets( dynProps[i]).getPickle(), v);
      }
    }

    if( log.isTraceOn()) log.trace( "Saved Config FE Value: " +  value);
    return value;
  }

  /**
   * ActiveLonEnum property value has been modified.
   * Regenerate the content to reflect the selected
   * enum properties.
   */
  public final void doActiveLonEnumModified()
    throws Exception
  {
    // lonEnumProp stays null until init has run, so this action does nothing if it fires before
    // the first load.
    if( lonEnumProp == null) return;

    setModified();
    // Rebuilds with the unsaved value now in the enum editor, so the shown display properties
    // follow the user's choice.
    init((BXfl800Config)getCurrentValue(), (BLonEnum)lonEnumFe.saveValue());
  }

////////////////////////////////////////////////////////////////
// Private Methods
////////////////////////////////////////////////////////////////

  /**
   * Initialize GUI components of the field editor using the specified component's
   * property values.
   */
  private final void init( BXfl800Config value, BLonEnum activeLonEnumValue)
  {
    getContent().removeAll();

    BGridPane grid = new BGridPane(2);
    grid.setColumnGap(15);

    lonEnumProp = value.getActiveLonEnumProperty();
    BLonEnum activeLonEnum =
      (activeLonEnumValue == null) ? (BLonEnum)value.get(lonEnumProp) : activeLonEnumValue;
    lonEnumFe = addFe( grid, value, lonEnumProp, activeLonEnum, getCurrentContext());
    // An edit here also invokes activeLonEnumModified and rebuilds the grid, while other child
    // editors only mark this editor modified.
    linkTo( lonEnumFe, setModified, activeLonEnumModified);

    Property[] activeProps = value.getActiveDisplayProperties( activeLonEnum);
    for( int i = 0; i < activeProps.length; i++)
    {
      // Hidden display properties get no editor, so doSaveValue never writes them.
      if( !Flags.isHidden( value, activeProps[i]))
        addFe( grid, value, activeProps[i], value.get( activeProps[i]), getCurrentContext());
    }
    setContent(grid);
  }

  private final BWbFieldEditor addFe(BWidget content,
                                     BComponent component,
                                     Property p,
                                     BValue value,
                                     Context cx)
  {
    BasicContext fe_cx = new BasicContext( cx, component.getSlotFacets(p));
    BWbFieldEditor fe = BWbFieldEditor.makeFor(value, fe_cx);
    fe.loadValue(value, fe_cx);
    linkTo( fe,
      BWbFieldEditor.setModified, setModified);
    // Child editors take this editor's read-only state as it is at build time.
    fe.setReadonly(isReadonly());

    content.add( null, new BLabel( component.getDisplayName( p, cx)));
    // Storing the property as this child's slot facet pickle lets doSaveValue find the target slot
    // later.
    content.add( null, fe, 0,
                 BFacets.makePickle(BFacets.DEFAULT, p) , null);
    return fe;
  }

  /**
   * Reset by each init and tested by doActiveLonEnumModified as a sign that a build has happened.
   */
  private Property lonEnumProp;
  private BWbFieldEditor lonEnumFe;

////////////////////////////////////////////////////////////////
// Static Initialization
////////////////////////////////////////////////////////////////

  static
  {
    TYPE = Sys.loadType(BConfigFE.class);
    log = Log.getLog("lonHoneywellXfl800");
  }
}
