/*
 * Answers client calls for the mobile history app. It returns time ranges for histories, nav
 * listings of the history database, display names for ords, and the histories under one device.
 * Each listing is built as a component of row folders with fixed column slots: id, recordType,
 * displayName and ord. A row's start and end times go into the facets of its slot. Each history or
 * nav node is checked for operator-read permission with the calling user's context. Unreadable
 * ones are skipped in listings, and null is returned for single lookups.
 */
package com.tridium.mobile.history;

import com.tridium.history.BRootHistoryFolder;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.box.BIServerSideCallHandler;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.TableCursor;
import javax.baja.history.BHistoryGroupings;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryScheme;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BAbsTimeRange;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;

/**
 * This type defines the methods that will be called directly from the client.
 * Each of these methods is prefaced with 'get'.
 *
 */
public final class BHistoryServerSideHandler extends BSingleton implements BIServerSideCallHandler {
  public static final BHistoryServerSideHandler INSTANCE = new BHistoryServerSideHandler();
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryServerSideHandler.class);
  private static final Log log=Log.getLog("MobileHistoryApp");
  /**
   * The query prefixes include '=' so that indexOf matches a key only together with its separator.
   * The column names are the slot names the client reads.
   */
  private static final String COL_ID="id", COL_REC_TYPE="recordType", COL_DISPLAY="displayName", COL_ORD="ord",
      QUERY_PARAM_END="end=", QUERY_PARAM_START="start=",
      FACETS_END_TIME="END_TIME", FACETS_START_TIME="START_TIME";

  ///////////////////////////////////////////////////////////////////////////
  //
  /// Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  public BValue getHistoryRange(BComponent c, BValue hids, Context cx) {
    // If hids is not an ord, or holds no history-scheme query, the result is an empty default time
    // range.
    BOrd hid=BOrd.NULL;
    BAbsTimeRange res = new BAbsTimeRange();

    if (hids instanceof BOrd) {
      OrdQuery[] user_oqs = ((BOrd)hids).parse();

      for (int i = 0; i < user_oqs.length; i++) {
        OrdQuery oq = user_oqs[i];

        if (oq.getScheme().equals(BHistoryScheme.INSTANCE.getId())) {
          String qbody = oq.getBody();

          // check if data is included, and if so, decode
          BAbsTime start = BAbsTime.DEFAULT, end = BAbsTime.DEFAULT;
          int valpos = qbody.indexOf('?');

          // Times given in the query win over a database lookup. For example, with body
          // "/a/b?start=X;end=Y", qbody becomes "/a/b" and rhs becomes "start=X;end=Y". Then p1=0
          // and p2=8. start_str is cut from index 6 to the ';' at 7, giving "X", and end_str is
          // "end=Y" with no ';', giving "Y". Both keys must be present, and a '?' at position 0 is
          // ignored.
          if (valpos > 0) {
            String rhs = qbody.substring(valpos + 1);
            qbody = qbody.substring(0, valpos);
            int p1 = rhs.indexOf(QUERY_PARAM_START), p2 = rhs.indexOf(QUERY_PARAM_END);

            if (p1 >= 0 && p2 >= 0) {
              String start_str = rhs.substring(p1);
              start_str = start_str.substring(QUERY_PARAM_START.length(), start_str.indexOf(";") < 0 ? start_str.length() : start_str.indexOf(";"));

              String end_str = rhs.substring(p2);
              end_str = end_str.substring(QUERY_PARAM_END.length(), end_str.indexOf(";") < 0 ? end_str.length() : end_str.indexOf(";"));

              try {
                start = (BAbsTime) start.decodeFromString(start_str);
                end = (BAbsTime) end.decodeFromString(end_str);
                res.setStartTime(start);
                res.setEndTime(end);

                // Returns straight away, so the database is not consulted when both times decode.
                return res;
              } catch (Exception ex) {
                // A decode failure is only logged, and control falls through to the database
                // lookup with qbody already stripped of its query part.
                log.error("failed to parse time query data for history query: " + oq.toString(), ex);
              }
            }
          }

          // try another method.. ask database
          BHistoryService history_service=(BHistoryService)Sys.getService(BHistoryService.TYPE);
          BHistoryId hist_id=BHistoryId.make(qbody);
          BIHistory hist=history_service.getDatabase().getHistory(hist_id);

          start = hist.getFirstTimestamp();
          end = hist.getLastTimestamp();

          res.setStartTime(start);
          res.setEndTime(end);

          // Only the first history-scheme query in the ord is used.
          break;
        }
      }
    }

    return res;
  }

  /**
   * Lists the top-level nodes of the history database, sorted and filtered the same way as any
   * other nav level.
   */
  public BValue getHistoryNavList(BComponent c, Context cx) {
    BHistoryService history_service=(BHistoryService)Sys.getService(BHistoryService.TYPE);

    BINavNode[] roots=history_service.getDatabase().getNavChildren();
    return encodeNavNodePaths(roots, cx);
  }

  public BValue getNavChildren(BComponent c, BValue nav_ord, Context cx) {
    BOrd nord=(BOrd)nav_ord;
    BObject nobj=nord.get();

    // Returns null when the ord's target is not a nav node or the user lacks operator read, so the
    // client cannot tell these two cases apart.
    if (nobj instanceof BINavNode && canOperatorRead(nobj, cx)) {
      BINavNode nnode=(BINavNode)nobj;
      return encodeNavNodePaths(nnode.getNavChildren(), cx);
    }

    return null;
  }

  public BValue getOrdDisplayName(BComponent c, BValue nav_ord, Context cx) {
    BOrd nord=(BOrd)nav_ord;
    BObject nobj=nord.get();
    if (!canOperatorRead(nobj, cx)) {
      return null;
    }
    // The target must be a nav node, because any other readable object fails this cast.
    return BString.make(((BINavNode)nobj).getNavDisplayName(cx));
  }

  public BValue getDeviceHistories(BComponent c, BValue dev_id, Context cx) {
    if (dev_id!=null) {
      String did=dev_id.toString();
      // a quote would end the literal in the query
      if (did.indexOf('\'') >= 0) {
        return null;
      }
      // Selects history ids whose path begins with the device id. For example, the id "dev1"
      // matches every id like "/dev1/temp", ordered by id.
      BITable ht_set=(BITable)BOrd.make("history:|bql:select id where id like '/"+did+"/%' order by id").get();
      return encodeDeviceNavPaths(ht_set, cx);
    }
    return null;
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  /// Private Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  private static boolean canOperatorRead(BObject obj, Context cx) {
    // Objects that are not protected are treated as readable.
    if (obj instanceof BIProtected) {
      BPermissions bp = cx.getUser().getPermissionsFor((BIProtected) obj);
      return bp.hasOperatorRead();
    }
    return true;
  }

  private static final class SortNavNodesByDisplay implements Comparator {
    public SortNavNodesByDisplay(Context cx) {
      this.cx=cx;
    }

    public int compare(Object o1, Object o2) {
      BINavNode bn1=(BINavNode)o1, bn2=(BINavNode)o2;

      // Null nodes sort after all others, and two nulls compare as equal. Non-null nodes are
      // ordered by String.compareTo on their display names, which is case-sensitive.
      if (o1==null) {
        return o2==null?0:1;
      } else if (o2==null) {
        return -1;
      }

      String s1=bn1.getNavDisplayName(cx), s2=bn2.getNavDisplayName(cx);
      return s1.compareTo(s2);
    }

    private Context cx;
  }

  private static final BComponent encodeNavNodePaths(BINavNode[] nnodes, Context cx) {
    // The caller's array is sorted in place before any filtering is done.
    Arrays.sort(nnodes, new SortNavNodesByDisplay(cx));
    BHistoryService history_service=(BHistoryService) Sys.getService(BHistoryService.TYPE);
    BHistoryGroupings groupings=history_service.getHistoryGroupings();

    BComponent res=new BComponent();
    for (int i = 0; i < nnodes.length; ++i) {
      BINavNode nnode = nnodes[i];

      if (nnode instanceof BIProtected) {
        BPermissions bp = cx.getUser().getPermissionsFor((BIProtected) nnode);
        if (!bp.hasOperatorRead()) {
          // no permissions! skip
          continue;
        }
      }

      BComponent row=new BUnrestrictedFolder();
      BFacets facets=BFacets.NULL;

      BOrd nord=nnode.getNavOrd();
      BObject nobj=nord.get();

      // Only plain histories get recordType, id and time-range facets. Folders get just ord and
      // displayName, and their slot has BFacets.NULL.
      if (nobj instanceof BIHistory) {
        // it's a plain history
        BIHistory hobj=(BIHistory)nobj;

        BHistoryId hid=hobj.getId();
        BAbsTime start=hobj.getFirstTimestamp(), end=hobj.getLastTimestamp();
        BTypeSpec record_type=hobj.getRecordType();

        facets=BFacets.make(FACETS_START_TIME, start, FACETS_END_TIME, end);
        row.add(SlotPath.escape(COL_REC_TYPE), record_type.newCopy(true));
        row.add(SlotPath.escape(COL_ID), BString.make(hid.getHistoryName()));
      }

      // add the nav ord, reduced to its history query
      {
        OrdQuery[] oqs=nord.parse();
        for (int j = 0; j < oqs.length; j++) {
          OrdQuery oq = oqs[j];

          if (oq.getScheme().equals(BHistoryScheme.INSTANCE.getId())) {
            // Reduces the ord to its first history-scheme query. For example,
            // "station:|history:/a/b" becomes "history:/a/b". An ord with no history query is kept
            // unchanged.
            nord=BOrd.make(oq); // set the OrdQuery we found properly
            break;
          }
        }
      }

      row.add(SlotPath.escape(COL_ORD), nord.newCopy(true));

      String display=nnode.getNavDisplayName(cx);

      // if this is a root property, we can set it to be more readable than the database assigned id.
      if (nnode instanceof BRootHistoryFolder) {
        // A root folder's display name is tried as a property name in the history groupings. If no
        // such property exists, the raw name is kept.
        Property prop=groupings.getProperty(display);

        if (prop!=null) {
          display=groupings.getDisplayName(prop, cx);
        }
      }

      row.add(SlotPath.escape(COL_DISPLAY), BString.make(display));

      // The trailing '?' asks the container for a unique name, so repeated "row" names do not
      // collide. The facets passed here carry the start and end times.
      res.add("row?", row, 0, facets, null);
    }

    return res;
  }

  private static final BComponent encodeDeviceNavPaths(BITable table, Context cx) {
    BHistoryService history_service=(BHistoryService) Sys.getService(BHistoryService.TYPE);
    Column[] columns=table.getColumns().list();
    BComponent res=new BComponent();

    // One row folder is created for each result row of the table.
    TableCursor cursor=(TableCursor)table.cursor();
    while (cursor.next()) {
      BComponent row=new BUnrestrictedFolder();
      BPermissions bp = BPermissions.DEFAULT;

      for (int i = 0; i < columns.length; i++) {
        BObject hidobj=cursor.get(columns[i]);
        // Only cells that hold a history id produce output. With the "select id" query that is one
        // cell per row.
        if (!(hidobj instanceof BHistoryId)) {
          continue;
        }
        BHistoryId hid=(BHistoryId)hidobj;
        BIHistory hent=history_service.getDatabase().getHistory(hid);

        if (hent instanceof BIProtected) {
          bp = cx.getUser().getPermissionsFor(hent);
          if (!bp.hasOperatorRead()) {
            // no permissions! skip
            continue;
          }
        }

        // The time range is taken from the history itself, not from the query, so it matches what
        // getHistoryRange returns when the database is used.
        BFacets facets=BFacets.make(FACETS_START_TIME, hent.getFirstTimestamp(), FACETS_END_TIME, hent.getLastTimestamp());
        BTypeSpec record_type=hent.getRecordType();

        row.add(COL_DISPLAY, BString.make(hent.getNavDisplayName(cx)));
        row.add(COL_ORD, hent.getOrdInSpace());
        row.add(COL_REC_TYPE, record_type.newCopy(true));
        row.add(COL_ID, BString.make(hid.getHistoryName()));

        res.add("row?", row, 0, facets, null);
      }
    }

    return res;
  }

  private BHistoryServerSideHandler() {
  }

  ///////////////////////////////////////////////////////////////////////////
  // LoadClass - Auto Generated
  ///////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean asPrimitive) {
    try {
      // Returns the component type of the named class unless asPrimitive is true. A missing class
      // becomes NoClassDefFoundError.
      Class cls = Class.forName(className);
      if (asPrimitive == false) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException x) {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }

}

  ////////////////////////////////////////////////////////////////
// End BHistoryServerSideHandler
////////////////////////////////////////////////////////////////
