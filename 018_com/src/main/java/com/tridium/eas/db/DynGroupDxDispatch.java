/*
 * Turns XML request messages into calls on the session's DynGroupExec and formats what comes back
 * as XML replies. process picks a handler from the case-insensitive "command" value. loadFields
 * and countLevels read only an id. getChildren and getSubIDs first rebuild DynGroupFld objects
 * from the "rowN" child messages. Each reply item is a nested "rowN" message, and every handler
 * logs exceptions to the "eas" log instead of throwing them.
 */
package com.tridium.eas.db;

import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.DynGroupFld;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.util.Vector;

import javax.baja.log.Log;

public class DynGroupDxDispatch
{

	public DynGroupDxDispatch(EasSession srv)
	{
		this.srv = srv;
	}

	public XmlMessage process(XmlMessage httpRequest)
	{
		// This is a message parsing exercise...
		// 1) Parse the request
		// 2) Process the request (ie call a function in the DynGroupExec)
		// 3) format the response and return it

		String command; // The http request tells us what we have to do
		// A missing command and an unknown command both give a null reply.
		command = httpRequest.getString("command",null);
		if (command == null)
		{
			return null;
		}

		// call the appropriate function in this class
		if (command.equalsIgnoreCase("loadFields"))
		{
			return loadFields(httpRequest);
		}
		else
		if (command.equalsIgnoreCase("getChildren"))
		{
			return getChildren(httpRequest);
		}
		else
		if (command.equalsIgnoreCase("getSubIDs"))
		{
			return getSubIDs(httpRequest);
		}
		else
		if (command.equalsIgnoreCase("countLevels"))
		{
			return countLevels(httpRequest);
		}

		return null; // no matching processing
	}

	public XmlMessage countLevels(XmlMessage msg)
	{
		XmlMessage ret = null;
		int levels = 0;
		try
		{
			int groupid = msg.getInt("groupid");
			// If reading the id or counting fails, ret stays null and null is returned.
			levels = srv.getDynGroupExec().countLevels(groupid);

			ret = new XmlMessage("countLevels");
			ret.add("count", levels);
		}
		catch (Exception ex)
		{
			log.error("Problem counting levels", ex);
		}

		return ret;
	}

	public XmlMessage getChildren(XmlMessage msg)
	{
		XmlMessage ret = null;
		Vector v = null;
		try
		{
			if (msg == null)
			{
				return null;
			}

			XmlSupport[] rr = msg.getChildObjects();
			// The row count is the number of child objects less three, so the three non-row
			// children are not read as rows; with no children, no rows are read.
			int rows = rr != null ? rr.length - 3 : 0;
			v = new Vector(rows);
			for (int rowCounter = 0; rowCounter < rows; rowCounter++)
			{
				XmlMessage rm;
				rm = msg.getMessage("row" + rowCounter);

				// convert xml message to DynGroupFld
				boolean isGroup = rm.getBoolean("dgfGroupIdx");
				boolean isWhere = rm.getBoolean("dgfWhereIdx");
				int order = rm.getInt("dgfOrderIdx");
				int origN = rm.getInt("dgfOrigIdx");
				// The origin code arrives as an int and is narrowed back to a char.
				char orig = (char) origN;
				String name = rm.getString("dgfNameIdx");
				String val = rm.getString("dgfValIdx");
				// An empty value string is passed on as null.
				if (val.length() == 0)
				{
					val = null;
				}
				double nval = rm.getDouble("dgfNvalIdx");
				boolean isNumeric = rm.getBoolean("dgfNumericIdx");
				String comp = rm.getString("dgfCompIdx");
				String oper = rm.getString("dgfOperIdx");
				int seq = rm.getInt("dgfSeqIdx");
				DynGroupFld fld = new DynGroupFld(isGroup, isWhere, order, orig, name, val, nval,
					isNumeric, comp, oper, seq);
				v.addElement(fld);
			}

			// send the field array off to the DynGroupExec for processing
			// If this returns null then there are no children
			Vector kids = srv.getDynGroupExec().getChildren(v);

			// A null from DynGroupExec means there are no children, and the reply itself is null.
			if (kids == null)
			{
				return null;
			}

			// format the vector of groups into an XmlMessage
			ret = new XmlMessage("getChildren");
			for (int rowI = 0; rowI < kids.size(); rowI++)
			{
				// rowN is child
				XmlMessage rowN = new XmlMessage("row" + rowI);
				// Each child is a Group and becomes one row holding its id, name, user, type and
				// hidden flag.
				Group karg = (Group) kids.elementAt(rowI);
				rowN.add("idIndex", karg.getId());
				rowN.add("nameIndex", karg.getName());
				rowN.add("userIndex", karg.getUserId());
				rowN.add("typeIndex", karg.getType());
				rowN.add("hiddenIndex", karg.isHidden());
				ret.add("row" + rowI, rowN);
			}
		}
		catch (Exception ex)
		{
			log.error("Problem getting children", ex);
			// Any parse or lookup failure makes the whole reply null.
			return null;
		}

		return ret;
	}

	public XmlMessage getSubIDs(XmlMessage msg)
	{
		XmlMessage ret = null;
		Vector v = null;
		try
		{
			if (msg == null)
			{
				return null;
			}

			int groupId = msg.getInt("id");

			XmlSupport[] rr = msg.getChildObjects();
			// Four non-row children are subtracted here, one more than in getChildren, because
			// "id" is also present.
			int rows = rr != null ? rr.length - 4 : 0;
			v = new Vector(rows);
			for (int rowCounter = 0; rowCounter < rows; rowCounter++)
			{
				XmlMessage rm;
				rm = msg.getMessage("row" + rowCounter);

				// convert xml message to DynGroupFld
				boolean isGroup = rm.getBoolean("dgfGroupIdx");
				boolean isWhere = rm.getBoolean("dgfWhereIdx");
				int order = rm.getInt("dgfOrderIdx");
				int origN = rm.getInt("dgfOrigIdx");
				char orig = (char) origN;
				String name = rm.getString("dgfNameIdx");
				String val = rm.getString("dgfValIdx");
				if (val.length() == 0)
				{
					val = null;
				}
				double nval = rm.getDouble("dgfNvalIdx");
				boolean isNumeric = rm.getBoolean("dgfNumericIdx");
				String comp = rm.getString("dgfCompIdx");
				String oper = rm.getString("dgfOperIdx");
				int seq = rm.getInt("dgfSeqIdx");
				DynGroupFld fld = new DynGroupFld(isGroup, isWhere, order, orig, name, val, nval,
					isNumeric, comp, oper, seq);
				v.addElement(fld);
			}

			// send the field array off to the DynGroupExec for processing
			Vector subIDs = srv.getDynGroupExec().getSubIDs(groupId, v);
			ret = new XmlMessage("getSubIDs");

			// format the vector of IDs into an XmlMessage
			// each element is a DynGroup
			Vector fldv = new Vector();
			for (int i = 0; i < subIDs.size(); i++)
			{
				DynGroup k = (DynGroup) subIDs.elementAt(i);
				DynGroupFld[] dgarg = k.getFlds();
				if (dgarg == null)
				{
					continue;
				}

				for (int j = 0; j < dgarg.length; j++)
				{
					DynGroupFld dgf = dgarg[j];

					XmlMessage dgfxm = new XmlMessage("row" + j);
					dgfxm.add("dsfIdIdx", i); // i is index in DynGroup vector
					dgfxm.add("dsfOrigIdx", dgf.orig);
					dgfxm.add("dsfNameIdx", dgf.name);
					dgfxm.add("dsfValIdx", dgf.val);
					dgfxm.add("dsfIsGrpIdx", dgf.isGroup());
					dgfxm.add("dsfIsWhrIdx", dgf.isWhere());
					dgfxm.add("dsfSeqIdx", dgf.seq);
					fldv.addElement(dgfxm);
				}
			}
			// Renumbering is needed because j restarts at 0 for each group. Example: groups with 2
			// and 3 fields give row0, row1, row0, row1, row2, which become row0 to row4.
			for (int f = 0; f < fldv.size(); f++)
			{
				XmlMessage nxm = (XmlMessage) fldv.elementAt(f);
				nxm.setName("row" + f);
				ret.add("row" + f, nxm);
			}

		}
		catch (Exception ex)
		{
			log.error("Problem getting subIDs", ex);
			return null;
		}

		return ret;
	}

	public XmlMessage loadFields(XmlMessage msg)
	{
		XmlMessage ret = null;
		try
		{
			int groupID = msg.getInt("id");

			Vector v = srv.getDynGroupExec().loadFields(groupID);

			// format the Vector of dygnFld fields as an xmlMessage
			ret = new XmlMessage("loadFields");

			// Each field is written with the same eleven dgf keys that getChildren and getSubIDs
			// read back as request rows.
			for (int i=0; i<v.size(); i++)
			{
				XmlMessage xr = new XmlMessage("row"+i);

				DynGroupFld df = (DynGroupFld) v.elementAt(i);
				xr.add("dgfGroupIdx", df.isGroup());
				xr.add("dgfWhereIdx", df.isWhere());
				xr.add("dgfOrderIdx", df.getOrder());
				xr.add("dgfOrigIdx", df.orig);
				xr.add("dgfNameIdx", df.name);
				xr.add("dgfValIdx", df.val);
				xr.add("dgfNvalIdx", df.nval);
				xr.add("dgfNumericIdx", df.isNumeric());
				xr.add("dgfCompIdx", df.comp);
				xr.add("dgfOperIdx", df.oper);
				xr.add("dgfSeqIdx", df.seq);

				ret.add("row"+i, xr);
			}
		}
		catch (Exception ex)
		{
			// ret is returned as it stands: null if the failure came before it was created,
			// otherwise holding the rows added so far.
			log.error("Problem loading fields", ex);
		}

		return ret;
	}

	private EasSession srv;
	/**
	 * Log shared by all handlers.
	 */
	private static final Log log = Log.getLog("eas");
}
