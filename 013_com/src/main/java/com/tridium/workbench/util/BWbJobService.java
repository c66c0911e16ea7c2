package com.tridium.workbench.util;

import com.tridium.sys.service.ServiceManager;

import javax.baja.job.BIJobService;
import javax.baja.job.BJob;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbService;

/**
 * JobService is a Workbench service that manages BajaJobs
 * running on this Host.  Any client that wishes to submit
 * a job to this host can do so through this service.
 *
 */
public class BWbJobService extends BWbService implements BIJobService {

    public static final Type TYPE = Sys.loadType(BWbJobService.class);
    public Type getType() { return TYPE; }

    /// constructor
    public BWbJobService() {
        super();
    }

    /**
     * getJobs returns all the current jobs
     */
    public final BJob[] getJobs() {
        // Only children of type BJob are returned, and the BJob class is cached in jobClass after
        // the first lookup.
        return (BJob[])getChildren((jobClass == null ? (jobClass = loadClass("javax.baja.job.BJob")):jobClass));
    }

    /**
     * submit takes a job and submits it for execution
     */
    public BOrd submit(BJob job, Context cx) {
        // Each job is added under its type name plus "?", and the add call with flag 2 takes the
        // job as a child.
        String name = job.getType().getTypeName()+"?";
        add(name, job, 2);
        // The job is added before doSubmit so that it is already parented when it starts, and
        // getAbsoluteOrd can then resolve its place under this service.
        job.doSubmit(cx);

        // Housekeeping runs after every submit.
        ServiceManager.houseKeeping(this);
        return job.getAbsoluteOrd();
    }

    /**
     * getIcon returns the icon representation of this
     * service.
     */
    public BIcon getIcon() { return icon; }

    //// Icon
    private static final BIcon icon = BIcon.std("build.png");

    /// Load class
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /// static data
    static Class jobClass;
}
