/*
 * Builds a workbench pane where the user picks histories from a filtered navigation tree, collects
 * them in a list, and sets time range, title, grid lines and rollup before turning them into
 * charts. Button and widget events reach the editor through links to the buildChart, clear and
 * stateChange actions. Every widget change and every list change ends in doStateChange, which
 * copies the widget values into a State object. States are kept in a static map keyed by the
 * active ord, so reopening the builder on the same target restores the earlier picks. Building
 * encodes a chart pane as a Px document, posts it over the Fox history channel and hyperlinks to a
 * view of the returned report id.
 */
package com.tridium.history.ui.chart;

import com.tridium.bql.util.BDynamicTimeRange;
import com.tridium.bql.util.BDynamicTimeRangeType;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.history.fox.BHistoryChannel;
import com.tridium.history.nav.BFilteredHistoryNavNode;
import com.tridium.history.rollup.BRollupInterval;
import com.tridium.ui.theme.Theme;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import javax.baja.chart.BChart;
import javax.baja.chart.BChartPane;
import javax.baja.chart.binding.BColumnIdentifier;
import javax.baja.chart.binding.BDiscreteAxisSpec;
import javax.baja.chart.binding.BTableChartBinding;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.IFilter;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.pane.BSplitPane;
import javax.baja.ui.pane.BTreePane;
import javax.baja.ui.px.PxEncoder;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.tree.TreeController;
import javax.baja.ui.tree.TreeModel;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.util.BTitlePane;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.DefaultNavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;

public class BChartEditor extends BEdgePane
{
  //////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////
  public BChartEditor(BHistoryChartBuilder builder)
  {
    // ignoreChanges starts false so widget edits are recorded into state at once; only
    // restoreState raises it, and only while it loads saved values.
    ignoreChanges = false;
    this.builder = builder;
    state = new State();
    state.editor = this;
    Model m = new Model();
    m.editor = this;
    state.model = m;

    // Defaults for a fresh editor are a divider at 30 and a range of today; restoreState may
    // replace the whole state later.
    state.dividerPosition = 30.0;
    state.timeRange = BDynamicTimeRange.make(BDynamicTimeRangeType.today);

    // build this thang
    tree = new BNavTree();
    // The controller records expand and collapse in state and adds a double-clicked history to the
    // list.
    tree.setController(new Controller());
    // The list shows state.model, whose add methods forward each accepted change to the editor.
    historyList = new BHistoryList(state.model);

    timeRangeEd = BWbFieldEditor.makeFor(BDynamicTimeRange.DEFAULT);
    // The noTimeZone facets hide the time zone in the range editor.
    timeRangeEd.loadValue(state.timeRange, noTimeZone);

    showGridEd = BWbFieldEditor.makeFor(BBoolean.TRUE);
    // The boolean editor shows the localized show and hide words instead of true and false;
    // restoreState builds the same facets when it reloads the value.
    BFacets facets = BFacets.makeBoolean(BString.make(lex.getText("chartBuilder.show")),
                                         BString.make(lex.getText("chartBuilder.hide")));
      
    showGridEd.loadValue(BBoolean.TRUE, facets);
    rollupEd = new BRollupEditor();

    BFont bold = Theme.widget().getBoldText();
    BGridPane top = new BGridPane(2);
    top.setStretchColumn(1);
    top.setColumnGap(10);
    top.setHalign(BHalign.fill);
    top.add(null, new BLabel(lex.getText("chartBuilder.timeRange"), bold));
    top.add(null, timeRangeEd);
    top.add(null, new BLabel(lex.getText("chartBuilder.title"), bold));
    top.add(null, titleField = new BTextField("", 40));
    top.add(null, new BLabel(lex.getText("chartBuilder.gridLines"), bold));
    top.add(null, showGridEd);
    top.add(null, new BLabel(lex.getText("chartBuilder.rollup"), bold));
    top.add(null, rollupEd);

    BGridPane bottom = new BGridPane(2);
    BButton buildBtn = new BButton(lex.getText("chartBuilder.buildChart"));
    BButton clearBtn = new BButton(lex.getText("chartBuilder.clear"));
    bottom.add(null, buildBtn);
    bottom.add(null, clearBtn);

    String navText  = lex.getText("chartBuilder.histories");
    String listText = lex.getText("chartBuilder.currentCharts");
    split = new BSplitPane();
    split.setDividerPosition(state.dividerPosition);
    split.setWidget1(new BTitlePane(navText, new BTreePane(tree)));
    split.setWidget2(new BTitlePane(listText, new BScrollPane(historyList)));

    setTop(new BBorderPane(top, BInsets.make(5)));
    setCenter(new BBorderPane(split, 5, 0, 0, 0));
    setBottom(new BBorderPane(bottom, 5, 0, 0, 0));

    // Pressing Build invokes the buildChart action, which the framework routes to doBuildChart;
    // Clear reaches doClear the same way.
    add("chartLink", new BLink(buildBtn, BButton.actionPerformed, buildChart));
    add("clearLink", new BLink(clearBtn, BButton.actionPerformed, clear));
    // Every editable widget feeds stateChange, so divider drags, title typing, and grid, range and
    // rollup edits all call doStateChange.
    add("divChange", new BLink(split, BSplitPane.dividerMoved, stateChange));
    add("titleChange", new BLink(titleField, BTextField.textModified, stateChange));
    add("gridChange", new BLink(showGridEd, BWbFieldEditor.setModified, stateChange));
    add("timeChange", new BLink(timeRangeEd, BWbFieldEditor.setModified, stateChange));   
    add("rollupChange", new BLink(rollupEd, BRollupEditor.modified, stateChange));
  }

  /**
   * This form leaves builder, widgets and state unset; only the builder constructor prepares the
   * editor for load and build.
   */
  public BChartEditor() 
  {
    ignoreChanges = false;
  }
//////////////////////////////////////////////////////////////////
// Model
//////////////////////////////////////////////////////////////////
  static class Model extends HistoryListModel
  {
    /**
     * Every successful add ends here, so list changes are copied into the editor state after the
     * list is notified.
     */
    public void changed()
    {
      super.changed();
      editor.doStateChange();
    }

    public void add(BIHistory[] hists)
    {
      // All or nothing: if any history is not in the builder's history space, the method returns
      // before adding any, and no change is signalled.
      for (int i = 0; i < hists.length; i++)
      {
        if (!isHistoryValidToAdd(hists[i])) return;
      }
      for (int i = 0; i < hists.length; i++)
        doAdd(new HistoryItem(hists[i]));
      changed();
    }

    public void add(HistoryItem[] items)
    {
      for (int i = 0; i < items.length; i++)
      {
        // Items are checked through the history they resolve to in the builder's history space.
        if (!isHistoryValidToAdd(items[i].getHistory(editor.builder.getHistorySpace())))
          return;
      }
      for (int i = 0; i < items.length; i++)
        doAdd(items[i]);
      changed();
    }

    public void add(BIHistory hist)
    {
      if (!isHistoryValidToAdd(hist)) return;
      doAdd(new HistoryItem(hist));
      changed();
    }

    public void add(HistoryItem item)
    {
      if (!isHistoryValidToAdd(item.getHistory(editor.builder.getHistorySpace())))
        return;
      doAdd(item);
      changed();
    }

    /**
     * Copies each item so the new model can be edited without touching this one; the editor link
     * is carried over.
     */
    public HistoryListModel copy()
    {
      Model m = new Model();
      m.editor = editor;
      for (int i = 0; i < size(); i++)
        m.list.add(get(i).copy());
      return m;
    }

    private final boolean isHistoryValidToAdd(BIHistory hist)
    {
      // must exist:
      return editor.builder.getHistorySpace().exists(hist.getId());
    }

    /**
     * Must be set before any add or changed call, since both validation and change forwarding go
     * through it.
     */
    BChartEditor editor;
  }
      
//////////////////////////////////////////////////////////////////
// State
//////////////////////////////////////////////////////////////////

  static class State
  {
    /**
     * Copies the model and the expanded-node map so edits to the copy leave the saved state alone;
     * the editor and time range references are shared.
     */
    public State copy()
    {
      State s = new State();
      s.editor = editor;
      s.model = model.copy();
      s.title = title;
      s.timeRange = timeRange;
      s.expandedDevices = (HashMap)expandedDevices.clone();
      s.showGridLines = showGridLines;
      s.dividerPosition = dividerPosition;
      // The rollup values go into the two-slot array that init gave the new state.
      System.arraycopy(rollup, 0, s.rollup, 0, rollup.length);
      return s;
    }

    private final void init()
    {
      title = "";
      expandedDevices = new HashMap();
      showGridLines = true;
      rollup = new int[2];
    }
    
    State()
    {
      init();
    }      

    BChartEditor editor;
    public HistoryListModel model;
    public BDynamicTimeRange timeRange;
    public String title;
    /**
     * Keys are the texts of expanded tree nodes; values are always TRUE, so only the keys matter.
     */
    public HashMap expandedDevices;
    public boolean showGridLines;
    public double dividerPosition;
    /**
     * Holds the rollup editor's pickled form, as returned by pickle and given back to unpickle.
     */
    public int[] rollup;
  }

//////////////////////////////////////////////////////////////////
// Controller
//////////////////////////////////////////////////////////////////

  private class Controller extends TreeController
  {
    public void expanded(TreeNode node)
    {
      // Expansion is remembered by node text, so two nodes with the same text share one entry.
      editor.state.expandedDevices.put(node.getText(), BBoolean.TRUE);
    }
    public void collapsed(TreeNode node)
    {
      editor.state.expandedDevices.remove(node.getText());
    }
    /**
     * Only nodes wrapping a history are added; double-clicks on other nodes do nothing.
     */
    public void nodeDoubleClicked(BMouseEvent e, TreeNode node)
    {
      NavTreeNode nt = (NavTreeNode) node;
      BINavNode navNode = nt.getNavNode();
      if (navNode instanceof BIHistory)
        historyList.getModel().add((BIHistory)navNode);
    }
    final BChartEditor editor = BChartEditor.this;
  }

//////////////////////////////////////////////////////////////////
// History filtering
//////////////////////////////////////////////////////////////////

  private class HistoryFilter implements IFilter
  {
    /**
     * Accepts only histories whose record type is a trend record with a non-string value; anything
     * that fails to resolve or instantiate is rejected.
     */
    public boolean accept(Object obj)
    {
      if (!(obj instanceof BIHistory)) return false;
      BIHistory h = (BIHistory)obj;
      try
      {
        Type recordType = h.getRecordType().getResolvedType();
        if (!recordType.is(BTrendRecord.TYPE))
          return false;
        // An instance is made only to learn the type of its value property.
        BTrendRecord trend = (BTrendRecord)recordType.getInstance();
        Property prop = trend.getValueProperty();
        return prop.getType() != BString.TYPE;
      }
      catch (Exception e)
      {
        return false;
      }
    }
    final BChartEditor editor = BChartEditor.this;
  }

//////////////////////////////////////////////////////////////////
// Public methods
//////////////////////////////////////////////////////////////////

  public void load(BObject object)
  {
    // The tree shows the nodes under the object that HistoryFilter accepts; the model must be set
    // before restoreState, which expands nodes in it.
    tree.setModel(
      new DefaultNavTreeModel(
        BFilteredHistoryNavNode.make(object, null, new HistoryFilter(), null)));
    restoreState();
    tree.relayout();
  }

  public BTransferWidget getTransferWidget() { return historyList; }

//////////////////////////////////////////////////////////////////
// Callbacks
//////////////////////////////////////////////////////////////////

  public void doBuildChart()
  { 
    // The active ord is the base both for finding the history service and for the chart view ord.
    BOrd ord = builder.getWbShell().getActiveOrd();
    
    BHistoryChannel hc = null;
    try
    {
      // Finds the history channel of the Fox connection behind the history service; on failure an
      // error dialog is shown and hc stays null.
      BHistoryService bs = (BHistoryService)BOrd.make(ord, "service:history:HistoryService").resolve().get();
      BFoxSession s = (BFoxSession)bs.getSession();
      hc = (BHistoryChannel)s.getConnection().getChannels().get("history", BHistoryChannel.TYPE);
    }
    catch(Exception e)
    {
      BDialog.error(this, "Cannot build chart.", e);
    }
    
    try
    {  
      BWidget wTree = buildWidgetTree();
      
      // The chart pane is serialized as a Px document into memory and posted whole over the
      // channel.
      ByteArrayOutputStream oStream = new ByteArrayOutputStream(1024);
      PxEncoder enc = new PxEncoder(oStream);
      enc.encodeDocument(wTree);
      oStream.flush();
      
      // The channel returns an id, which goes into the view ord's query to name the posted report.
      int id = hc.postReport(oStream.toByteArray());
      
      String s = "history:|view:history:HistoryChartBuilder?id=" + id;
      
      // Joins the view path onto the active ord and normalizes the result before navigating to it.
      BOrd chartOrd = BOrd.make(ord, s).normalize();
      
      builder.getWbShell().hyperlink(chartOrd);
    }
    catch(Exception e)
    {
      BDialog.error(this, lex.getText("chartBuilder.cannotBuildChart"),
                    lex.getText("chartBuilder.buildError"), e);
    }
  }

  public void doClear()
  { 
    historyList.getModel().clear();
  }

  public BWidget buildWidgetTree()
  { 
    // Consecutive items with the same chart type share one chart, and a type change starts a new
    // one; for example, types A, A, B, A give three charts: A with two bindings, B with one and A
    // with one.
    ArrayList charts = new ArrayList(1);

    BChart chart = null;
    for(int i=0; i<state.model.size(); i++)
    {
      HistoryItem item = state.model.get(i);
      BTypeSpec type = item.getChartType();
      // Read for each item, but the same rollup editor answers for every item.
      boolean rollupActive = rollupEd.isRollup();

      BChart nextChart = null;
      if ((chart != null) && (chart.getType().getTypeSpec().equals(type)))
      {
        nextChart = chart;
      }
      else
      {
        nextChart = (BChart)type.getInstance();
        charts.add(nextChart);
        chart = nextChart;
      }

      BTableChartBinding binding = new BTableChartBinding();

      StringBuffer sb = new StringBuffer();
      BDynamicTimeRange tr = null;
      try
      {
        // The range is read again for each item; an invalid range shows a dialog and aborts the
        // whole build by rethrowing.
        tr = (BDynamicTimeRange)timeRangeEd.saveValue();
      }
      catch (Exception e)
      {
        BDialog.error(this, lex.getText("timerange.error"), lex.getText("timerange.checkRange"), e);
        throw new BajaRuntimeException(e);
      }
      
      BIHistory history = item.getHistory(builder.getHistorySpace());  
      // The binding ord is the history's ord in session, then the time range as query parameters
      // in the history's own time zone, then an optional rollup BQL stage.
      sb.append(history.getOrdInSession().toString());
      sb.append("?").append(toOrdParams(tr, history.getConfig().getTimeZone()));

      if(rollupActive)
      {
        BRollupInterval interval = rollupEd.getInterval();
        
        // A RelTime interval is written as its millisecond count and a RollupInterval as its
        // encoded string; if encoding fails, the rollup stage is left out and the failure is only
        // logged.
        if((Object)interval instanceof BRelTime)
        {
          BRelTime rt = (BRelTime)(Object)interval;
          
          sb.append("|bql:history:HistoryRollup.rollup(baja:RelTime");
          sb.append(" '").append(rt.getMillis()).append("')");
        }
        else if(interval instanceof BRollupInterval)
        {
          try
          {
            BRollupInterval ri = interval;
            
            sb.append("|bql:history:HistoryRollup.rollup(history:RollupInterval");
            sb.append(" '").append(ri.encodeToString()).append("')");
          }
          catch(IOException e)
          {
            Log.getLog("history").error("Failed to encode BRollupInterval to String", e);
          }
        }
      }

      String ordStr = sb.toString();
      binding.setOrd(BOrd.make(ordStr));
      binding.setXColumn(BColumnIdentifier.makeTableColumn("timestamp"));
      // With a rollup, the y values come from the column named by the chosen algorithm; otherwise
      // they come from the raw value column.
      binding.setYColumn(BColumnIdentifier.makeTableColumn(rollupActive ? rollupEd.getAlgorithm() : "value"));

      binding.setBrush(item.getBrush());      

      if(rollupActive)
      {
        // Rolled-up rows use a discrete x axis.
        binding.setXAxis(new BDiscreteAxisSpec());
      }

      // By now chart refers to nextChart, so the binding joins the chart chosen above.
      chart.add(null, binding);      
    }
    
    BChartPane pane = new BChartPane();
    // A title that is blank after trimming leaves the header untouched.
    String title = titleField.getText().trim();
    
    if (title.length() != 0)
    {
      pane.getHeader().setTitle(title);
    }
        
    try
    {
      // Grid lines are turned on only when the editor holds TRUE; an unreadable value leaves the
      // defaults.
      if (showGridEd.saveValue() == BBoolean.TRUE)
      {
        pane.getCanvas().setShowHorizontalGridLines(true);
        pane.getCanvas().setShowVerticalGridLines(true);
      }   
    }
    catch (Exception e)
    {
      // ignore
    }

    // Charts are added to the pane in the order they were created.
    for (int i=0; i<charts.size(); i++)
      pane.add(null, (BChart)charts.get(i));
    
    return pane;
  }

  public void doStateChange()
  {
    // Suppressed while restoreState loads widgets, so loading does not overwrite the state being
    // restored.
    if (ignoreChanges) return;
    try
    {
      state.showGridLines = showGridEd.saveValue() == BBoolean.TRUE;
    }
    catch (Exception e)
    {
    }
    // Each call copies every widget value, whichever widget fired.
    state.dividerPosition = split.getDividerPosition();
    state.title = titleField.getText();
    state.rollup = rollupEd.pickle();
    try
    {
      state.timeRange = (BDynamicTimeRange)timeRangeEd.saveValue();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public String toOrdParams(BDynamicTimeRange tr, BTimeZone tz)
  {
    BDynamicTimeRangeType trType = tr.getRangeType();
    
    // A relative range needs only its type, giving period= followed by the type's tag; an explicit
    // range adds start and end only when they are set, as period=tag;start=time;end=time.
    if(trType != BDynamicTimeRangeType.timeRange)
    {
      return ("period=" + trType.getTag());
    }
    else
    {
      StringBuffer sb = new StringBuffer(32);

      sb.append("period=").append(trType.getTag());

      BAbsTime startTime = tr.getFixedStartTime();
      if(startTime != null && !startTime.isNull())
      {
        // express start time in the given time zone
        startTime = BAbsTime.make(startTime.getMillis(), tz);
        sb.append(';').append("start=").append(startTime.encodeToString());
      }

      BAbsTime endTime = tr.getFixedEndTime();
      if(endTime != null && !endTime.isNull())
      {
        // express end time in the given time zone
        endTime = BAbsTime.make(endTime.getMillis(), tz);
        sb.append(';').append("end=").append(endTime.encodeToString());
      }

      return sb.toString();
    }
  }


//////////////////////////////////////////////////////////////////
// State management
//////////////////////////////////////////////////////////////////

  private final String toKey()
  {
    // With no shell there is no key and restoreState saves nothing; otherwise the key is the
    // active target's ord text without any view query, so different views of one target share a
    // state.
    BWbShell sh = builder.getWbShell();
    if (sh == null) return null;
    return sh.getActiveOrdTarget().getOrdWithoutViewQuery() + "";
  }

  private final void restoreState()
  {
    String key = toKey();
    if (key == null) return;
    ignoreChanges = true;
    try
    {
      // The saved state is rebound to this editor and then copied, so edits here work on the copy
      // until it is stored back below.
      State s = (State)states.get(key);
      if (s != null)
      {
        s.editor = this;
        if (s.model instanceof Model)
          ((Model)s.model).editor = this;
        state = s.copy();
        titleField.setText(state.title);
        timeRangeEd.loadValue(state.timeRange, noTimeZone);
        historyList.setModel(state.model);
        // Only root nodes are matched when re-expanding, so a saved entry for a deeper node finds
        // no match.
        for (String dev : (Set<String>)state.expandedDevices.keySet())
        {
          TreeModel tm = tree.getModel();
          int size = tm.getRootCount();
          for (int i = 0; i < size; i++)
          {
            TreeNode leaf = tm.getRoot(i);
            if (dev.equals(leaf.getText()))
            {
              tree.setExpanded(leaf, true);
              break;
            }
          }
        }
        BFacets facets = BFacets.makeBoolean(BString.make(lex.getText("chartBuilder.show")),
                                             BString.make(lex.getText("chartBuilder.hide")));
      
        showGridEd.loadValue(BBoolean.make(state.showGridLines), facets);
        split.setDividerPosition(state.dividerPosition);
        rollupEd.unpickle(state.rollup);
      }
      else
      {
        // expand first device
        TreeModel tm = tree.getModel();
        // With no saved state, a tree with exactly one root gets that root expanded.
        if (tm.getRootCount() == 1)
          tree.setExpanded(tree.getModel().getRoot(0), true);
      }
    }
    finally
    {
      // Reset even if loading throws; otherwise later widget edits would stop updating state.
      ignoreChanges = false;
    }
    // The live state object goes into the map, so later doStateChange calls update the saved entry
    // in place, and a first visit stores a fresh state.
    states.put(key, state);
  }

//////////////////////////////////////////////////////////////////
// Action
//////////////////////////////////////////////////////////////////

  public static final Action buildChart = newAction(0, null);
  public static final Action clear = newAction(0, null);
  public static final Action stateChange = newAction(4, null);

  /** @see com.tridium.history.ui.chart.BChartEditor#buildChart */
  public void buildChart() { invoke(buildChart, null, null); }
  
  /** @see com.tridium.history.ui.chart.BChartEditor#clear */
  public void clear() { invoke(clear, null, null); }
  
  /** @see com.tridium.history.ui.chart.BChartEditor#stateChange */
  public void stateChange() { invoke(stateChange, null, null); }

//////////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BChartEditor.class);

  BHistoryChartBuilder builder;
  
  /**
   * Shared by all editors in the VM, one state per target key; entries are only added or replaced
   * here.
   */
  private static HashMap states = new HashMap();  
  private BNavTree tree;
  
  private State state;
  private BSplitPane split;
  private BWbFieldEditor timeRangeEd;
  private BTextField titleField;
  private BWbFieldEditor showGridEd;
  private BRollupEditor rollupEd;
  private BHistoryList historyList;
  private boolean ignoreChanges;
  private static Lexicon lex = Lexicon.make("history");
  private static BFacets noTimeZone = BFacets.make("showTimeZone", BBoolean.FALSE);
  
}
