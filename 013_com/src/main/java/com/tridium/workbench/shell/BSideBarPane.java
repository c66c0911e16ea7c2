package com.tridium.workbench.shell;

import com.tridium.workbench.sidebars.BNavSideBar;

import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbProfile;
import javax.baja.workbench.sidebar.BWbSideBar;

/**
 * BSideBarPane stacks the shell's side bars (nav tree, bookmarks,
 * palette...) top to bottom, each getting an equal share of the
 * height.  Its pickle is the ';'-separated list of the side bars'
 * type specs.
 */
public class BSideBarPane
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSideBarPane.class);

  public BSideBarPane() {}

  /** Install the profile's default side bars. */
  public void initFromProfile(BWbProfile profile)
  {
    // Replaces any side bars already shown.
    removeAll();
    BWbSideBar[] bars = profile.getDefaultSideBars();
    for(int i=0; i<bars.length; ++i) add(null, bars[i]);
  }

  /** Close every side bar. */
  public void closeAll() { removeAll(); }

  public BWbSideBar[] getSideBars()
  {
    // Only side bar children are returned, in child order, which is both the stacking order and
    // the pickle order.
    return (BWbSideBar[])getChildren(BWbSideBar.class);
  }

  /** Add the side bar (of a type not shown yet). */
  public void addSideBar(BWbSideBar bar)
  {
    // At most one bar per type; a second bar of the same type is ignored.
    if (find(bar.getType()) == null) add(null, bar);
  }

  /** Remove the side bar. */
  public void removeSideBar(BWbSideBar bar)
  {
    // A bar held by another parent, or by none, is ignored.
    if (bar.getParent() == this) remove(bar.getPropertyInParent());
  }

  /** The side bar of the type, or null. */
  public BWbSideBar find(Type type)
  {
    BWbSideBar[] bars = getSideBars();
    for(int i=0; i<bars.length; ++i)
      if (bars[i].getType() == type) return bars[i];
    return null;
  }

  public String pickle()
  {
    StringBuffer s = new StringBuffer();
    BWbSideBar[] bars = getSideBars();
    for(int i=0; i<bars.length; ++i)
    {
      if (i > 0) s.append(';');
      // Written with the type's string form and read back with Sys.getType, so the two must round
      // trip. Two bars give their two specs joined by one ';'.
      s.append(bars[i].getType());
    }
    return s.toString();
  }

  /** Show the side bars the pickle names; unknown types are skipped. */
  public void unpickle(String pickle)
  {
    // A null pickle keeps the current side bars.
    if (pickle == null) return;
    ArrayList list = new ArrayList();
    String[] specs = pickle.split(";");
    for(int i=0; i<specs.length; ++i)
    {
      String spec = specs[i].trim();
      // Empty pieces, such as those from ";;" or a trailing ';', are skipped.
      if (spec.length() == 0) continue;
      try
      {
        list.add(Sys.getType(spec).getInstance());
      }
      catch(Exception e)
      {
        System.out.println("WARNING: Cannot make side bar " + spec + ": " + e);
      }
    }
    // When no bar could be made, the current bars are kept instead of leaving the pane empty.
    if (list.isEmpty()) return;
    removeAll();
    for(int i=0; i<list.size(); ++i) add(null, (BWbSideBar)list.get(i));
  }

  /** Tell each side bar the active view changed. */
  public void activeViewChanged()
  {
    BWbSideBar[] bars = getSideBars();
    for(int i=0; i<bars.length; ++i)
    {
      // One failing side bar does not stop the others from being told.
      try { bars[i].activeViewChanged(); }
      catch(Exception e) { e.printStackTrace(); }
    }
  }

  /** Select the active ord in the nav side bar, if shown. */
  public void syncTree(boolean silent)
  {
    BWbSideBar nav = find(BNavSideBar.TYPE);
    if (nav != null) ((BNavSideBar)nav).syncTree(silent);
  }

  public void computePreferredSize()
  {
    double w = 0, h = 0;
    BWbSideBar[] bars = getSideBars();
    for(int i=0; i<bars.length; ++i)
    {
      bars[i].computePreferredSize();
      w = Math.max(w, bars[i].getPreferredWidth());
      h += bars[i].getPreferredHeight();
    }
    // Width is the widest bar but at least 200; height is the sum of the bars' heights.
    setPreferredSize(Math.max(w, 200), h);
  }

  public void doLayout(BWidget[] kids)
  {
    BWbSideBar[] bars = getSideBars();
    if (bars.length == 0) return;
    // Equal shares: three bars in a 600 high pane get 200 each, at y 0, 200 and 400.
    double h = getHeight() / bars.length;
    for(int i=0; i<bars.length; ++i)
      bars[i].setBounds(0, i*h, getWidth(), h);
  }
}
