/*
 * Builds a rollup picker from two drop-downs: one for the interval, whose first entry means no
 * rollup, and one for the algorithm, which is shown only while a real interval is selected. A
 * change in either list fires the modified action, and a change in the interval list also fires
 * periodChanged, whose callback hides or shows the algorithm list and lays the pane out again.
 * Callers read the choice through isRollup, getInterval and getAlgorithm. pickle and unpickle save
 * and restore the choice as the two selected indexes.
 */
package com.tridium.history.ui.chart;

import com.tridium.history.rollup.BRollupInterval;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

public class BRollupEditor
  extends BEdgePane
{

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Action for modified event.
   */
  public static final Action modified = newAction(0, null);

  public void modified() { invoke(modified, null, null); }
  
  /**
   * Action for periodChanged event.
   */
  public static final Action periodChanged = newAction(0, null);

  public void periodChanged() { invoke(periodChanged, null, null); }
  


////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BRollupEditor.class);

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  public BRollupEditor()
  {
    // The period field initializer has already run by this point, so period is non-null here,
    // while method is only created further down.
    BList list = period.getList();
    list.addItem(new IntervalItem(lex.getText("rollupEditor.none"), BRollupInterval.none));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.1min"), BRollupInterval.oneMin));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.5min"), BRollupInterval.fiveMin));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.15min"), BRollupInterval.fifteenMin));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.30min"), BRollupInterval.thirtyMin));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.hour"), BRollupInterval.hourly));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.day"), BRollupInterval.daily));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.month"), BRollupInterval.monthly));
    list.addItem(new IntervalItem(lex.getText("rollupEditor.year"), BRollupInterval.yearly));
    // Index 0 is the none entry, and both isRollup and doPeriodChanged rely on that position.
    list.setSelectedIndex(0);
    
    method = new BListDropDown();
    BList algList = method.getList();
    algList.addItem(new AlgorithmItem(lex.getText("rollupEditor.avg"), "avg"));
    algList.addItem(new AlgorithmItem(lex.getText("rollupEditor.min"), "min"));
    algList.addItem(new AlgorithmItem(lex.getText("rollupEditor.max"), "max"));
    algList.addItem(new AlgorithmItem(lex.getText("rollupEditor.sum"), "sum"));
    algList.setSelectedIndex(0);
    // Hidden at first because the period starts on none; doPeriodChanged shows it once a real
    // interval is picked.
    method.setVisible(false);
    
    BGridPane combo = new BGridPane(2);
    combo.add(null, period);
    combo.add(null, method);
    setLeft(combo);
    // Either drop-down firing listActionPerformed invokes modified, but only the period list
    // drives periodChanged.
    linkTo(period, BListDropDown.listActionPerformed, modified);
    linkTo(method, BListDropDown.listActionPerformed, modified);
    linkTo(period, BListDropDown.listActionPerformed, periodChanged);
  }
  
  private BListDropDown period = new BListDropDown();
  private BListDropDown method;
  
////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////
    
  public boolean isRollup()
  {
    // 0 is the none item
    boolean result = false;
    // Any index above 0 is a real interval, so for example selecting the 5 minute entry at index 2
    // gives true.
    if (period.getList().getSelectedIndex() > 0) result = true;
        
    return result;
  }
  
  public BRollupInterval getInterval()
  {
    // The cast holds because every item in the period list is an IntervalItem. The none entry
    // returns BRollupInterval.none rather than null.
    return ((IntervalItem)period.getSelectedItem()).getTimeInterval();
  }
  
  
  public String getAlgorithm()
  {
    // Returns one of the keys avg, min, max or sum, even while the algorithm list is hidden.
    return ((AlgorithmItem)method.getSelectedItem()).alg;
  }
        
////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void doModified() { }
  
  public void doPeriodChanged() 
  { 
    boolean vis = false;
    // 0 is the none item
    if (period.getList().getSelectedIndex() > 0)
      vis = true;
    
    // Visibility changes only when it differs from the current state, but relayout runs on every
    // period change.
    boolean pchanged = vis != method.getVisible();
    if (pchanged)
      method.setVisible(vis);
    relayout();
  }
  
////////////////////////////////////////////////////////////////
// Utilities
////////////////////////////////////////////////////////////////

  int[] pickle()
  {
    // The layout is period index first, then algorithm index. unpickle reads the array in that
    // same order.
    int[] pickle = new int[2];
    pickle[0] = period.getList().getSelectedIndex();
    pickle[1] = method.getList().getSelectedIndex();
    return pickle;
  }
  
  void unpickle(int pickle[])
  {
    // The array must hold at least two valid indexes, such as one produced by pickle.
    period.getList().setSelectedIndex(pickle[0]);
    method.getList().setSelectedIndex(pickle[1]);
    // Invoking periodChanged brings the algorithm list's visibility in line with the restored
    // period.
    periodChanged();
  }

  /**
   * The drop-down shows toString, so the lexicon label is displayed while the interval is kept for
   * getInterval.
   */
  class IntervalItem
  {
    public IntervalItem(String label, BRollupInterval rollupInterval)
    {
      this.label = label;
      this.interval = rollupInterval;
    }
    
    public String toString() { return label; }
    public String getLabel() { return label; }
    public BRollupInterval getTimeInterval() { return interval; }
    public BRollupInterval getRollupInterval() { return interval; }
    
    private String label;
    private long millis;
    private BRollupInterval interval;
  }
  
  class AlgorithmItem
  {
    public AlgorithmItem(String label, String alg)
    {
      this.label = label;
      this.alg = alg;
    }         

    public String toString() { return label; }
    public String label, alg;      
  }
  
  /**
   * Every label in both lists is looked up in the history lexicon.
   */
  static Lexicon lex = Lexicon.make("history");

}
