/*
 * Defines a drag-and-drop operation that subclasses implement. It receives mouse and key events
 * together with the AwtShellManager they came from, and it paints the drag effect through that
 * manager. It ends either through fireDrop on a transfer widget or through cancel. PopupCommand
 * ties a menu choice back to the enclosing operation.
 */
package com.tridium.ui.awt;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.TransferConst;

/**
 * Base class for a drag and drop operation.
 */
public abstract class DragOperation
  implements TransferConst
{

  public abstract void process(AwtShellManager sm, MouseEvent e);

  public abstract void process(AwtShellManager sm, KeyEvent e);

  public abstract void fireDrop(BTransferWidget target, int action);

  public abstract void cancel();

  public abstract void pulse();

  public abstract void paintDragEffect(AwtShellManager sm, Graphics g);

  public class PopupCommand
    extends Command
  {
    public PopupCommand(BWidget c, String menuPath, int action)
    {
      super(c, menuPath);
      this.target = (BTransferWidget) c;
      this.action = action;

    }

    public CommandArtifact doInvoke()
    {
      // A zero or negative action cancels the drag. Any positive action is dropped onto the widget
      // the command was built with.
      if (action <= 0)
        DragOperation.this.cancel();
      else
        DragOperation.this.fireDrop(target, action);
      return null;
    }

    public void popupCanceled()
    {
      DragOperation.this.cancel();
    }

    BTransferWidget target;
    int action;
  }

}
