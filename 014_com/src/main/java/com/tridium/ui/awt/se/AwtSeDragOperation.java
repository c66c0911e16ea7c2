/*
 * Runs a drag gesture inside the application's own shells. It is created by
 * AwtSeShellManager.startDragOperation and held in the static AwtShellManager.dragOperation. Mouse
 * events from any shell manager go to process: enter and exit switch curManager, drags are
 * translated from the originating manager into the current one, and release clears the static slot
 * and drops. Each position update repaints the old and new drag image area, finds the transfer
 * widget under the mouse, fires dragEnter, dragExit and dragOver, and picks a drop or no-drop
 * cursor. One TransferContext is shared and rewritten by dragContext on every callback.
 */
package com.tridium.ui.awt.se;

import com.tridium.ui.awt.AwtShellManager;
import com.tridium.ui.awt.DragOperation;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BSeparator;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.UndoManager;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;
import javax.baja.ui.util.UiLexicon;

public class AwtSeDragOperation
  extends DragOperation
{

  public AwtSeDragOperation(
    AwtShellManager dragManager,
    BTransferWidget source,
    BMouseEvent gesture,
    TransferContext context,
    DragRenderer dragRenderer)
  {
    this.dragManager = dragManager;
    this.curManager = dragManager;

    // The start position is the mouse manager's last position, and lastx equals mx, so the first
    // repaint covers only the rectangle at that point.
    this.mx = this.lastx = dragManager.mouseManager.lastX();
    this.my = this.lasty = dragManager.mouseManager.lastY();

    this.source = source;
    this.gestureEvent = gesture;
    this.context = context;
    this.dragRenderer = dragRenderer;
    // 16 is the value the popup uses for copy (bit 0x10), so every dragOver and dragEnter query
    // offers copy only.
    this.actions = 16;
    // Runs the first hit test at once, so the cursor and the dragOver target are set before any
    // mouse event arrives.
    updateMouse(mx, my, false);
  }

////////////////////////////////////////////////////////////////
// Painting
////////////////////////////////////////////////////////////////

  public void paintDragEffect(AwtShellManager manager, Graphics g)
  {
    // if this in not the currently active manager, then skip it
    if (manager != curManager) return;

    // push and pop bracket the translate and clip in a finally block, so they do not leak into
    // later painting even if the renderer throws.
    g.push();
    try
    {
      // translate drag geom to mouse position
      RectGeom r = dragRenderer.getDragEffectRectGeom();
      // The renderer's rectangle is relative to the mouse, so translating by mx, my places it
      // under the pointer and the clip keeps painting inside it.
      g.translate(mx, my);
      g.clip(r.x, r.y, r.width, r.height);
      dragRenderer.paintDragEffect(g);
    }
    finally
    {
      g.pop();
    }
  }

////////////////////////////////////////////////////////////////
// Event Processing
////////////////////////////////////////////////////////////////

  public void process(AwtShellManager manager, MouseEvent ev)
  {
    int id    = ev.getID();
    int realX = ev.getX();
    int realY = ev.getY();

    if (id == MouseEvent.MOUSE_ENTERED)
    {
      // Events arriving with the enter come from the manager just entered, so its coordinates are
      // used directly without translation.
      curManager = manager;
      updateMouse(realX, realY, false);
    }
    else if (id == MouseEvent.MOUSE_EXITED)
    {
      // Leaving a manager ends the target's drag-over state, repaints to erase the drag image and
      // restores the default cursor. Until the next enter, curManager is null, so drags and
      // releases do nothing.
      fireDragEnterExit(null);
      exitManager = curManager;
      curManager = null;
      exitManager.repaint();
      exitManager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
    else if (id == MouseEvent.MOUSE_DRAGGED)
    {
      if (curManager != null)
      {
        // translateDragToCur treats the event coordinates as relative to dragManager, which is
        // where the drag began.
        Point p = translateDragToCur(realX, realY);
        updateMouse(p.x, p.y, false);
      }
    }
    else if (id == MouseEvent.MOUSE_RELEASED)
    {
      // The static slot is cleared before the drop runs. A release while the mouse is outside
      // every manager ends the drag without a drop.
      AwtShellManager.dragOperation = null;
      if (curManager != null)
      {
        Point p = translateDragToCur(realX, realY);
        updateMouse(p.x, p.y, false);
        curManager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        drop(ev);
      }
    }
  }

  public void pulse()
  {
    // Repeats the update at the same position with the pulse flag set, so the target sees
    // setPulse(true) in its context.
    updateMouse(mx, my, true);
  }

  public void process(AwtShellManager manager, KeyEvent ev)
  {
    if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) cancel();
  }

////////////////////////////////////////////////////////////////
// Update Mouse
////////////////////////////////////////////////////////////////

  private void updateMouse(int x, int y, boolean isPulse)
  {
    // The previous position is saved before it is overwritten, so repaintDirty can cover both the
    // old and the new drag image.
    this.lastx = this.mx;
    this.lasty = this.my;
    this.mx = x;
    this.my = y;
    this.pulse = isPulse;
    repaintDirty();
    checkDropZone();
  }

  private void repaintDirty()
  {
    AwtShellManager curManager = this.curManager;
    if (curManager == null) return;

    RectGeom r = dragRenderer.getDragEffectRectGeom();
    RectGeom last = new RectGeom(r);
    RectGeom cur = new RectGeom(r);
    last.translate(lastx, lasty);
    cur.translate(mx, my);
    // Repaints the union of both drag rectangles. For example, a rectangle of (0,0,20,10) at last
    // (5,5) and now (8,6) gives (5,5,20,10) and (8,6,20,10), whose union is (5,5,23,11). Negative
    // x or y is clamped to 0 without shrinking the width.
    r = RectGeom.bounds(last, cur, null);
    if (r.x < 0) r.x = 0;
    if (r.y < 0) r.y = 0;

    int x = (int)r.x;
    int y = (int)r.y;
    int w = (int)r.width;
    int h = (int)r.height;
    curManager.repaint(x, y, w, h);
  }

  private void checkDropZone()
  {
    AwtShellManager curManager = this.curManager;
    if (curManager == null) return;

    // The no-drop cursor stays unless a transfer widget is under the mouse and its dragOver
    // returns nonzero actions. An exception also leaves the no-drop cursor, though the enter and
    // exit events have already fired.
    Cursor cursor = DragSource.DefaultCopyNoDrop;
    try
    {
      BTransferWidget over = null;
      BWidget widget = curManager.widgetAt(new javax.baja.gx.Point(mx, my), true);
      if (widget instanceof BTransferWidget)
      {
        over = (BTransferWidget)widget;
      }

      fireDragEnterExit(over);

      if (over != null)
      {
        overActions = over.dragOver(dragContext(over, actions));
        if (overActions != 0)
        {
          cursor = DragSource.DefaultCopyDrop;
        }
      }
    }
    catch (Exception e)
    {
      // if we get an exception from dragOver, then don't allow drop
      e.printStackTrace();
    }
    curManager.setCursor(cursor);
  }

  private void fireDragEnterExit(BTransferWidget over)
  {
    // Callbacks fire only when the target changes, and dragOver is updated first. Each callback
    // has its own try, so a failing dragExit still lets the new widget get dragEnter.
    if (dragOver != over)
    {
      BTransferWidget oldOver = dragOver;
      dragOver = over;

      try
      {
        if (oldOver != null) oldOver.dragExit(dragContext(oldOver, actions));
      }
      catch (Throwable t) { t.printStackTrace(); }

      try
      {
        if (over != null) over.dragEnter(dragContext(over, actions));
      }
      catch (Throwable t) { t.printStackTrace(); }
    }
  }

////////////////////////////////////////////////////////////////
// Gesture Utils
////////////////////////////////////////////////////////////////

  public void cancel()
  {
    // Clears the static slot, ends any drag-over target, then repaints to erase the drag image and
    // restores the default cursor.
    AwtShellManager.dragOperation = null;
    fireDragEnterExit(null);
    if (curManager != null)
    {
      curManager.repaint();
      curManager.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }

  private void drop(MouseEvent ev)
  {
    // keep the mouse capture held after the drop
    dragManager.mouseManager.holdRelease = true;

    // A release over no transfer widget drops nothing, and a target whose last dragOver returned 0
    // gets a dragExit with action 0 instead of a drop.
    if (dragOver == null)
    {
      return;
    }

    if (overActions == 0)
    {
      dragOver.dragExit(dragContext(dragOver, 0));
      return;
    }

    // With button 3 held the user chooses copy or move from a popup; otherwise the drop is a copy
    // (16).
    if ((ev.getModifiers() & MouseEvent.BUTTON3_MASK) != 0)
      popupForAction();
    else
      fireDrop(dragOver, dragContext(dragOver, 16));
  }

  private void popupForAction()
  {
    UiLexicon lex = UiLexicon.bajaui();
    Command copy = new PopupCommand(dragOver, lex.getText("commands.copy.label"), 16);
    Command move = new PopupCommand(dragOver, lex.getText("commands.move.label"), 32);
    Command cancel = new PopupCommand(dragOver, lex.getText("action.cancel"), -1);

    // Menu values are 16 for copy, 32 for move and -1 for cancel. Each action is disabled unless
    // its bit is in overActions: 0x30 enables both, while 0x10 disables move. The menu opens at
    // the mouse, converted to dragOver's coordinates.
    if ((overActions & 0x10) == 0) copy.setEnabled(false);
    if ((overActions & 0x20) == 0) move.setEnabled(false);

    BMenu menu = new BMenu();
    menu.add("copy", copy);
    menu.add("move", move);
    menu.add("sep", new BSeparator());
    menu.add("cancel", cancel);
    javax.baja.gx.Point p = new javax.baja.gx.Point(mx, my);
    curManager.shellToWidget(dragOver, p);
    menu.open(dragOver, p.x, p.y);
  }

  public void fireDrop(BTransferWidget target, int action)
  {
    fireDrop(target, dragContext(target, action));
  }

  void fireDrop(BTransferWidget target, TransferContext cx)
  {
    // enterBusy is paired with exitBusy in finally, so the busy state ends even when drop throws.
    // Any failure is shown in an error dialog rather than propagated.
    curManager.enterBusy(null);

    try
    {
      CommandArtifact a = target.drop(cx);
      // A non-null artifact goes to the target's undo manager only if the target has one.
      if (a != null)
      {
        UndoManager undos = target.getUndoManager();
        if (undos != null)
          undos.addArtifact(a);
      }
    }
    catch(Throwable t)
    {
      t.printStackTrace();
      BDialog.error(target, UiLexicon.bajaui().getText("dialog.error"),
            UiLexicon.bajaui().getText("drop.error"),
            t);
    }
    finally
    {
      curManager.exitBusy(null);
      curManager.repaint();
    }
  }

  private TransferContext dragContext(BTransferWidget dragOver, int action)
  {
    // The same shared context is mutated and returned on every call, so the action, position and
    // pulse flag reflect only the latest callback. The position is converted from shell
    // coordinates into the target widget's coordinates.
    javax.baja.gx.Point p = new javax.baja.gx.Point(mx, my);
    curManager.shellToWidget(dragOver, p);
    context.setAction(action);
    context.setPosition(p.x, p.y);
    context.setPulse(pulse);
    return context;
  }

  private Point translateDragToCur(int dragX, int dragY)
  {
    Point p = new Point(dragX, dragY);
    Point a = dragManager.getLocationOnScreen();
    Point b = curManager.getLocationOnScreen();
    // Converts via screen coordinates. With dragManager at screen (100,50) and curManager at
    // (400,50), an event at (350,20) becomes (450,70) on screen and (50,20) in curManager.
    p.translate(a.x, a.y);
    p.translate(-b.x, -b.y);
    return p;
  }

  BTransferWidget source;
  BMouseEvent gestureEvent;
  TransferContext context;
  DragRenderer dragRenderer;
  int actions;

  AwtShellManager dragManager;     // who originated the drag
  AwtShellManager curManager;      // who is currently active
  AwtShellManager exitManager;     // manager the mouse last exited
  int mx, my;                      // current mouse position of drag
  int lastx, lasty;                // last mouse position where repaint was
  boolean pulse;                   // dragging due to key pulse
  BTransferWidget dragOver;        // widget we are over
  int overActions;                 // actions the widget we are over accepts

}
