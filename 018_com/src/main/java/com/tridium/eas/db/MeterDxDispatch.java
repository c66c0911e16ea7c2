/*
 * Routes meter and licensing XML requests to the session's meter executor and returns XML replies.
 * process picks a handler by the request's command field. Meter handlers read typed fields, make
 * one call on srv.getMeterExec() and put the result into a flat XmlMessage named after the
 * command, while getSiteMeters nests one row per meter. Unlike the group dispatcher, no user id is
 * passed anywhere. Most handlers log and swallow exceptions. The three licensing queries that take
 * no request call the executor outside their try block, so a failure there reaches the caller of
 * process.
 */
package com.tridium.eas.db;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Meter;
import com.tridium.eas.xml.XmlMessage;

import java.util.Vector;

import javax.baja.log.Log;

public class MeterDxDispatch 
{
                    public MeterDxDispatch(EasSession srv)
                    {
                        this.srv=srv;
                    }
                    
                    /**
                     * Returns null when the command field is absent or matches none of the ten
                     * names below.
                     */
                    public XmlMessage process(XmlMessage req)
                    {
                        String command=req.getString("command", null);
                        if (command==null)
                            return null;
                        // Matching ignores case and compares whole strings. The five licensing
                        // commands map to methods with other names, and availableLicensed,
                        // easE2Licensed and easCostLicensed ignore the request entirely.
                        if (command.equalsIgnoreCase("create"))
                            return create(req);
                        else if (command.equalsIgnoreCase("erase"))
                            return erase(req);
                        else if (command.equalsIgnoreCase("update"))
                            return update(req);
                        else if (command.equalsIgnoreCase("load"))
                            return load(req);
                        else if (command.equalsIgnoreCase("getSiteMeters"))
                            return getSiteMeters(req);
                        else if (command.equalsIgnoreCase("availableLicensed"))
                            return getAvailableLicensedMeterCount();
                        else if (command.equalsIgnoreCase("easE2Licensed"))
                            return isEasE2Licensed();
                        else if (command.equalsIgnoreCase("easCostLicensed"))
                            return isEasCostLicensed();
                        else if (command.equalsIgnoreCase("easReportLicensed"))
                            return isReportLicensed(req);
                        else if (command.equalsIgnoreCase("customRateComponentUnlocked"))
                            return isCustomRateComponentUnlocked(req);
                        return null;
                    }
                    /**
                     * Return meter object with all fields filled in.
                     * If it doesn't exist, return null.
                     * @param req XML representation of meter id, etc.
                     * @return XMLable representation of meter if it exists.
                     */
                    public XmlMessage load(XmlMessage req)
                    {
                        XmlMessage rval=null;
                        try
                        {
                            int meterId=req.getInt("meterId");
                            Meter r=srv.getMeterExec().load(meterId);

                            // Returns the still-null rval, so a missing meter yields null rather
                            // than an empty load reply.
                            if (r==null)
                                return rval;
                            // Fields go directly on the reply rather than in a row, under the same
                            // names that create and update read.
                            rval=new XmlMessage("load");
                            rval.add("meterId", r.getId());
                            rval.add("name", r.getName());
                            rval.add("descr", r.getDescr());
                            rval.add("rc_type", r.getRcType());
                            rval.add("is_main", r.isMain());
                            rval.add("site", r.getSiteId());
                            rval.add("floorarea_vunit", r.getFloorAreaVUnit());
                            rval.add("floorarea_value", r.getFloorAreaValue());
                        }
                        catch(Exception ex)
                        {
                            log.error("Problem with meter load", ex);
                        }
                        return rval;
                    }

                    /**
                     * Reads every meter field except an id, asks the executor to create the meter,
                     * and replies with the id the executor returns. rc_type and site are ints, and
                     * is_main is a boolean.
                     */
                    public XmlMessage create(XmlMessage req)
                    {
                        XmlMessage rval=null;

                        try
                        {
                            String name=req.getString("name");
                            String descr=req.getString("descr");
                            int rc_type=req.getInt("rc_type");
                            boolean is_main=req.getBoolean("is_main");
                            int site=req.getInt("site");
                            String floorarea_vunit=req.getString("floorarea_vunit");
                            double floorarea_value=req.getDouble("floorarea_value");

                            int meterId=srv.getMeterExec().create(name, descr, rc_type, is_main, site, 
                                floorarea_vunit, floorarea_value);
                            rval=new XmlMessage("create");
                            rval.add("meterId", meterId);

                        }
                        catch(Exception ex)
                        {
                            log.error("Problem with meter create", ex);
                        }
                        return rval;
                    }

                    /**
                     * Takes the same fields as create plus meterId, and returns the executor's int
                     * status unchanged.
                     */
                    public XmlMessage update(XmlMessage req)
                    {
                        XmlMessage rval=null;
                        try
                        {
                            int meterId=req.getInt("meterId");

                            String name=req.getString("name");
                            String descr=req.getString("descr");
                            int rc_type=req.getInt("rc_type");
                            boolean is_main=req.getBoolean("is_main");
                            int site=req.getInt("site");
                            String floorarea_vunit=req.getString("floorarea_vunit");
                            double floorarea_value=req.getDouble("floorarea_value");

                            int status=srv.getMeterExec().update(meterId, name, descr, rc_type, is_main, site, 
                                floorarea_vunit, floorarea_value);

                            rval=new XmlMessage("update");
                            rval.add("status", status);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with meter update", ex);
                        }
                        return rval;
                    }
                    /**
                     * Erase meter from database.
                     * @param req with meterId
                     * @return status
                     */
                    public XmlMessage erase(XmlMessage req)
                    {
                        XmlMessage rval=null;
                        try
                        {
                            int meterId=req.getInt("meterId");
                            // The executor's status is passed through with no interpretation here.
                            int status=srv.getMeterExec().erase(meterId);
                            rval=new XmlMessage("erase");
                            rval.add("status", status);
                        }
                        catch(Exception ex)
                        {
                            log.error("Problem with meter erase", ex);
                        }
                        return rval;
                    }
                    /**
                     * Lists the meters of one site, one row per meter, with keys ending in Idx
                     * rather than the Index used in group rows. A null Vector gives null, while an
                     * empty one gives a getSiteMeters reply with no rows.
                     */
                    public XmlMessage getSiteMeters(XmlMessage req)
                    {
                        XmlMessage rval=null;
                        try
                        {
                            int site=req.getInt("site");
                            Vector meters=srv.getMeterExec().getSiteMeters(site);
                            if (meters==null)
                                return null;
                            rval=new XmlMessage("getSiteMeters");
                            for (int i=0;i<meters.size();i++)
                            {
                                XmlMessage row=new XmlMessage("row"+i);
                                Meter m=(Meter)meters.elementAt(i);
                                row.add("meterIdx", m.getId());
                                row.add("nameIdx", m.getName());
                                row.add("descrIdx", m.getDescr());
                                row.add("rctypeIdx", m.getRcType());
                                row.add("ismainIdx", m.isMain());
                                row.add("siteIdx", m.getSiteId());
                                row.add("funitIdx", m.getFloorAreaVUnit());
                                row.add("fvalueIdx", m.getFloorAreaValue());
                                rval.add("row"+i, row);
                            }
                        }
                        catch(Exception ex)
                        {
                            log.error("Problem with getSiteMeters", ex);
                        }
                        return rval;
                    }

                    /**
                     * Return # of licensed meters still available in database.
                     */
                    public final XmlMessage getAvailableLicensedMeterCount()
                    {
                        // This call sits outside the try, so an executor exception leaves this
                        // method and process unlogged; only adding the count field is guarded.
                        int count=srv.getMeterExec().getAvailableLicensedMeterCount();
                        XmlMessage rval=new XmlMessage("availableLicensed");
                        try
                        {
                            rval.add("count", count);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with getAvailableLicensedMeterCount", ex);
                        }

                        return rval;
                    }
                    /**
                     * Is EasE2 licensed ?
                     */
                    public final XmlMessage isEasE2Licensed()
                    {
                        // As in getAvailableLicensedMeterCount, the executor call is outside the
                        // try, so its exceptions reach the caller.
                        boolean b=srv.getMeterExec().isEasE2Licensed();
                        XmlMessage rval=new XmlMessage("easE2Licensed");
                        try
                        {
                            rval.add("licensed", b);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with isEasE2Licensed", ex);
                        }

                        return rval;
                    }
                    /**
                     * Is EasCost licensed ?
                     */
                    public final XmlMessage isEasCostLicensed()
                    {
                        // The lookup is unguarded here too; only adding the licensed field is
                        // inside the try.
                        boolean b=srv.getMeterExec().isEasCostLicensed();
                        XmlMessage rval=new XmlMessage("easCostLicensed");
                        try
                        {
                            rval.add("licensed", b);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with isEasCostLicensed", ex);
                        }

                        return rval;
                    }
                    /**
                     * Is a particular report licensed ?
                     * @param req xml containing name of the report
                     */
                    public final XmlMessage isReportLicensed(XmlMessage req)
                    {
                        // Here the reply is made first and the lookup runs inside the try, so a
                        // failed lookup returns a reply with no licensed field instead of
                        // throwing.
                        XmlMessage rval=new XmlMessage("easReportLicensed");
                        try
                        {
                            String report=req.getString("report");
                            boolean b=srv.getMeterExec().isReportLicensed(report);
                            rval.add("licensed", b);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with isReportLicensed", ex);
                        }

                        return rval;
                    }
                    /**
                     * Is a particular custom rate component unlocked?
                     * @param req - XmlMessage containing name of the class in the "customClassName" field.
                     */
                    public XmlMessage isCustomRateComponentUnlocked(XmlMessage req)
                    {
                        // Built before the try, like isReportLicensed, so a failed lookup gives a
                        // reply without the unlocked field rather than null.
                        XmlMessage rval=new XmlMessage("customRateComponentUnlocked");
                        try
                        {
                            String className=req.getString("customClassName");
                            boolean unlocked=srv.getMeterExec().isCustomRateComponentUnlocked(className);
                            rval.add("unlocked", unlocked);
                        }
                        catch (Exception ex)
                        {
                            log.error("Problem with isCustomRateComponentUnlocked", ex);
                        }
                        return rval;
                    }

                    /**
                     * Set once by the constructor and read by every handler to reach the meter
                     * executor.
                     */
                    private EasSession srv=null;
                    private static final Log log=Log.getLog("eas");
                    
}
