/*
 * Edits a BFloatFilter through one row of four widgets: a min checkbox and float editor, then a
 * max checkbox and float editor. doLoadValue copies the filter's enabled flags and bounds into the
 * widgets, and doSaveValue writes them back into the same object it was given. Links send checkbox
 * clicks to the minToggled and maxToggled actions, which lock or unlock the matching editor, and
 * send editor changes to setModified. An editor is editable only while its checkbox is selected
 * and the whole field editor is not read-only.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFloatFilter;

import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFloatFilterFE is the UI field editor for the BFloatFilter.
 *
 */
public class BFloatFilterFE
    extends BFilterFE
{
  public void minToggled() { invoke(minToggled, null, null); }
  /**
   * Runs when minToggled is invoked, which minOnLink does on each click of minCheck; unchecking
   * only locks minEd and leaves its value in place.
   */
  public void doMinToggled() { 
    minEd.setReadonly(!minCheck.isSelected()); 
    setModified();
  }
  
  public void maxToggled() { invoke(maxToggled, null, null); }
  public void doMaxToggled() { 
    maxEd.setReadonly(!maxCheck.isSelected()); 
    setModified();
  }
  
  public Type getType() { return TYPE; }
  public BFloatFilterFE()
  {
    // Four columns put all four widgets on a single row; the max checkbox gets a 5-unit inset to
    // space it from the min editor.
    BGridPane gp = new BGridPane(4);
    gp.add(null, minCheck);
    gp.add(null, minEd);
    gp.add(null, new BBorderPane(maxCheck, 0d, 0d, 0d, 5d));
    gp.add(null, maxEd);
    
    add("minOnLink", new BLink(minCheck, BCheckBox.actionPerformed, minToggled));
    add("minEdLink", new BLink(minEd, BWbEditor.pluginModified, setModified));
    add("maxOnLink", new BLink(maxCheck, BCheckBox.actionPerformed, maxToggled));
    add("maxEdLink", new BLink(maxEd, BWbEditor.pluginModified, setModified));
    
    setContent(gp);
  }
  
  /**
   * The editor's read-only state follows the filter's enabled flag, not the checkbox widget, so
   * loading a disabled bound always locks its editor.
   */
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    BFloatFilter float_filter = (BFloatFilter)obj;
    minCheck.setSelected(float_filter.getMinEnabled());
    minEd.loadValue(BFloat.make(float_filter.getMinValue()), cx);
    minEd.setReadonly(!float_filter.getMinEnabled());

    maxCheck.setSelected(float_filter.getMaxEnabled());
    maxEd.loadValue(BFloat.make(float_filter.getMaxValue()), cx);
    maxEd.setReadonly(!float_filter.getMaxEnabled());

  }
  
  /**
   * Both bounds are written even when their checkbox is cleared, so a value typed before
   * unchecking is kept in the filter.
   */
  protected BObject doSaveValue(BObject obj, Context cx)  throws CannotSaveException, Exception
  {
    BFloatFilter float_filter = (BFloatFilter)obj;
    float_filter.setMinEnabled(minCheck.isSelected());
    float_filter.setMinValue(((BFloat)minEd.saveValue(cx)).getFloat());
    float_filter.setMaxEnabled(maxCheck.isSelected());
    float_filter.setMaxValue(((BFloat)maxEd.saveValue(cx)).getFloat());
    
    return obj;
  }

  public void doSetReadonly(boolean b)
  {
    minCheck.setEnabled(!b);
    // Example: with b false and minCheck cleared, minEd stays read-only; with b true, both editors
    // lock whatever the checkboxes say.
    minEd.setReadonly(b || !minCheck.isSelected());
    maxCheck.setEnabled(!b);
    maxEd.setReadonly(b || !maxCheck.isSelected());
  }

  public static final Action minToggled = newAction(0, null);
  public static final Action maxToggled = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BFloatFilterFE.class);

// Private Fields ---------------------------

  private static Lexicon lex = Lexicon.make("workbench");

  private BCheckBox minCheck = new BCheckBox(lex.getText("filter.min"));
  private BWbEditor minEd = BWbFieldEditor.makeFor(BFloat.DEFAULT);
  private BCheckBox maxCheck = new BCheckBox(lex.getText("filter.max"));
  private BWbEditor maxEd = BWbFieldEditor.makeFor(BFloat.DEFAULT);
  
}
