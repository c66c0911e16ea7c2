package javax.baja.ui.list;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * ListController turns mouse and key input on a BList into selection
 * changes: a click selects, Ctrl+click toggles, Shift+click extends,
 * the arrow keys move, and a double click or Enter fires actionPerformed.
 */
public class ListController
  extends BList.ListSupport
{
  /**
   * A press first takes the keyboard focus, so that the arrow keys and Enter that follow reach
   * keyPressed on this list.
   */
  public void mousePressed(BMouseEvent event)
  {
    BList list = getList();
    list.requestFocus();
    checkSelection(event, list.indexAt(event.getY()));
  }

  /** Changes the selection as a press at the index (-1: none) asks. */
  protected void checkSelection(BMouseEvent event, int index)
  {
    BList list = getList();
    ListSelection sel = getSelection();
    // A press below the last item clears the selection, unless Ctrl is held, which keeps it.
    if (index < 0)
    {
      if (!event.isControlDown()) sel.deselectAll();
      return;
    }
    // Shift extends only when there is an anchor and the list allows several items; otherwise the
    // press falls through to the Ctrl or plain cases.
    if (event.isShiftDown() && sel.getAnchor() >= 0 && list.isMultipleSelection())
    {
      int anchor = sel.getAnchor();
      // Ctrl+Shift adds the range to what is already selected; Shift alone replaces the selection
      // with the range.
      if (!event.isControlDown()) sel.deselectAll();
      sel.select(anchor, index);
    }
    else if (event.isControlDown() && list.isMultipleSelection())
    {
      if (sel.isSelected(index)) sel.deselect(index);
      else sel.select(index, false);
    }
    else
      sel.select(index, true);
  }

  public void mouseReleased(BMouseEvent event)
  {
    int index = getList().indexAt(event.getY());
    // Only the release of a double click that lands on an item fires; a release on empty space is
    // ignored.
    if (event.getClickCount() == 2 && index >= 0) itemDoubleClicked(event, index);
  }

  public void mouseMoved(BMouseEvent event)
  {
    int index = getList().indexAt(event.getY());
    // itemEntered fires once per item entered, not on every move within the same item.
    if (index == overIndex) return;
    overIndex = index;
    if (index >= 0) itemEntered(event, index);
  }

  public void mouseExited(BMouseEvent event)
  {
    // Resetting to -1 lets itemEntered fire again when the mouse comes back onto the item it left.
    overIndex = -1;
  }

  /** A double click on the item: by default fires the list's actionPerformed. */
  protected void itemDoubleClicked(BMouseEvent event, int index)
  {
    getList().fireActionPerformed(null);
  }

  /** The mouse moved onto the item; nothing by default. */
  protected void itemEntered(BMouseEvent event, int index) {}

  public void keyReleased(BKeyEvent event) {}

  public void keyPressed(BKeyEvent event)
  {
    BList list = getList();
    if (event.getKeyCode() == 27) { event.consume(); list.fireCancelled(null); return; }  // escape
    int n = getModel().getItemCount();
    // With no items only Escape does anything; this also keeps n - 1 from becoming -1 below.
    if (n == 0) return;
    ListSelection sel = getSelection();
    int lead = sel.getLead();
    int next;
    switch (event.getKeyCode())
    {
      // With no lead (-1), both up and down land on item 0.
      case 38: next = Math.max(0, lead - 1); break;          // up
      case 40: next = Math.min(n - 1, lead + 1); break;      // down
      case 36: next = 0; break;                              // home
      case 35: next = n - 1; break;                          // end
      case 10: handleEnter(event); return;
      default: return;
    }
    // Only the keys handled here are consumed; any other key is passed on.
    event.consume();
    if (event.isShiftDown() && sel.getAnchor() >= 0 && list.isMultipleSelection())
    {
      int anchor = sel.getAnchor();
      // Unlike Ctrl+Shift+click, Shift with a key always replaces the selection with the range
      // from anchor to next.
      sel.deselectAll();
      sel.select(anchor, next);
    }
    else
      sel.select(next, true);
    list.scrollToIndex(next);
  }

  /** Enter fires the list's actionPerformed. */
  protected void handleEnter(BKeyEvent event)
  {
    event.consume();
    getList().fireActionPerformed(null);
  }

  private int overIndex = -1;
}
