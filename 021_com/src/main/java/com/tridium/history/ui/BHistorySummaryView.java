/*
 * Shows a read-only summary of one history and its configuration. The layout is built once in the
 * constructor and refilled on each load. doLoadValue turns the loaded object into a history
 * through getHistory. It then pushes the record count and the first and last timestamps into three
 * field editors, and the config into the config display. Timestamps are shown in the history's own
 * time zone, with seconds.
 */
package com.tridium.history.ui;

import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;
import javax.baja.workbench.view.BWbView;

/**
 * BHistorySummaryView provides a summary view of a
 * History and its configuration.
 *
 *  {@docRoot NON-NLS}
 *
 */
public class BHistorySummaryView
  extends BWbView
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BHistorySummaryView.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
public BHistorySummaryView()
{
  // The status grid goes in the top region and the configuration display in the center.
  BEdgePane pane = new BEdgePane();
  
  // history info
  {
    // With two columns, each label added before its editor fills one row: label on the left, value
    // on the right.
    BGridPane gp = new BGridPane(2);
    
    gp.setHalign(BHalign.left);
    gp.setValign(BValign.top);
    gp.setColumnAlign(BHalign.left);
    gp.setRowAlign(BValign.top);
    gp.setColumnGap(15);
    
    gp.add(null, new BLabel(lex.getText("recordCount")));
    
    // Each editor is made from a placeholder of the same type as the data loaded later, an integer
    // for the count and an absolute time for each timestamp. All three are read-only because the
    // view only displays values.
    recCount = BWbFieldEditor.makeFor(BInteger.make(0));
    
    recCount.setReadonly(true);
    
    gp.add("recCount", recCount);

    ///
    
    gp.add(null, new BLabel(lex.getText("firstTimestamp")));
    
    firstTs = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    
    firstTs.setReadonly(true);
    
    gp.add("firstTs", firstTs);

    ///
    
    gp.add(null, new BLabel(lex.getText("lastTimestamp")));
    
    lastTs = BWbFieldEditor.makeFor(BAbsTime.DEFAULT);
    
    lastTs.setReadonly(true);
    
    gp.add("lastTs", lastTs);

    ///
    
    pane.setTop(new BBorderPane(gp, lex.getText("status")));
  }

  // config
  {
    BEdgePane ep = new BEdgePane();
    
    cfg = new BConfigDisplay();
    
    ep.setTop(new BBorderPane(cfg, lex.getText("configuration")));
    
    pane.setCenter(ep);
  }
   
  setContent(pane);
}

////////////////////////////////////////////////////////////////
// Operations
////////////////////////////////////////////////////////////////
  
  /**
   * Load the history to be displayed
   */
  protected void doLoadValue(BObject obj, Context cx)
  {
    BIHistory history = getHistory(obj);
    
    // Objects that are neither a history nor a history extension give null, and the view keeps
    // whatever it showed before.
    if (history == null) return;
    
    BHistoryConfig config = history.getConfig();
    
    // This display context layers the history's time zone and showSeconds over the caller's
    // context. Only the two timestamps use it; the record count keeps the caller's context.
    BasicContext dispCX = new BasicContext(cx, BFacets.make("TimeZone", config.getTimeZone(), "showSeconds", BBoolean.TRUE));
    
    BHistorySummary summary = history.getSummary();
    
    recCount.loadValue(BInteger.make(summary.getRecordCount()), cx);
    
    firstTs.loadValue(summary.getFirstTimestamp(), dispCX);
    
    lastTs.loadValue(summary.getLastTimestamp(), dispCX);

    cfg.loadValue(config);
    
    // Layout is redone after loading because the new values can change the editors' preferred
    // sizes.
    relayout();
  }

////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////
 
protected BIHistory getHistory(BObject obj)
{
  // A history is used as it is. A history extension is leased, then its configured id is resolved
  // relative to the extension's absolute ord as the text "history: " followed by the id. Any other
  // object yields null.
  BIHistory    hist  = null;
  
  if (obj instanceof BIHistory )
  {
    hist  = (BIHistory )obj;
  }
  else
  if (obj instanceof BHistoryExt)
  {
    BHistoryExt  ext     = (BHistoryExt)obj;
    
    ext.lease(1);
    
    BHistoryId   id      = ext.getHistoryConfig().getId();

    Object resolveObj = BOrd.make(ext.getAbsoluteOrd(), "history: " + id).resolve().get();

    hist = (BIHistory)resolveObj;
  }

  return hist;
}

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
private static Lexicon lex = Lexicon.make("history");

private BConfigDisplay    cfg;

/**
 * These editors are filled only by doLoadValue and keep their placeholder values until a history
 * loads.
 */
private BWbFieldEditor  firstTs;
private BWbFieldEditor   lastTs;
private BWbFieldEditor recCount;
}
