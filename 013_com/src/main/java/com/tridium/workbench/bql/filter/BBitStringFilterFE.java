package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BBitStringFilter;

import javax.baja.sys.BBitString;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.list.BCheckList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * BBitStringFilterFE is the Field Editor for
 * the BBitStringFilter.
 */
public class BBitStringFilterFE
  extends BFilterFE
{


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public javax.baja.sys.Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BBitStringFilterFE.class);

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BBitStringFilterFE()
  {
    // Five columns give one row per mask: a label, the text field, then the edit, clear and
    // set-all buttons.
    BGridPane grid = new BGridPane(5);

    includeField = new BTextField("", 32);
    // The field only displays the mask; changes go through the commands, never through typed text.
    includeField.setEditable(false);
    grid.add(null, new BLabel(lex.getText("filter.include")));
    grid.add(null, includeField);
    grid.add(null, button(editInc = new EditMask(this, true)));
    grid.add(null, button(clearInc = new ClearMask(this, true)));
    grid.add(null, button(allInc = new SetAll(this, true)));

    excludeField = new BTextField("", 32);
    excludeField.setEditable(false);
    grid.add(null, new BLabel(lex.getText("filter.exclude")));
    grid.add(null, excludeField);
    grid.add(null, button(editExc = new EditMask(this, false)));
    grid.add(null, button(clearExc = new ClearMask(this, false)));
    grid.add(null, button(allExc = new SetAll(this, false)));

    setContent(grid);
  }


  /**
   * Wraps a command in a button drawn in the tool bar style.
   */
  private BButton button(Command command)
  {
    BButton button = new BButton(command, false, true);
    button.setButtonStyle(BButtonStyle.toolBar);
    return button;
  }

////////////////////////////////////////////////////////////////
// Logic
////////////////////////////////////////////////////////////////

  public void doSetReadonly(boolean readonly)
  {
    // Readonly disables all six commands, which are the only way the masks can change.
    editInc.setEnabled(!readonly);
    clearInc.setEnabled(!readonly);
    allInc.setEnabled(!readonly);
    editExc.setEnabled(!readonly);
    clearExc.setEnabled(!readonly);
    allExc.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject obj, Context cx)
    throws Exception
  {
    BBitStringFilter filter = (BBitStringFilter)obj;

    // These working copies are what doSaveValue writes back, so a mask the user leaves untouched
    // is saved as loaded.
    include = filter.getInclude();
    exclude = filter.getExclude();

    includeField.setText(include.toString(cx));
    excludeField.setText(exclude.toString(cx));
  }

  protected BObject doSaveValue(BObject obj, Context cx)
    throws CannotSaveException, Exception
  {
    BBitStringFilter filter = (BBitStringFilter)obj;
    filter.setInclude(include);
    filter.setExclude(exclude);

    return obj;
  }

  /**
   * Shows every ordinal of the mask as a check list row, labelled with its display tag and checked
   * when its bit is set. It then rebuilds the mask from the rows left checked. For example, with
   * ordinals {0, 1, 2} and bits 0 and 2 set, rows 0 and 2 start checked. If only row 1 is checked
   * on OK, v is {1} and the mask is rebuilt from that. Cancelling leaves the mask and the modified
   * state unchanged.
   */
  private void editMask(boolean inc)
  {
    BBitString mask = inc ? include : exclude;

    BCheckList list = new BCheckList();
    int[] ords = mask.getOrdinals();
    for(int i=0; i<ords.length; ++i)
    {
      // Row i always matches ords[i] because rows are added in array order, and the read-back
      // below relies on that.
      list.addItem(new OrdToTag(ords[i], mask.getDisplayTag(ords[i], getCurrentContext())));
      if (mask.getBit(ords[i])) list.getSelection().select(i);
    }

    String title = lex.getText(inc ? "filter.bitsToInclude" : "filter.bitsToExclude");
    // 3 = ok/cancel buttons, 2 = cancel
    if (BDialog.open(this, title, list, 3) == 2) return;

    // The selection holds row indices, and each row's OrdToTag maps it back to its ordinal.
    int[] items = list.getSelection().getItems();
    int[] v = new int[items.length];
    for(int i=0; i<v.length; ++i)
      v[i] = ((OrdToTag)list.getItem(items[i])).ordinal;

    if (inc)
    {
      include = include.getInstance(v);
      includeField.setText(include.toString(getCurrentContext()));
    }
    else
    {
      exclude = exclude.getInstance(v);
      excludeField.setText(exclude.toString(getCurrentContext()));
    }
    setModified();
  }

  private void clearMask(boolean inc)
  {
    // An empty ordinal array rebuilds the chosen mask with no ordinals passed, clearing it.
    int[] empty = new int[0];
    if (inc)
    {
      include = include.getInstance(empty);
      includeField.setText(include.toString(getCurrentContext()));
    }
    else
    {
      // The exclude mask is rebuilt from its own instance.
      exclude = exclude.getInstance(empty);
      excludeField.setText(exclude.toString(getCurrentContext()));
    }
    setModified();
  }

  private void setAll(boolean inc)
  {
    if (inc)
    {
      // Passes every ordinal the include mask has to getInstance.
      include = include.getInstance(include.getOrdinals());
      includeField.setText(include.toString(getCurrentContext()));
    }
    else
    {
      // The exclude mask is rebuilt from its own instance, using exclude's ordinals.
      exclude = exclude.getInstance(exclude.getOrdinals());
      excludeField.setText(exclude.toString(getCurrentContext()));
    }
    setModified();
  }

/**
 * EditMask
 */
  private static class EditMask
    extends Command
  {
    /**
     * The command is keyed by filter.editBits in this class's module. inc picks the include mask
     * when true and the exclude mask when false.
     */
    public EditMask(BBitStringFilterFE owner, boolean inc)
    {
      super(owner, Sys.getModuleForClass(BBitStringFilterFE.class), "filter.editBits");
      this.owner = owner;
      this.inc = inc;
    }

    public CommandArtifact doInvoke()
    {
      owner.editMask(inc);
      return null;
    }

    boolean inc;
    private final BBitStringFilterFE owner;
  }

/**
 * ClearMask
 */
  private static class ClearMask
    extends Command
  {
    /**
     * Same pattern as EditMask, but running clearMask under the filter.clearBits key.
     */
    public ClearMask(BBitStringFilterFE owner, boolean inc)
    {
      super(owner, Sys.getModuleForClass(BBitStringFilterFE.class), "filter.clearBits");
      this.owner = owner;
      this.inc = inc;
    }

    public CommandArtifact doInvoke()
    {
      owner.clearMask(inc);
      return null;
    }

    boolean inc;
    private final BBitStringFilterFE owner;

  }

/**
 * SetAll
 */
  private static class SetAll
    extends Command
  {
    /**
     * Same pattern as EditMask, but running setAll under the filter.setAllBits key.
     */
    public SetAll(BBitStringFilterFE owner, boolean inc)
    {
      super(owner, Sys.getModuleForClass(BBitStringFilterFE.class), "filter.setAllBits");
      this.owner = owner;
      this.inc = inc;
    }

    public CommandArtifact doInvoke()
    {
      owner.setAll(inc);
      return null;
    }

    boolean inc;
    private final BBitStringFilterFE owner;

  }

  /**
   * Pairs an ordinal with its display tag. toString returns the tag so the check list shows it,
   * while the ordinal is kept for reading the selection back.
   */
  private class OrdToTag
  {
    public String toString() { return displayTag; }
    public OrdToTag(int ordinal, String displayTag)
    {
      this.ordinal = ordinal;
      this.displayTag = displayTag;
    }
    public int ordinal;
    public String displayTag;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static Lexicon lex = Lexicon.make("workbench");
  /**
   * Working copy of the include mask. Each command replaces it, and it is written to the filter on
   * save.
   */
  private BBitString include;
  private BTextField  includeField;
  private Command editInc;
  private Command clearInc;
  private Command allInc;
  /**
   * Working copy of the exclude mask, handled the same way as include.
   */
  private BBitString exclude;
  private BTextField  excludeField;
  private Command editExc;
  private Command clearExc;
  private Command allExc;
}
