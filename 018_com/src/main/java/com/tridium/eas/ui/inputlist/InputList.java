/*
 * Shows a report's inputs as a vertical stack of InputListItem children, one per input in an
 * InputListModel, in the model's order. The list keeps its children in step with the model through
 * the EasDataListener callbacks, so a child's index can be matched with the model's input index. A
 * separate tree selection model holds paths whose first element is a ReportInput. Mouse presses
 * clear that selection, and right-button releases open one of three popups according to how many
 * paths are selected. When editing is disabled, popups, configuration dialogs and aggregation
 * changes do nothing.
 */
package com.tridium.eas.ui.inputlist;

import com.tridium.eas.ui.BEasApplet;
import com.tridium.eas.ui.chart.ChartColors;
import com.tridium.eas.ui.reports.EasReport;
import com.tridium.eas.ui.reports.ReportInput;
import com.tridium.eas.ui.reports.ReportInputItem;
import com.tridium.eas.ui.widgets.DataEditedEvent;
import com.tridium.eas.ui.widgets.EasDataListener;
import com.tridium.ui.theme.Theme;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.baja.util.Lexicon;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class InputList extends JComponent implements Scrollable, EasDataListener,
  MouseListener, TreeSelectionListener
{
  private static final int MIN_WIDTH    = 175;
  private static final int MIN_HEIGHT   = 200;


    /**
     * Constructor.
     */
    public InputList(EasReport report)
    {
        this(report, null);
    }

    /**
     * A null model is replaced with a new InputListModel built from the applet lexicon. updateUi
     * runs before setModel, so the font, colors and row metrics are set before buildItems creates
     * the child items.
     */
    public InputList(EasReport report, InputListModel model)
    {
        this.report = report;

        updateUi();

        if (model == null)
            model = new InputListModel(BEasApplet.lex);
        setModel(model);

        addMouseListener(this);

        selModel = new DefaultTreeSelectionModel();
        selModel.addTreeSelectionListener(this);
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable(boolean val)
    {
        editable = val;
    }

    public EasReport getReport()
    {
        return report;
    }

    public InputListModel getModel()
    {
        return model;
    }

    /**
     * Drops every child and detaches the old model from this list before the new model is attached
     * and its inputs are rebuilt as items.
     */
    public void setModel(InputListModel model)
    {
        removeAll();
        if (this.model != null)
            this.model.setInputList(null);
        this.model = model;
        this.model.setInputList(this);
        buildItems();
    }

    public TreeSelectionModel getSelectionModel()
    {
        return selModel;
    }

    public int getItemCount()
    {
        return getComponentCount();
    }

    public InputListItem getItem(int index)
    {
        return (InputListItem)getComponent(index);
    }

    /**
     * Maps a tree row to the item that owns it. An input with more than one input item takes a
     * parent row plus one row per item, and any other input takes one row. Example: inputs with 3
     * and 1 items fill rows 0–3 and row 4. For rowIndex 4, ct becomes 4 after the first input, so
     * 4 < 4 fails, then ct becomes 5 and the second item is returned. Rows past the end give null.
     */
    public InputListItem getSelectionItem(int rowIndex)
    {
        int count = getComponentCount();  //number of inputs
        int ct = 0;                       //the current tree row
        for (int i=0; i<count; i++)
        {
            InputListItem item = (InputListItem)getComponent(i);
            if (item.getInput().getInputItemCount() > 1)
            {
                ct += item.getInput().getInputItemCount() + 1; //group parent and kids
            }
            else
            {
                ct += 1;
            }
            if (rowIndex < ct)
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Uses the same row counting as getSelectionItem, but returns the child index instead of the
     * item, or -1 when the row is past the last input.
     */
    public int getInputIndex(int rowIndex)
    {
        int ct = 0;
        int count = getComponentCount(); //count the input items in the UI
        for (int i=0; i<count; i++)
        {
            InputListItem item = (InputListItem)getComponent(i);
            if (item.getInput().getInputItemCount() > 1)
            {
                ct += item.getInput().getInputItemCount() + 1;
            }
            else
            {
                ct += 1;
            }
            if (rowIndex < ct)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills the shared font and look-and-feel values only once, using font == null as the guard,
     * so later calls from layout and sizing cost nothing. iconY centers the tree icon in a row.
     * Example: a font height of 13 gives rowHeight 17, and a 9-pixel icon then gets iconY (17 - 9)
     * / 2 = 4.
     */
    void updateUi()
    {
        if (font == null)
        {
            font = new Font(Theme.widget().getLargeFont().getName(), Font.PLAIN, 10);

            fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
            
            fg = UIManager.getColor("Tree.foreground");
            dsblFg = Color.gray;
            bg = UIManager.getColor("Tree.background");
            setBackground(bg);
            
            selFg = UIManager.getColor("Tree.selectionForeground");
            selBg = UIManager.getColor("Tree.selectionBackground");

            rowHeight = fm.getHeight()+4;

            expandedIcon  = UIManager.getIcon("Tree.expandedIcon");
            collapsedIcon = UIManager.getIcon("Tree.collapsedIcon");

            iconWidth = collapsedIcon.getIconWidth();
            iconHeight = collapsedIcon.getIconHeight();
            iconY = (rowHeight - iconHeight) / 2;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Layout
    /////////////////////////////////////////////////////////////////////////

    /**
     * Compute the preferred size.
     */
    public Dimension getPreferredSize()
    {
        updateUi();

        // init
        int prefw = MIN_WIDTH;
        int prefh = 0;
        int itemh = 0;
        int txtw  = 0;

        // get largest item preferred height and text width
        int count = getItemCount();
        // If any item can expand, every item is told to lay out as expandable, so their contents
        // line up in the same columns.
        boolean expand = false;
        for (int i=0; i<count; ++i)
        {
            if (getItem(i).isExpandable())
            {
                expand = true;
                break;
            }
        }
        for (int i=0; i<count; ++i)
        {
            InputListItem item = getItem(i);
            item.setLayoutExpandable(expand);
            Dimension p = item.getPreferredSize();
            prefw = Math.max(prefw, p.width);
            txtw  = Math.max(txtw,  item.getMaxItemText());
            itemh += p.height;
        }

        // compute max preferred height
        int maxh = Math.max(itemh, prefh);

        // A non-negative preferredWidth overrides the computed width. Otherwise the width is the
        // larger of the widest item and icon plus longest text plus MARGIN. Example: item widths
        // 150 and 180, text 120 and icon 16 give max(180, 138) = 180, and MIN_WIDTH 175 is the
        // floor.
        int prefiw = 0;
        if (preferredWidth >= 0)
            prefiw=preferredWidth;
        else
            prefiw=Math.max(prefw, iconWidth+txtw+MARGIN);

        // compute preferred and return
        return new Dimension(Math.max(MIN_WIDTH,prefiw), maxh);
    }

    /**
     * Perform layout.
     */
    public void doLayout()
    {
        // Items are stacked top to bottom at their preferred heights, and each one is stretched to
        // the list's full width. Expandability is applied to all items here just as
        // getPreferredSize does, so layout and sizing agree.
        int w = getWidth();

        // set bounds for each item
        updateUi();
        int y = 0;
        int count = getItemCount();
        boolean expand = false;
        for (int i=0; i<count; ++i)
        {
            if (getItem(i).isExpandable())
            {
                expand = true;
                break;
            }
        }
        for (int i=0; i<count; ++i)
        {
            InputListItem item = getItem(i);
            item.setLayoutExpandable(expand);
            Dimension p = item.getPreferredSize();
            item.setBounds(0, y, w, p.height);
            y += p.height;
        }
    }

   /**
    * Paint the component background.
    */
   public void paintComponent(Graphics g)
   {
      g.setColor(bg);
      g.fillRect(0, 0, getWidth(), getHeight());
   }

   /////////////////////////////////////////////////////////////////////////
   // Listener Events
   /////////////////////////////////////////////////////////////////////////

   private void buildItems()
   {
      // Each input gets an item with a color before it is added. Items added earlier are therefore
      // already seen by the uniqueness check in assignColor.
      int count = model.getInputCount();

      for(int i=0;i<count;i++)
      {
         InputListItem c = new InputListItem(this, model.getInput(i));
         assignColor(c);
         add(c);
      }
   }

  /**
   * Matches by identity against the child components rather than the model. This still finds an
   * item after its input has left the model, as dataRemoved needs.
   */
  public int indexForInput(ReportInput input)
  {
    for (int i = 0; i < getComponentCount(); i++)
    {
      if (((InputListItem)getComponent(i)).getInput() == input)
          return i;
    }
    return -1;
  }

  public InputListItem getItemForInput(ReportInput input)
  {
    for (int i = 0; i < getComponentCount(); i++)
    {
      InputListItem item = (InputListItem)getComponent(i);
      if (item.getInput() == input)
          return item;
    }
    return null;
  }

  /**
   * The item popup is created lazily once, and the report can add its own entries to it only at
   * that time.
   */
  public InputListItemPopup getItemPopup()
  {
    if (itemPopup == null)
    {
      itemPopup = new InputListItemPopup(this);
      if (report !=null)
      {
        report.addInputListPopupItems(itemPopup);
      }
    }

    return itemPopup;
  }

  public MultipleItemPopup getMultipleItemPopup()
  {
    if (multipleItemPopup == null)
    {
      multipleItemPopup = new MultipleItemPopup(this);
    }
    return multipleItemPopup;
  }

   /**
    * Assign a color to the specified item if not already defined.
    */
   public void assignColor(InputListItem item)
   {
      // An input that already has a color keeps it. Otherwise the chart palette is walked until it
      // reaches a color no current item uses, or the overflow color, which is taken even if it is
      // shared. If the palette runs out without either, the last color tried is used.
      Color color = item.getInput().getColor();
      if (color == null)
      {
         Enumeration en = ChartColors.getColors();
         while(en.hasMoreElements())
         {
            color = (Color)en.nextElement();
            if (ChartColors.isOverflow(color)) break;

            // make sure no other items are using this color
            boolean unique = true;
            int count = getItemCount();
            for(int i=0; i<count; ++i)
            {
               if (getItem(i).isColor(color))
               {
                  unique = false;
                  break;
               }
            }
            if (unique) break;
         }
      }
      item.setColor(color);
   }

  /**
   * Splits an aggregated input into one new input per input item. Each new input shares the
   * parent's unit and records the parent, so reaggregate can find it later. The new inputs go into
   * the model first, and then the report is told about the split.
   */
  public void disaggregate(ReportInput input)
  {
    if (!editable)
      return;

    input.setDisaggregated(true);

    ReportInputItem item = null;
    int itemCount = input.getInputItemCount();
    ReportInput[] definedInputs = new ReportInput[itemCount];

    Lexicon lex        = BEasApplet.lex;

    for (int i= 0;i<itemCount;i++)
    {
      item = input.getInputItem(i);
      definedInputs[i] = new ReportInput(null, input.getUnit(), item, lex);
      definedInputs[i].setAggregateParent(input);
      model.addInput(definedInputs[i]);
    }
    getReport().disaggregate(input, definedInputs);
  }

  public void reaggregate(ReportInput input)
  {
    if (!editable)
      return;

    input.setDisaggregated(false);
    // The child inputs are collected into an array before any are removed from the model, so the
    // scan over the item list is finished before removals begin.
    Vector inputVec = new Vector(3);
    int count = this.getItemCount();
    for (int i=0;i<count;i++)
    {
      InputListItem item = getItem(i);
      if (item.getInput().getAggregateParent() == input)
      {
        inputVec.addElement(item.getInput());
      }
    }
    ReportInput[] inputs = new ReportInput[inputVec.size()];
    inputVec.copyInto(inputs);
    for (int i = 0; i < inputs.length; i++)
    {
      model.removeInput(inputs[i]);
    }
    getReport().reaggregate(inputs);
  }

   /**
    * Show the context menu popup for this components.
    */
   void showPopup(Component from, int xf, int yf)
   {
    if (!editable)
      return;
      if (popup == null)
      {
         popup = new InputListPopup(this);
         add(popup);
      }
      // Turns coordinates relative to a nested child into this list's coordinates by adding each
      // ancestor's location until the list itself is reached.
      int xx = xf, yy = yf;
      while (from != this && from != null)
      {
        Point p = from.getLocation();
        xx += p.x;
        yy += p.y;
        from = from.getParent();
      }
      popup.arm();
      popup.show(this, xx, yy);
   }

   // fields

   static final int MARGIN     = 2;
   static final int COLUMN_GAP = 10;

   /**
    * The report may be null. Every report call below is guarded for that case except disaggregate
    * and reaggregate.
    */
   public  EasReport       report;
   private InputListModel  model;
   private InputListPopup  popup;
   private InputListItemPopup itemPopup;
   private MultipleItemPopup multipleItemPopup;

   private DefaultTreeSelectionModel selModel;

   Font   font;
   FontMetrics fm;
   int rowHeight;

   Color  bg;
   Color  fg;
   Color dsblFg;

   Color  selFg;
   Color  selBg;

   Icon expandedIcon;
   Icon collapsedIcon;

   int  iconHeight;
   int  iconWidth;
   int  iconY;

   /**
    * A value of -1 means the width is computed from the items. Any value of zero or more is used
    * as the preferred width as it stands.
    */
   private int preferredWidth=-1;

   private DropTarget dropTarget;
   private boolean editable = true;
   /////////////////////////////////////////////////////////////////////////
	// Scrolling
	/////////////////////////////////////////////////////////////////////////

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
	   // Vertical scrolling moves one row at a time, and horizontal scrolling moves by the width
	   // of a tree icon.
	   if (orientation == SwingConstants.VERTICAL) return rowHeight;
	   else return  iconWidth ;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		if (orientation == SwingConstants.VERTICAL) return visibleRect.height / rowHeight;
		else return iconWidth;
	}

	/**
	 * While the model has no inputs, the list stretches to fill the viewport. Once it has inputs,
	 * it keeps its natural size and the scroll pane supplies scrollbars.
	 */
	public boolean getScrollableTracksViewportWidth()
	{
		return model.getInputCount() == 0;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return model.getInputCount() == 0;
	}


	/////////////////////////////////////////////////////////////////////////
	// Click Event
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Dispatch the mouse event.
	 */
	public void mouseReleased(MouseEvent event)
	{
	   // Only a release with the right (third) mouse button opens a popup, and the popup opens at
	   // the release point.
	   if ((event.getModifiers() & InputEvent.BUTTON3_MASK) == 0) return;
	   doPopup(this, event.getX(), event.getY());
	}

	/**
	 * Show a right click popup for this component.
	 */
	void doPopup(Component from, int x, int y)
	{
    if (!editable)
      return;
    // With no selection the list-wide popup is shown. With one path, the item popup is armed with
    // that path's elements. With several paths, the multiple-item popup is armed with all of them.
    if (getSelectionModel().getSelectionCount()==0)
    {
      showPopup(from, x, y);
    }
    else if (getSelectionModel().getSelectionCount()==1)
    {
      getItemPopup().arm(getSelectionModel().getSelectionPath().getPath());
      getItemPopup().show(from, x, y);
    }
    else
    {
      getMultipleItemPopup().arm(getSelectionModel().getSelectionPaths());
      getMultipleItemPopup().show(from, x, y);
    }
	}


	public void mousePressed(MouseEvent event)
	{
    // A press that reaches the list itself or the viewport, rather than an item, clears the whole
    // selection.
    getSelectionModel().clearSelection();
	}

	public void mouseClicked(MouseEvent event) {}

	public void mouseEntered(MouseEvent event) {}

	public void mouseExited(MouseEvent event) {}
//Implement TreeSelectionListener
  public void valueChanged(javax.swing.event.TreeSelectionEvent event)
  {
    // The event's paths include those both added to and removed from the selection. Each one's
    // input item is repainted so its highlight matches the new state. Element 0 of each path is
    // taken to be the ReportInput.
    TreePath[] selectedPaths = event.getPaths();
    for (int i=0; i<selectedPaths.length; i++)
    {
      int indx = indexForInput((ReportInput)selectedPaths[i].getPath()[0]);
      if (indx>=0)
      {
        InputListItem listItem = getItem(indx);
        listItem.invalidate();
        listItem.repaint();
      }
    }
  }

	/////////////////////////////////////////////////////////////////////////
	// Edit Events
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Listens for an edit event to have occurred.
	 */
	public void dataChanged(DataEditedEvent edited)
	{
        Object[] data = edited.getEditedData();
        for(int i = 0; i < data.length; i++)
        {
            // The model's index is used directly as the child index, which relies on the children
            // staying in model order.
            int indx = model.indexOfInput((ReportInput)data[i]);
            if(indx >= 0)
            {
                getItem(indx).invalidate();
                revalidate(); repaint();
            }
        }
	}

	/**
	 * Listens for a data insert event to have occurred.
	 */
	public void dataInserted(DataEditedEvent e)
	{
    Object[] data = e.getEditedData();
    for(int i = 0; i < data.length; i++)
    {
      // The new item is inserted at the model's index, keeping the child order in step with the
      // model. Inputs the model does not contain are ignored.
      int indx = model.indexOfInput((ReportInput)data[i]);
      if(indx >= 0)
      {
        InputListItem c = new InputListItem(this,
          (ReportInput)data[i]);
        assignColor(c);

        add(c,indx);
        revalidate(); this.repaint();
      }
    }
  }

	/**
	 * Listens for a data to be removed event to have occurred.
	 */
	public void dataToBeRemoved(DataEditedEvent e)
  {}

	/**
	 * Listens for data been removed to have occurred.
	 */
	public void dataRemoved(DataEditedEvent edited)
	{
		Object[] data = edited.getEditedData();
  	for(int i = 0; i < data.length; i++)
		{
  		// The lookup goes through the child components because the removed input may already be
  		// absent from the model.
  		int indx = indexForInput((ReportInput)data[i]);
  		if (indx>=0)
  		{
  		  remove(indx);
        revalidate(); repaint();
  	  }
  	}

	}

   /**
    * Configure the specified item.
    */
   public void configureItem(InputListItem item)
   {
    if (!editable)
      return;

      // While the dialog is open, report input is limited to the dialog, and input is enabled
      // again after open returns. A cancelled dialog leaves the model and item unchanged.
      // Otherwise the model is notified and the item is reset and laid out again.
      InputConfigDialog dialog = item.getConfigDialog();
      if (report != null)
      {
        report.restrictInputToComponent(dialog);
      }
      dialog.open();
      if (report != null)
      {
        report.setInputEnabled(true);
      }
      if (!dialog.isCancelled())
      {
        model.notifyInputHasChanged(item.getInput());
        item.reset();
        item.invalidate();
        this.revalidate();
        this.repaint();
      }

   }

  /**
   * Configure the specified items.
   */
  public void configureItems(InputListItem[] items, boolean add, boolean aggregate)
  {
    if (!editable)
      return;

    Lexicon lex             =  BEasApplet.lex;
    // The unit dialog works on all given items together. The add and aggregate flags are passed
    // straight to it, and each item is notified and reset only when the dialog is not cancelled.
    InputUnitDialog dialog  = new InputUnitDialog(items, lex, this, add, aggregate);
    if (report != null)
    {
      report.restrictInputToComponent(dialog);
    }
    dialog.open();
    if (report != null)
    {
      report.setInputEnabled(true);
    }
    if (!dialog.isCancelled())
    {
      for (int i = 0; i < items.length; i++)
      {
        model.notifyInputHasChanged(items[i].getInput());

        items[i].reset();
        items[i].invalidate();
      }
      this.revalidate();
      this.repaint();
    }
  }

  public class DropHandler implements DropTargetListener
  {
    public void dragEnter(DropTargetDragEvent dtde)
    {
    }

    public void dragExit(DropTargetEvent dte)
    {
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
    }

    public void drop(DropTargetDropEvent dtde)
    {
    }

    public void dropActionChanged(DropTargetDragEvent dtde)
    {
    }
  }

   /**
   * Helper method to create the scroll pane for the input list.
   * This creates a scroll pane whose function is to scroll
   * the input list. It creates a viewport of a special type to use
   * when the input list is empty, as the input list reports
   * "height zero" to any scroll pane that may take it over so the
   * viewport would not otherwise display the proper background color.
   */
  public JScrollPane createScrollPane()
  {
    // The viewport gets this list as its mouse listener, so presses and right-clicks in the empty
    // area below the items also clear the selection or open the list popup. Adding the list to the
    // viewport makes it the scrolled view.
    InputListViewport viewport = new InputListViewport(getBackground());
    viewport.addMouseListener(this);
    viewport.add(this);

    JScrollPane scrollPane = new JScrollPane();
    scrollPane.setViewport(viewport);

    return scrollPane;
  }

   /**
    * Viewport that fills its background with a fixed color.
    */
  static class InputListViewport extends JViewport
  {
    /**
     * The color is fixed when the viewport is created, which is the list's background at the time
     * createScrollPane runs.
     */
    public InputListViewport(Color color)
    {
      this.color = color;
    }

    public void paintComponent(Graphics g)
    {
      g.setColor(color);
      g.fillRect(0, 0, getWidth(), getHeight());
    }

    private Color color;
  }
}
