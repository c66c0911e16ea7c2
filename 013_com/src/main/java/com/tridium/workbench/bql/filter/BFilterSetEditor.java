/*
 * Edits a filter set as a vertical stack of entry editors, one per BFilterEntry property that has
 * a filter editor. Loading discards the old children and builds a new one per entry. Saving has
 * each child write back into the entry it loaded, so the set is changed in place and returned as
 * is. Sizing and layout both first align every visible child's filter editor to the widest
 * checkbox, and painting can shade every other visible row.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BFilterEntry;
import com.tridium.bql.filter.BFilterSet;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.CannotSaveException;

public class BFilterSetEditor extends BWbEditor
{

  ////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////

  public static final Property colorRows = newProperty(0, true, null);
  /**
   * BColor.NULL means the theme's table band brush is used instead.
   */
  public static final Property bandColor = newProperty(0, BColor.NULL, null);

  public boolean getColorRows() { return getBoolean(colorRows); }
  public void setColorRows(boolean v) { setBoolean(colorRows, v, null); }

  public BColor getBandColor() { return (BColor)get(bandColor); }
  public void setBandColor(BColor v) { set(bandColor, v, null); }

  ////////////////////////////////////////////////////////////
  // Class
  ////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFilterSetEditor.class);

  /**
   * These are resolved lazily on first use and then reused as SlotCursor type filters.
   */
  static Class bFilterEntryClass;
  static Class bFilterEntryFEClass;

  //region Type

  @Override
  public Type getType() { return TYPE; }

  //endregion

  //region DataBinding

  @Override
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    BFilterSet set = (BFilterSet)obj;
    // Clearing first keeps repeated loads from adding a second set of children and links.
    removeAll();
    SlotCursor c = set.loadSlots().getProperties();
    while(c.next(bFilterEntryClass==null?(bFilterEntryClass=classForName("com.tridium.bql.filter.BFilterEntry")):bFilterEntryClass))
    {
      BFilterEntry entry = (BFilterEntry)c.get();
      BFilterEntryFE e = new BFilterEntryFE();
      e.loadValue(entry, set.getSlotFacets(c.property()));
      // Entries without a filter editor are not added as children. Because of that, they are not
      // shown, saved or disabled by this editor.
      if (e.hasFilterEditor())
      {
        add(c.property().getName(), e);
        // A hidden entry is kept as an invisible child. It is still saved, but sizing, layout and
        // banding skip it.
        if (Flags.isHidden(set, c.property()))
          e.setVisible(false);
      }
      add(null, new BLink(e, BFilterEntryFE.pluginModified, setModified));
    }
  }

  @Override
  protected BObject doSaveValue(BObject obj, Context cx) throws CannotSaveException, Exception
  {
    SlotCursor c = getProperties();
    // Each child's saveValue writes into its own BFilterEntry, which is how obj itself ends up
    // holding the edits.
    while(c.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
      ((BFilterEntryFE)c.get()).saveValue();
    return obj;
  }

  /**
   * Every child here has a filter editor, which setFilterEnabled needs. Each child is unchecked,
   * has its filter editor made read-only and marks itself modified.
   */
  public void disableAll()
  {
    SlotCursor c = getProperties();
    while(c.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
      ((BFilterEntryFE)c.get()).setFilterEnabled(false);
  }

  //endregion

  //region Layout

  @Override
  public void computePreferredSize()
  {
    double w = 0;
    double h = 0;
    // First find the widest preferred editor location, then give that value to every visible
    // entry. For example, checkbox widths of 50 and 80 give locations 56 and 86, so both filter
    // editors start at x=86.
    double editorLoc = 0;
    SlotCursor c1 = getProperties();
    while(c1.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c1.get();
      if (!e.isVisible()) continue;
      editorLoc = Math.max(editorLoc, e.getPreferredEditorLocation());
    }
    SlotCursor c2 = getProperties();
    while(c2.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c2.get();
      if (!e.isVisible()) continue;
      e.setEditorLocation(editorLoc);
    }

    int count = 0;
    SlotCursor c = getProperties();
    while(c.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c.get();
      if (!e.isVisible()) continue;
      e.computePreferredSize();
      w = Math.max(w, e.getPreferredWidth());
      h += e.getPreferredHeight();
      count++;
    }
    // Rows are separated by 4-pixel gaps. For example, three rows of height 20 give 60 + 2*4 = 68.
    if (count != 0) h += (count-1)*4;
    // The extra 6 covers the 3-pixel inset on each side that doLayout uses.
    setPreferredSize(w + 6, h);
  }

  /**
   * Sets the editor location to the max value of the entries
   * so that the editors line up.
   */
  @Override
  public void doLayout(BWidget[] kids)
  {
    // The same alignment as in computePreferredSize is done again here rather than relying on the
    // earlier pass.
    double editorLoc = 0;
    SlotCursor c1 = getProperties();
    while(c1.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c1.get();
      if (!e.isVisible()) continue;
      editorLoc = Math.max(editorLoc, e.getPreferredEditorLocation());
    }
    SlotCursor c2 = getProperties();
    while(c2.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c2.get();
      if (!e.isVisible()) continue;
      e.setEditorLocation(editorLoc);
    }

    double h = 0;
    SlotCursor c = getProperties();
    while(c.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
    {
      BFilterEntryFE e = (BFilterEntryFE)c.get();
      if (!e.isVisible()) continue;
      e.computePreferredSize();
      // Each row starts 3 pixels in, at its own preferred size, and the next row starts 4 pixels
      // below it.
      e.setBounds(3, h, e.getPreferredWidth(), e.getPreferredHeight());
      h += e.getPreferredHeight() + 4;
    }
  }

  @Override
  public void paint(Graphics g)
  {
    if (getColorRows())
    {
      double w = getWidth();
      SlotCursor c = getProperties();
      // i counts only visible rows, so the bands alternate over what is actually shown (rows 0, 2,
      // 4 and so on).
      int i = 0;
      while(c.next(bFilterEntryFEClass==null?(bFilterEntryFEClass=classForName("com.tridium.workbench.bql.filter.BFilterEntryFE")):bFilterEntryFEClass))
      {
        BFilterEntryFE e = (BFilterEntryFE)c.get();
        if (!e.isVisible()) continue;
        if (i%2 == 0)
        {
          BColor custom = getBandColor();
          if (custom.isNull())
            g.setBrush(Theme.table().getBandBrush());
          else
            g.setBrush(custom);
          // Each band reaches 2 pixels above and below its row, which fills the 4-pixel gaps next
          // to it.
          g.fillRect(0, e.getY()-2, w, e.getHeight()+4);
        }
        i++;
      }
    }
    // The bands are painted before the children so the children draw on top of them.
    super.paint(g);

  }

  //endregion

  //region ClassForName

  static Class classForName(String cls)
  {
    // The checked exception is turned into an error so the inline cursor-filter expressions need
    // no try block.
    try { return Class.forName(cls); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
  }

  //endregion

}
