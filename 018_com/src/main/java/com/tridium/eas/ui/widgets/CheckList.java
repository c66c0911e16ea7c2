package com.tridium.eas.ui.widgets;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>A <code>CheckList</code> is a <code>javax.swing.JComponent</code>
 * composed mostly of a <code>javax.swing.JList</code>.  Listeners can
 * be added to CheckList that can synchronously detect selection
 * changes in the <code>JList</code>.  The event source is the
 * <code>CheckList</code> (the event is a <code>javax.swing.event.ListSelectionEvent</code>).
 *
 * @see javax.swing.JList
 * @see javax.swing.event.ListSelectionEvent
 */
public class CheckList extends JComponent
                       implements ComponentListener,
                                  ListSelectionListener
{
  //
  // Ivars
  //
  private JList               listControl;    // Just what it says
  /**
   * Also installed as a mouse listener on the list, so it sees presses before JList's own
   * selection calls arrive.
   */
  private CheckListSelectionModel selModel;

  private Icon                selectedIcon,   // The icon for selected entries
                              deselectedIcon; // The icon for unselected entries

  /**
   * Created lazily by the first addListSelectionListener; stays null until then, which is how
   * valueChanged knows nobody is listening.
   */
  private Vector              listeners;      // A Vector of javax.swing.event.ListSelectionListener's
  /**
   * Only checked in valueChanged, so the list's own listeners still fire while this is true.
   */
  private boolean             noEvents = false;      // Suppress events when true

  //
  // Constructors
  //

  /** Creates a new <code>CheckList</code> control */
  public CheckList()
  {
    super();
    listControl = new JList();
    common();
  }

  /**
   * Creates and initializes a new <code>CheckList</code> control
   * with the provided data model.
   * @param dataModel the model for the list
   */
  public CheckList(ListModel dataModel)
  {
    super();
    listControl = new JList(dataModel);
    common();
  }

  /**
   * Creates and initializes a new <code>CheckList</code> control
   * with the provided list data.
   * @param listData
   */
  public CheckList(Object[] listData)
  {
    super();
    listControl = new JList(listData);
    common();
  }

  /**
   * Creates and initializes a new <code>CheckList</code> control
   * with the provided list data.
   * @param listData
   */
  public CheckList(Vector listData)
  {
    super();
    listControl = new JList(listData);
    common();
  }

  private void common()
  {
    addComponentListener(this);

    selectedIcon    = new CheckMarkIcon(Color.red, true);
    // The default deselected icon is blank but sized like the check mark, so checked and unchecked
    // rows keep their text aligned.
    deselectedIcon  = new DefaultDeselectedIcon(selectedIcon.getIconWidth(), selectedIcon.getIconHeight());

    CheckListCellRenderer cellRenderer = new CheckListCellRenderer(this);
    listControl.setCellRenderer(cellRenderer);

    // One instance serves as both selection model and mouse listener, so the mouseDown flag it
    // keeps is set by the same clicks it then filters.
    selModel = new CheckListSelectionModel(this);
    listControl.addMouseListener(selModel);
    // Replacing the model must come after the renderer is set; the renderer reads selection
    // through the JList, which now asks this model.
    listControl.setSelectionModel(selModel);

    JScrollPane scrollPane = new JScrollPane(listControl);
    setLayout(new BorderLayout());
    add(scrollPane, BorderLayout.CENTER);
  }

  /**
   * Set whether this controls component is enabled or disabled.  If disabled,
   * this control will not display any selection changes
   */
  public void setEnabled(boolean state)
  {
    // only effect change if changing states
    //
    if (isEnabled() == state) return;

    listControl.setEnabled(state);    // Propagate to listbox component
    super.setEnabled(state);          // Also set state of this control
  }

  /**
   * We define the preferred size to be a few pixels
   * wider than it would be otherwise
   */
  public Dimension getPreferredSize()
  {
    Dimension d = super.getPreferredSize();
    // Example: a preferred width of 120 becomes 130; the height is unchanged.
    return new Dimension(d.width+10, d.height);
  }

  /**
   * Set whether the internal listbox is opaque
   * @param isOpaque true if listbox is opaque, false if not
   */
  public void setOpaque(boolean isOpaque)
  {
    // Only the inner list changes; this component itself keeps its default opacity.
    listControl.setOpaque(isOpaque);
  }

  /**
   * Return whether the internal listbox is opaque
   * @return true if listbox is opaque, false if not
   */
  public boolean isOpaque()
  {
    return listControl.isOpaque();
  }

  /**
   * Get the icon used to denote selected elements
   */
  public Icon getSelectedIcon()
  {
    return selectedIcon;
  }

  /**
   * Set the icon used to denote selected elements.
   * If the deselected icon is an instance of
   * <code>CheckList.DefaultDeselectedIcon</code>, it is replaced
   * by one providing the same size as <code>selectedIcon</code>.
   */
  public void setSelectedIcon(Icon selectedIcon)
  {
    this.selectedIcon = selectedIcon;
    if(deselectedIcon instanceof DefaultDeselectedIcon) {
      // A user-supplied deselected icon is left alone; only the default blank one is resized to
      // match the new check mark.
      this.deselectedIcon = new DefaultDeselectedIcon(this.selectedIcon.getIconWidth(), this.selectedIcon.getIconHeight());
    }
  }

  /**
   * Get the icon used to denote unselected elements
   */
  public Icon getDeselectedIcon()
  {
    return deselectedIcon;
  }

  /**
   * Set the icon used to denote deselected elements. May be null!
   *
   * @see #setSelectedIcon
   */
  public void setDeselectedIcon(Icon deselectedIcon)
  {
    // A null here makes unchecked rows render with no icon, so their text shifts left by the check
    // mark width.
    this.deselectedIcon = deselectedIcon;
  }

  /**
   * Return whether the specified index is selected
   */
  public boolean isSelected(int index)
  {
    return listControl.isSelectedIndex(index);
  }

  /**
   * Select or deselect the specified index
   */
  public void setSelected(int index, boolean isSelected)
  {
    // Goes through the list, and so through CheckListSelectionModel; adding never toggles because
    // addSelectionInterval is not overridden.
    if( isSelected )
      listControl.addSelectionInterval(index, index);
    else
      listControl.removeSelectionInterval(index, index);
  }

  /**
   * Clear the selected list of indices in the selection model
   */
  public void clearSelection()
  {
    listControl.clearSelection();
  }

  /**
   * Set the list data
   *
   * @see javax.swing.JList#setListData
   */
  public void setListData(Object[] data)
  {
    listControl.setListData(data);
    listControl.revalidate();
  }

  /**
   * Set the list of selected indices
   *
   * @see javax.swing.JList#setSelectedIndices
   */
  public void setSelectedIndices(int[] indices)
  {
    listControl.setSelectedIndices(indices);
    listControl.revalidate();
  }

  /**
   * Allows for setting selected indicies using a list of values.  The
   * current selection is cleared first.  It is the responsibility of the
   * caller to have called setListData first.
   */
  public void setSelectedValues(Vector v)
  {
    // Clearing first means values absent from the model leave their rows unchecked rather than
    // keeping an old state.
    listControl.clearSelection();

    ListModel model = listControl.getModel();
    int numItems = model.getSize();

    Object thisItem;

    // Every matching row is checked, so duplicate entries in the model are all selected. A null v
    // throws, and a null element throws on equals.
    for (int i=0; i<v.size(); i++)
    {
      thisItem = v.elementAt(i);

      for (int j=0; j<numItems; j++)
        if (thisItem.equals(model.getElementAt(j)))
          setSelected(j, true);
    }
  }

  /**
   * Allows for setting selected indicies using an array of values.  The
   * current selection is cleared first.  It is the responsibility of the
   * caller to have called setListData first.
   */
  public void setSelectedValues(Object [] oArray)
  {
    listControl.clearSelection();

    ListModel model = listControl.getModel();
    int numItems = model.getSize();

    Object thisItem;

    // Unlike the Vector form, a null array just leaves the selection cleared; a null element still
    // throws.
    if (oArray != null)
    {
      for (int i=0; i<oArray.length; i++)
      {
        thisItem = oArray[i];

        for (int j=0; j<numItems; j++)
          if (thisItem.equals(model.getElementAt(j)))
            setSelected(j, true);
      }
    }
  }

  /**
   * Return an array containing the selected values
   *
   * @see javax.swing.JList#getSelectedValues
   */
  public Object[] getSelectedValues()
  {
    return listControl.getSelectedValues();
  }

  /**
   * Return an array containing the selection indices
   *
   * @see javax.swing.JList#getSelectedIndices
   */
  public int[] getSelectedIndices()
  {
    return listControl.getSelectedIndices();
  }

  /**
   * Return the number of visible rows in this control
   *
   * @see javax.swing.JList#getVisibleRowCount()
   */
  public int getVisibleRowCount()
  {
    return listControl.getVisibleRowCount();
  }

  /**
   * <p>Return the first visible index</p>
   *
   * @see javax.swing.JList#getFirstVisibleIndex()
   */
  public int getFirstVisibleIndex()
  {
    return listControl.getFirstVisibleIndex();
  }

  /**
   * <p>Return the last visible index</p>
   *
   * @see javax.swing.JList#getLastVisibleIndex()
   */
  public int getLastVisibleIndex()
  {
    return listControl.getLastVisibleIndex();
  }

  /**
   * Set the number of visible rows
   *
   * @see javax.swing.JList#setVisibleRowCount(int)
   */
  public void setVisibleRowCount(int count)
  {
    listControl.setVisibleRowCount(count);
  }

  /**
   * <p>Ensure that the passed index is in view
   *
   * @see javax.swing.JList#ensureIndexIsVisible(int)
   */
  public void ensureIndexIsVisible(int newIndex)
  {
    listControl.ensureIndexIsVisible(newIndex);
  }

  /**
   * Set whether or not this CheckList object should
   * suppress firing selection events to its listeners.
   */
  public void setNoEvents(boolean b)
  {
    noEvents = b;
  }

  /**
   * Add the specified listener to the list of
   * ListSelectionListeners.
   *
   * @see javax.swing.JList#addListSelectionListener
   */
  public void addListSelectionListener(ListSelectionListener lsl)
  {
    if (listeners == null)
    {
      listeners = new Vector(2, 2);
      // This control subscribes to the list only once, on the first listener, and is never removed
      // even when the Vector empties.
      listControl.addListSelectionListener(this);
    }

    listeners.addElement(lsl);
  }

  /**
   * Remove the specified listener from the list of
   * ListSelectionListeners.
   *
   * @see javax.swing.JList#removeListSelectionListener
   */
  public void removeListSelectionListener(ListSelectionListener lsl)
  {
    if (listeners == null) return;
    // Removes the first equal entry only, so a listener added twice stays registered once.
    listeners.removeElement(lsl);
  }

  // javax.swing.ListSelectionListener methods
  /**
   * This method is called when the state of the selection model
   * in the listbox is modified.  If notification is not turned
   * off, it is translated into a javax.swing.event.ListSelectionEvent
   * where the event source is this object.
   *
   * @see javax.swing.ListSelectionListener
   * @see javax.swing.event.ListSelectionEvent
   * @see javax.swing.ListSelectionModel
   */
  public void valueChanged(ListSelectionEvent lse)
  {
    // Event adjusting indicating multiple changes, don't do any change it yet
    //
    if (lse.getValueIsAdjusting())
      return;

    // no events flag or there are no listeners
    //
    if (noEvents == true || listeners == null)
      return;

    // Make sure we are firing the event thrown by listBox
    //
    if (lse.getSource() != listControl)
      return;

    // Re-fire the change with this control as the source
    //
    ListSelectionEvent notification = new ListSelectionEvent(this,
      lse.getFirstIndex(),
      lse.getLastIndex(),
      false);

    // Send off the event to each listener
    //
    for (int i = 0; i < listeners.size(); i++)
      ((ListSelectionListener)listeners.elementAt(i)).valueChanged(notification);
  }

  // javax.swing.event.ComponentListener methods
  /**
   * Revalidate the internal JList when this control is resized.
   *
   * @see javax.swing.event.ComponentListener
   * @see javax.swing.event.ComponentListener#componentResized
   */
  public void componentResized(ComponentEvent e)
  {
    // Re-lays out the list after a resize so row widths follow the new size.
    listControl.revalidate();
  }

  public void componentShown(ComponentEvent e)  { }
  public void componentHidden(ComponentEvent e) { }
  public void componentMoved(ComponentEvent e)  { }

  //
  // Class CheckListSelectionModel
  //

  /**
   * <P>A <code>CheckListSelectionModel</code> is a
   * <code>javax.swing.DefaultListSelectionModel</code>
   * and a <code>javax.swing.event.MouseListener</code>
   * for checklists.
   *
   * @see javax.swing.event.ListSelectionEvent
   * @see javax.swing.event.MouseListener
   */
  private static class CheckListSelectionModel extends DefaultListSelectionModel
                                               implements MouseListener
  {
    /**
     * True between press and release or exit; while set, setSelectionInterval ignores the JList's
     * press and drag selection calls.
     */
    private       boolean     mouseDown;      // is a mouse button down?
    /**
     * Never read or changed after construction.
     */
    private       boolean     wasAdjusting;
    private final CheckList   checkList;

    /**
     * Creates the CheckListSelectionModel
     */
    public CheckListSelectionModel(CheckList checkList)
    {
      super();

      this.checkList   = checkList;
      mouseDown        = false;
      wasAdjusting     = false;
    }

    /**
     * <p>Set the selection to the provided row.  Under JList, this removes
     * any current selection and then selects the specified row.
     * <p>
     * For CheckList we will toggle the current selection,
     * and will do nothing if a mouse button is down
     */
    public void setSelectionInterval(int index0, int index1)
    {
      // JList's mouse handling sets the selection on press and drag; ignoring those calls leaves
      // toggling to the non-mouse path.
      if (mouseDown)  return;

      // toggle this item's selection
      if( index0 == index1 && isSelectedIndex(index0)) {
        removeSelectionInterval(index0, index0);
        return;
      }

      // Adds rather than replaces, so existing checks survive; ranges are never toggled off, only
      // added.
      super.addSelectionInterval(index0, index1);
    }

    /**
     * Overridden to do nothing
     */
    public void setAnchorSelectionIndex(int index)
    {
    }

    /**
     * Overridden to do nothing
     */
    public void setLeadSelectionIndex(int index)
    {
    }

    // javax.swing.event.MouseListener methods
    /**
     * When the mouse button is pressed, we are down, which will
     * make the selected index not change if the user drags the
     * mouse inside the control.
     *
     * @see javax.swing.event.MouseListener
     * @see javax.swing.event.MouseListener#mousePressed
     */
    public void mousePressed(MouseEvent e) { mouseDown = true; }

    /**
     * <p>When the mouse button is released, we are no
     * longer down, and we can go ahead and set the selected
     * index
     *
     * @see javax.swing.event.MouseListener
     * @see javax.swing.event.MouseListener#mouseReleased
     */
    public void mouseReleased(MouseEvent e)
    {
      mouseDown = false;
    }

    public void mouseClicked(MouseEvent e)   { }
    public void mouseEntered(MouseEvent e)   { }
    /**
     * Leaving the list also resets the flag, because a release outside may never reach this
     * listener.
     */
    public void mouseExited(MouseEvent e)    { mouseDown = false; }
    public void mouseMoved(MouseEvent e)     { }
  }

  /**
   * <P><code>DefaultDeselectedIcon</code> implements
   * a rendering of the <code>Icon</code> interface which is an
   * empty <code>Icon</code>, but with a specified width and height.
   *
   * @see javax.swing.Icon
   */
  public class DefaultDeselectedIcon implements Icon {

    /**
     * Fixed at construction; setSelectedIcon builds a new instance instead of resizing this one.
     */
    private int width, height;

    /** Creates a new <code>DefaultDeselectedIcon</code>
     *  with the given width and height
     */
    public DefaultDeselectedIcon(int width, int height)
    {
      this.width = width;
      this.height = height;
    }

    /** Get the icon width */
    public int getIconWidth()
    {
      return width;
    }

    /** Get the icon height */
    public int getIconHeight()
    {
      return height;
    }

    /** Paint the icon (an empty shape) */
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
    }
  }

  //
  // Class CheckListCellRenderer
  //

  /**
   * <code>CheckListCellRenderer</code>
   */
  protected static class CheckListCellRenderer extends JLabel
                                     implements ListCellRenderer
  {
    private final CheckList checkList;

    /** Create a new <code>CheckListCellRenderer</code> */
    public CheckListCellRenderer(CheckList checkList)
    {
      super();

      this.checkList = checkList;
    }

    /** Return the selected or deselected renderer for this object */
    public Component getListCellRendererComponent(
                     JList list,
                     Object value,
                     int index,
                     boolean isSelected,
                     boolean cellHasFocus)
    {
      if (isSelected)
      {
        // Reads the owner's fields at render time, so icon changes show on the next repaint
        // without replacing the renderer.
        setIcon(checkList.selectedIcon);
      }
      else
      {
        setIcon(checkList.deselectedIcon);
      }
      // A null list element throws here.
      setText(value.toString());
      return this;
    }
  }// end class CheckListCellRenderer
}
