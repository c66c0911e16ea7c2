/*
 * Renders a spy page of JVM management data. It shows thread counts and class-loading counts as
 * property lists, then one HTML table per memory pool with current and peak usage in kilobytes.
 * write first reads the major version from java.version and stops with a one-line message if it is
 * below 8. Each pool's table is built inside its own try block, so a pool whose query throws is
 * skipped and the rest of the page still renders. The private row helper writes one table row for
 * each MemoryUsage.
 */
package com.tridium.sys.spy.se;

import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.util.List;

import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;

/**
 * This collects all of the MemoryUsage types and displays what kind of
 * information the JMX VM can provide.
 */
public class JmxInfo extends Spy
{
    /**
     * Writes one row of the five-column pool table: the label, then init, used, committed and max
     * in KB by integer division. For example, 1536 bytes shows as 1, and an undefined value of -1
     * shows as 0.
     */
    private final void row(SpyWriter out, String type, MemoryUsage u)
    {
        out.w("<tr>");
        out.w("<td align='left' nowrap='true'>").w(type).w("</td>");

        out.w("<td align='right' nowrap='true'>").w(u.getInit() / 1024).w("</td>");
        out.w("<td align='right' nowrap='true'>").w(u.getUsed() / 1024).w("</td>");
        out.w("<td align='right' nowrap='true'>").w(u.getCommitted() / 1024).w("</td>");
        out.w("<td align='right' nowrap='true'>").w(u.getMax() / 1024).w("</td>");

        out.w("</tr>\n");
    }

    @Override
    public void write(SpyWriter out) throws Exception
    {
        // Be sure we are >= 1.8 VM
        String vm = System.getProperty("java.version", "1.5");
        // Legacy strings read one digit after "1.", so "1.8.0_292" gives 8; newer strings take the
        // leading digits, so "17.0.2" gives 17.
        int primaryVersion;
        // legacy "1.x" version strings carry the major version after "1."
        if (vm.startsWith("1."))
            primaryVersion = Integer.parseInt(String.valueOf(vm.charAt(2)));
        else
            primaryVersion = Integer.parseInt(vm.split("[^0-9]")[0]);
        if (primaryVersion < 8)
        {
            out.w("JMX Info Unavailable, VM version &lt; 1.8\n");
            return;
        }

        // show thread info
        out.startProps("JMX Thread Info");
        ThreadMXBean tMX = ManagementFactory.getThreadMXBean();
        out.prop("peak thread count", tMX.getPeakThreadCount());
        out.prop("current thread count", tMX.getThreadCount());
        out.prop("total started thread count", Long.toString(tMX.getTotalStartedThreadCount()));
        out.endProps();

        // show class loading info
        out.startProps("JMX Class Loading Info");
        ClassLoadingMXBean cMX = ManagementFactory.getClassLoadingMXBean();
        out.prop("loaded class count", cMX.getLoadedClassCount());
        out.prop("total loaded class count", Long.toString(cMX.getTotalLoadedClassCount()));
        out.prop("unloaded class count", Long.toString(cMX.getUnloadedClassCount()));
        out.endProps();

        // Display information for every memory pool
        List<MemoryPoolMXBean> l = ManagementFactory.getMemoryPoolMXBeans();
        // An exception anywhere in one pool's block, including partway through its table, is
        // swallowed and the loop moves on to the next pool.
        for (int i=0; i<l.size(); i++)
        {
            try
            {
                MemoryPoolMXBean b = l.get(i);
                MemoryUsage usage = b.getUsage();
                MemoryUsage peak = b.getPeakUsage();

                // Build and print table display
                out.startTable(true);
                // The title spans 5 columns, matching the Type, init, used, committed and max
                // header cells written below.
                out.trTitle(b.getName() + " (KB)", 5);
                out.w("<tr>");
                out.thTitle("Type");
                out.thTitle("init");
                out.thTitle("used");
                out.thTitle("committed");
                out.thTitle("max");
                out.w("</tr>");
                row(out, "current", usage);
                row(out, "peak", peak);
                out.endTable();
            }
            catch(Exception e)
            {
                // swallow and try next one
            }
        }
    }
}
