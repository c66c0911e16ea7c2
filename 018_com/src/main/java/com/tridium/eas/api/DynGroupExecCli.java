/*
 * Implements DynGroupExec by sending XML requests through the client session. Each method builds a
 * message tagged with request eas, classname DynGroup and a command name, calls sendRequest, and
 * reads the reply's child objects as rows. A null reply yields 0 or null. A parse failure prints
 * its stack trace and returns whatever rows were read before it. Field lists travel as rows keyed
 * dgf...Idx, the same keys loadFields reads back.
 */
package com.tridium.eas.api;

import com.tridium.eas.xml.XmlMessage;
import com.tridium.eas.xml.XmlSupport;

import java.util.Vector;

public class DynGroupExecCli implements DynGroupExec
{

  private EasClientSession mgr;

  public DynGroupExecCli(EasClientSession mgr)
  {
    this.mgr = mgr;
  }

  public int countLevels(int groupId)
  {
    // Stays 0 when there is no reply or the count key cannot be read.
    int ret = 0;

    XmlMessage msg = new XmlMessage("countLevels");
    msg.add("request", "eas");
    msg.add("classname", "DynGroup");
    msg.add("command", "countLevels");
    msg.add("groupid", groupId);

    XmlMessage res = mgr.sendRequest(msg);

    if (res == null)
      return ret;

    try
    {
      ret = res.getInt("count");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return ret;
  }

  public Vector loadFields(int id)
  {
    XmlMessage msg = new XmlMessage("loadFields");
    msg.add("request", "eas");
    msg.add("classname", "DynGroup");
    msg.add("command", "loadFields");
    msg.add("id", id);

    XmlMessage res = mgr.sendRequest(msg);

    if (res == null)
      return null;

    XmlSupport[] rows = res.getChildObjects();

    int nrows = rows != null ? rows.length : 0;

    Vector ret = new Vector(nrows);
    try
    {
      for (int jj = 0; jj < nrows; jj++)
      {
        XmlMessage row = (XmlMessage)rows[jj];
        boolean groupflag = row.getBoolean("dgfGroupIdx");
        boolean whereflag = row.getBoolean("dgfWhereIdx");
        int orderflag = row.getInt("dgfOrderIdx");
        // The origin code arrives as an int and is narrowed to a char.
        char orig = (char)row.getInt("dgfOrigIdx");
        String name = row.getString("dgfNameIdx");
        String val = row.getString("dgfValIdx");
        double nval = row.getDouble("dgfNvalIdx");
        boolean isnumeric = row.getBoolean("dgfNumericIdx");
        String comp = row.getString("dgfCompIdx");
        String oper = row.getString("dgfOperIdx");
        int seq = row.getInt("dgfSeqIdx");

        // An empty value string is stored as null.
        if (val.length() == 0) val = null;
        ret.addElement(new DynGroupFld(groupflag, whereflag, orderflag, orig, name, val, nval, isnumeric, comp, oper, seq));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return ret;
  }

  public Vector getChildren(Vector flds)
  {
    XmlMessage msg = new XmlMessage("getChildren");
    msg.add("request", "eas");
    msg.add("classname", "DynGroup");
    msg.add("command", "getChildren");

    for (int ii = 0; ii < flds.size(); ii++)
    {
      // Each field becomes a child message named row0, row1 and so on, carrying every field
      // attribute so the receiving side can rebuild the list.
      XmlMessage row = new XmlMessage("row" + ii);
      DynGroupFld field = (DynGroupFld)flds.elementAt(ii);
      row.add("dgfGroupIdx", field.isGroup());
      row.add("dgfWhereIdx", field.isWhere());
      row.add("dgfOrderIdx", field.getOrder());
      row.add("dgfOrigIdx", field.orig);
      row.add("dgfNameIdx", field.name);
      row.add("dgfValIdx", field.val);
      row.add("dgfNvalIdx", field.nval);
      row.add("dgfNumericIdx", field.isNumeric());
      row.add("dgfCompIdx", field.comp);
      row.add("dgfOperIdx", field.oper);
      row.add("dgfSeqIdx", field.seq);
      msg.add("row" + ii, row);
    }

    XmlMessage res = mgr.sendRequest(msg);

    if (res == null)
      return null;

    XmlSupport[] rows = res.getChildObjects();

    int nrows = rows != null ? rows.length : 0;

    Vector ret = new Vector(nrows);
    try
    {
      for (int jj = 0; jj < nrows; jj++)
      {
        XmlMessage row = (XmlMessage)rows[jj];
        int id = row.getInt("idIndex");
        String name = row.getString("nameIndex");
        char type = (char)row.getInt("typeIndex");
        boolean hidden = row.getBoolean("hiddenIndex");
        String userName = row.getString("userIndex");
        // Reply rows become groups through Group.get, with initialized passed as true and this
        // session attached.
        ret.addElement(Group.get(id, name, userName, type, hidden, true, mgr));
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return ret;
  }

  public Vector getSubIDs(int id, Vector flds)
  {
    XmlMessage msg = new XmlMessage("getSubIDs");
    msg.add("request", "eas");
    msg.add("classname", "DynGroup");
    msg.add("command", "getSubIDs");
    msg.add("id", id);
    for (int kk = 0; kk < flds.size(); kk++)
    {
      XmlMessage row = new XmlMessage("row" + kk);
      DynGroupFld field = (DynGroupFld)flds.elementAt(kk);
      row.add("dgfGroupIdx", field.isGroup());
      row.add("dgfWhereIdx", field.isWhere());
      row.add("dgfOrderIdx", field.getOrder());
      row.add("dgfOrigIdx", field.orig);
      row.add("dgfNameIdx", field.name);
      row.add("dgfValIdx", field.val);
      row.add("dgfNvalIdx", field.nval);
      row.add("dgfNumericIdx", field.isNumeric());
      row.add("dgfCompIdx", field.comp);
      row.add("dgfOperIdx", field.oper);
      row.add("dgfSeqIdx", field.seq);

      msg.add("row" + kk, row);
    }

    XmlMessage res = mgr.sendRequest(msg);

    if (res == null)
      return null;

    XmlSupport[] rows = res.getChildObjects();

    int nrows = rows != null ? rows.length : 0;

    Vector ret = new Vector(nrows);
    // Rows for one sub-group must arrive together, because a new DynGroup starts whenever dsfIdIdx
    // differs from the previous row. For ids 5, 5, 7 the result holds two groups, the first with
    // two fields; a later repeat of 5 would start a third group.
    int curId = -1;
    int rowId;
    String name, val;
    boolean isgroup, iswhere;
    char orig;
    int seq;
    DynGroup grp = null;
    try
    {
      for (int ii = 0; ii < nrows; ii++)
      {
        XmlMessage row = (XmlMessage)rows[ii];
        rowId = row.getInt("dsfIdIdx");
        name = row.getString("dsfNameIdx");
        val = row.getString("dsfValIdx");
        if (val.length() == 0) val = null;
        orig = (char)row.getInt("dsfOrigIdx");
        isgroup = row.getBoolean("dsfIsGrpIdx");
        iswhere = row.getBoolean("dsfIsWhrIdx");
        seq = row.getInt("dsfSeqIdx");
        if (curId != rowId)
          grp = new DynGroup(mgr);
        grp.addFld(name, val, orig, isgroup, iswhere, seq);
        if (curId != rowId)
        {
          // The group is added to the result on its first row, and later rows with the same id add
          // fields to that same object.
          ret.addElement(grp);
          curId = rowId;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return ret;
  }

}
