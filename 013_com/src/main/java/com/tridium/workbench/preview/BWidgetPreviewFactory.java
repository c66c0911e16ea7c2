/*
 * Preview factory that builds sample widgets for tabbed panes and bound tables instead of copying
 * the component itself. getPreviewWidget picks a builder by the component's class and returns null
 * for any other component. Each builder places its sample in a constrained pane with a 100 by 100
 * minimum size. It then sizes the pane with computeDefaultSize before returning it.
 */
package com.tridium.workbench.preview;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BSize;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.TableModel;
import javax.baja.ui.table.binding.BBoundTable;

/**
 * This factory will create a wrapper widget around BWidgets
 * instances (BConstrainedPane) to give them a better 
 * rendering.
 */
public final class BWidgetPreviewFactory
  extends BComponentPreviewFactory 
{
  
  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetPreviewFactory.class);
  
  /**
   * Returns a wrapped widget previewing the component and context
   * from the parent.  Returns null if no widget can be created.
   */
  public BWidget getPreviewWidget()
  {    
    BComponent comp = getComponent();
    BWidget bw = null;
    // Tabbed panes are checked before bound tables, and any other component class yields null.
    if (comp instanceof BTabbedPane)
    {
      bw = makeTabbedPaneWidget();
    }
    else if (comp instanceof BBoundTable)
    {
      bw = makeBoundTableWidget();
    }
    return bw;
  }   
  
  private BWidget makeTabbedPaneWidget()
  {
    
    BConstrainedPane cp = new BConstrainedPane();
    // The minimum size keeps the preview at least 100x100 even when the content prefers less.
    cp.setMinSize(BSize.make(100,100));
    
    // The first tab shows an empty label painted with the theme's control background, and the
    // second tab has a null widget as its content.
    BLabelPane tabs0 = new BLabelPane();
    tabs0.getLabel().setText("Tab 1");
    BLabel l = new BLabel();
    l.setBackground(Theme.widget().getControlBackground());
    tabs0.setContent(l);
    
    BLabelPane tabs1 = new BLabelPane();
    tabs1.getLabel().setText("Tab 2");    
    tabs1.setContent(new BNullWidget());
    
    BTabbedPane btb = new BTabbedPane();
    btb.add(null, tabs0);
    btb.add(null, tabs1);
  
    // The content must be set before computeDefaultSize runs, because the preferred size is
    // computed from it.
    cp.setContent(btb);
    
    //do this last
    computeDefaultSize(cp);
    return cp;    
  }  
  
  private BWidget makeBoundTableWidget()
  {
    BConstrainedPane cp = new BConstrainedPane();
    cp.setMinSize(BSize.make(100,100));
    
    BTable btb = new BTable();
    TableModel m = new Model();    
    btb.setModel(m);
  
    cp.setContent(btb);

    //do this last
    computeDefaultSize(cp);
    return cp;    
  }
  
  /**
   * Fixed sample model of 4 columns by 5 rows; every cell holds its one-based row number, so row 0
   * shows 1 in each column.
   */
  private static class Model extends TableModel
  {
    public int getColumnCount()
    {
      return 4;
    }
    
    public String getColumnName(int index)
    {
      // Any index above 2 falls through to D.
      if (index == 0) return "A";
      if (index == 1) return "B";
      if (index == 2) return "C";
      return "D";
    }
    
    public int getRowCount()
    {
      return 5;
    }
    
    public Object getValueAt(int row, int col)
    {
      return String.valueOf(row + 1);
    }
  }
  
}
