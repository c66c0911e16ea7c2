/*
 * Widget for editing a trend record's hidden flag and value, each row pairing a check box that
 * marks the part as chosen for editing with its control. The rows sit in a two-column grid: the
 * check box, then the drop-down or field editor. Changing a control invokes an action that ticks
 * its row's check box, so editing something also chooses it. getHidden and getValue return null
 * for any part whose box is unchecked, which lets a caller tell "leave as is" from a new value.
 * The no-argument constructor builds no children, so the accessors, layout and started rely on the
 * three-argument constructor.
 */
package com.tridium.history.ui;

import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BTrendRecordEditor
  extends BWidget
{
////////////////////////////////////////////////////////////////
// BTrendRecordEditor
////////////////////////////////////////////////////////////////

  /**
   * BTrendRecordEditor constructor
   */
  public BTrendRecordEditor()
  {
  }

  /////////////////////////////////////////////////////////////////
// Action "hiddenModified"
///////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code hiddenModified} action
   * @see com.tridium.history.ui.BTrendRecordEditor#doHiddenModified
   */
  public void hiddenModified() { invoke(hiddenModified, null, null); }

  /**
   * Implementation method for {@code hiddenModified} slot.
   *
   * @see #hiddenModified
   * @see com.tridium.history.ui.BTrendRecordEditor#doHiddenModified
   */
  public void doHiddenModified()
  {
    // This only ticks the box; unticking is left to the user.
    hiddenCheck.setSelected(true);
  }

//////////////////////////////////////////////////////////////
// Action "valueModified"
///////////////////////////////////////////////////////////

  /**
   * Slot for the {@code valueModified} action
   * @see com.tridium.history.ui.BTrendRecordEditor#doValueModified
   */
  public void valueModified() { invoke(valueModified, null, null); }

  /**
   * Implementation method for {@code valueModified} slot.
   *
   * @see #valueModified
   * @see com.tridium.history.ui.BTrendRecordEditor#doValueModified
   */
  public void doValueModified()
  {
    // Any modification of the value editor ticks the value box.
    valueCheck.setSelected(true);
  }

  public static final Action hiddenModified = newAction(0, null);
    public static final Action valueModified = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BTrendRecordEditor.class);
  public Type getType() { return TYPE; }

  public BTrendRecordEditor(boolean hidden, BSimple value, BFacets facets)
  {
    Lexicon lexicon = Lexicon.make("history");

    content = new BGridPane(2);
    content.setHalign(BHalign.left);

    hiddenCheck = new BCheckBox(lexicon.getText("historyEditor.hidden"));
    hiddenChoice = new BListDropDown();
    BList list = hiddenChoice.getList();
    list.addItem(lexicon.getText("historyEditor.no"));
    list.addItem(lexicon.getText("historyEditor.yes"));
    // YES and NO are the indices of the two items just added, in that order.
    if (hidden)
      hiddenChoice.setSelectedIndex(YES);
    else
      hiddenChoice.setSelectedIndex(NO);
    content.add(null, hiddenCheck);
    content.add(null, hiddenChoice);

    valueCheck = new BCheckBox(lexicon.getText("historyEditor.value"));
    // makeFor picks the field editor from the type of value, and the facets passed in are applied
    // when it is loaded.
    valueEd = BWbFieldEditor.makeFor(value);
    valueEd.loadValue(value, facets);
    content.add(null, valueCheck);
    content.add(null, valueEd);

    add("content", content);

    //get events
    add("hiddenLink", new BLink(hiddenChoice, BListDropDown.listActionPerformed, hiddenModified));
    // The link listens for the field editor's setModified, so any edit in it ticks the value box.
    add("valueLink", new BLink(valueEd, BWbFieldEditor.setModified, valueModified));
  }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  /**
   * The chosen hidden state, or null if it is not checked for editing.
   */
  public BBoolean getHidden()
  {
    if (hiddenCheck.isSelected())
    {
      boolean hidden = false;

      // Any index other than YES, including -1, gives false.
      if (hiddenChoice.getSelectedIndex() == YES)
        hidden = true;

      return BBoolean.make(hidden);
    }

    return null;
  }

  /**
   * The edited value, or null if it is not checked for editing.
   */
  public BSimple getValue()
    throws Exception
  {
    if (valueCheck.isSelected())
      return (BSimple)valueEd.saveValue();

    return null;
  }

////////////////////////////////////////////////////////////////
// BWidget Overrides
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    content.computePreferredSize();
    setPreferredSize(content.getPreferredWidth(), content.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    // The grid takes all of this widget's bounds.
    content.setBounds(0, 0, getWidth(), getHeight());
  }

  public void started()
  {
    // Focus goes to the value editor once the widget is started.
    valueEd.requestFocus();
  }

//////////////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////////////

  private static final int NO = 0;
  private static final int YES = 1;
  private BGridPane content;
  private BCheckBox hiddenCheck;
  private BListDropDown hiddenChoice;
  private BCheckBox valueCheck;
  private BWbFieldEditor valueEd;
}
