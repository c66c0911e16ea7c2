/*
 * Shows the histories of a HistoryListModel as rows that the user can reorder, delete, recolor and
 * give a chart type, and accepts histories dropped or pasted onto it. Drops and transfers add the
 * carried BIHistory values to the model, and modelChanged rebuilds every row from scratch. Each
 * row's swatch and drop-down are named with a suffix holding the row index, so the swatch
 * controller and doUpdateChartType parse that name back into a model index. Drop-down changes
 * reach doUpdateChartType through a BLink to the updateChartType action, while the move and delete
 * commands call the model directly. With an empty model only a centered message is drawn.
 */
package com.tridium.history.ui.chart;

import com.tridium.ui.theme.Theme;
import com.tridium.workbench.colorchooser.BBrushSwatch;
import com.tridium.workbench.colorchooser.BColorChooser;

import java.util.ArrayList;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.space.Mark;
import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BModule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.MouseCursor;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.list.DefaultListModel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.transfer.TransferEnvelope;
import javax.baja.ui.transfer.TransferFormat;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;

/**
 * List of HistoryItems.  This list is responsible for letting
 * the user drag items onto for the purpose of graphing.  It also
 * shows what chart type each of the histories is currently set as.
 */
public class BHistoryList
    extends BTransferWidget
{

  /**
   * HistoryList constructor.
   */
  public BHistoryList()
  {
    // Backs the list with a newly created model.
    this(new HistoryListModel());
  }

  public BHistoryList(HistoryListModel model)
  {
    super();

    // setModel also runs the first rebuild, so a child named content exists before any sizing,
    // layout or paint.
    setModel(model);
  }

  /**
   * @return the type for this object
   */
  public Type getType()
  {
    return TYPE;
  }

  /**
   * @return the model that backs this list
   */
  public HistoryListModel getModel()
  {
    return model;
  }

  /**
   * Sets the model that backs this list
   */
  public void setModel(HistoryListModel model)
  {
    // Detaches the previous model so it no longer refers to this list; on the first call from the
    // constructor no model is set yet, so this step is skipped.
    if (this.model != null)
    {
      this.model.setOwner(null);
    }
    this.model = model;
    model.setOwner(this);
    modelChanged();
  }

  /**
   * Called whenever the model changes on us.
   */
  public void modelChanged()
  {
    rebuild();
  }

  /**
   * Update the chart type.
   */
  public void updateChartType(BWidgetEvent event)
  {
    // Goes through the action so that doUpdateChartType runs with the event; the links built in
    // rebuild invoke this same action.
    invoke(updateChartType, event, null);
  }

  /**
   * Transfer data we are dragging.
   */
  public TransferEnvelope getTransferData()
  {
    // Returning null offers nothing to drag out of this list.
    return null;
  }

  /**
   * Handle a drop.
   */
  public CommandArtifact drop(TransferContext cx)
  {
    // Expects a Mark whose values are all BIHistory, which is the only content dragOver accepts.
    Mark dropped = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    BIHistory[] histories = new BIHistory[dropped.size()];
    for (int i = 0; i < histories.length; i++)
    {
      histories[i] = (BIHistory)dropped.getValue(i);
    }

    // The whole array goes to the model in one call, in the order the values appear in the mark.
    model.add(histories);
    return null;
  }

  /**
   * Handle a transfer.
   */
  public CommandArtifact insertTransferData(TransferContext cx)
  {
    // Repeats drop's conversion for transfers that do not come from a drag.
    Mark transfered = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    BIHistory[] histories = new BIHistory[transfered.size()];
    for (int i = 0; i < histories.length; i++)
    {
      histories[i] = (BIHistory)transfered.getValue(i);
    }

    model.add(histories);
    return null;
  }

  /**
   * Handle a transfer.
   */
  public CommandArtifact removeTransferData(TransferContext cx)
  {
    // Since this list offers no data, there is nothing to remove on a transfer.
    return null;
  }

  /**
   * Can a drop occur.  All items being dropped must be histories
   * of trend records.
   */
  public int dragOver(TransferContext cx)
  {
    // The labeled loop moves to the next value only when the value is a history whose resolved
    // record type is a trend record; any other value returns 0 at once. For example, with three
    // histories where the second holds non-trend records, the check stops at i = 1.
    Mark droppings = (Mark)cx.getEnvelope().getData(TransferFormat.mark);
    int t = droppings.size();
  next:
    for (int i = 0; i < t; i++)
    {
      if (droppings.getValue(i) instanceof BIHistory)
      {
        if (((BIHistory)droppings.getValue(i)).getRecordType().getResolvedType().is(BTrendRecord.TYPE))
        {
          continue next;
        }
      }
      return 0;
    }

    // Reached only when every value passed the check, which includes an empty mark.
    return 16;
  }

  /**
   * Compute the list size.
   */
  public void computePreferredSize()
  {
    double prefW = 0;
    double prefH = 0;
    // With no rows, the list is sized to fit the empty message plus a margin on each side; a
    // message 100 wide gives a preferred width of 110 and a height of the font height plus 10.
    if (model.size() == 0)
    {
      BFont font = Theme.widget().getTextFont();
      prefW = font.width(lexEmpty) + HISTORY_MARGIN * 2;
      prefH = font.getHeight() + HISTORY_MARGIN * 2;
    }
    else
    {
      // the links are children too, so size by the content widget only
      BWidget content = (BWidget)get("content");
      // Height adds three margins on top of the insets the border pane already gives the grid, and
      // width is taken from the content unchanged.
      content.computePreferredSize();
      prefW = content.getPreferredWidth();
      prefH = content.getPreferredHeight() + HISTORY_MARGIN * 3;
    }

    setPreferredSize(prefW, prefH);
  }

  /**
   * Perform the layout.
   */
  public void doLayout(BWidget[] children)
  {
    // The empty message is drawn straight in paint, so the placeholder child is not laid out.
    if (model.size() == 0) { return; }

    BWidget content = (BWidget)get("content");
    content.computePreferredSize();
    // The content spans the list's full width at its preferred height; the link children get no
    // bounds.
    content.setBounds(0, 0, getWidth(), content.getPreferredHeight());
  }

  /**
   * Paint the empty list message, or our children.
   */
  public void paint(Graphics g)
  {
    if (model.size() == 0)
    {
      BFont font = Theme.widget().getTextFont();
      double availW = getWidth();
      double availH = getHeight();
      double textW = font.width(lexEmpty);

      // Centers the text: for a width of 200 and text 80 wide, x is 60; for a height of 30 and an
      // ascent of 10, y is 10 and the baseline lands at 20.
      double x = (availW - textW) / 2;
      double y = (availH - font.getAscent()) / 2;

      g.setFont(font);
      g.setBrush(BColor.black);
      g.drawString(lexEmpty, x, y + font.getAscent());
    }
    else
    {
      // With rows present, the children paint normally.
      super.paint(g);
    }
  }

  /**
   * Rebuild the list of items from the model.
   */
  private final void rebuild()
  {
    // The empty case still keeps a child named content, so get("content") finds a widget.
    if (model.size() == 0)
    {
      removeAll();
      add("content", new BNullWidget());
      return;
    }

    // Four cells per row: color swatch, history label, chart-type drop-down and button group; the
    // button column stretches to take spare width.
    BGridPane pane = new BGridPane(4);
    pane.setColumnAlign(BHalign.fill);
    pane.setStretchColumn(3);
    pane.setColumnGap(10);

    // Links are gathered while the rows are built and added only after removeAll, which would
    // otherwise discard them with the old content.
    ArrayList links = new ArrayList();
    for (int i = 0; i < model.size(); i++)
    {
      HistoryItem item = model.get(i);
      BBrushSwatch swatch = new BBrushSwatch(item.getBrush());
      swatch.setPreferredSize(16, 16);
      BListDropDown types = makeChartList(item.getChartType());
      BButton up = makeButton(new MoveUp(this, item));
      BButton down = makeButton(new MoveDown(this, item));
      BButton delete = makeButton(new Delete(this, item));
      BGridPane buttons = new BGridPane(3);
      buttons.setHalign(BHalign.right);
      buttons.setColumnGap(0);
      buttons.add(null, up);
      buttons.add(null, down);
      buttons.add(null, delete);

      // The controller opens a color chooser when the swatch is clicked and released.
      swatch.setController(new SwatchController());

      // The link is added to this list below, so a changed selection in the drop-down invokes the
      // list's updateChartType action with the event.
      BLink link = new BLink(types, BDropDown.valueModified, updateChartType);
      links.add(link);

      // The suffix i is what findIndex later parses back into the model index; the label and
      // button cells stay unnamed because nothing looks them up.
      pane.add("swatch_" + i, swatch);
      pane.add(null, new BLabel(item.toString(), BHalign.left));
      pane.add("list_" + i, types);
      pane.add(null, buttons);
    }

    // Old rows and old links are discarded together before the new content is added.
    removeAll();
    add("content", new BBorderPane(pane, BInsets.make(HISTORY_MARGIN)));
    for (int i = 0; i < links.size(); i++)
    {
      add(null, (BLink)links.get(i));
    }
  }

  /**
   * Creates a drop down of the chart types, with the given type selected.
   */
  private final BListDropDown makeChartList(BTypeSpec chartType)
  {
    // Seven entries in a fixed order; the indexes chosen below must match this order.
    BListDropDown list = new BListDropDown();
    BList chartList = list.getList();
    chartList.setModel(new ListModel());
    chartList.addItem(new Item(HistoryItem.LineChart, lex.getText("chartBuilder.chartType.line"), iconLine));
    chartList.addItem(new Item(HistoryItem.AreaChart, lex.getText("chartBuilder.chartType.area"), iconArea));
    chartList.addItem(new Item(HistoryItem.BarChart, lex.getText("chartBuilder.chartType.bar"), iconBar));
    chartList.addItem(new Item(HistoryItem.StackedBarChart, lex.getText("chartBuilder.chartType.stackedBar"), iconStackBar));
    chartList.addItem(new Item(HistoryItem.DiscreteLineChart, lex.getText("chartBuilder.chartType.discreteLine"), iconDisLine));
    chartList.addItem(new Item(HistoryItem.DiscreteAreaChart, lex.getText("chartBuilder.chartType.discreteArea"), iconDisArea));
    chartList.addItem(new Item(HistoryItem.PieChart, lex.getText("chartBuilder.chartType.pie"), iconPie));

    // A chart type that matches none of the seven falls back to index 0, the line chart; an area
    // chart, for example, selects index 1.
    int index = 0;
    if (chartType.equals(HistoryItem.LineChart))
    {
      index = 0;
    }
    else if (chartType.equals(HistoryItem.AreaChart))
    {
      index = 1;
    }
    else if (chartType.equals(HistoryItem.BarChart))
    {
      index = 2;
    }
    else if (chartType.equals(HistoryItem.StackedBarChart))
    {
      index = 3;
    }
    else if (chartType.equals(HistoryItem.DiscreteLineChart))
    {
      index = 4;
    }
    else if (chartType.equals(HistoryItem.DiscreteAreaChart))
    {
      index = 5;
    }
    else if (chartType.equals(HistoryItem.PieChart))
    {
      index = 6;
    }
    list.getList().setSelectedIndex(index);

    return list;
  }

  /**
   * Creates a tool bar style button for the given command.
   */
  private final BButton makeButton(Command command)
  {
    // Window background and tool bar style make the row buttons look like tool bar icons.
    BButton button = new BButton(command, false, true);
    button.setBackground(Theme.widget().getWindowBackground());
    button.setButtonStyle(BButtonStyle.toolBar);
    return button;
  }

  /**
   * Keeps the chart type spec so doUpdateChartType can read it from the selected entry; toString
   * gives the label.
   */
  class Item
      extends DefaultListModel.Item
  {
    public Item(BTypeSpec spec, String label, BImage icon)
    {
      super(icon, label);
      this.label = label;
      this.spec = spec;
    }

    public String toString()
    {
      return label;
    }

    BTypeSpec spec;
    String label;
  }

  /**
   * Returns the icon stored in each item so the drop-down shows the chart icons.
   */
  class ListModel
      extends DefaultListModel
  {
    public BImage getItemIcon(int index)
    {
      return ((DefaultListModel.Item)getItem(index)).icon;
    }

  }

  /**
   * Move up command.
   */
  class MoveUp
      extends Command
  {

    /**
     * Holds the row's item itself, and the model locates it when the command runs.
     */
    public MoveUp(BWidget owner, HistoryItem item)
    {
      super(owner, module, "chartBuilder.command.moveUp");
      this.item = item;
    }

    public CommandArtifact doInvoke()
    {
      model.moveUp(item);
      return null;
    }

    private HistoryItem item;
  }

  /**
   * Move down command.
   */
  class MoveDown
      extends Command
  {

    public MoveDown(BWidget owner, HistoryItem item)
    {
      super(owner, module, "chartBuilder.command.moveDown");
      this.item = item;
    }

    public CommandArtifact doInvoke()
    {
      model.moveDown(item);
      return null;
    }

    private HistoryItem item;
  }

  /**
   * Delete  command.
   */
  class Delete
      extends Command
  {

    public Delete(BWidget owner, HistoryItem item)
    {
      super(owner, module, "chartBuilder.command.delete");
      this.item = item;
    }

    public CommandArtifact doInvoke()
    {
      model.remove(item);
      return null;
    }

    private HistoryItem item;
  }

  private class SwatchController
      extends BBrushSwatch.Controller
  {

    private SwatchController()  {}

    public void mousePressed(BMouseEvent e)  {}

    public void mouseReleased(BMouseEvent e)
    {
      // Red is the chooser's starting color when the swatch brush is not a solid color.
      BColor gotten = BColor.red;
      BBrush brush = swatch.getBrush();
      if (brush.getPaint() instanceof BBrush.Solid)
      {
        gotten = ((BBrush.Solid)brush.getPaint()).getColor();
      }
      // A null result leaves both the swatch and the model unchanged.
      BColor result = BColorChooser.openInDialog(swatch, gotten);
      if (result != null)
      {
        BBrush b = result.toBrush();
        swatch.setBrush(b);
        swatch.repaint();

        // The row comes from the swatch name, for example swatch_2 gives 2; the item's brush is
        // updated in place without a rebuild.
        int index = findIndex(swatch.getName());
        HistoryItem item = model.get(index);
        item.setBrush(b);
      }

    }

    public void mouseEntered(BMouseEvent e)
    {
      // The dropper cursor shows over the swatch while the pointer is on it.
      e.getWidget().setMouseCursor(MouseCursor.dropper);
    }

    public void mouseExited(BMouseEvent e)
    {
      e.getWidget().setMouseCursor(MouseCursor.normal);
    }
  }

  /**
   * This method can be called when the transfer widget is updating its chart type.
   */
  public void doUpdateChartType(BWidgetEvent e)
  {
    // The widget that fired the link is the row's drop-down, and its name, for example list_3,
    // gives the row index.
    BListDropDown list = (BListDropDown)e.getWidget();
    Item chartItem = (Item)list.getList().getSelectedItem();
    BTypeSpec type = chartItem.spec;
    int index = findIndex(list.getName());
    HistoryItem item = model.get(index);
    item.setChartType(type);
  }

  private final int findIndex(String name)
  {
    // Parses the text after the first underscore, so swatch_12 gives 12; a name with no underscore
    // makes indexOf return -1 and the whole name is parsed.
    int u = name.indexOf("_");
    String indexStr = name.substring(u + 1);
    int index = Integer.parseInt(indexStr);
    return index;
  }

  /**
   * Convenience method to create a BImage instance given the icon name
   * @param name The name of the icon.
   * @return The icon image
   */
  static BImage img(String name)
  {
    // Icons load from the 16-pixel chart icon folder of the icons module.
    return BImage.make("module://icons/x16/charts/" + name);
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  public final static Action updateChartType = newAction(4, new BWidgetEvent());
  static BImage iconLine = img("line.png");
  static BImage iconArea = img("area.png");
  static BImage iconBar = img("bar.png");
  /**
   * Stacked bar rows reuse the bar icon.
   */
  static BImage iconStackBar = img("bar.png");
  static BImage iconDisLine = img("discreteLine.png");
  static BImage iconDisArea = img("discreteArea.png");
  static BImage iconPie = img("pie.png");

  static BModule module = Sys.getModuleForClass(BHistoryList.class);
  static Lexicon lex = Lexicon.make("history");
  /**
   * Drawn when the model is empty, and also used to size the list in that case.
   */
  static String lexEmpty = lex.getText("chartBuilder.noSelections");
  /**
   * Pixels around the rows and around the empty message.
   */
  private static final int HISTORY_MARGIN = 5;
  /**
   * Set only through setModel, so it is non-null once construction finishes.
   */
  private HistoryListModel model;
  public static final Type TYPE = Sys.loadType(BHistoryList.class);

}
