/*
 * Edits a BStatus as one checkbox per status bit when editable, or as a text field showing the
 * status when read-only. rebuild switches between these two views and is called from both
 * doLoadValue and doSetReadonly. The items array is the shared state: it is null while the text
 * view is shown and is rebuilt with fresh checkboxes and links on the next editable rebuild. Each
 * Item pairs a bit mask from BStatus.ok.getOrdinals() with its checkbox, loads its checked state
 * from the status bits and folds it back into the bits on save.
 */
package com.tridium.workbench.fieldeditors;

import java.util.Comparator;

import javax.baja.nre.util.SortUtil;
import javax.baja.status.BStatus;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * A status fieldeditor.
 */
public class BStatusFE extends BWbFieldEditor implements Comparator
{
////////////////////////////////////////////////////////////////
// FieldEditor
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  protected void doSetReadonly(boolean readonly)
  {
    rebuild();
  }

  protected void doLoadValue(BObject obj, Context cx)
  {
    status = (BStatus)obj;
    rebuild();
  }

  protected BObject doSaveValue(BObject old, Context cx)
  {
    // Starts from zero, so only bits that have a checkbox can be set; with items for masks 1 and 4
    // and only the second checked, the saved bits are 4.
    int bits = 0;
    for (int i = 0; i < items.length; ++i)
      bits = items[i].save(bits);
    return BStatus.make(bits);
  }

  private void rebuild()
  {
    if (isReadonly())
    {
      String s = status.toString();
      if (getContent() instanceof BTextField)
      {
        ((BTextField)getContent()).setText(s);
      }
      else
      {
        // The text field is at least 20 columns wide and grows to fit longer status text.
        int width = Math.max(s.length(), 20);
        setContent(new BTextField(s, width, false));
      }
      // Dropping the items forces the next editable rebuild to recreate the checkboxes and their
      // links.
      items = null;
      return;
    }

    if (items == null)
    {
      int[] ordinals = BStatus.ok.getOrdinals();
      items = new Item[ordinals.length];
      for (int i = 0; i < items.length; ++i)
        items[i] = new Item(ordinals[i]);
      // Sorts the items into ascending mask order using compare, which fixes the order of the
      // checkboxes.
      SortUtil.sort(items, items, this);

      // One column per item lays all checkboxes out in a single row.
      BGridPane p = new BGridPane(items.length);
      for (int i = 0; i < items.length; ++i)
      {
        Item item = items[i];
        p.add("c"  + i, item.checkBox);
        // A rebuild after read-only reuses the link names, so the old links to the dropped
        // checkboxes are removed first.
        if (get("lk" + i) != null) remove("lk" + i);
        linkTo("lk" + i, item.checkBox, BCheckBox.actionPerformed, setModified);
      }
      setContent(p);
    }

    // Runs on every editable rebuild, so a new load refreshes the existing checkboxes without
    // recreating them.
    for (int i = 0; i < items.length; ++i)
      items[i].load(status.getBits());
  }

////////////////////////////////////////////////////////////////
// Comparator
////////////////////////////////////////////////////////////////

  public int compare(Object a, Object b)
  {
    // Returns -1, 0 or 1 by comparison rather than by subtracting, so large masks cannot overflow.
    Item aa = (Item)a;
    Item bb = (Item)b;
    if (aa.ordinal < bb.ordinal) return -1;
    if (aa.ordinal == bb.ordinal) return 0;
    return 1;
  }

////////////////////////////////////////////////////////////////
// Item
////////////////////////////////////////////////////////////////

  class Item
  {

    Item(int ord)
    {
      this.ordinal = ord;
      this.checkBox = new BCheckBox(BStatus.ok.getDisplayTag(ord, null));
    }

    void load(int bits)
    {
      // The box is checked when any bit of the mask is set in the status.
      checkBox.setSelected((bits & ordinal) != 0);
    }

    int save(int bits)
    {
      if (checkBox.isSelected())
        bits = bits | ordinal;
      else
        bits = bits & ~ordinal;
      return bits;
    }

    int ordinal;
    BCheckBox checkBox;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private Item[] items;
  /**
   * Defaults to ok so that a rebuild before any load has a status to show.
   */
  private BStatus status = BStatus.ok;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BStatusFE.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
