/*
 * Edits a history sample rate as a choice among auto, fixed and change-of-value, with a
 * relative-time editor next to the choice that only gets screen space for fixed. Loading stores
 * the rate and picks a list entry from it, but only while nothing is selected yet. A change in the
 * list fires both setModified and the updateLayout action, whose handler runs showValue and
 * relayout again with the stored rate. Saving builds a new rate from the selected index and reads
 * the time editor only for fixed. Layout centres both widgets vertically, with the time editor GAP
 * to the right of the list.
 */
package com.tridium.history.ui;

import com.tridium.workbench.fieldeditors.BRelTimeFE;

import javax.baja.history.BSampleRate;
import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BSampleRateFE
  extends BWbFieldEditor
{
////////////////////////////////////////////////////////////////
// Action "updateLayout"
////////////////////////////////////////////////////////////////

/**
* The updateLayout action.
* @see #updateLayout()
*/
public static final Action updateLayout = newAction(4, null);

/**
* Invoke the {@code updateLayout} action.
* @see #updateLayout
*/
public void updateLayout() { invoke(updateLayout, null, null); }

  public static final Type TYPE = Sys.loadType(BSampleRateFE.class);

  private static final Lexicon lex = Lexicon.make("chart");

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BSampleRateFE()
  {
    // The items must be added in the order auto, fixed, cov so that their indices match AUTO,
    // FIXED and COV.
    BList list = typeSelect.getList();
    list.addItem(lex.getText("auto"));
    list.addItem(lex.getText("fixed"));
    list.addItem(lex.getText("cov"));

    add("typeSelect", typeSelect);

    valueEditor = new BRelTimeFE();
    add("valueEditor", valueEditor);

    // Both links hang on the same list event: one marks the editor modified and the other invokes
    // updateLayout so the time editor is shown or hidden.
    add("typeLink", new BLink(typeSelect, BListDropDown.valueModified, setModified));
    add("layoutLink", new BLink(typeSelect, BListDropDown.valueModified, updateLayout));
    linkTo("valueEditorModified", valueEditor, BWbFieldEditor.pluginModified, setModified);
  }

////////////////////////////////////////////////////////////////
// BIFace
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Load / Save Methods
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    // The rate is kept so that doUpdateLayout can show it again after the user changes the type.
    sampleRate = (BSampleRate)value;

    showValue(sampleRate);
    relayout();
  }

  private final void showValue(BSampleRate rate)
  {
    BList list = typeSelect.getList();

    //only auto-select when index is equal to -1
    if (list.getSelectedIndex() == -1)
    {
      if (rate.isAuto())
        typeSelect.setSelectedIndex(AUTO);
      else if (rate.isCov())
        typeSelect.setSelectedIndex(COV);
      else
        typeSelect.setSelectedIndex(FIXED);
    }

    if (list.getSelectedIndex() == FIXED)
    {
      // The facets limit the time editor to a minimum of one second.
      BFacets facets = BFacets.make("min", BRelTime.makeSeconds(1));
      BRelTime value = rate.getValue();
      valueEditor.loadValue(value, facets);
    }
  }

  public BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // When no entry is selected the index is -1, which falls to the last branch and builds a fixed
    // rate from the time editor.
    int index = typeSelect.getSelectedIndex();

    if (index == AUTO)
      sampleRate = BSampleRate.makeAuto();
    else if (index == COV)
      sampleRate = BSampleRate.makeCov();
    else
      sampleRate = BSampleRate.make((BRelTime)valueEditor.saveValue(cx));

    return sampleRate;
  }

////////////////////////////////////////////////////////////////
// Property Setting Methods
////////////////////////////////////////////////////////////////

  /**
   * Set the readonly state
   */
  public void doSetReadonly(boolean b)
  {
    typeSelect.setEnabled(!b);
    valueEditor.setReadonly(b);
  }

  //////////////////////////////////////////////////////////////
  // Layout Methods
  ///////////////////////////////////////////////////////////
  /**
   * Set the pref. size
   */
  public void computePreferredSize()
  {
    double w = 0;
    double h = 0;

    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();

    // The width always counts the time editor, even when it is hidden; for example, a list 80 wide
    // and an editor 120 wide give 80 + 4 + 120 = 204.
    w = typeSelect.getPreferredWidth() + GAP + valueEditor.getPreferredWidth();
    h = Math.max(typeSelect.getPreferredHeight(),
                 valueEditor.getPreferredHeight());
    setPreferredSize(w, h);
  }

  /**
   * Do the layout for the editor
   */
  public void doLayout(BWidget[] kids)
  {
    double h      = getHeight();
    double editorW  = 0;
    double editorH  = 0;
    double typeW    = 0;
    double typeH    = 0;

    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();

    typeW  = typeSelect.getPreferredWidth();
    typeH  = typeSelect.getPreferredHeight();
    editorW  = valueEditor.getPreferredWidth();
    editorH  = valueEditor.getPreferredHeight();

    // The list is centred vertically; for example, a height of 30 and a list height of 20 place it
    // at y = 5.
    typeSelect.setBounds(0.0, (h - typeH) / 2, typeW, typeH);

    // the value editor is only shown for a fixed rate
    if (typeSelect.getSelectedIndex() == FIXED)
    {
      valueEditor.setBounds((typeW + GAP), (h - editorH) / 2, editorW, editorH);
    }
    else
    {
      // Zero bounds keep the time editor out of view for the auto and cov choices.
      valueEditor.setBounds(0.0, 0.0, 0.0, 0.0);
    }
  }

  /**
   * This handler runs for the updateLayout action, so it shows the value for the newly chosen type
   * and lays the widgets out again.
   */
  public void doUpdateLayout()
  {
    showValue(sampleRate);
    relayout();
  }

  private static final int UNKNOWN = -1;
  /**
   * These indices follow the order in which the constructor adds the list items.
   */
  private static final int AUTO = 0;
  private static final int FIXED = 1;
  private static final int COV = 2;

  /**
   * GAP is the horizontal space between the list and the time editor, used by both
   * computePreferredSize and doLayout.
   */
  private static final double GAP = 4;

  private BListDropDown typeSelect = new BListDropDown();
  private BRelTimeFE valueEditor;
  private BSampleRate sampleRate;
}
