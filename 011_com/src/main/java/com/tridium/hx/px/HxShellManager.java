/*
 * Implements the shell manager contract for widgets rendered outside a desktop window, so most
 * calls do nothing and focus, peer and screen queries report no value. Only relayout and region
 * repaint requests have an effect, each recording the widget as modified on its enclosing shell.
 */
package com.tridium.hx.px;

import com.tridium.ui.ShellManager;
import com.tridium.ui.ShellPeer;

import javax.baja.gx.Point;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.transfer.BTransferWidget;
import javax.baja.ui.transfer.DragRenderer;
import javax.baja.ui.transfer.TransferContext;

public class HxShellManager
        implements ShellManager
{
    public void activate()
    {
    }

    public void checkMouseOver()
    {
    }

    public void deactivate()
    {
    }

    /**
     * Reports the relayout request as accepted without queuing anything.
     */
    public boolean enqueueRelayout( BWidget widget )
    {
        return true;
    }

    public void enterBusy( BWidget widget )
    {
    }

    public void exitBusy( BWidget widget )
    {
    }

    public BWidget getCurrentFocus()
    {
        return null;
    }

    public BWidget getShell()
    {
        return shell;
    }

    public ShellPeer getShellPeer()
    {
        return null;
    }

    public boolean hasFocus( BWidget widget )
    {
        return false;
    }

    public boolean isDesignTime()
    {
        return false;
    }

    /**
     * The widget's shell must be a BHxWidgetShell, or the cast throws ClassCastException; the flag
     * is ignored.
     */
    public void relayout( BWidget widget, boolean flag )
    {
        ((BHxWidgetShell)widget.getShell()).setModified(widget);
    }

    public void repaint()
    {
    }

    /**
     * The region bounds are ignored, so the whole widget is marked modified, the same as in
     * relayout.
     */
    public void repaint( BWidget widget, int x, int y, int width, int height )
    {
        ((BHxWidgetShell)widget.getShell()).setModified(widget);
    }

    public void requestFocus( BWidget widget )
    {
    }

    public void resetHover( BWidget widget )
    {
    }

    public void startDragOperation( BTransferWidget widget, BMouseEvent event, TransferContext context, DragRenderer renderer )
    {

    }

    public Point translateToScreen( BWidget widget, Point point )
    {
        return null;
    }

    public void updateMouseCursor()
    {
    }

    public HxShellManager( BWidget widget )
    {
        this.shell = widget;
    }

    /**
     * Widget passed at construction, returned unchanged by getShell.
     */
    private BWidget shell;
}
