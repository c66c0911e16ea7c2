/*
 * Shows transient notification windows that slide up at the right edge near the bottom of the
 * screen, stay for a timeout while a side meter drains, then slide down and close. One lazily
 * created instance holds a parent frame, the screen bounds, and a map from each open window to its
 * meter. Each open call builds a window and starts its own Animate thread. That thread reads the
 * map to stack its window above the others already shown, and removes its own entry when finished.
 */
package com.tridium.workbench.util;

import com.tridium.ui.UiEnv;

import java.util.HashMap;
import java.util.Iterator;

import javax.baja.gx.BColor;
import javax.baja.gx.BInsets;
import javax.baja.gx.IRectGeom;
import javax.baja.ui.BBorder;
import javax.baja.ui.BFrame;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWindow;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.workbench.util.BNotifyPane;

public class NotifyManager {

    public static NotifyManager get()
    {
        if (instance == null)
            instance = new NotifyManager();

        return instance;
    }

    NotifyManager() {
        frame = new BFrame();
        screen = UiEnv.get().getScreenBounds(null);
    }

    public void open(BNotifyPane notifyPane, int timeout) {
        // make a new window
        BWindow win = makeWindow(notifyPane, timeout);
        // The timeout serves both as the meter's full length and as the display time in
        // milliseconds.
        Animate anim = new Animate(this, win, timeout);
        anim.start();
    }

    public void close(BNotifyPane notifyPane) {

    }

    private BWindow makeWindow( BNotifyPane notifyPane, double timeout) {
        BTimeoutMeter meter = new BTimeoutMeter(timeout);
        BEdgePane ep = new BEdgePane();
        ep.setCenter(new BBorderPane(notifyPane));
        ep.setRight(meter);

        BBorderPane bp = new BBorderPane(ep);
        bp.setBorder(BBorder.make("1px solid black"));
        bp.setFill(BColor.make(0xEEEEEE).toBrush());
        bp.setPadding(BInsets.make(0,0,0,0));

        BWindow win = new BWindow(frame, bp);
        // The window is registered before its thread starts, so animations started afterwards
        // include it when stacking and its own thread can find the meter.
        hash.put(win, meter);
        return win;
    }

    private static NotifyManager instance;
    private static final int DEFAULT_TIMEOUT = 4000;

    private BFrame frame;
    private IRectGeom screen;
    private HashMap hash = new HashMap();

    static class Animate extends Thread {

        public Animate(NotifyManager nm, BWindow win, int timeout) {
            super("Ui:NotifyAnimation");
            owner = nm;
            window = win;
            this.timeout = timeout;
        }

        public void run() {
            BWidget content = window.getContent();
            content.computePreferredSize();
            double w = content.getPreferredWidth();
            double h = content.getPreferredHeight();

            // nx keeps the window's right edge flush with the screen; ny is the top edge it
            // finally rests at.
            double nx = owner.screen.width()-w;
            double ny = owner.screen.height()-h;

            // figure out current position based on # of windows open
            double y = owner.screen.height();
            // Every other open window moves both the start and the target up by its preferred
            // height minus 1, so borders overlap by one pixel. For example, screen height 1000, h
            // 80 and one other window of height 100 give a start of 901 and a target of 1000-80-99
            // = 821.
            for (Iterator i = owner.hash.keySet().iterator(); i.hasNext(); ) {
                BWindow win = (BWindow)i.next();
                if (win != window) {
                    ny -= (win.getContent().getPreferredHeight()-1);
                    y  -= (win.getContent().getPreferredHeight()-1);
                }
            }

            // set for offscreen
            window.setScreenBounds(nx,y, w,h);
            window.open();

            // scroll it up slowly
            while (y > ny) {
                try { Thread.sleep(rate); } catch(Exception e) {}
                // Moves up delta pixels every rate milliseconds and is clamped at the target; 80
                // pixels at 5 per 50 ms take about 0.8 seconds.
                y -= delta;
                if (y < ny) y = ny;
                window.setScreenBounds(nx,y, w,h);
            }

            BTimeoutMeter meter = (BTimeoutMeter)owner.hash.get(window);
            int current = 0;
            while (current < timeout) {
                // Elapsed time advances in 100 ms steps and the meter gets the remaining time, so
                // with a timeout of 4000 the bar shrinks by 1/40 each step.
                try { Thread.sleep(100); current +=100; } catch(Exception e) {}

                meter.setCurrent(timeout-current);
                meter.repaint();
            }

            // scroll it down offscreen
            while (y < owner.screen.height()) {
                try { Thread.sleep(rate); } catch(Exception e) {}
                // Slides down with no clamp until the top edge reaches the screen height; the
                // window is closed right after.
                y += delta;
                window.setScreenBounds(nx,y,w,h);
            }

            window.close();
            // Removing the entry lets windows opened later stack lower again.
            owner.hash.remove(window);
        }

        private BWindow window;
        private int timeout;
        private final NotifyManager owner;
    }

    private static final int rate = 50;
    private static final int delta = 5;

}
