/*
 * Counts networks, devices, proxy points, links, histories and schedules against capacity limits
 * kept in a global group and in per-module driver sub-groups built from license features when the
 * class loads. Public increment methods take the shared lock, update the live counters and report
 * which feature limits were exceeded. The Recount daemon walks the station slot tree every 30
 * seconds and counts into separate bucket groups using the same private increment methods. It then
 * copies the totals into the live counters under the lock. Totals, limits and recount status are
 * published to a resource report and to a spy page.
 */
package com.tridium.sys.metrics;

import com.tridium.sys.resource.ResourceReport;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import javax.baja.collection.BIList;
import javax.baja.license.Feature;
import javax.baja.naming.BOrd;
import javax.baja.security.BICredentials;
import javax.baja.security.BPassword;
import javax.baja.spy.Spy;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNotification;
import javax.baja.util.BTypeSpec;

////////////////////////////////////////////////////////////////

/**
 *    Collection of static utilities to count various Nre metrics.
 *    Includes a thread that periodically walks the station database
 *    and recounts.
 */
public final class Metrics
{
////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

    public static final String HISTORY_FAULT_CAUSE = "Exceeded Global Capacity history limit.";

    /**
     * Groups digits by thousands with no fraction, so 1234567 formats as "1,234,567".
     */
    private static final DecimalFormat DF = new DecimalFormat("###,###,###");
    /**
     * Guards the live global and sub-group counters; the public increments, the recount publish
     * step and the spy page all synchronize on it.
     */
    private static Object lock = new Object();
    /**
     * Resolved lazily by ensureScheduleTypeLoaded and left null if resolution fails.
     */
    private static Type scheduleType;

    /**
     * Written by the Recount thread and read by the resource report and the spy page; each stays
     * "never" until the first successful or failed pass.
     */
    private static String recountLastRun  = "never";
    private static String recountLastFail = "never";
    private static String recountLastFailReason = "";

    /**
     * Live counters: subGroups holds each SubGroup once, while moduleGroups maps every listed
     * module name to its SubGroup, so several keys can share one group.
     */
    private static GlobalGroup global = new GlobalGroup();
    private static Set subGroups = new TreeSet();
    private static Map moduleGroups = new HashMap();
    /**
     * Set by each recount to the history count plus the number of faulted history extensions and
     * imports; shown in place of the history count when it is not smaller.
     */
    private static int historyExtCount = 0;

    static { loadSubGroups(subGroups, moduleGroups); }

///////////////////////////////////////////////////////////////
// Increment
//////////////////////////////////////////////////////////////

    public static final String incrementNetwork(BComplex net)
    {
        // The lock keeps the global and sub-group updates together, so concurrent callers cannot
        // interleave between them.
        synchronized(lock)
        {
            return incrementNetwork(net, global, moduleGroups);
        }
    }

    /**
     * Returns null when within limits, the global feature name, the sub-group feature name, or
     * both joined by a comma. With a global limit of 10 and a sub-group limit of 2, a call that
     * moves the counts to 11 and 3 returns "globalName,subName".
     */
    private static final String incrementNetwork(BComplex net, GlobalGroup g, Map g2)
    {
        boolean over1 = false;
        // A network whose type's module is excluded is not counted globally, and its call cannot
        // report a global overflow.
        if (g.excludedNetworks.contains(net.getType().getModule().getModuleName()))
          over1 = true;
        else
          g.networks.used++;

        // The sub-group is chosen by module name; networks from modules outside every sub-group
        // are checked against the global limit only.
        Group g3 = findSubGroup(net, g2);
        // When excluded, null is returned even if other networks have already pushed the global
        // count past its limit.
        if (g3 == null) return (over1 == true || g.networks.used <= g.networks.limit)
          ? null : g.featureName;

        // The sub-group is counted even when the module is excluded from the global count.
        g3.networks.used++;
        if (g.networks.used > g.networks.limit)
          return g3.networks.used > g3.networks.limit ? g.featureName + ',' + g3.featureName : g.featureName;
        else
          return g3.networks.used > g3.networks.limit ? g3.featureName : null;
    }

////////////////////////////////////////////////////////////////

    public static final String incrementDevice(BComplex dev)
    {
        synchronized(lock)
        {
            return incrementDevice(dev, global, moduleGroups);
        }
    }

    /**
     * Same rules as incrementNetwork, applied to the device counters and the excluded-devices set.
     */
    private static final String incrementDevice(BComplex dev, GlobalGroup g, Map g2)
    {
        boolean over1 = false;
        if (g.excludedDevices.contains(dev.getType().getModule().getModuleName()))
          over1 = true;
        else
          g.devices.used++;

        Group g3 = findSubGroup(dev, g2);
        if (g3 == null) return (over1 == true || g.devices.used <= g.devices.limit)
          ? null : g.featureName;

        g3.devices.used++;
        if (g.devices.used > g.devices.limit)
          return g3.devices.used > g3.devices.limit ? g.featureName + ',' + g3.featureName : g.featureName;
        else
          return g3.devices.used > g3.devices.limit ? g3.featureName : null;
    }

////////////////////////////////////////////////////////////////

    public static final String incrementPoint(BComplex point)
    {
        synchronized(lock)
        {
            return incrementPoint(point, global, moduleGroups);
        }
    }

    /**
     * Same rules as incrementNetwork, applied to the point counters and the excluded-points set.
     */
    private static final String incrementPoint(BComplex point, GlobalGroup g, Map g2)
    {
        boolean over1 = false;
        if (g.excludedPoints.contains(point.getType().getModule().getModuleName()))
          over1 = true;
        else
          g.points.used++;

        Group g3 = findSubGroup(point, g2);
        if (g3 == null) return (over1 == true || g.points.used <= g.points.limit)
          ? null : g.featureName;

        g3.points.used++;
        if (g.points.used > g.points.limit)
          return g3.points.used > g3.points.limit ? g.featureName + ',' + g3.featureName : g.featureName;
        else
          return g3.points.used > g3.points.limit ? g3.featureName : null;
    }

////////////////////////////////////////////////////////////////

    public static final boolean incrementLink()
    {
        synchronized(lock)
        {
            global.links.used++;
            // The equality test raises the notification only on the call that moves the count from
            // limit to limit+1; with a limit of 100, the 101st link notifies and later links only
            // return false. A recount that lowers the live count below the limit can let it fire
            // again.
            if (global.links.used == global.links.limit+1)
            {
                // The notification is skipped when no station is running.
                if (Sys.getStation() != null)
                {
                    // raise notification
                    BNotification n = new BNotification();
                    n.add("title",   BString.make("Capacity Licensing"));
                    n.add("message", BString.make("Exceeded Link Limit"));
                    n.raise(true);
                }
            }
            // Returns false for every link past the limit, while still counting it.
            return global.links.used <= global.links.limit;
        }
    }

    public static final boolean incrementHistory()
    {
        synchronized(lock)
        {
            // This method increments only while below the limit and refuses further histories once
            // it is reached.
            if (global.histories.used < global.histories.limit)
            {
                global.histories.used++;
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    public static final boolean incrementSchedule(BComplex schedule)
    {
        // Live calls reach the counter through the private overload, which takes the lock only
        // around the update.
        return incrementSchedule(schedule, global);
    }

    private static final boolean incrementSchedule(BComplex schedule, GlobalGroup g)
    {
        // The property is read before the filters because the frozen-slot test below needs it.
        Property prop = schedule.getPropertyInParent();
        // Must run before the composite check, which compares the parent's type against
        // scheduleType.
        ensureScheduleTypeLoaded();
        
        // If the schedule is not an instance of IMetricResource, it should not be counted
        if (!(schedule instanceof IMetricResource)) return true;

        // Schedules held in a frozen property of a composite schedule are not counted
        if (schedule.getParent() != null && schedule.getParent().getType().is(scheduleType) && prop.isFrozen())
            return true;
        
        // Schedules, unlike the other counted kinds, report only the global limit; there is no
        // sub-group schedule count.
        synchronized (lock)
        {
            g.schedules.used++;
            return g.schedules.used <= g.schedules.limit;
        }
    }

    private static final void ensureScheduleTypeLoaded()
    {
        // Resolution is retried on every call while the type is still null; failures are
        // swallowed.
        if (scheduleType == null)
        {
            try
            {
                scheduleType = BTypeSpec.make("schedule", "CompositeSchedule").getResolvedType();
            }
            catch (Exception e) {} // ignore
        }
    }
    
   /**
     * Get whether we are using any capacity-type licensing.
     */
    public static final boolean isUsingCapacityLicensing()
    {
        synchronized(lock)
        {
            // Capacity licensing is in use when the global group is enabled or at least one module
            // maps to a driver sub-group.
            return (global.isGlobalEnabled || moduleGroups.size() > 0);
        }
    }

    public static final void writeToResourceReport(ResourceReport res)
    {
        // Tracks whether any capacity section was written, so the recount status keys are added
        // only alongside capacity data.
        boolean headerWritten = false;
        if (global.isGlobalEnabled)
        {
            headerWritten = true;
            res.put("globalCapacity.networks",  getDisplayUsed(global.networks) + " (Limit: " + getDisplayLimit(global.networks)+ ')' );
            res.put("globalCapacity.devices",   getDisplayUsed(global.devices)  + " (Limit: " + getDisplayLimit(global.devices) + ')' );
            res.put("globalCapacity.points",    getDisplayUsed(global.points)   + " (Limit: " + getDisplayLimit(global.points)  + ')' );
            res.put("globalCapacity.links",     getDisplayUsed(global.links)    + " (Limit: " + getDisplayLimit(global.links)   + ')' );
            
            // Reports the larger of the live history count and historyExtCount; with 50 histories
            // and historyExtCount 58, it shows 58.
            if (global.histories.used > historyExtCount)
            {
                res.put("globalCapacity.histories", getDisplayUsed(global.histories) + " (Limit: " + getDisplayLimit(global.histories) + ')');
            }
            else
            {
                res.put("globalCapacity.histories", DF.format(historyExtCount) + " (Limit: " + getDisplayLimit(global.histories) + ')');
            }
            
            res.put("globalCapacity.schedules", getDisplayUsed(global.schedules) + " (Limit: " + getDisplayLimit(global.schedules) + ')');
        }

        if (moduleGroups.size() > 0)
        {
            headerWritten = true;
            // Iterates the sorted set rather than the module map, so each sub-group is written
            // once even when it lists several modules.
            for (Iterator it=subGroups.iterator(); it.hasNext();)
            {
                SubGroup subGroup = (SubGroup)it.next();
                res.put(subGroup.featureName + ".networks", getDisplayUsed(subGroup.networks) + " (Limit: " + getDisplayLimit(subGroup.networks) + ')' );
                res.put(subGroup.featureName + ".devices",  getDisplayUsed(subGroup.devices)  + " (Limit: " + getDisplayLimit(subGroup.devices)  + ')' );
                res.put(subGroup.featureName + ".points",   getDisplayUsed(subGroup.points)   + " (Limit: " + getDisplayLimit(subGroup.points)   + ')' );
            }
        }

        if (headerWritten)
        {
            res.put("capacityLicensing.recountLastRun", recountLastRun);
            res.put("capacityLicensing.recountLastFail", recountLastFail);
            res.put("capacityLicensing.recountLastFailReason", recountLastFailReason);
        }
    }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

    private static final Group findSubGroup(BComplex object, Map g2)
    {
        // Returns null for objects whose module belongs to no sub-group.
        return (Group)g2.get(object.getType().getModule().getModuleName());
    }

    private static final String getDisplayUsed(Group.Count c)
    {
        return DF.format(c.used);
    }

    private static final String getDisplayLimit(Group.Count c)
    {
        // A limit of Integer.MAX_VALUE is treated as unlimited and shown as "none".
        return (c.limit == Integer.MAX_VALUE) ? "none" : DF.format(c.limit);
    }

    private static final void loadSubGroups(Set g, Map g2)
    {
        // Only features whose vendor matches and whose name starts with PREFIX, both compared
        // case-insensitively, become sub-groups.
        Feature[] features = Sys.getLicenseManager().getFeatures();
        for(int i=0; i<features.length; i++)
        {
            Feature feature = features[i];
            if (feature.getVendorName().toLowerCase().equals("tridium") &&
                feature.getFeatureName().toLowerCase().startsWith(SubGroup.PREFIX.toLowerCase()))
            {
                try
                {
                    // A feature without a modules key makes the SubGroup constructor throw, and
                    // that exception propagates out of loadSubGroups.
                    SubGroup p = new SubGroup(feature);
                    g.add(p);
                    // If two features list the same module, the later feature in the array owns it
                    // in the map.
                    for(int j=0; j<p.modules.length; j++)
                      g2.put(p.modules[j], p);
                }
                catch(RuntimeException e) { throw e; }
            }
        }
    }

////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////

    /**
     *    Daemon thread that periodically recounts the station's metrics.
     */
    public static final class Recount extends Thread
    {
        public Recount()
        {
            super("Nre:Metrics.Recount");
            // As a daemon thread it does not keep the VM alive.
            setDaemon(true);
        }

        /**
         * Thirty seconds between recount passes.
         */
        private final static int INTERVAL = 1000*30;

        /**
         * Traversal state for nextImpl: current is the cursor at the level being walked, and
         * nodeStack holds the parent cursors above it.
         */
        private SlotCursor current;
        private BComplex root;
        private boolean componentOnly;
        private Stack nodeStack;

        /**
         * Resolved at the start of run; each stays null if its driver type cannot be resolved.
         */
        private static Type NETWORK_TYPE   = null;
        private static Type DEVICE_TYPE    = null;
        private static Type POINT_TYPE     = null;

        /**
         * Bucket counters kept apart from the live ones, so a pass in progress does not disturb
         * live limits until count publishes the totals.
         */
        private static Set subGroupsBucket   = new TreeSet();
        private static Map moduleGroupsBucket = new HashMap();
        private GlobalGroup globalBucket;

        public final void run()
        {
            // Checked once at start; if capacity licensing is off, the thread exits and does not
            // recheck.
            if (Metrics.isUsingCapacityLicensing()==false) return;
            
            // Each resolution is independent, so one failure leaves only that type null.
            try { DEVICE_TYPE  = BTypeSpec.make("driver", "Device").getResolvedType(); } catch(Exception e) {}
            try { NETWORK_TYPE = BTypeSpec.make("driver", "DeviceNetwork").getResolvedType(); } catch(Exception e) {}
            try { POINT_TYPE   = BTypeSpec.make("driver", "ProxyExt").getResolvedType(); } catch(Exception e) {}
            ensureScheduleTypeLoaded();
            
            globalBucket = new GlobalGroup();
            // The buckets are built from the same license features as the live groups, which lets
            // count match them by module name.
            loadSubGroups(subGroupsBucket, moduleGroupsBucket);
            
            // we only recount components below the station root if we are not counting links
            boolean localCache = false;
            // With links unlimited the walk visits only component slots, as the existing comment
            // says, and count then leaves the live link counter alone.
            if (globalBucket.links.limit == Integer.MAX_VALUE)
                localCache = true;
            
            this.componentOnly = localCache;
            
            while(true)
            {
                try
                {
                    // Sleeping first means the first recount happens 30 seconds after the thread
                    // starts.
                    Thread.sleep(INTERVAL);
                    // Clearing current makes nextImpl restart the walk at the station root on each
                    // pass.
                    root = Sys.getStation();
                    current = null;
                    
                    // The buckets are reset before each pass; otherwise counts would accumulate
                    // across passes.
                    globalBucket.devices.used = 0;
                    globalBucket.points.used = 0;
                    globalBucket.networks.used = 0;
                    globalBucket.histories.used = 0;
                    globalBucket.links.used = 0;
                    globalBucket.schedules.used = 0;
                    
                    for (Iterator it = subGroupsBucket.iterator(); it.hasNext();)
                    {
                        SubGroup next = (SubGroup)it.next();
                        
                        next.networks.used = 0;
                        next.devices.used = 0;
                        next.points.used = 0;
                    }
                    
                    count();

                    // Written only when the pass completes; any exception records its time and
                    // text instead, and the loop continues.
                    Metrics.recountLastRun = BAbsTime.make().toString();
                }
                 catch(Exception e)
                 {
                     Metrics.recountLastFail = BAbsTime.make().toString();
                     Metrics.recountLastFailReason = e.toString();
                 }
            }
        }

        private final void count()
        {
            // Visits every slot value in depth-first order, parents before children.
            while(nextImpl())
            {
                BObject obj = get();
                
                // skip credentials / passwords right away
                if ((obj instanceof BPassword) || (obj instanceof BICredentials))
                    continue;
                
                // Checks the value against each counted type and bumps the matching bucket
                // counter.
                checkMatch(obj);
            }
            
            // now count histories on station
            BIList histories = (BIList)(BOrd.make("history:|bql:select * from sys.histories").resolve().get());
            // Finds history extensions faulted with the global-capacity cause, meaning histories
            // turned away by the limit.
            BIList exts = (BIList)(BOrd.make("station:|slot:/|bql:select * from history:HistoryExt where status.isFault AND faultCause like '%" + Metrics.HISTORY_FAULT_CAUSE + "%'").resolve().get());
            // Same query for history imports faulted with the same cause.
            BIList imports = (BIList)(BOrd.make("station:|slot:/|bql:select * from driver:HistoryImport where status.isFault and faultCause like '%" + Metrics.HISTORY_FAULT_CAUSE + "%'").resolve().get());
            
            // The bucket history count is the number of histories that actually exist.
            globalBucket.histories.used = histories.size();

            // Counts what would be in use had no history been refused; for example 90 histories, 7
            // faulted extensions and 3 faulted imports give 100.
            Metrics.historyExtCount = histories.size() + exts.size() + imports.size();

            // atomically obtain lock and update live counters
            synchronized(lock)
            {
                global.networks.used   = globalBucket.networks.used;
                global.devices.used    = globalBucket.devices.used;
                global.points.used     = globalBucket.points.used;

                // Links are copied only when the walk visited non-component slots and so counted
                // them.
                if (!componentOnly)
                  global.links.used = globalBucket.links.used;

                global.schedules.used = globalBucket.schedules.used;

                global.histories.used = globalBucket.histories.used;
                
                for (Iterator it=subGroupsBucket.iterator(); it.hasNext();)
                {
                    SubGroup next = (SubGroup)it.next();
                    
                    // Each bucket sub-group is matched to its live group through its first module
                    // name, since both sets come from the same features.
                    Group liveSubGrp = (Group)Metrics.moduleGroups.get(next.modules[0]);
                    liveSubGrp.networks.used = next.networks.used;
                    liveSubGrp.devices.used  = next.devices.used;
                    liveSubGrp.points.used   = next.points.used;
                }
            }
        }

        private final void checkMatch(BObject obj)
        {
                // Tests run in order network, device, point, schedule, link, and only the first
                // match is counted.
                if (obj.getType().is(NETWORK_TYPE))
                {
                    incrementNetwork((BComplex)obj, globalBucket, moduleGroupsBucket);
                }
                else
                if (obj.getType().is(DEVICE_TYPE))
                {
                    incrementDevice((BComplex)obj, globalBucket, moduleGroupsBucket);
                }
                else
                if (obj.getType().is(POINT_TYPE))
                {
                    incrementPoint((BComplex)obj, globalBucket, moduleGroupsBucket);
                }
                else
                if (obj.getType().is(scheduleType))
                {
                    // The schedule overload applies its own filters, so not every schedule the
                    // walk finds is counted.
                    incrementSchedule((BComplex)obj, globalBucket);
                }
                else
                if (obj instanceof BLink)
                {
                    // Link buckets are touched only by this thread, so no lock is taken here.
                    globalBucket.links.used++;
                }
        }

////////////////////////////////////////////////////////////////

        private final boolean nextImpl()
        {
            // On the first call the walk starts at the root's properties and ends at once if the
            // root is not complex.
            if (current == null)
            {
                if (!root.isComplex()) return false;
                current = root.asComplex().getProperties();
                // componentOnly switches each step between component slots only and all slots.
                return (componentOnly == true) ? current.nextComponent() : current.next();
            }

            SlotCursor next = null;

            boolean isADirectory = false;
            // Descends only into a value that has at least one qualifying child slot; an empty one
            // is treated like a leaf.
            if ((componentOnly==true) ? current.get().isComponent() : current.get().isComplex())
            {
                BComplex depth = (BComplex) current.get();
                next = depth.getProperties();

                isADirectory = (componentOnly==true) ? next.nextComponent() : next.next();
            }

            // Go down one level
            if (isADirectory)
            {
                // The stack is created on first descent; the pushed cursor still points at the
                // slot just entered, so it resumes past that slot once the children are done.
                if (nodeStack == null) nodeStack = new Stack();
                nodeStack.push(current);
                current = next;
                return true;
            }

            // Advance at the current level, going back up when a level is exhausted
            while (true)
            {
                // Advances a sibling, popping back up levels when a level is exhausted. For
                // root{A{B},C} the order is A, B, C: after B the inner cursor ends, the root
                // cursor is popped and steps to C.
                if((componentOnly == true) ? current.nextComponent() : current.next()) break;
                if(nodeStack == null || nodeStack.empty()) return false;
                current = (SlotCursor) nodeStack.pop();
            }
            return true;
        }

        private final BObject get()
        {
            // Returns the value at the cursor that nextImpl last advanced.
            return current.get();
        }
    }

    /**
     * Renders capacity data as HTML tables on a spy page, reading all counters under the lock so
     * the page shows one consistent snapshot.
     */
    public static class MetricSpy
      extends Spy
    {
        public void write(SpyWriter w)
        {
            synchronized(lock)
            {
                writeRecountTable(w);

                writeGroup(w, Metrics.global);
                Iterator it = Metrics.subGroups.iterator();
                while (it.hasNext())
                {
                    SubGroup subGroup = (SubGroup)it.next();
                    writeGroup(w, subGroup);
                }
            }
        }

        /**
         * Three rows for the recount status strings, followed by spacing paragraphs.
         */
        private final void writeRecountTable(SpyWriter w)
        {
            w.startTable(true);
            w.trTitle("Recount", 3);

            w.w("<tr>");
            w.w("<td>recountLastRun</td>");
            w.w("<td>").w(Metrics.recountLastRun).w("</td>");
            w.w("</tr>\n");

            w.w("<tr>");
            w.w("<td>recountLastFail</td>");
            w.w("<td>").w(Metrics.recountLastFail).w("</td>");
            w.w("</tr>\n");

            w.w("<tr>");
            w.w("<td>recountLastFailReason</td>");
            w.w("<td>").w(Metrics.recountLastFailReason).w("</td>");
            w.w("</tr>\n");
            
            w.endTable();

            w.w("<p/><p/>");
        }

        private final void writeGroup(SpyWriter w, Group g)
        {
            w.startTable(true);

            // The global section lists any excluded module sets, while a sub-group section shows
            // its name and modules.
            if (g.isGlobal())
            {
                w.trTitle("Global Capacity", 3);

                if(((GlobalGroup)g).excludedNetworks.size() > 0)
                  w.trTitle("Excluded Networks: " + ((GlobalGroup)g).excludedNetworks.toString(), 3);

                if(((GlobalGroup)g).excludedDevices.size() > 0)
                  w.trTitle("Excluded Devices: " + ((GlobalGroup)g).excludedDevices.toString(), 3);

                if(((GlobalGroup)g).excludedPoints.size() > 0)
                  w.trTitle("Excluded Points: " + ((GlobalGroup)g).excludedPoints.toString(), 3);
            }
            else
            {
                // Strips the feature prefix, so "driverCapacityX" is shown as "X".
                String name = g.featureName.substring(SubGroup.PREFIX.length());
                w.trTitle("Driver Capacity: " + name, 3);
                // The list's toString gives "[a, b]"; the substring below drops the brackets,
                // leaving "a, b".
                String content = Arrays.asList(((SubGroup)g).modules).toString();
                content = content.substring(1, content.length()-1);
                w.trTitle("Modules: " + content, 3);
            }

            w.w("<tr>");
            w.w("<th>Type</th>");
            w.w("<th>Limit</th>");
            w.w("<th>Used</th>");
            w.w("</tr>\n");

            writeRow(w, "Networks",  g.networks);
            writeRow(w, "Devices",   g.devices);

            writeRow(w, "Points",    g.points);

            if (g.isGlobal())
            {
                writeRow(w, "Links",     ((GlobalGroup)g).links);
                // Applies the same larger-value rule for histories as writeToResourceReport.
                if (Metrics.global.histories.used > Metrics.historyExtCount)
                {
                    writeRow(w, "Histories", ((GlobalGroup)g).histories);

                }
                else
                {
                    // Shows historyExtCount as the used value next to the history limit.
                    writeRow(w, "Histories", getDisplayLimit(((GlobalGroup)g).histories), DF.format(Metrics.historyExtCount));
                }
                writeRow(w, "Schedules", ((GlobalGroup)g).schedules);
            }

            w.endTable();

            w.w("<p/><p/>");
        }

        private final void writeRow(SpyWriter w, String type, Group.Count c)
        {
            // Formats the count's limit and used value the same way as the resource report before
            // writing the row.
            writeRow(w, type, getDisplayLimit(c), getDisplayUsed(c));
        }

        /**
         * Writes one table row of type name, limit and used count, with the numbers right-aligned.
         */
        private static final void writeRow(
          SpyWriter w, String type, String limit, String used)
        {
            w.w("<tr>");
            w.w("<td align='left' nowrap='true'>").w(type).w("</td>");
            w.w("<td align='right' nowrap='true'>").w(limit).w("</td>");
            w.w("<td align='right' nowrap='true'>").w(used).w("</td>");
            w.w("</tr>\n");
        }
    }
}
