/*
 * Shows the histories of one history device as a table sorted by display name. On load, the view
 * resolves the history space from the value and registers itself with that space through fw. It
 * then titles itself from the device name that makeNavTable found. makeNavTable gets that name
 * from the nearest driver Device ancestor or from a historyDeviceName property, lists that
 * device's histories, and wraps each history in a row. navEvent keeps only device queries that
 * match this view and queues a single reused Work that rebuilds the rows. The fields space,
 * historyDeviceName and work carry this state between calls.
 */
package com.tridium.history.ui;

import com.tridium.history.BHistoryMirror;
import com.tridium.ui.UiEnv;
import com.tridium.workbench.nav.BNavContainerView;

import java.util.Comparator;

import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.nav.BINavNode;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.table.BTable;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * BDeviceHistoriesView displays all the histories of a history device.
 */
public class BDeviceHistoriesView extends BNavContainerView implements NavListener
{
  public static final Type TYPE;
  /**
   * Supplies the title texts chosen in doLoadValue.
   */
  private static Lexicon lex;
  private static final Comparator histNameComparator;
  /**
   * Kept as a spec and resolved on each call to getHistoryDeviceName rather than when the class
   * loads.
   */
  private static final BTypeSpec DEVICE_TYPE;

  static
  {
    TYPE = Sys.loadType(BDeviceHistoriesView.class);
    lex = Lexicon.make("history");
    histNameComparator = new HistoryNameComparator();
    DEVICE_TYPE = BTypeSpec.make("driver:Device");
  }

  public Type getType()
  {
    return TYPE;
  }

  protected void doLoadValue(BObject value, Context cx)
    throws Exception {
    // Assigned before super.doLoadValue so space is already current for makeNavTable, which reads
    // it; null gives an empty table and skips the fw call below.
    space = getHistorySpace(value);
    super.doLoadValue(value, cx);
    if (space != null)
    {
      // hook this view into the history space's nav events
      space.fw(9903, this, null, null, null);
    }

    // The title uses historyDeviceName as last set by makeNavTable; null selects the
    // unknown-device text.
    BWidget content = getContent();
    if (content instanceof BTitlePane)
    {
      if (historyDeviceName == null)
        ((BTitlePane)content).setTitle(lex.getText("deviceHistoriesView.title.unknown"));
      else
        ((BTitlePane)content).setTitle(lex.getText("deviceHistoriesView.title", new String[] { historyDeviceName }));
    }
  }

  public void deactivated()
  {
    if (space != null)
    {
      // Repeats the fw call made in doLoadValue with BBoolean.TRUE as the extra argument; stopped
      // makes the identical call.
      space.fw(9903, this, BBoolean.TRUE, null, null);
    }
  }

  public void stopped()
  {
    if (space != null)
    {
      space.fw(9903, this, BBoolean.TRUE, null, null);
    }
  }

  protected BTable makeNavTable(BINavNode node)
  {
    // Stored in a field because doLoadValue and navEvent both read it afterwards.
    historyDeviceName = getHistoryDeviceName((BValue)node, space);
    BINavNode[] hists = null;

    // No name, no space, or a name the space does not know each yields zero rows rather than an
    // error.
    if (historyDeviceName == null || space == null || !space.deviceExists(historyDeviceName))
      hists = new BINavNode[0];
    else
    {
      BHistoryDevice hd = space.getDevice(historyDeviceName);

      BIHistory[] newHists = space.listHistories(hd);
      // Orders the histories by display name through histNameComparator before they become rows.
      SortUtil.sort(newHists, newHists, histNameComparator);

      hists = new BINavNode[newHists.length];
      // Each history is wrapped in a BHistoryMirror, with the view's node passed alongside it.
      for (int i=0; i<newHists.length; i++)
        hists[i] = new BHistoryMirror(newHists[i], node, true);
    }

    // Replaces the inherited rows array with one Row per node, in sorted order.
    rows = new BNavContainerView.Row[hists.length];
    for (int i=0; i<hists.length; i++)
      rows[i] = new BNavContainerView.Row(hists[i]);

    return new BTable(new BNavContainerView.Model(this), new BNavContainerView.Controller(this));
  }

  /**
   * Walks up from obj to the nearest driver:Device ancestor and uses its name if the space knows
   * that device (or there is no space to check; with no driver module there is none). Otherwise falls back to a non-default
   * "historyDeviceName" string property on obj itself, which may be null.
   */
  static String getHistoryDeviceName(BValue obj, BHistorySpace space)
  {
    // without the driver module installed there are no devices to walk up to
    Type dt = null;
    // Any failure to resolve the spec leaves dt null.
    try { dt = DEVICE_TYPE.getResolvedType(); } catch (Exception e) { }
    String name = null;
    if (obj instanceof BComplex)
    {
      // With dt null the walk starts at null and is skipped, so only the property below can supply
      // a name.
      BComplex c = dt == null ? null : (BComplex)obj;
      while (c != null)
      {
        if (c.getType().is(dt))
        {
          name = c.getName();
          break;
        }
        else
        {
          // Climbs parents until a driver Device is found or there is no parent.
          c = c.getParent();
        }
      }
      // Example: obj sits under Device "Dev1"; if the space knows Dev1 or space is null, Dev1 is
      // returned. Otherwise a non-default historyDeviceName property of "Meter" gives Meter, and
      // without one the walked name Dev1 is still returned.
      if (name != null && (space == null || space.deviceExists(name)))
        return name;

      // Only a BString that differs from BString.DEFAULT counts; anything else leaves name
      // unchanged.
      BValue nameProp = ((BComplex)obj).get("historyDeviceName");
      if (nameProp instanceof BString && !nameProp.equals(BString.DEFAULT))
        name = nameProp.toString();
    }
    // A value that is not a BComplex always gets null.
    return name;
  }

  static BHistorySpace getHistorySpace(BObject context)
  {
    try
    {
      BOrd ord = BOrd.make("history:");
      // Resolved against context; any failure, including a failed cast, prints a trace and returns
      // null.
      BHistorySpace space = (BHistorySpace)ord.get(context);
      return space;
    }
    catch (Exception e) { e.printStackTrace(); }
    return null;
  }

  public void navEvent(NavEvent event)
  {
    // Only the last query of the parent ord is checked; other query kinds and non-device history
    // queries are ignored.
    OrdQuery[] queries = event.getParentOrd().parse();
    OrdQuery q = queries[queries.length -1];
    if (!(q instanceof HistoryQuery))
      return;

    HistoryQuery hq = (HistoryQuery)q;
    if (!hq.isDeviceQuery())
      return;

    String qHDN = hq.getDeviceName();
    // A view without a device name reacts to every device query; one with a name reacts only to an
    // exactly equal name.
    if ((historyDeviceName != null) && !historyDeviceName.equals(qHDN))
      return;

    // One Work is created lazily and reused; each matching event queues it again through
    // invokeLater.
    if (work == null)
      work = new Work(this);
    UiEnv.get().invokeLater(work);
  }

  ////////////////////////////
  // Inner Classes
  ////////////////////////////
  private static class HistoryNameComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      // String.compareTo makes the order case-sensitive, so "Zone" sorts before "air".
      String name1 = ((BIHistory)o1).getNavDisplayName(null);
      String name2 = ((BIHistory)o2).getNavDisplayName(null);
      return name1.compareTo(name2);
    }

    public boolean equals(Object obj)
    {
      // Any two instances are equal because the comparator holds no state.
      return obj instanceof HistoryNameComparator;
    }

  }

  static class Work
    implements Runnable
  {
    public void run()
    {
      try
      {
        // Only the side effects of makeNavTable are used: rows and historyDeviceName are refreshed
        // from the current value and the returned table is not kept. Exceptions are swallowed.
        view.makeNavTable((BINavNode)(view.getCurrentValue()));
        view.relayout();
      }
      catch (Exception e) {}
    }

    public Work(BDeviceHistoriesView view) { this.view = view; }

    BDeviceHistoriesView view;
  }

  ////////////////////////////
  // Fields
  ////////////////////////////
  String              historyDeviceName;
  /**
   * Null when getHistorySpace failed; each use checks for null first.
   */
  BHistorySpace       space;
  Work                work;
}
