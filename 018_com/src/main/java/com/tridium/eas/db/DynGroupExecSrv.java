/*
 * Builds and runs SQL against the EAS group tables to expand dynamic groups: it counts a group's
 * grouping levels, loads its stored field definitions in sorted order, finds groups whose
 * properties match valued fields, and lists distinct grouping-property values as new DynGroup
 * objects. Every query method takes a connection from the shared EasDatabase, runs one statement,
 * closes the result set and statement, and hands the connection back with freeConnection.
 * getChildren and getSubIDs read runs of consecutive fields that share a name or sequence number,
 * so the order of the field list shapes the SQL they build.
 */
package com.tridium.eas.db;

import com.tridium.eas.EasDatabase;
import com.tridium.eas.api.DynGroup;
import com.tridium.eas.api.DynGroupExec;
import com.tridium.eas.api.DynGroupFld;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.util.Alg;
import com.tridium.eas.util.Comparator;
import com.tridium.eas.util.Dbx;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

public class DynGroupExecSrv implements DynGroupExec {
  private EasSession session;
  private EasDatabase easDb;

  /** Constructor with db to associate with. */
  public DynGroupExecSrv(EasSession session, EasDatabase easDb) {
    this.easDb = easDb;
    this.session = session;
  }

  /** Escape single quotes for use inside a quoted SQL literal. */
  private static String esc(String s) {
    // Doubles each quote, so a value like it's becomes it''s inside a quoted literal; null passes
    // through unchanged.
    return s == null ? null : s.replace("'", "''");
  }

  /** Return number of levels associated with the specified group. */
  public int countLevels(int group_id) {
    Connection connection = easDb.getConnection();
    Statement statement = null;
    ResultSet resultSet = null;
    // Counts distinct sequence numbers among grouping rows (grp=1), so two grouping fields sharing
    // one seq_n count as one level.
    String SQL =
        "select count (distinct seq_n) from " + easDb.getDBSpecific().getFullTableName("EAS", "dyn_group_field")
            + " where group_id=" + group_id + " and grp=1";
    // Stays 0 when the query returns no row or fails, since the exception is only printed.
    int returnValue = 0;
    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(SQL);
      if (resultSet.next()) {
        returnValue = resultSet.getInt(1);
      }
    }
    catch (SQLException e) {
      System.out.println(SQL);
      e.printStackTrace();
    }

    // Cleanup runs after the try whether or not it failed: result set, then statement, then the
    // connection goes back to easDb; the same pattern recurs in every query method.
    if (resultSet != null) try {
      resultSet.close();
    }
    catch (SQLException ignore) {
    }
    if (statement != null) try {
      statement.close();
    }
    catch (SQLException ignore) {
    }

    easDb.freeConnection(connection);
    return returnValue;
  }

  /** Return vector of DynGroupFld entries associated with the specified group, sorted with FldComparator. */
  public Vector loadFields(int group_id) {
    Connection connection = easDb.getConnection();
    Statement statement = null;
    ResultSet resultSet = null;
    Vector returnValue = null;
    try {
      statement = connection.createStatement();
      returnValue = new Vector();
      // Rows are read by column position, so this relies on DynGroupFldDb.getSQL and getInstance
      // agreeing on column order.
      resultSet = statement.executeQuery(DynGroupFldDb.getSQL(group_id, easDb.getDBSpecific()));
      int cnt = 0;
      while (resultSet.next()) {
        returnValue.addElement(DynGroupFldDb.getInstance(resultSet));
        cnt++;
      }
    }
    catch (SQLException e) {
      System.out.println(e);
      e.printStackTrace();
    }

    if (resultSet != null) try {
      resultSet.close();
    }
    catch (SQLException ignore) {
    }
    if (statement != null) try {
      statement.close();
    }
    catch (SQLException ignore) {
    }

    easDb.freeConnection(connection);
    // Sorted after the connection is released, so callers get kind, then seq, then name order
    // whatever order the database returned.
    Alg.sort(returnValue, new FldComparator());
    return returnValue;
  }

  /** Given a set of fields select those groups that match
   * the properties in the list of fields specified.
   */
  public Vector getChildren(Vector fields) {
    String SQL =
        "select distinct G.ID, G.NAME, G.TYPE, G.HIDDEN, G.USERID from " + easDb.getDBSpecific().getFullTableName(
        "EAS",
        "GROUPS") + " G, " + easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") + " P ";
    String lst = "";
    int grpln = 0;
    int nfld = 0;
    DynGroupFld fa[] = new DynGroupFld[fields.size()];
    // Walks backwards and keeps only where fields and grouping fields with a value, so fa holds
    // them in reverse list order; grpln counts name changes between kept neighbours, e.g. kept
    // names A, A, B are visited as B, A, A and give grpln 2.
    for (int i = fields.size(); --i >= 0;) {
      DynGroupFld f = (DynGroupFld)fields.elementAt(i);
      if (f.isWhere() || (f.isGroup() && f.hasValue())) {
        if (!f.name.equals(lst)) {
          lst = f.name;
          grpln++;
        }
        fa[nfld++] = f;
      }
    }
    // With nothing to filter on no query is run and null is returned rather than an empty Vector.
    if (grpln == 0) {
      return null;
    }

    // If there is only one property name use the following query.
    // This query returns (G.ID, G.NAME, G.TYPE, G.HIDDEN, G.USERID)
    // for groups whose properties match the fields specified.
    if (grpln == 1) {
      // All conditions apply to the same P row and are ANDed, so with one property name every
      // comparison must hold for a single stored value.
      SQL = SQL + "where P.GROUP_ID=G.ID AND P.NAME=" + Dbx.str2db(lst) + " and (";
      for (int i = 0; i < nfld; i++) {
        DynGroupFld f = fa[i];
        if (i != 0) {
          SQL = SQL + " and ";
        }
        if (f.isNumeric()) {
          // getComp supplies the operator between column and value; numeric fields compare NVALUE,
          // others the quoted VALUE.
          SQL = SQL + "P.NVALUE" + f.getComp() + f.nval + " ";
        }
        else {
          SQL = SQL + "P.VALUE" + f.getComp() + "'" + esc(f.val) + "' ";
        }
      }
      SQL = SQL + ")";
    }
    else {
      // If there is more than one property name take the following approach.
      SQL = SQL + "where P.GROUP_ID=G.ID ";
      // Each run of equal names gets its own correlated EXISTS on an inner P, so different
      // properties can match different rows of the same group; the outer P join only repeats group
      // rows, which distinct collapses.
      String s1 =
          "and exists (select * from " + easDb.getDBSpecific().getFullTableName("EAS",
          "GROUP_PROP") + " P where P.GROUP_ID=G.ID and P.NAME=";
      String l2 = fa[0].name;

      SQL += s1 + Dbx.str2db(l2) + " ";
      for (int i = 0; i < nfld; i++) {
        DynGroupFld f = fa[i];
        // A name change closes the previous EXISTS and opens the next; the last one is closed
        // after the loop.
        if (!l2.equals(f.name)) {
          l2 = f.name;
          SQL += ")" + s1 + Dbx.str2db(f.name) + " ";
        }
        if (f.isNumeric()) {
          SQL += " and P.NVALUE" + f.getComp() + f.nval;
        }
        else {
          SQL += " and P.VALUE" + f.getComp() + "'" + esc(f.val) + "'";
        }
      }
      SQL += ")";
    }

    Connection connection = easDb.getConnection();
    Statement statement = null;
    ResultSet resultSet = null;
    Vector returnValue = new Vector();
    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(SQL);
      while (resultSet.next()) {
        // Column 4 holds the hidden flag as a number and counts as true only when it is 1; column
        // positions follow the select list built above.
        int hidden = resultSet.getInt(4);
        Group g = Group.get(resultSet.getInt(1), resultSet.getString(2), resultSet.getString(5),
            Dbx.getChar(resultSet, 3), hidden == 1, true, session);
        returnValue.addElement(g);
      }
    }
    catch (SQLException e) {
      System.out.println(e);
      System.out.println(SQL);
      e.printStackTrace();
    }

    if (resultSet != null) try {
      resultSet.close();
    }
    catch (SQLException ignore) {
    }
    if (statement != null) try {
      statement.close();
    }
    catch (SQLException ignore) {
    }

    easDb.freeConnection(connection);
    return returnValue;
  }

  /** Given a set of field definitions, query the distinct values of the grouping properties of the groups
   * that match the where clauses specified and return them as DynGroup objects.
   */
  public Vector getSubIDs(int level, Vector fields) {
    // Null or empty input gives null, while input with no unvalued grouping field gives an empty
    // Vector, since there is no property whose values could be listed.
    if (fields == null || fields.size() == 0) {
      return null;
    }
    boolean grp = false;
    for (int i = fields.size(); --i >= 0;) {
      DynGroupFld f = (DynGroupFld)fields.elementAt(i);
      if (f.isGroup() && !f.hasValue()) {
        grp = true;
        break;
      }
    }
    if (grp == false) {
      return new Vector(0);
    }

    int igrp = 0;
    String from = "";
    String select = "";
    String where = "";
    boolean ingroup = false;
    int ngrp = 0;
    Vector selList = new Vector();
    int i = 0;
    while (i < fields.size()) {
      DynGroupFld f = (DynGroupFld)fields.elementAt(i);
      // The level argument is replaced here by each field's seq, and the runs below continue only
      // while seq stays equal to it.
      level = f.seq;
      // A grouping field with a fixed value becomes an EXISTS filter on groups having that
      // property name and value, correlated to gp0; following fields with the same seq and name
      // add further value tests to the same EXISTS.
      if (f.isGroup() && f.hasValue()) {
        String nm = f.name;

        // Add the where clause.
        if (where.length() != 0) {
          where += " and";
        }
        where += " exists (select * from " + easDb.getDBSpecific().getFullTableName("EAS",
            "GROUP_PROP") + " P where P.NAME=" + Dbx.str2db(nm) + "";
        selList.addElement(f);
        do {
          if (f.isNumeric()) {
            where += " and P.NVALUE = " + f.nval;
          }
          else {
            where += " and P.VALUE= '" + esc(f.val) + "'";
          }
          i++;
          if (i == fields.size()) {
            break;
          }
          f = (DynGroupFld)fields.elementAt(i);
        }
        while (f.seq == level && f.name.equals(nm));
        where += " and gp0.GROUP_ID=p.GROUP_ID)";
      }
      else if (f.isGroup() && !f.hasValue()) {
        // Only the first run of unvalued grouping fields becomes output columns; later ones are
        // just recorded in selList.
        if (ingroup) {
          selList.addElement(f);
          i++;
        }
        else {
          ingroup = true;
          // ngrp keeps the level of the output columns and is later passed as the seq of every
          // field built from them.
          ngrp = level;
          // Each field in the run adds an alias gpN giving a name and a value column, joined to
          // gp0 by GROUP_ID, e.g. two fields give select distinct gp0.name, gp0.value, gp1.name,
          // gp1.value with gp0.GROUP_ID=gp1.GROUP_ID.
          do {
            String cc = select + (select.length() == 0 ? "select distinct" : ",");
            select =
                cc + " gp" + igrp + ".name, gp" + igrp + (f.isNumeric() ? ".nvalue" : ".value");
            if (from.length() != 0) {
              from += ",";
            }
            from += " " + easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") + " gp" + igrp + "";
            if (where.length() != 0) {
              where += " and";
            }
            if (igrp > 0) {
              where += " gp0.GROUP_ID=gp" + igrp + ".GROUP_ID and ";
            }
            where += " gp" + igrp + ".NAME=" + Dbx.str2db(f.name);
            igrp++;
            i++;
            if (i == fields.size()) {
              break;
            }
            f = (DynGroupFld)fields.elementAt(i);
          }
          while (f.seq == level && (f.isGroup() && !f.hasValue()));
        }
      }
      else if (f.isWhere()) {
        String nm = f.name;

        // Add the select list. Include the from list.
        if (select.length() == 0) {
          select =
              "select distinct gp0.name, gp0" + (f.isNumeric() ? ".nvalue" : ".value");
          from =
              " " + easDb.getDBSpecific().getFullTableName("EAS", "GROUP_PROP") + " gp0 ";
          igrp = 1;
        }

        // Add the where clause.
        if (where.length() != 0) {
          where += " and";
        }
        where +=
            " exists (select * from " + easDb.getDBSpecific().getFullTableName("EAS",
            "GROUP_PROP") + " P where P.NAME=" + Dbx.str2db(nm);
        // Works like the valued-group case but uses the field's own comparison operator, and every
        // field of the run goes into selList.
        do {
          selList.addElement(f);
          if (f.isNumeric()) {
            where += " and P.NVALUE " + f.comp + f.nval;
          }
          else {
            where += " and P.VALUE" + f.comp + "'" + esc(f.val) + "'";
          }
          i++;
          if (i == fields.size()) {
            break;
          }
          f = (DynGroupFld)fields.elementAt(i);
        }
        while (f.seq == level && f.name.equals(nm));
        where += " and gp0.GROUP_ID=p.GROUP_ID)";
      }
      else {
        // Field does not fit any category.
        i++;
      }
    }

    // At least one unvalued grouping field was seen, so select, from and where are all non-empty
    // by this point.
    String SQL = select + " from " + from + " where " + where;

    Connection connection = easDb.getConnection();
    Statement statement = null;
    ResultSet resultSet = null;
    Vector returnValue = new Vector();

    try {
      statement = connection.createStatement();
      resultSet = statement.executeQuery(SQL);
      while (resultSet.next()) {
        DynGroup g = new DynGroup(session);
        // Columns come in pairs, name at 2i+1 and value at 2i+2, e.g. igrp 2 reads columns 1 to 4;
        // a VARCHAR value is added as text, any other type as a double, and orig comes from the
        // input field at the same position i.
        for (i = 0; i < igrp; i++) {
          String nm = resultSet.getString(i * 2 + 1);
          if (resultSet.getMetaData().getColumnType(i * 2 + 2) == Types.VARCHAR) {
            g.addFld(nm, resultSet.getString(i * 2 + 2), ((DynGroupFld)fields.elementAt(i)).orig, true,
                false, ngrp);
          }
          else {
            g.addFld(nm, resultSet.getDouble(i * 2 + 2), ((DynGroupFld)fields.elementAt(i)).orig, true,
                false, ngrp);
          }
        }
        // Every recorded filter and extra grouping field is copied onto each result with its own
        // value, so each DynGroup carries both its distinct values and the conditions that
        // selected it.
        for (int j = 0; j < selList.size(); j++) {
          DynGroupFld f = (DynGroupFld)selList.elementAt(j);
          g.addFld(f.name, f.val, f.orig, f.isGroup(), f.isWhere(), f.seq);
        }
        returnValue.addElement(g);
      }
    }
    catch (SQLException e) {
      System.out.println(SQL);
      System.out.println(e);
      e.printStackTrace();
    }

    if (resultSet != null) try {
      resultSet.close();
    }
    catch (SQLException ignore) {
    }
    if (statement != null) try {
      statement.close();
    }
    catch (SQLException ignore) {
    }

    easDb.freeConnection(connection);
    return returnValue;
  }

  /** Comparator used to order DynGroupFld entries. */
  private class FldComparator implements Comparator {
    public int compare(Object searchValue, Object item) {
      /* Orders by kind (group, where), then by sequence number, then by name.
       */
      DynGroupFld f1 = (DynGroupFld)searchValue;
      DynGroupFld f2 = (DynGroupFld)item;
      // Kind ranks 0 for neither, 2 for where, 4 for group and 6 for both, so a where field sorts
      // before a grouping field whatever their seq; ties fall to seq, then name, ascending.
      int i = (f1.isGroup() ? 4 : 0) + (f1.isWhere() ? 2 : 0);
      int j = (f2.isGroup() ? 4 : 0) + (f2.isWhere() ? 2 : 0);
      if (i > j) {
        return 1;
      }
      if (i < j) {
        return -1;
      }
      if (f1.seq > f2.seq) {
        return 1;
      }
      else if (f1.seq < f2.seq) {
        return -1;
      }
      return f1.name.compareTo(f2.name);
    }
  }
}
