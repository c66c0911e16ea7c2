/*
 * Edits a history collection interval with a regular/irregular drop-down and a relative-time field
 * editor for the interval. Loading sets the drop-down, loads the interval editor even for an
 * irregular value, then invokes updateState so that doUpdateState shows the interval editor only
 * when regular is chosen. Saving reads the drop-down through isIrregular. Irregular returns the
 * shared IRREGULAR constant and ignores the interval; otherwise the interval editor's value is
 * wrapped by BCollectionInterval.make.
 */
package com.tridium.history.ui;

import javax.baja.history.BCollectionInterval;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BCollectionIntervalFE is an editor for BCollectionInterval.
 */
public class BCollectionIntervalFE
  extends BWbFieldEditor
{

  //region Action "updateState"
  
  /**
   * Slot for the {@code updateState} action.
   * @see #updateState()
   */
  public static final Action updateState = newAction(4, null);
  
  /**
   * Invoke the {@code updateState} action.
   * @see #updateState
   */
  public void updateState() { invoke(updateState, null, null); }
  
  //endregion Action "updateState"

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCollectionIntervalFE.class);
  
  //endregion Type

  private static final int REGULAR = 0;
  /**
   * Indexes of the two items added to regChoice in the constructor, in the same order.
   */
  private static final int IRREGULAR = 1;

////////////////////////////////////////////////////////////////
// BWbFieldEditor overrides
////////////////////////////////////////////////////////////////

  protected void doLoadValue(BObject value, Context cx)
  {
    BCollectionInterval ci = (BCollectionInterval)value;         
    if(ci.isIrregular())
    {
      regChoice.setSelectedIndex(IRREGULAR);
    }        
    else
    {
      regChoice.setSelectedIndex(REGULAR);
    }

    // Loaded whatever the kind, so switching from irregular to regular shows the value's stored
    // interval.
    this.intervalEd.loadValue(ci.getInterval(), cx);         
    
    // Invoked after the selection is set so that the interval editor's visibility matches it.
    updateState();
  }
  
  protected BObject doSaveValue(BObject oldValue, Context cx)
    throws Exception
  {
    if(isIrregular())
    {
      return BCollectionInterval.IRREGULAR;
    }
    else
    {
      // Any exception from the interval editor's saveValue propagates out of doSaveValue.
      return BCollectionInterval.make((BRelTime)this.intervalEd.saveValue(cx));
    }
  }
 
  public void doSetReadonly(boolean readonly)
  {  
    this.regChoice.setEnabled(!readonly);
    this.intervalEd.setReadonly(readonly);
    repaint();
  }
   
  public void doUpdateState()
  {
    
    if(this.isIrregular())
    {
      // Visibility is changed only when it differs from what the selection needs.
      if(this.intervalEd.isVisible())
      {
        this.intervalEd.setVisible(false);
      }
    }
    else
    {
      if(!this.intervalEd.isVisible())
      {
        this.intervalEd.setVisible(true);
      }
    }
    // Repaints so that the shown or hidden interval editor is drawn.
    repaint();
  }
   
////////////////////////////////////////////////////////////////
// Private methods
////////////////////////////////////////////////////////////////
   
  private final boolean isIrregular()
  {
    boolean irregular = false;
    // Compares the live drop-down selection, not a stored copy, so it reflects the user's latest
    // choice.
    if(regChoice.getSelectedIndex() == IRREGULAR)
    {
      irregular = true;
    }      
    return irregular;
  }
    
////////////////////////////////////////////////////////////////   
// Construct
////////////////////////////////////////////////////////////////
    
  public BCollectionIntervalFE()
  {
    BEdgePane pane;
    
    // create widgets
    pane = new BEdgePane();
    this.regChoice =  new BListDropDown();
    Lexicon lex = Lexicon.make("history");      
    this.regChoice.getList().addItem(lex.getText("regular"));
    this.regChoice.getList().addItem(lex.getText("irregular"));
    this.intervalEd =  BWbFieldEditor.makeFor(BRelTime.DEFAULT);
    
    // layout
    pane.setLeft(regChoice);
    // The border pane pads the interval editor, keeping it apart from the drop-down on its left.
    pane.setCenter(new BBorderPane(intervalEd,0.0, 0.0, 0.0, 4));
    setContent(pane); 
        
    // link modified      
    add("regModified",  new BLink(regChoice, BDropDown.valueModified, setModified));                                                      
    // A drop-down change marks the editor modified and also reruns doUpdateState to show or hide
    // the interval editor.
    add("regUpdate",  new BLink(regChoice, BDropDown.valueModified, updateState));                                                      
    // Edits in the interval editor mark this editor modified.
    add("intervalLink",  new BLink(intervalEd, BWbFieldEditor.pluginModified, setModified));                                                      
  }

////////////////////////////////////////////////////////////////   
// Attributes
//////////////////////////////////////////////////////////////// 
   
  private BListDropDown regChoice;
  private BWbFieldEditor intervalEd;
}
