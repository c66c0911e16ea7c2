package com.tridium.workbench.util;

import com.tridium.workbench.job.BJobMonitorPane;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.view.BWbView;

/**
 * BWbJobServiceView is a view on the BWbJobService.
 *
 */
public class BWbJobServiceView extends BWbView {

    public static final Type TYPE = Sys.loadType(BWbJobServiceView.class);
    public Type getType() { return TYPE; }

    /**
     * Constructor
     */
    public BWbJobServiceView() {
        super();
    }

    /**
     * doLoadValue loads the value of this view
     */
    protected void doLoadValue(BObject arg, Context cx) {
        // A new monitor pane is made on every load, and the loaded argument itself is not used.
        setContent(new BJobMonitorPane());
    }
}
