/*
 * Routes group-related XML requests to the session's group executor and turns each result back
 * into an XML reply. process reads the request's command field and calls one handler. Each handler
 * pulls typed fields from the request, makes one call on srv.getGroupExec() with the caller's
 * userId, and packs the outcome into a new XmlMessage named after the command. Handlers that
 * return lists of groups emit one nested child per group, named row0, row1 and so on, each holding
 * idIndex, nameIndex, typeIndex, hiddenIndex and userIndex. Every handler catches any exception,
 * logs it and returns whatever reply it had built so far, which is null if the failure came before
 * the reply was created.
 */
package com.tridium.eas.db;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Property;
import com.tridium.eas.xml.XmlMessage;

import java.util.Vector;

import javax.baja.log.Log;

public class GroupDxDispatch
{
    /**
     * Every handler calls srv.getGroupExec() before creating its reply, so a null session makes
     * each handler log an error and return null.
     */
    public GroupDxDispatch(EasSession srv)
    {
        this.srv=srv;
    }

    /**
     * The caller's userId is not checked here; it is handed to every handler, which passes it on
     * to the group executor.
     */
    public XmlMessage process(XmlMessage req, String userId)
    {
        // Reads the command with a default of null, which the next test turns into a null reply.
        String command=req.getString("command", null);
        if (command==null)
            return null;
        // Matching ignores case, so GETPROPERTY reaches the same handler as getProperty. Each test
        // compares the whole string, so remChild and remChildren cannot catch each other's
        // requests whatever their order. createStaticGroup is the only command whose handler has a
        // different name, create.
        if (command.equalsIgnoreCase("getProperty"))
            return getProperty(req, userId);
        else if (command.equalsIgnoreCase("getPropertyNames"))
            return getPropertyNames(req, userId);
        else if (command.equalsIgnoreCase("addProperty"))
            return addProperty(req, userId);
        else if (command.equalsIgnoreCase("remProperty"))
            return remProperty(req, userId);
        else if (command.equalsIgnoreCase("setProperty"))
            return setProperty(req, userId);
        else if (command.equalsIgnoreCase("getDataPointGroups"))
            return getDataPointGroups(req, userId);
        else if (command.equalsIgnoreCase("getParents"))
            return getParents(req, userId);
        else if (command.equalsIgnoreCase("createStaticGroup"))
            return create(req, userId);
        else if (command.equalsIgnoreCase("remove"))
            return remove(req, userId);
        else if (command.equalsIgnoreCase("addChild"))
            return addChild(req, userId);
        else if (command.equalsIgnoreCase("remChildren"))
            return remChildren(req, userId);
        else if (command.equalsIgnoreCase("remChild"))
            return remChild(req, userId);
        else if (command.equalsIgnoreCase("loadChildren"))
            return loadChildren(req, userId);
        else if (command.equalsIgnoreCase("countChildren"))
            return countChildren(req, userId);
        else if (command.equalsIgnoreCase("getGroups"))
            return getGroups(req, userId);
        else if (command.equalsIgnoreCase("load"))
            return load(req, userId);
        else if (command.equalsIgnoreCase("getByName"))
            return getByName(req, userId);
        else if (command.equalsIgnoreCase("update"))
            return update(req, userId);

        // Unknown commands also give null, so a caller cannot tell them apart from a missing
        // command or from a handler that failed before building its reply.
        return null;
    }
    /**
     * Looks up one named property of group id. A found property becomes a single row0 child
     * holding its name, type, string value, numeric value and unit. A null result gives a
     * getProperty reply with no rows rather than null.
     */
    private XmlMessage getProperty(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String name=req.getString("name");
            Property p=srv.getGroupExec().getProperty(id, name, userId);
            rval=new XmlMessage("getProperty");
            if (p!=null)
            {
                XmlMessage lrow=new XmlMessage("row0");
                lrow.add("propNameIndex", p.getName());
                lrow.add("propTypeIndex", p.getType());
                lrow.add("propValIndex", p.getValue());
                lrow.add("propNValIndex", p.getDouble());
                lrow.add("propUnitIndex", p.getUnit());
                rval.add("row0", lrow);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with getProperty", ex);
        }
        return rval;
    }
    /**
     * Removes the named property from group id and passes the executor's int status through
     * unchanged; this class gives the status codes no meaning of its own.
     */
    private XmlMessage remProperty(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String name=req.getString("name");
            int status=srv.getGroupExec().remProperty(id, name, userId);
            rval=new XmlMessage("remProperty");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with remProperty", ex);
        }
        return rval;
    }
    /**
     * Builds a full Property from the request fields id, name, val, nval, vtype and vunit, then
     * asks the executor to set it on group id. The id goes both inside the Property and as a
     * separate argument.
     */
    private XmlMessage setProperty(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String name=req.getString("name");
            String val=req.getString("val");
            double nval=req.getDouble("nval");
            String type=req.getString("vtype");
            String unit=req.getString("vunit");

            Property p=new Property(id, name, val, nval, type, unit, srv);
            int status=srv.getGroupExec().setProperty(id, p, userId);
            rval=new XmlMessage("setProperty");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with setProperty", ex);
        }
        return rval;
    }
    /**
     * Lists property names as flat fields name0, name1 and so on, in the executor's order; three
     * names give name0, name1 and name2. The reply is created before the loop, so a null array
     * throws inside the try and the empty getPropertyNames reply is returned after the error is
     * logged.
     */
    private XmlMessage getPropertyNames(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String[] names=srv.getGroupExec().getPropertyNames(id, userId);
            rval=new XmlMessage("getPropertyNames");
            for (int i=0;i<names.length;i++)
            {
                rval.add("name"+i,  names[i]);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with getPropertyNames", ex);
        }

        return rval;
    }
    /**
     * Reads the same request fields and builds the Property the same way as setProperty, but
     * routes it to the executor's addProperty; the reply carries only the status.
     */
    private XmlMessage addProperty(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String name=req.getString("name");
            String val=req.getString("val");
            double nval=req.getDouble("nval");
            String type=req.getString("vtype");
            String unit=req.getString("vunit");

            Property p=new Property(id, name, val, nval, type, unit, srv);
            int status=srv.getGroupExec().addProperty(id, p, userId);

            rval=new XmlMessage("addProperty");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with addProperty", ex);
        }

        return rval;
    }
    /**
     * One row per group the executor returns for id. There is no null check, unlike getParents and
     * getGroups, so a null Vector throws after the reply exists and the empty reply is returned
     * once the error is logged.
     */
    private XmlMessage getDataPointGroups(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            Vector groups=srv.getGroupExec().getDataPointGroups(id, userId);
            rval=new XmlMessage("getDataPointGroups");
            for (int i=0;i<groups.size();i++)
            {
                Group group=(Group)groups.elementAt(i);
                XmlMessage lrow=new XmlMessage("row"+i);
                lrow.add("idIndex", group.getId());
                lrow.add("nameIndex", group.getName());
                lrow.add("typeIndex", group.getType());
                lrow.add("hiddenIndex", group.isHidden());
                lrow.add("userIndex", group.getUserId());
                rval.add("row"+i, lrow);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with getDataPointGroups", ex);
        }
        return rval;
    }
    private XmlMessage getParents(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {

            int id=req.getInt("id");
            Vector groups=srv.getGroupExec().getParents(id, userId);

            // A null result counts as zero groups, giving an empty getParents reply instead of an
            // exception.
            int count=(groups==null)?0:groups.size();
            rval=new XmlMessage("getParents");
            for (int i=0;i<count;i++)
            {
                Group group=(Group)groups.elementAt(i);
                XmlMessage lrow=new XmlMessage("row"+i);
                lrow.add("idIndex", group.getId());
                lrow.add("nameIndex", group.getName());
                lrow.add("typeIndex", group.getType());
                lrow.add("hiddenIndex", group.isHidden());
                lrow.add("userIndex", group.getUserId());
                rval.add("row"+i, lrow);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with getParents", ex);
        }
        return rval;
    }

    /**
     * Creates a group from the given name, type and owner name, then replies with a row0 built
     * from the request values plus the new id. hiddenIndex is always false here and no userIndex
     * is sent, unlike the rows that describe stored groups.
     */
    private XmlMessage create(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            String name=req.getString("name");
            // The type arrives as an int and is narrowed to char, keeping only its low 16 bits; an
            // input of 65 becomes 'A'.
            char type=(char)req.getInt("type");
            // The group's owner comes from the userName field and is separate from userId, the
            // caller making the request.
            String gUser=req.getString("userName");
            int id=srv.getGroupExec().create(name, type, gUser, userId);

            rval=new XmlMessage("createStaticGroup");
            XmlMessage row=new XmlMessage("row0");
            row.add("idIndex", id);
            row.add("nameIndex", name);
            row.add("typeIndex", type);
            row.add("hiddenIndex", false);
            rval.add("row0", row);
        }
        catch (Exception ex)
        {
            log.error("Problem with createStaticGroup", ex);
        }
        return rval;
    }

    private XmlMessage remove(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            int status=srv.getGroupExec().remove(id, userId);
            rval=new XmlMessage("remove");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with group remove", ex);
        }
        return rval;
    }


    /**
     * Links child under parent at position seq_n; all three come from the request as ints, and the
     * executor's status is returned as is.
     */
    private XmlMessage addChild(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int parent=req.getInt("parent");
            int child=req.getInt("child");
            int seq_n=req.getInt("seq_n");
            int status=srv.getGroupExec().addChild(parent, child, seq_n, userId);
            rval=new XmlMessage("addChild");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with addChild", ex);
        }

        return rval;
    }
    /**
     * Takes only the group id, whereas remChild needs both a parent and a child id.
     */
    private XmlMessage remChildren(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            int status=srv.getGroupExec().remChildren(id, userId);
            rval=new XmlMessage("remChildren");
            rval.add("status", status);

        }
        catch(Exception ex)
        {
            log.error("Problem with remChildren", ex);
        }
        return rval;
    }
    private XmlMessage remChild(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int parent=req.getInt("parent");
            int child=req.getInt("child");
            int status=srv.getGroupExec().remChild(parent, child, userId);

            rval=new XmlMessage("remChild");
            rval.add("status", status);
        }
        catch(Exception ex)
        {
            log.error("Problem with remChild", ex);
        }
        return rval;
    }
    /**
     * Replies with the executor's result in a count field rather than in status.
     */
    private XmlMessage countChildren(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            int count=srv.getGroupExec().countChildren(id, userId);
            rval=new XmlMessage("countChildren");
            rval.add("count", count);

        }
        catch(Exception ex)
        {
            log.error("Problem with countChildren", ex);
        }
        return rval;
    }
    /**
     * One row per child group. Like getDataPointGroups it calls children.size() without a null
     * check, so a null result is logged and the empty reply returned.
     */
    private XmlMessage loadChildren(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            Vector children=srv.getGroupExec().loadChildren(id, userId);

            rval=new XmlMessage("loadChildren");
            for (int i=0;i<children.size();i++)
            {
                XmlMessage row=new XmlMessage("row"+i);
                Group g=(Group)children.elementAt(i);
                row.add("idIndex", g.getId());
                row.add("nameIndex", g.getName());
                row.add("userIndex", g.getUserId());
                row.add("typeIndex", g.getType());
                row.add("hiddenIndex", g.isHidden());
                rval.add("row"+i, row);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with loadChildren", ex);
        }
        return rval;
    }

    /**
     * Passes the new name and the request's user field, as parentUser, to the executor. The status
     * here is a boolean, not the int used by the other write commands.
     */
    public XmlMessage update(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            String name=req.getString("name");
            String parentUser=req.getString("user");

            boolean status=srv.getGroupExec().update(id, name, parentUser, userId);
            rval=new XmlMessage("update");
            rval.add("status", status);

        }
        catch(Exception ex)
        {
            log.error("Problem with group update", ex);
        }
        return rval;
    }

    /**
     * The reply and row0 exist before the group's getters run, so a null group from the executor
     * throws, is logged, and the reply comes back with no row.
     */
    public XmlMessage load(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            int id=req.getInt("id");
            Group g=srv.getGroupExec().load(id, userId);
            rval=new XmlMessage("load");
            XmlMessage row=new XmlMessage("row0");

            row.add("idIndex", g.getId());
            row.add("nameIndex", g.getName());
            row.add("userIndex", g.getUserId());
            row.add("typeIndex", g.getType());
            row.add("hiddenIndex", g.isHidden());
            rval.add("row0", row);
        }
        catch (Exception ex)
        {
            log.error("Problem with group load", ex);
        }
        return rval;
    }
    /**
     * Returns null at once when no group has that name, unlike load. A found group is sent under
     * the root name load, so both commands give the same reply shape.
     */
    public XmlMessage getByName(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            String name=req.getString("name");
            Group g=srv.getGroupExec().getByName(name, userId);
            if (g==null)
                return null;
            rval=new XmlMessage("load");
            XmlMessage row=new XmlMessage("row0");
            row.add("idIndex", g.getId());
            row.add("nameIndex", g.getName());
            row.add("userIndex", g.getUserId());
            row.add("typeIndex", g.getType());
            row.add("hiddenIndex", g.isHidden());
            rval.add("row0", row);
        }
        catch (Exception ex)
        {
            log.error("Problem with getByName", ex);
        }
        return rval;
    }
    public XmlMessage getGroups(XmlMessage req, String userId)
    {
        XmlMessage rval=null;
        try
        {
            // As in create, the type is sent as an int and narrowed to char before the lookup.
            char type=(char)req.getInt("type");
            Vector groups=srv.getGroupExec().getGroups(type, userId);

            // A null result is treated as no groups, so the reply is empty rather than null.
            int count=(groups==null)?0:groups.size();
            rval=new XmlMessage("getGroups");
            for (int i=0;i<count;i++)
            {
                Group group=(Group)groups.elementAt(i);
                XmlMessage row=new XmlMessage("row"+i);
                row.add("idIndex", group.getId());
                row.add("nameIndex", group.getName());
                row.add("userIndex", group.getUserId());
                row.add("typeIndex", group.getType());
                row.add("hiddenIndex", group.isHidden());

                rval.add("row"+i, row);
            }
        }
        catch(Exception ex)
        {
            log.error("Problem with getGroups", ex);
        }

        return rval;
    }

    /**
     * Set once by the constructor; every handler fetches the group executor from it on each call
     * instead of keeping its own reference.
     */
    private EasSession srv=null;
    /**
     * A single static logger, under the same log name as in MeterDxDispatch, receives every
     * handler's caught exception.
     */
    private static final Log log=Log.getLog("eas");
}
