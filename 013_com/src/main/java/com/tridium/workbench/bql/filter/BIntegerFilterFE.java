/*
 * Edits a BIntegerFilter with a min checkbox and integer editor followed by a max checkbox and
 * integer editor, laid out in one grid row. Loading copies each bound's enabled flag into its
 * checkbox and its int value into its editor, and saving reads them back into the object passed
 * in. Clicking a checkbox invokes minToggled or maxToggled, whose do-methods make the paired
 * editor read-only when unchecked and mark the field editor modified. Editing a value fires
 * setModified through the edit links.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BIntegerFilter;

import javax.baja.sys.Action;
import javax.baja.sys.BInteger;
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
 * BIntegerFilterFE is the UI field editor for the BIntegerFilter.
 *
 */
public class BIntegerFilterFE
    extends BFilterFE
{
  public void minToggled() { invoke(minToggled, null, null); }
  public void doMinToggled() { 
    minEd.setReadonly(!minCheck.isSelected()); 
    setModified();
  }
  
  public void maxToggled() { invoke(maxToggled, null, null); }
  /**
   * Reached through maxOnLink on each click of maxCheck; the check state decides editability, and
   * setModified is needed because the toggle alone changes the saved maxEnabled flag.
   */
  public void doMaxToggled() { 
    maxEd.setReadonly(!maxCheck.isSelected()); 
    setModified();
  }
  
  public Type getType() { return TYPE; }
  public BIntegerFilterFE()
  {
    BGridPane gp = new BGridPane(4);
    gp.add(null, minCheck);
    gp.add(null, minEd);
    gp.add(null, new BBorderPane(maxCheck, 0d, 0d, 0d, 5d));
    gp.add(null, maxEd);
    
    // Without these links a checkbox click or an edited number would not mark the field editor
    // modified, and the toggle would not lock or unlock the editor.
    add("minOnLink", new BLink(minCheck, BCheckBox.actionPerformed, minToggled));
    add("minEdLink", new BLink(minEd, BWbEditor.pluginModified, setModified));
    add("maxOnLink", new BLink(maxCheck, BCheckBox.actionPerformed, maxToggled));
    add("maxEdLink", new BLink(maxEd, BWbEditor.pluginModified, setModified));
    
    setContent(gp);
  }
  
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    BIntegerFilter int_filter = (BIntegerFilter)obj;
    minCheck.setSelected(int_filter.getMinEnabled());
    minEd.loadValue(BInteger.make(int_filter.getMinValue()), cx);
    minEd.setReadonly(!int_filter.getMinEnabled());

    maxCheck.setSelected(int_filter.getMaxEnabled());
    maxEd.loadValue(BInteger.make(int_filter.getMaxValue()), cx);
    maxEd.setReadonly(!int_filter.getMaxEnabled());

  }
  
  /**
   * The editors were made for BInteger.DEFAULT, so saveValue yields a BInteger whose int is
   * stored; disabled bounds still keep their last value.
   */
  protected BObject doSaveValue(BObject obj, Context cx)  throws CannotSaveException, Exception
  {
    BIntegerFilter int_filter = (BIntegerFilter)obj;
    int_filter.setMinEnabled(minCheck.isSelected());
    int_filter.setMinValue(((BInteger)minEd.saveValue(cx)).getInt());
    int_filter.setMaxEnabled(maxCheck.isSelected());
    int_filter.setMaxValue(((BInteger)maxEd.saveValue(cx)).getInt());
    
    return obj;
  }

  public void doSetReadonly(boolean b)
  {
    minCheck.setEnabled(!b);
    // An editor is writable only when b is false and its checkbox is selected, e.g. b false with
    // minCheck checked leaves minEd editable.
    minEd.setReadonly(b || !minCheck.isSelected());
    maxCheck.setEnabled(!b);
    maxEd.setReadonly(b || !maxCheck.isSelected());
  }

  public static final Action minToggled = newAction(0, null);
  public static final Action maxToggled = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BIntegerFilterFE.class);

// Private Fields ---------------------------

  private static Lexicon lex = Lexicon.make("workbench");

  private BCheckBox minCheck = new BCheckBox(lex.getText("filter.min"));
  /**
   * One integer field editor per bound, each tied to its checkbox through the links and read-only
   * rules above.
   */
  private BWbEditor minEd = BWbFieldEditor.makeFor(BInteger.DEFAULT);
  private BCheckBox maxCheck = new BCheckBox(lex.getText("filter.max"));
  private BWbEditor maxEd = BWbFieldEditor.makeFor(BInteger.DEFAULT);
  
}
