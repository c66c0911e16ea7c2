/*
 * Draws a vertical bar whose filled height shows how much of a time span is left, filling from the
 * bottom with one shared brush. The total span is set at construction, and the owner pushes the
 * remaining value through setCurrent and then asks for a repaint.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 *  BTimeoutMeter show how much time until a timeout
 *  occurs.  This uses Graphics to render.
 *
 */
public class BTimeoutMeter extends BWidget {

    public static final Type TYPE = Sys.loadType(BTimeoutMeter.class);
    public Type getType() { return TYPE; }

    private static BBrush brush = BColor.make(0x666699).toBrush();
    private double length;
    private double current;

    public BTimeoutMeter() {
        this(0.0);
    }

    public BTimeoutMeter(double length) {
        super();
        this.length = length;
        this.current = length;
    }

    public void computePreferredSize() {
        setPreferredSize(10,50);
    }

    public void paint(Graphics g) {
        double w = getWidth();
        double h = getHeight();
        // Top edge of the fill: with height 50, length 4000 and current 1000, top = 50 - 0.25*50 =
        // 37.5, so the bottom 12.5 pixels are filled.
        double top = h - ((current/length)*h);
        g.setBrush(brush);
        g.fillRect(0,top,w, h-top);
    }

    public void setCurrent(double t) {
        current = t;
    }
}
