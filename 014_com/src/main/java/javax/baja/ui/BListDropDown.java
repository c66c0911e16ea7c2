package javax.baja.ui;

import com.tridium.ui.BListDropDownDisplay;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;

/**
 * A drop down which shows the selected item of a list and opens
 * the list to choose another.  Choosing an item closes the list
 * and fires listActionPerformed; any change of the selection fires
 * valueModified.  The arrow keys only move the selection in the open list.
 */
public class BListDropDown
  extends BDropDown
{

  /**
   * Fired after an item of the open list is chosen and the list has closed.
   */
  public static final Topic listActionPerformed = newTopic(0, null);
  public void fireListActionPerformed(BWidgetEvent event) { fire(listActionPerformed, event, null); }

  public static final Action listAction = newAction(Flags.HIDDEN, new BWidgetEvent(), null);
  public void listAction(BWidgetEvent e) { invoke(listAction, e, null); }

  public static final Action listSelection = newAction(Flags.HIDDEN, new BWidgetEvent(), null);
  public void listSelection(BWidgetEvent e) { invoke(listSelection, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BListDropDown.class);

  public BListDropDown()
  {
    this(new BList());
  }

  public BListDropDown(BList list)
  {
    super(new BListDropDownDisplay(), list);
    // Both the list's action and its mouse events feed listAction. doListAction drops every mouse
    // event but a release.
    linkTo(list, BList.actionPerformed, listAction);
    linkTo(list, BList.selectionModified, listSelection);
    linkTo(list, BWidget.mouseEvent, listAction);
  }

  /**
   * The drop down widget is always the list given to the constructor, so this cast holds.
   */
  public BList getList() { return (BList)getDropDownWidget(); }

  public Object getSelectedItem() { return getList().getSelectedItem(); }

  public void setSelectedItem(Object item) { getList().setSelectedItem(item); }

  public int getSelectedIndex() { return getList().getSelectedIndex(); }

  public void setSelectedIndex(int index) { getList().setSelectedIndex(index); }

  /**
   * A read only drop down shows its value but cannot be opened.
   */
  public void setReadonly(boolean readonly) { setDropDownEnabled(!readonly); }

  /**
   * An item of the open list was chosen.
   */
  public void doListAction(BWidgetEvent e)
  {
    // a click in the open list chooses the item on its release
    if (e instanceof BMouseEvent && e.getId() != BMouseEvent.MOUSE_RELEASED) return;
    // The list is closed before listeners hear of the choice, so they run with it shut.
    closeDropDown();
    repaint();
    fireListActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
  }

  /**
   * The list's selection changed.
   */
  public void doListSelection(BWidgetEvent e)
  {
    repaint();
    // Fired on every selectionModified of the list, so this also fires while the selection moves
    // in the open list.
    fireValueModified(new BWidgetEvent(BWidgetEvent.MODIFIED, this));
  }

}
