/*
 * Wraps a content widget under a bold white title bar inside an inset border, and shows on the
 * right of that bar a count of alarm sources and alarms read from a monitored table. setTable
 * stores the table, creates the info label once, and links the table's tableModified topic to this
 * pane's tableModified action. Each table change then runs doTableModified, which rereads the
 * counts from the console model and lays the pane out again. AuxSupport draws a small chevron icon
 * and flips the content's visibility when pressed.
 */
package com.tridium.alarm.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.BSize;
import javax.baja.gx.Graphics;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BBorder;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.BTable;
import javax.baja.ui.table.DynamicTableModel;
import javax.baja.ui.util.BAuxWidget;
import javax.baja.ui.util.UiLexicon;

/**
 * BAlarmTitlePane is used as the main display
 * widget for the BAlarmConsole in the Workbench.
 */
public class BAlarmTitlePane extends BEdgePane
{
  /**
   * Invoking this action runs doTableModified through the framework's action dispatch; the link
   * made in setTable fires it on every table change.
   */
  public void tableModified() { invoke(tableModified, null, null); }
  public static final Action tableModified = newAction(0, null, null);

  public Type getType() { return TYPE; }

  /** Factory method for BAlarmTitlePane. */
  public static BAlarmTitlePane makePane(String title, BTable table)
  {
    BAlarmTitlePane titlePane = new BAlarmTitlePane(title, table);
    // setTable adds the info label to the right of the title bar, so it needs the top pane that
    // the titled constructor has just built.
    titlePane.setTable(table);
    return titlePane;
  }

  /** Public no-arg constructor. */
  public BAlarmTitlePane() { }

  /** Create a pane with the given title above the content widget. */
  public BAlarmTitlePane(String title, BWidget content)
  {
    this.content = content;

    label = new BLabel(title);
    label.setFont(Theme.widget().getBoldText());
    label.setForeground(BColor.white.toBrush());

    top = new BEdgePane();
    top.setLeft(label);
    // The border has no bottom edge, so the shaded title bar joins the content directly below it.
    BBorderPane borderPane = new BBorderPane(top, BBorder.make("top(1) left(1) right(1)"), withoutIcon);
    borderPane.setFill(Theme.widget().getControlShadow());

    BEdgePane pane = new BEdgePane();
    pane.setTop(borderPane);
    pane.setCenter(content);

    this.setCenter(new BBorderPane(pane, BBorder.inset, BInsets.DEFAULT));
  }

  public void setTitleVisible(boolean state)
  {
    // Hides the border pane that wraps top, so the whole shaded bar collapses and not just the
    // label.
    top.getParentWidget().setVisible(state);
  }

  public void setTitle(String title)
  {
    label.setText(title);
  }

  /** Assign the BTable which will be monitored for state changes. */
  public void setTable(BTable table)
  {
    this.table = table;
    // info is created only on the first call; later calls reuse it, so repeated setTable calls
    // don't stack extra labels in the bar.
    if (info == null)
    {
      info = new BLabel("");
      info.setFont(Theme.widget().getBoldText());
      info.setForeground(BColor.white.toBrush());

      top.setRight(info);
    }

    // The slot name tableLink must be unique, and the previous table must stop driving this pane,
    // so any earlier link is removed before relinking.
    if (get("tableLink") != null)
      remove("tableLink");

    linkTo("tableLink", table, BTable.tableModified, tableModified);

    // Runs once right away so the counts show before the table first fires.
    doTableModified();
  }

  public void doTableModified()
  {
    int srcCount = 0, almCount = 0;
    // Any failure here, such as a model that is not a DynamicTableModel or a root that is not a
    // ConsoleTableModel, is swallowed, and both counts stay 0.
    try
    {
      ConsoleTableModel model = (ConsoleTableModel)((DynamicTableModel)table.getModel()).getRootModel();
      srcCount = model.getSourceCount();
      almCount = model.getAlarmCount();
    }
    catch(Exception e) { }
    // For example, 3 sources and 12 alarms produce "3 " + sourceText + " / 12 " + alarmText.
    info.setText(srcCount + " " + sourceText + " / " + almCount + " " + alarmText);

    // The label text length changes with the counts, so the pane lays itself out again.
    relayout();
  }

  /**
   * Turns a missing class into an Error so the static lexicon initializer can call it without a
   * checked exception.
   */
  static Class loadClass(String cname)
  {
    try
    {
      return Class.forName(cname);
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  BWidget content;
  BLabel  label, info;
  BEdgePane top;
  BTable table;

  public static final Type TYPE = Sys.loadType(BAlarmTitlePane.class);
  /**
   * Texts come from the lexicon of the module that holds BAlarmConsole, and both strings are read
   * once when the class loads.
   */
  public static final UiLexicon lexicon = new UiLexicon(loadClass("com.tridium.alarm.ui.BAlarmConsole"));
  static String sourceText = lexicon.getText("alarm.sources");
  static String alarmText  = lexicon.getText("alarm.alarms");

  // Aux widget to allow for minimization of alarm console
  static class AuxSupport extends BAuxWidget.Support
  {
    final BSize size = BSize.make(10, 16);
    AuxSupport(BAlarmTitlePane titlePane)
    {
      this.titlePane = titlePane;
    }

    public BSize getPreferredSize()
    {
      return size;
    }

    public void paint(Graphics g, double w, double h)
    {
      g.setBrush(BColor.white);

      double cap = 2;
      double base = 5;
      // Visible content draws two upward chevrons stacked 4 pixels apart, and hidden content draws
      // two downward ones. Each chevron is two outer strokes plus two inner strokes that thicken
      // it. With cap 2 and base 5, the first upward chevron runs from (2,7) to (4,5) to (6,7).
      if (titlePane.content.isVisible())
      {
        g.strokeLine(  cap, base+2, 2+cap, base  );
        g.strokeLine(2+cap, base  , 4+cap, base+2);
        g.strokeLine(1+cap, base+2, 2+cap, base+1);
        g.strokeLine(2+cap, base+1, 3+cap, base+2);
        g.strokeLine(  cap, base+6, 2+cap, base+4);
        g.strokeLine(2+cap, base+4, 4+cap, base+6);
        g.strokeLine(1+cap, base+6, 2+cap, base+5);
        g.strokeLine(2+cap, base+5, 3+cap, base+6);
      }
      else
      {
        g.strokeLine(  cap, base  , 2+cap, base+2);
        g.strokeLine(2+cap, base+2, 4+cap, base  );
        g.strokeLine(1+cap, base  , 2+cap, base+1);
        g.strokeLine(2+cap, base+1, 3+cap, base  );
        g.strokeLine(  cap, base+4, 2+cap, base+6);
        g.strokeLine(2+cap, base+6, 4+cap, base+4);
        g.strokeLine(1+cap, base+4, 2+cap, base+5);
        g.strokeLine(2+cap, base+5, 3+cap, base+4);
      }
    }

    public void mousePressed(BMouseEvent event)
    {
      titlePane.content.setVisible(!titlePane.content.getVisible());
      // The edge pane must lay out again so it can give the hidden content's space back, or take
      // it again.
      titlePane.relayout();
    }
    private final BAlarmTitlePane titlePane;
  }

  static BInsets withIcon    = BInsets.make(1, 4, 1, 2);
  static BInsets withoutIcon = BInsets.make(2, 4, 2, 4);
}
