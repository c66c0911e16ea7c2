/*
 * Renders a web page for picking histories and chart settings, then turns the posted choices into
 * a chart pane shown from an in-memory cache. write() either renders a cached chart, when the
 * query's id is found, or renders the builder form with the history tree. The Build command reads
 * the form and builds a BChartPane with buildWidgetTree(). It encodes that pane as Px XML, stores
 * it under a new id in the static cache and redirects back to this view with that id. update()
 * re-renders a cached chart the same way, and the cache evicts its least-accessed entry once it
 * holds CacheSize items.
 */
package com.tridium.history.hx;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.history.nav.BFilteredHistoryNavNode;
import com.tridium.history.nav.BFilteredHistorySpace;
import com.tridium.hx.fieldeditors.BHxDynamicTimeRangeFE;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.binding.BColumnIdentifier;
import javax.baja.chart.binding.BDiscreteAxisSpec;
import javax.baja.chart.binding.BTableChartBinding;
import javax.baja.gx.BBrush;
import javax.baja.gx.BImage;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.px.BHxPxView;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.px.PxEncoder;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 *
 * Build a chart from a set of histories.
 */
public class BHxHistoryChartBuilder
    extends BHxView
{

    /**
     * Default singleton instance.
     */
    public final static BHxHistoryChartBuilder INSTANCE = new BHxHistoryChartBuilder();

    public Type getType() { return TYPE; }
    /**
     * Loads the class by name; with array false it returns the component type, so passing this
     * class's array name yields this class itself.
     */
    static Class class_(String name, boolean array)
    {
        try { Class c = Class.forName(name); return !array ? c.getComponentType() : c; }
        catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
    }
    /**
     * Resolved once, in the static initializer below, from the class that class_ returns; ownClass
     * keeps that class so the lookup is not repeated.
     */
    public static final Type TYPE;
    static Class ownClass;
    static { TYPE = Sys.loadType((ownClass != null? ownClass : (ownClass = class_("[Lcom."+"tridium.history.hx.BHxHistoryChartBuilder;", false)))); }

    /**
     * Renders either a cached chart or the builder form. The branch is chosen by the query's id
     * parameter and by whether that id is still cached.
     */
    public void write(HxOp op)
        throws Exception
    {
      op.jQuery();

      boolean expired = false;
      try
      {
        // A missing or non-numeric id makes parseInt throw, which skips the cache lookup and
        // leaves expired false, so the plain builder form is shown.
        int id = Integer.parseInt(op.getViewQuery().getParameter("id", null));

        String xml = getFromCache(id);
        if (xml != null)
        {
          // write the chart
          BHxPxView pxView = new BHxPxView(new BHxHistoryChartPxView(xml));
          pxView.write(op.make("historyChartPxView", op));
          return;
        }

        // Reached only when the id parsed but has no cache entry, for example because it was
        // evicted, so the form is shown with the expired warning.
        expired = true;
      }
      catch (Exception e)
      {
      }

      Lexicon lex = op.getLexicon("history");
      HtmlWriter out = op.getHtmlWriter();
      op.addStyleSheet("module://history/com/tridium/history/hx/TreeNode.css");
      op.addJavaScript("module://hx/com/tridium/hx/ColorChooser.js");
      op.addJavaScript("module://history/com/tridium/history/hx/HistoryChartBuilder.js");

      // compose the widget packaged into an outer div
      out.w("<div class='window-bg").w(op.getUserAgent().isIE()?" hollyHack":"").w("' style='padding:10px; border: 1px solid #999;'>");

      // add warning div
      if (expired)
      {
        // Warning box shown above the config area when a requested chart id is no longer cached.
        out.w("<div style='background: #ffffee; border: 1px solid #808000; padding:10px; margin-bottom:10px'>");
        HxUtil.makeImage(warningIcon, op);
        out.w(" ").safe(lex.getText("chartBuilder.expired"));
        out.w("</div>");
      }

      // write top config area
      writeConfig(op);

      // Spacer between the config table and the two-column grid of histories and selections.
      out.w("<div style='padding-top:10px;'></div>");

      // add the big grid
      out.w("<table width='100%' style='background: black; table-layout: fixed;' cellpadding='0' cellspacing='1'>");
      out.w("<tr>");
      out.w("<td valign='top' style='background:#fff; width:50%; overflow: hidden;'>");
      // Left cell: the tree of chartable histories; the right cell holds the selection table.
      writeHistoryList(op);
      out.w("</td>");
      out.w("<td valign='top' style='background:#fff; width:50%; overflow: hidden;'>");
      writeSelectionList(op);
      out.w("</td>");
      out.w("</tr>");
      out.w("</table>");

      // add the build button
      out.w("<div style='padding-top: 10px; text-align:center;'>");
      // Both buttons call the chartBuilder object, whose functions are expected from
      // HistoryChartBuilder.js, added above.
      out.w(" <input type='button' class='button' value='Build'");
      out.w(" onclick='chartBuilder.build();' />");
      out.w(" <input type='button' class='button' value='Clear'");
      out.w(" onclick='chartBuilder.clear();' />");
      out.w("</div>");

      out.w("</div>");
    }

    /**
     * Partial refresh of a cached chart; unlike write(), nothing is rendered when the id is
     * missing, unparsable or no longer cached.
     */
    public void update(HxOp op)
        throws Exception
    {
      // try to parse which chart to update
      try
      {
        int id = Integer.parseInt(op.getViewQuery().getParameter("id", null));

        String xml = getFromCache(id);
        // An evicted id simply produces no update output.
        if (xml == null) return;

        // write the chart
        BHxPxView pxView = new BHxPxView(new BHxHistoryChartPxView(xml));
        pxView.update(op.make("historyChartPxView", op));
      }
      catch (Exception e)
      {
      }
    }

    /**
     * Gives the time range field editor the first chance to handle the request. It must use the
     * same "timeRange" op name as writeConfig and Build so its scoped form fields match.
     */
    public boolean process(HxOp op)
        throws Exception
    {
      // handle finalize of time range editor
      HxOp timeRangeOp;
      // Default range target mirrors the one used when the editor was written.
      timeRangeOp = op.make("timeRange", new OrdTarget(op, BDynamicTimeRange.DEFAULT));
      if (BHxDynamicTimeRangeFE.INSTANCE.process(timeRangeOp))
        return true;

      return super.process(op);
    }

//////////////////////////////////////////////////////////////////
// Config
//////////////////////////////////////////////////////////////////

    /**
     * Write out the configuration widgets at the top.
     */
    private final void writeConfig(HxOp op)
        throws Exception
    {
      Lexicon lex = op.getLexicon("history");
      HtmlWriter out = op.getHtmlWriter();
      HxOp timeRangeOp;

      String timeRange = lex.getText("chartBuilder.timeRange");
      String title = lex.getText("chartBuilder.title");
      String gridLines = lex.getText("chartBuilder.gridLines");
      String rollup = lex.getText("chartBuilder.rollup");
      String hide = lex.getText("chartBuilder.hide");
      String show = lex.getText("chartBuilder.show");
      String none = lex.getText("rollupEditor.none");
      String min1 = lex.getText("rollupEditor.1min");
      String min5 = lex.getText("rollupEditor.5min");
      String min15 = lex.getText("rollupEditor.15min");
      String min30 = lex.getText("rollupEditor.30min");
      String hour = lex.getText("rollupEditor.hour");
      String day = lex.getText("rollupEditor.day");
      String month = lex.getText("rollupEditor.month");
      String year = lex.getText("rollupEditor.year");
      String avg = lex.getText("rollupEditor.avg");
      String min = lex.getText("rollupEditor.min");
      String max = lex.getText("rollupEditor.max");
      String sum = lex.getText("rollupEditor.sum");

      out.w("<table>");

      // range
      out.w("<tr>");
      out.w("<td style='font-weight:bold;'>").safe(timeRange).w("</td>");
      out.w("<td>");
      // Same op name and default target as in process() and Build.handle(), so the saved range
      // comes from these fields.
      timeRangeOp = op.make("timeRange", new OrdTarget(op, BDynamicTimeRange.DEFAULT));
      BHxDynamicTimeRangeFE.INSTANCE.write(timeRangeOp);
      out.w("</td>");
      out.w("</tr>");

      // title
      out.w("<tr>");
      out.w("<td style='font-weight:bold;'>").safe(title).w("</td>");
      // Scoped names let Build.handle() read the value back with getFormValue("title").
      out.w("<td><input name='").w(op.scope("title"));
      out.w("' type='text' size='60' /></td>");
      out.w("</tr>");

      // grid lines
      out.w("<tr>");
      out.w("<td style='font-weight:bold;'>").safe(gridLines).w("</td>");
      out.w("<td>");
      out.w("<select name='").w(op.scope("showGrid")).w("'>");
      out.w("<option value='false'>").safe(hide).w("</option>");
      out.w("<option value='true' selected='selected'>").safe(show).w("</option>");
      out.w("</select>");
      out.w("</td>");
      out.w("</tr>");

      // rollup
      out.w("<tr>");
      out.w("<td style='font-weight:bold;'>").safe(rollup).w("</td>");
      out.w("<td>");
      out.w("<select name='").w(op.scope("rollupInterval")).w("'>");
      // Value -1 means no rollup; buildWidgetTree treats any interval that is not above zero as no
      // rollup.
      out.w("<option value='-1' selected='selected'>").safe(none).w("</option>");
      // Each option value is the rollup interval in milliseconds, e.g. 60000 ms = 60 s = 1 minute
      // and 3600000 ms = 1 hour.
      out.w("<option value='60000'>").safe(min1).w("</option>");
      out.w("<option value='300000'>").safe(min5).w("</option>");
      out.w("<option value='900000'>").safe(min15).w("</option>");
      out.w("<option value='1800000'>").safe(min30).w("</option>");
      out.w("<option value='3600000'>").safe(hour).w("</option>");
      out.w("<option value='86400000'>").safe(day).w("</option>");
      // 2592000000 ms is 30 days and 31536000000 ms below is 365 days; both are read with
      // Long.parseLong because they exceed the int range.
      out.w("<option value='2592000000'>").safe(month).w("</option>");
      out.w("<option value='31536000000'>").safe(year).w("</option>");
      out.w("</select> ");
      // The chosen name (avg, min, max, sum) later becomes the Y column read from the rollup
      // result.
      out.w("<select name='").w(op.scope("rollupAlg")).w("'>");
      out.w("<option value='avg' selected='selected'>").safe(avg).w("</option>");
      out.w("<option value='min'>").safe(min).w("</option>");
      out.w("<option value='max'>").safe(max).w("</option>");
      out.w("<option value='sum'>").safe(sum).w("</option>");
      out.w("</select>");
      out.w("</td>");
      out.w("</tr>");

      out.w("</table>");
    }

//////////////////////////////////////////////////////////////////
// History List
//////////////////////////////////////////////////////////////////

    /**
     * Write out list of histories to the left
     */
    private final void writeHistoryList(HxOp op)
        throws Exception
    {
      Lexicon lex = op.getLexicon("history");
      HtmlWriter out = op.getHtmlWriter();

      // title bar
      out.w("<div class='controlShadow-bg'");
      out.w(" style='font-weight: bold; color:white; padding: 5px; width: 100%;'>");
      out.safe(lex.getText("chartBuilder.histories"));
      out.w("</div>");

      // tree
      out.w("<div style='padding: 5px; overflow: auto;'>");

      // A history space is wrapped via the overridable getHistoryNavRoot hook; any other target
      // gets a filtered nav node.
      BINavNode root;
      BObject obj = op.get();
      if (obj instanceof BHistorySpace) {
          root = getHistoryNavRoot((BHistorySpace)obj, null, new HistoryFilter(op), op);
      } else {
          root = BFilteredHistoryNavNode.make(obj, null, new HistoryFilter(op), null);
      }


      // The root itself is not drawn; only its children start the tree.
      BINavNode[] children = root.getNavChildren();
      for (int i=0; i<children.length; ++i)
        writeNode(children[i], op);
      out.w("</div>");
    }

    /**
     * Subclass hook for the root of the history tree. Here it wraps the space in a
     * BFilteredHistorySpace whose history filter is a new HistoryFilter for op.
     */
    protected BINavNode getHistoryNavRoot(BHistorySpace historySpace,
    		  IFilter nodeFilter, IFilter histFilter, HxOp op) {
        return new BFilteredHistorySpace(historySpace, nodeFilter,
        		new HistoryFilter(op));
    }

    /**
     * Recursively write out a tree node and children.
     */
    private final void writeNode(BINavNode node, HxOp op)
        throws Exception
    {
      // Histories are leaves that can be added to the chart; every other node gets an expander and
      // only a label.
      final boolean isHistory = node instanceof BIHistory;
      HtmlWriter out = op.getHtmlWriter();

      out.w("<div class='treeNode'>");

      // expander
      if (!isHistory)
        out.w("<span class='treeNodeExpander' onclick='chartBuilder.onTreeExpanderClick(this);'></span>");
      else
        out.w("<span class='treeNodeExpanderEmpty'></span>");

      // icon and name
      out.w("<img src='").w(node.getNavIcon()).w("' alt='' /> ");
      String name = node.getNavDisplayName(op);
      if (isHistory)
      {
        // The history id, as text, is what Build later receives back as the i.id form field.
        String id = ((BIHistory)node).getId().toString();
        // Id and name are first escaped as JavaScript string literals and then HTML-escaped, since
        // they sit in a JS call inside an onclick attribute.
        out.w("<a href='#' onclick='chartBuilder.add(\"").safe(HxUtil.escapeJsStringLiteral(id)).w("\", \"").safe(HxUtil.escapeJsStringLiteral(name)).w("\");");
        out.w(" return false;'>");
      }
      out.safe(name);
      if (isHistory)
        out.w("</a>");

      // children
      BINavNode[] kids = node.getNavChildren();
      // Recurses into every child, whether or not the node is a history.
      for (int i=0; i<kids.length; ++i)
        writeNode(kids[i], op);

      out.w("</div>");
    }

    /**
     * History filter.
     */
    private class HistoryFilter
        implements IFilter
    {
      /**
       * Accepts only histories the user may read as operator whose records are trend records with
       * a non-string value.
       */
      public boolean accept(Object o)
      {
        // must be history
        if (!(o instanceof BIHistory)) return false;
        BIHistory history = (BIHistory)o;

        // Permission checks and type resolution may throw; any exception rejects the history
        // rather than failing the page.
        try
        {
          // ignore if no permission
          if (!op.getUser().getPermissionsFor(history).hasOperatorRead())
            return false;

          // only chart trend records whose value isn't a string
          Type recType = history.getRecordType().getResolvedType();
          if (!recType.is(BTrendRecord.TYPE)) return false;
          // A fresh record instance is made only to inspect the type of its value property.
          if (((BTrendRecord)recType.getInstance()).getValueProperty().getType() == BString.TYPE) return false;

          return true;
        }
        catch (Exception e) { return false; }
      }

      /**
       * The op supplies the user whose permissions are checked.
       */
      public HistoryFilter(HxOp op) { this.op = op; }
      HxOp op;
    }

//////////////////////////////////////////////////////////////////
// Slection List
//////////////////////////////////////////////////////////////////

    /**
     * Write out selected histories to the right
     */
    private final void writeSelectionList(HxOp op)
        throws Exception
    {
      Lexicon lex = op.getLexicon("history");
      HtmlWriter out = op.getHtmlWriter();

      // title bar
      out.w("<div class='controlShadow-bg'");
      out.w(" style='font-weight: bold; color:white; padding: 5px; width: 100%;'>");
      out.safe(lex.getText("chartBuilder.currentCharts"));
      out.w("</div>");

      // list of table
      out.w("<div");
      if (op.getUserAgent().isIE()) out.w(" class='hollyHack'");
      out.w(" style='padding: 5px; overflow: auto;'>");
      // The table starts with one empty row; the server writes no selections into it.
      out.w("<table id='selectionList' width='100%' cellpadding='2'>");
      out.w("<tr><td></td></tr>");
      out.w("</table>");
      out.w("</div>");
    }

//////////////////////////////////////////////////////////////////
// Built
//////////////////////////////////////////////////////////////////

    /**
     * When user clicks "Build" we start.
     */
    class Build
      extends Command
    {
      /**
       * Reads the posted form into a Config and one HistoryItem per selection, builds and caches
       * the chart, then redirects to view it.
       */
      public void handle(HxOp op)
        throws Exception
      {
        // debug
        System.out.println(op.getPath());

        // decode form into list of histories
        int count = Integer.parseInt(op.getFormValue("count"));
        // The count field sets how many i.id, i.color and i.type field triples are read below.
        Config config = new Config();
        HistoryItem[] items = new HistoryItem[count];
        config.title = op.getFormValue("title");
        // Only the exact string "true" turns grid lines on.
        config.showGrid = op.getFormValue("showGrid").equals("true");
        // The saved range may be null, and then the range is computed from the histories' own
        // timestamps.
        config.timeRange = (BDynamicTimeRange)BHxDynamicTimeRangeFE.INSTANCE.save(op.make("timeRange", new OrdTarget(op, BDynamicTimeRange.DEFAULT)));
        // Receives the millisecond option values from the rollup select, including -1 for none.
        config.rollupInterval = Long.parseLong(op.getFormValue("rollupInterval"));
        config.rollupAlg = op.getFormValue("rollupAlg");
        for (int i=0; i<count; ++i)
        {
          // Field names are index-prefixed, e.g. "0.id", "0.color", "0.type" for the first
          // selection.
          String id = op.getFormValue(i+".id");
          String color = op.getFormValue(i+".color");
          String type = op.getFormValue(i+".type");
          items[i] = new HistoryItem();
          items[i].historyId = id;
          items[i].brush = BBrush.make(color);
          items[i].chartType = type;

          // read history to find largest range
          if (config.timeRange == null)
          {
            // Histories are opened only when no range was chosen, to read their first and last
            // timestamps.
            BIHistory history = (BIHistory)BOrd.make("history:" + id).get();
            items[i].first = history.getFirstTimestamp();
            items[i].last = history.getLastTimestamp();
          }
        }

        // compute timeRange if one wasn't specified
        if (config.timeRange == null)
        {
          // Computes the union of all item spans: the earliest first and the latest last
          // timestamp.
          BAbsTime first = null;
          BAbsTime last = null;
          for (int i=0; i<items.length; ++i)
          {
            if (i == 0)
            {
              first = items[i].first;
              last = items[i].last;
            }
            else
            {
              // Example: spans 10:00 to 12:00 and 09:00 to 11:00 give a range of 09:00 to 12:00.
              first = items[i].first.isBefore(first) ? items[i].first : first;
              last = items[i].last.isAfter(last) ? items[i].last : last;
            }
          }
          // The computed union becomes a fixed range from first to last.
          config.timeRange = BDynamicTimeRange.make(first, last);
        }

        // build the widget tree
        BWidget widget = buildWidgetTree(config, items);

        // stuff the widget in cache
        if (lastId > 500000) lastId = 0;
        // Ids run from 0 to 500000; after 500000 is issued, lastId is 500001 and the next build
        // resets it to 0.
        int id = lastId++;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Serializes the whole chart pane to Px XML so the cache holds only a string.
        new PxEncoder(out).encodeDocument(widget);
        String xml = new String(out.toByteArray());
        // Storing may evict the least-accessed earlier chart.
        pushInCache(id, xml);

        // redirect to our cache chart
        redirect(op, op.toUri(BOrd.make(op.getOrd(), "view:history:HistoryChartBuilder?id="+id)));
      }

      /**
       * Bound to the view that registers it.
       */
      public Build(BHxView view) { super(view); }
    }

//////////////////////////////////////////////////////////////////
// Config
//////////////////////////////////////////////////////////////////

    /**
     * Config captures the desired configuration form the user.
     */
    class Config
    {
      /**
       * Null when the form gave no range, until Build.handle() fills it from history timestamps.
       */
      public BDynamicTimeRange timeRange;
      public String title;
      public boolean showGrid;
      /**
       * Milliseconds; a value of zero or less means no rollup.
       */
      public long rollupInterval;
      public String rollupAlg;
    }

//////////////////////////////////////////////////////////////////
// HistoryItem
//////////////////////////////////////////////////////////////////

    /**
     * HistoryItem models an individual selected history.
     */
    class HistoryItem
    {
      public String historyId;
      public BBrush brush;
      public String chartType;
      /**
       * Set only when the range must be derived from the histories.
       */
      public BAbsTime first;
      public BAbsTime last;
    }

//////////////////////////////////////////////////////////////////
// WidgetTree
//////////////////////////////////////////////////////////////////

    /**
     * Given a configuration desired by the user build the actual
     * BWidget tree that consists of the chart panes and charts.
     * The returned BWidget is the actual BChartPane.
     */
    public BWidget buildWidgetTree(Config config, HistoryItem[] items)
    {
      // Holds the charts; the title and grid flags apply to the whole pane.
      BChartPane root = new BChartPane();
      ArrayList charts = new ArrayList();
      BChart current = null;
      // Rollup is on only for a positive interval, so the -1 "none" option turns it off.
      boolean hasRollup = config.rollupInterval > 0;

      // configure pane header
      if (config.title != null && config.title.length() > 0)
        root.getHeader().setTitle(config.title);
      if (config.showGrid)
      {
        root.getCanvas().setShowHorizontalGridLines(true);
        root.getCanvas().setShowVerticalGridLines(true);
      }

      // iterate the history items
      for (int i=0; i<items.length; ++i)
      {
        HistoryItem item = items[i];
        // The posted chart type string is parsed as a type spec and instantiated as a BChart.
        BTypeSpec chartType = BTypeSpec.make(item.chartType);

        // if the chart type doesn't match our current chart, then
        // allocate a new chart
        if (current == null || !current.getType().getTypeSpec().equals(chartType))
        {
          // A new chart starts only when the type differs from the previous item's, so types A, A,
          // B, A give three charts and only adjacent same-type items share one.
          current = (BChart)chartType.getInstance();
          charts.add(current);
        }

        // configure chart with history URI
        BTableChartBinding binding = new BTableChartBinding();

          BDynamicTimeRange timeRange  = config.timeRange;
          StringBuffer ords = new StringBuffer();
          // Builds an ord such as history:ID?range-params, optionally piped into a rollup query.
          ords.append(new StringBuffer("history:").append(item.historyId).toString());
          ords.append("?").append(timeRange.toOrdParams());
          if (hasRollup)
          {
              // With a 60000 interval this appends |bql:history:HistoryRollup.rollup(baja:RelTime
              // '60000').
              ords.append("|bql:history:HistoryRollup.rollup(baja:RelTime");
              ords.append(" '").append(config.rollupInterval).append("')");
          }

        binding.setOrd(BOrd.make(ords.toString()));
        binding.setXColumn(BColumnIdentifier.makeTableColumn("timestamp"));
        // The rollup result is read from the column named by the algorithm, e.g. "avg"; raw
        // records use "value".
        binding.setYColumn(BColumnIdentifier.makeTableColumn(hasRollup ? config.rollupAlg : "value"));
        binding.setBrush(item.brush);

        // if rollup then xaxis is a discrete axis
        if (hasRollup) binding.setXAxis(new BDiscreteAxisSpec());

        // add the binding to the chart
        current.add(null, binding);
      }

      // add each of the allocated charts to the pane
      for (int i=0; i<charts.size(); ++i)
      {
        BChart chart =  (BChart)charts.get(i);
        // Charts are added in creation order, matching the order of the selected items.
        root.add(null,chart);
      }

      return root;
    }

//////////////////////////////////////////////////////////////////
// Cache
//////////////////////////////////////////////////////////////////

    /**
     * Lookup the specified cache id and return the encoded XML
     * for the chart pane to display.
     */
    private final String getFromCache(int id)
    {
      // Linear scan over at most CacheSize entries; each hit counts toward keeping the entry on
      // eviction.
      for (int i=0; i<cache.size(); ++i)
      {
        CacheItem item = (CacheItem)cache.get(i);
        if (item.key == id)
        {
          // Access count drives eviction in pushInCache.
          item.accessed++;
          return item.xml;
        }
      }
      return null;
    }

    /**
     * Push the specified XML chart into the cache with the specified
     * cache id. Always returns null.
     */
    private final String pushInCache(int id, String xml)
    {
      // Appends a new entry with an access count of 0 after evicting until there is room; an
      // existing entry with the same key is not replaced.
      CacheItem item = new CacheItem();
      item.key = id;
      item.xml = xml;

      // if we are full, then remove the least accessed item
      while (cache.size() >= CacheSize)
      {
        // Picks the entry with the fewest accesses; ties go to the lowest index, which is the
        // oldest of the tied entries.
        int target = -1;
        int leastAccess = Integer.MAX_VALUE;
        for (int i=0; i<cache.size(); ++i)
        {
          CacheItem cur = (CacheItem)cache.get(i);
          if (cur.accessed < leastAccess) { leastAccess = cur.accessed; target = i; }
        }
        // With CacheSize at least 1 the loop only runs on a non-empty list, so target is always a
        // valid index here.
        cache.remove(target);
      }

      // New entries go to the end, so eviction order among unaccessed entries is oldest first.
      cache.add(item);
      return null;
    }

    /**
     * CacheItem models an individual item stored in chart cache.
     */
    private class CacheItem
    {
      public int key;
      public String xml;
      /**
       * Only getFromCache increments this.
       */
      public int accessed = 0;
    }

    /**
     * Maximum number of cached charts before eviction.
     */
    private static final int CacheSize = 10;
    /**
     * Next id to hand out; shared by all instances.
     */
    private static int lastId = 0;
    /**
     * Static list of CacheItem, shared by every instance of the view.
     */
    private static ArrayList cache = new ArrayList();

//////////////////////////////////////////////////////////////////
// Testing
//////////////////////////////////////////////////////////////////

    public static void test()
    {
      // Exercises the cache and expects the static cache to be empty on entry, since the new view
      // shares it.
      BHxHistoryChartBuilder view = new BHxHistoryChartBuilder();

      verify(view.getFromCache(0) == null);
      view.pushInCache(0, "foo0");
      verify(view.getFromCache(0) != null);

      // The earlier non-null check already accessed entry 0 once.
      verifyAccess(0,1);
      view.getFromCache(0);
      verifyAccess(0,2);
      view.getFromCache(0);
      verifyAccess(0,3);
      view.getFromCache(0);
      verifyAccess(0,4);

      // Every push past ten entries evicts the oldest entry with 0 accesses, leaving 0 and 91
      // through 99 at the end of the loop.
      for (int i=1; i<100; ++i)
      {
        view.pushInCache(i, "foo"+i);
        verify(cache.size() <= CacheSize);
      }

      // foo0 should survive since it was accessed the most
      CacheItem cur = (CacheItem)cache.get(0);
      // Entry 0 stays at index 0 because removals only shift later entries.
      verify(cur.key == 0);
      verify(cur.xml == "foo0");
      verify(cur.accessed == 4);

      // update some items
      view.getFromCache(0);
      view.getFromCache(91);
      view.getFromCache(93);
      view.getFromCache(94);
      view.getFromCache(95);
      view.getFromCache(96);
      view.getFromCache(97);
      view.getFromCache(98);
      view.getFromCache(99);

      // Of the cached entries only 92 has 0 accesses, so pushing 500 evicts it.
      view.pushInCache(500, "foo500");

      verify(view.getFromCache(92) == null);
      verify(view.getFromCache(0) != null);
      verify(view.getFromCache(91) != null);
      verify(view.getFromCache(93) != null);
      verify(view.getFromCache(94) != null);
      verify(view.getFromCache(95) != null);
      verify(view.getFromCache(96) != null);
      verify(view.getFromCache(97) != null);
      verify(view.getFromCache(98) != null);
      verify(view.getFromCache(99) != null);
      verify(view.getFromCache(500) != null);
    }

    static void verify(boolean ok)
    {
      if (!ok) throw new RuntimeException("Test failed!");
    }

    /**
     * Checks the access count of the entry at a list position, not at a key.
     */
    static void verifyAccess(int index, int val)
    {
      CacheItem item = (CacheItem)cache.get(index);
      verify(item.accessed == val);
    }

//////////////////////////////////////////////////////////////////
// BHxHistoryChartBuilder
//////////////////////////////////////////////////////////////////

    protected BHxHistoryChartBuilder() { build = new Build(this); registerEvent(build); }
    /**
     * Registered in the constructor so the form's Build posts reach Build.handle().
     */
    private Build build;

    /**
     * Icon drawn in the expired-chart warning.
     */
    private static BImage warningIcon = BImage.make("module://icons/x16/warning.png");

}
