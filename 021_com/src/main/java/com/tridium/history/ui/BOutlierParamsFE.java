/*
 * Edits an outlier-detection options object as one horizontal row: an enable checkbox, the window
 * size editor, a label, the percent-of-standard-deviation editor and a percent sign. Loading
 * copies the three values into the child widgets, then runs updateState, which makes both numeric
 * editors read-only while the checkbox is clear. Saving writes the child values back into the same
 * object. Links mark this editor modified when the checkbox toggles or either numeric editor
 * changes, and the checkbox also triggers updateState.
 */
package com.tridium.history.ui;

import javax.baja.sys.Action;
import javax.baja.sys.BFloat;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/** 
 * BOutlierParamsFE is the field editor for BOutlierParams.
 *
 *  {@docRoot NON-NLS}
 *
 */
public class BOutlierParamsFE
  extends BWbFieldEditor
{

  ////////////////////////////////////////////////////////////////
  // updateState
  ////////////////////////////////////////////////////////////////
  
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

  //////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////
  
  /**
   * The type
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutlierParamsFE.class);

  /**
   * Width is the sum of the children's preferred widths plus 13, which equals the gaps doLayout
   * inserts (2 + 8 + 2 + 1). Height is that of the tallest child.
   */
  public void computePreferredSize()
  {
    double w=0, h=0;
    
    BWidget[] kids = getChildWidgets();

    for (int i=0; i<kids.length; i++)
    {
      kids[i].computePreferredSize();
      
      w += kids[i].getPreferredWidth();
      
      h = Math.max(h, kids[i].getPreferredHeight());
    }
    
    w += 11 + 2;

    setPreferredSize(w, h);
  }
  
  /**
   * Places the non-null children left to right, each centered vertically; for example, a 16-high
   * child in a 20-high row gets y = 2. The counter kid counts only the children placed, so the
   * gaps follow the add order: checkbox, window size, label, percent editor, percent sign.
   */
  public void doLayout(BWidget[] kids)
  {
    double x   = 0;
    double h   = getHeight();
    int    kid = 0;

    for (int i=0; i<kids.length; i++)
    {
      BWidget kid0 = kids[i];
      
      if (kid0.isNull()) continue;

      kid0.computePreferredSize();

      kid0.setBounds(x, (h-kid0.getPreferredHeight())/2, kid0.getPreferredWidth(), kid0.getPreferredHeight());

      x += kid0.getPreferredWidth();
      
      // extra spacing after specific visible children
      if (kid == 0) x += 2;
      // The widest gap, 8, follows the third placed child, the percent label, before the percent
      // editor.
      if (kid == 2) x += 8;
      if (kid == 3) x += 2;
      if (kid == 4) x += 1;

      kid++;
    }
  }

  public void doLoadValue(BObject obj, Context cx)
  {
    enabledCheck.setSelected(((BOutlierParams)obj).getEnabled());
    winSize.loadValue(BInteger.make(((BOutlierParams)obj).getWindowSize()), cx);
    percentDev.loadValue(BFloat.make(((BOutlierParams)obj).getPercentStdDev()), cx);

    // This goes through the updateState action, so doUpdateState sees the freshly loaded checkbox
    // state and locks the numeric editors when detection is off.
    updateState();
  }

  public BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException
  {
    // Save errors from the child editors pass through unchanged, and any other failure, such as a
    // failed cast, is wrapped in CannotSaveException. On success the same object passed in is
    // returned, changed in place.
    try
    {
      ((BOutlierParams)obj).setEnabled(enabledCheck.isSelected());
      ((BOutlierParams)obj).setWindowSize(((BInteger)winSize.saveValue(cx)).getInt());
      ((BOutlierParams)obj).setPercentStdDev(((BFloat)percentDev.saveValue(cx)).getFloat());
    }
    catch (CannotSaveException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new CannotSaveException(e);
    }

    return obj;
  }
  
  public void doSetReadonly(boolean isReadonly)
  {
    enabledCheck.setEnabled(!isReadonly);

    winSize.setReadonly(isReadonly);
    percentDev.setReadonly(isReadonly);
  }
  
  public void doUpdateState()
  {
    boolean enabled = enabledCheck.isSelected();

    // Each numeric editor stays locked whenever this whole editor is read-only or the checkbox is
    // clear.
    winSize.setReadonly(isReadonly() || !enabled);
    
    percentDev.setReadonly(isReadonly() || !enabled);
  }
  
  private BCheckBox enabledCheck =  new BCheckBox(lex.getText("windowSize"));

  private BWbFieldEditor winSize =  BWbFieldEditor.makeFor(BInteger.DEFAULT);

  private BWbFieldEditor percentDev =  BWbFieldEditor.makeFor(BFloat.DEFAULT);
  
  private static Lexicon lex = Lexicon.make("history");

  ///
  // Constructor
  ///
  
  public BOutlierParamsFE()
  {
    add(null, enabledCheck);
    
    add(null, winSize);
    
    add(null, new BLabel(lex.getText("percentStdDev")));
    
    add(null, percentDev);
    
    add(null, new BLabel("%"));
    
    // Toggling the checkbox both marks the editor modified and refreshes which numeric editors can
    // be edited.
    add(null, new BLink(enabledCheck, BCheckBox.actionPerformed, setModified));
    
    add(null, new BLink(enabledCheck, BCheckBox.actionPerformed, updateState));

    add(null, new BLink(winSize, BWbFieldEditor.pluginModified, setModified));

    add(null, new BLink(percentDev, BWbFieldEditor.pluginModified, setModified));
  }
}
