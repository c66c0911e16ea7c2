/*
 * Shows a history configuration as a two-column grid of property labels and read-only field
 * editors, rebuilt each time a value is loaded. If historyDisplayName exists and is hidden, it is
 * added first. Then every property from a cursor made with the context is listed in order, except
 * schema.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryConfig;
import javax.baja.security.AccessSlotCursor;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.BFormat;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BConfigDisplay is the workbench editor for the read-only display of
 * a history's configuration settings.
 */
public class BConfigDisplay
  extends BWbEditor
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigDisplay.class);
  
  //endregion Type

  //////////////////////////////////////////////////////////////// 
  // Attributes
  //////////////////////////////////////////////////////////////// 
  
  private BGridPane grid = new BGridPane(2);

////////////////////////////////////////////////////////////////
// BWbEditor overrides
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    // Clears the earlier rows so that reloading does not append duplicates.
    grid.removeAll();
    BHistoryConfig hc = (BHistoryConfig)value;
          
    // Any exception in this block, such as a failed cast to BFormat, is ignored so the other
    // properties still display.
    try
    {   
      Property p = hc.getProperty("historyDisplayName");
       
      // Only a hidden display name is added here; a non-hidden one is left to the loop below.
      if(p != null && Flags.isHidden(hc, p))
      {      
        BFormat val = (BFormat)hc.get(p);
        if(val != null)
        {
          BWbFieldEditor fe = BWbFieldEditor.makeFor(val, hc.getSlotFacets(p));
          fe.loadValue(val, BFacets.NULL);
          fe.setReadonly(true);
          grid.add(null, new BLabel(hc.getDisplayName(p, cx)));
          grid.add(null, fe);  
        }      
      }
    }
    catch(Exception e) { }  
      
    // Properties are walked in slot order through an AccessSlotCursor made with the context cx.
    SlotCursor sc = AccessSlotCursor.make(hc.getProperties(), cx);
      
    while(sc.next())
    {
      Property p = sc.property();
      if(p == BHistoryConfig.schema) continue;
      BValue val = (BValue)sc.get();
      BWbFieldEditor fe = BWbFieldEditor.makeFor(val, hc.getSlotFacets(p));         
      BFacets f = BFacets.NULL;
      
      // Only recordType is loaded with an allowNull facet set to false; every other property is
      // loaded with null facets.
      if(p == BHistoryConfig.recordType)
        f = BFacets.make("allowNull", BBoolean.FALSE);

      fe.loadValue(val, f);
      fe.setReadonly(true);         
      // Each property adds two cells, a label and then its editor, which fill one row of the
      // two-column grid.
      grid.add(null, new BLabel(hc.getDisplayName(p, cx)));
      grid.add(null, fe);                 
    }
      
    // Lays out again because the number of rows may have changed.
    this.relayout();
  }

////////////////////////////////////////////////////////////////
// Construct
////////////////////////////////////////////////////////////////
    
  public BConfigDisplay()
  { 
    // The grid hugs the top left, columns are left-aligned, and there is a 15-unit gap between
    // label and editor.
    this.grid.setHalign(BHalign.left);
    this.grid.setValign(BValign.top);
    this.grid.setColumnAlign(BHalign.left);
    this.grid.setColumnGap(15.0);
    
    this.setContent(grid);
  }
}
