/*
 * Standard edition shell manager that enables focus, key, mouse, motion, wheel and input method
 * events on itself. It registers as the AWT drop target for files dragged in from outside, and
 * creates AwtSeDragOperation for drags started by its widgets. Wheel events go to the widget under
 * the mouse and bubble up through parents until consumed. Input method requests and events go to
 * InputMethodManager.
 */
package com.tridium.ui.awt.se;

import com.tridium.ui.NiagaraWbShell;
import com.tridium.ui.ShellPeer;
import com.tridium.ui.awt.AwtShellManager;

import java.awt.AWTEvent;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.im.InputMethodRequests;
import java.io.File;
import java.util.List;

import javax.baja.file.BFileSystem;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public class AwtSeShellManager
  extends AwtShellManager
  implements DropTargetListener
{
  private DropTarget dropTarget;

  public AwtSeShellManager(BWidget widget, ShellPeer shellPeer)
  {
    super(widget, shellPeer);

    this.setFocusable(true);
    // With traversal keys disabled, Tab and Shift-Tab arrive as key events instead of being
    // consumed by AWT focus traversal.
    this.setFocusTraversalKeysEnabled(false);

    enableInputMethods(true);
    enableEvents(
          AWTEvent.FOCUS_EVENT_MASK |
          AWTEvent.KEY_EVENT_MASK |
          AWTEvent.MOUSE_EVENT_MASK |
          AWTEvent.MOUSE_MOTION_EVENT_MASK |
          AWTEvent.INPUT_METHOD_EVENT_MASK |
          AWTEvent.MOUSE_WHEEL_EVENT_MASK);

    // The drop target lists copy or move as allowed actions, but dragEnter and drop accept only
    // copy.
    dropTarget = new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

    // For InputMethod support
    methodManager = new InputMethodManager(this);
  }

  public final InputMethodManager methodManager;

////////////////////////////////////////////////////////////////
// Mouse Wheel
////////////////////////////////////////////////////////////////

  @Override
  public void processMouseWheelEvent(MouseWheelEvent ev)
  {
    // Widgets see the wheel event before super passes it to AWT listeners.
    wheel(ev);
    super.processMouseWheelEvent(ev);
  }

  void wheel(MouseWheelEvent ev)
  {
    // find the deepest consumer in the widget tree
    BWidget consumer = mouseManager.over();
    // A wheel turn with no widget under the mouse is ignored.
    if (consumer == null) return;

    // fire at deepest consumer
    BMouseEvent out = mouseManager.fire(MouseEvent.MOUSE_WHEEL, ev, consumer);

    // bubble up to the parents until the event is consumed
    while (!out.isConsumed())
    {
      BComplex parent = consumer.getParent();
      if (!(parent instanceof BWidget)) break;
      consumer = (BWidget)parent;

      try
      {
        consumer.fireMouseEvent(out);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
    }
  }

////////////////////////////////////////////////////////////////
// Drag and Drop
////////////////////////////////////////////////////////////////

  public void startDragOperation(
    BTransferWidget source,
    BMouseEvent gesture,
    TransferContext context,
    DragRenderer renderer)
  {
    // Replaces whatever drag operation is in the shared static slot.
    dragOperation = new AwtSeDragOperation(this, source, gesture,
                                  context, renderer);
  }

  // For DropTargetListener
  public void dragEnter(DropTargetDragEvent dtde)
  {
    // Only file lists are accepted, and only as a copy.
    if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      dtde.acceptDrag(DnDConstants.ACTION_COPY);
    else
      dtde.rejectDrag();
  }

  public void dragExit(DropTargetEvent dte)
  {

  }

  public void dragOver(DropTargetDragEvent dtde)
  {
  }

  public void drop(DropTargetDropEvent dtde)
  {
    try
    {
      if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
      {
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        List data = (List)dtde.getTransferable()
          .getTransferData(DataFlavor.javaFileListFlavor);

        // Only the first file is used, and it opens through hyperlink only when the shell is a
        // NiagaraWbShell. An empty list makes get(0) throw, which is caught and printed.
        File file = (File)data.get(0);
        if (shell instanceof NiagaraWbShell)
        {
          BOrd ord = BFileSystem.INSTANCE.localFileToOrd(file);
          ((NiagaraWbShell)shell).hyperlink(ord);
        }
      }
      else
      {
        dtde.rejectDrop();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    // dropComplete(true) runs in every case, including after rejectDrop or an exception.
    dtde.dropComplete(true);
  }

  public void dropActionChanged(DropTargetDragEvent dtde)
  {
  }

  public InputMethodRequests getInputMethodRequests()
  {
    // AWT's input method framework queries methodManager for text position and composition data.
    return methodManager;
  }

  public void processInputMethodEvent(InputMethodEvent e)
  {
    // The input method manager handles the event before super dispatches it to listeners.
    methodManager.process(e);
    super.processInputMethodEvent(e);
  }
}
