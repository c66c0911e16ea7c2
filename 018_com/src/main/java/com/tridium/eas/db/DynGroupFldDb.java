/*
 * Maps one group's rows in the DYN_GROUP_FIELD table to DynGroupFld objects: getSQL builds the
 * query and getInstance reads a row by column position, so both must list columns in the same
 * order.
 */
package com.tridium.eas.db;

import com.tridium.eas.api.DynGroupFld;
import com.tridium.eas.util.DBSpecific;
import com.tridium.eas.util.Dbx;

import java.sql.ResultSet;
import java.sql.SQLException;

public class DynGroupFldDb {
  public static String getSQL(long id, DBSpecific db) {
    return "select GRP, WHR, ORD, ORIG, NAME, VALUE, NVALUE, COMP, OPER, SEQ_N from "+db.getFullTableName("EAS","DYN_GROUP_FIELD")+" where GROUP_ID="+id;
  }
  public static DynGroupFld getInstance(ResultSet rs) throws SQLException {
    // wasNull right after reading NVALUE tells the field whether a numeric value exists; GRP and
    // WHR are true only when 1.
    return new DynGroupFld(rs.getInt(1)==1, rs.getInt(2)==1, rs.getInt(3),
      Dbx.getChar(rs, 4), rs.getString(5), rs.getString(6),
      rs.getDouble(7), !rs.wasNull(),
      rs.getString(8), rs.getString(9), rs.getInt(10));
  }
}
