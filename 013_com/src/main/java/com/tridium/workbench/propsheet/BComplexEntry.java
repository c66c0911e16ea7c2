package com.tridium.workbench.propsheet;

import javax.baja.sys.BComplex;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BComplexEntry is the entry of a property sheet that shows a complex
 * (struct or component).  Expanded the first time, it builds one child
 * entry per visible property, kept as its slot "e_" + the property
 * name: a BComplexEntry for a complex value, a BFieldEntry (a field
 * editor) for a simple one.  A child whose value changed type or
 * component instance is handed back through rebuildEntry.
 */
public class BComplexEntry
  extends BPropertyEntry
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComplexEntry.class);

  public BComplexEntry()
  {
  }

  BComplexEntry(BFieldEditorSheet sheet, BComplexEntry parentEntry, Property property, BObject target)
  {
    super(sheet, parentEntry, property, target);
  }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  public void init()
  {
    reloadIcon();
  }

  /** Have the child entries been built (on first expand)? */
  boolean isBuiltExpansion() { return builtExpansion; }

  void doExpand()
  {
    if (!builtExpansion)
    {
      // Set before building so the entries are built once; later expands and collapses only show
      // or hide them.
      builtExpansion = true;
      if (target instanceof BIPropertyContainer)
      {
        BIPropertyContainer c = (BIPropertyContainer)target;
        // Slots are loaded first so that getSlots lists all of them.
        c.loadSlots();
        javax.baja.sys.SlotCursor cur = c.getSlots();
        while (cur.next())
        {
          if (!cur.slot().isProperty()) continue;
          Property p = cur.property();
          // The container's flags are read, so a property hidden there gets no entry.
          if ((c.getFlags(p) & Flags.HIDDEN) != 0) continue;
          add(c, p, c.get(p));
        }
      }
      else if (target instanceof BComplex)
      {
        BComplex c = (BComplex)target;
        Property[] props = c.getPropertiesArray();
        for (int i=0; i<props.length; ++i)
          if (!Flags.isHidden(c, props[i])) add(c, props[i], c.get(props[i]));
      }
    }
    // Every expand shows the children again, including those built earlier and hidden by a
    // collapse.
    BPropertyEntry[] kids = getChildEntries();
    for (int i=0; i<kids.length; ++i) kids[i].setVisible(true);
  }

  void doCollapse()
  {
    BPropertyEntry[] kids = getChildEntries();
    for (int i=0; i<kids.length; ++i) kids[i].setVisible(false);
  }

  /** Add the entry of a property of a container. */
  void add(BIPropertyContainer c, Property p, BObject value)
  {
    addEntry(p, makeEntry(p, value));
  }

  /** Add the entry of a property of a complex. */
  void add(BComplex c, Property p, BObject value)
  {
    addEntry(p, makeEntry(p, value));
  }

  BPropertyEntry makeEntry(Property p, BObject value)
  {
    // A null value gets a field entry, which has no editor.
    if (value != null && value.isComplex())
      return new BComplexEntry(sheet, this, p, value);
    return new BFieldEntry(sheet, this, p, value);
  }

  void addEntry(Property p, BPropertyEntry entry)
  {
    // The slot name ties the entry to its property; reorder looks it up again as "e_" + the
    // property name.
    add("e_" + p.getName(), entry);
    // init runs only once the entry is added.
    entry.init();
  }

  /** Order the child entries as the target orders its properties. */
  void reorder()
  {
    // Only a BComplex target gives an order; other targets keep their entries as they are.
    Property[] props = target instanceof BComplex ? ((BComplex)target).getPropertiesArray() : null;
    if (props == null) return;
    java.util.ArrayList<Property> order = new java.util.ArrayList<>();
    for (int i=0; i<props.length; ++i)
    {
      Property e = getProperty("e_" + props[i].getName());
      if (e != null) order.add(e);
    }
    // entries that no longer match a property keep their place at the end
    Property[] mine = getDynamicPropertiesArray();
    for (int i=0; i<mine.length; ++i)
      if (!order.contains(mine[i])) order.add(mine[i]);
    // a collapsed entry has no child entries to order
    if (!order.isEmpty()) reorder(order.toArray(new Property[order.size()]));
  }

  /**
   * Replace the child entry with a new entry for its property's new
   * value.
   */
  void rebuildEntry(BPropertyEntry child, BObject target)
  {
    Property slot = child.getPropertyInParent();
    // A child that is no longer a slot of this entry is left alone.
    if (slot == null) return;
    BPropertyEntry entry = makeEntry(child.property, target);
    set(slot, entry);
    entry.init();
    relayout();
  }

  void doUpdate(BObject target)
  {
    // The target is kept even before the children are built, so a later expand builds from the new
    // value.
    this.target = target;
    if (!builtExpansion) return;
    BPropertyEntry[] kids = getChildEntries();
    for (int i=0; i<kids.length; ++i)
    {
      BValue v = target instanceof BIPropertyContainer
        ? ((BIPropertyContainer)target).get(kids[i].property)
        : ((BComplex)target).get(kids[i].property);
      // A property that is gone leaves its child entry unchanged.
      if (v != null) kids[i].update(v);
    }
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    computeSizes();
    // The label starts after the expander and its gap.
    label.x = EXPANDER_DIM + EXPANDER_ICON_GAP;
    label.y = 2;
    // Centres the expander on the icon's height within the label line.
    expander.y = label.y + (ICON_DIM - expander.height) / 2;
    // The content starts 8 pixels right of the label.
    content.x = label.x + label.width + 8;
    layoutEntries(0);
  }

  public void doLayout(BWidget[] kids)
  {
    layoutEntries(0);
  }

  /**
   * Place the child entries one under another below the label, indented,
   * starting top pixels lower, and set the preferred size to hold them.
   */
  void layoutEntries(int top)
  {
    // Children start 2 pixels below the label line.
    double y = label.y + label.height + 2 + top;
    double w = content.x + content.width;
    if (isExpanded)
    {
      BPropertyEntry[] kids = getChildEntries();
      for (int i=0; i<kids.length; ++i)
      {
        kids[i].computePreferredSize();
        double kw = kids[i].getPreferredWidth(), kh = kids[i].getPreferredHeight();
        // Each child is at least the entry's width less the indent, so rows line up on the right.
        kids[i].setBounds(INDENT, y, Math.max(kw, getWidth() - INDENT), kh);
        y += kh;
        w = Math.max(w, INDENT + kw);
      }
    }
    // When collapsed, the size holds only the label line and content.
    setPreferredSize(w, y);
  }

  private boolean builtExpansion;
}
