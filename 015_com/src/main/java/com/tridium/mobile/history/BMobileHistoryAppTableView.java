package com.tridium.mobile.history;

import com.tridium.history.ui.BHistoryChart;
import com.tridium.history.ui.BHistoryTable;
import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.security.PermissionException;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app view for the mobile history table.
 */
public final class BMobileHistoryAppTableView extends BVelocityMobileAppView
{
/*-
 class BMobileHistoryAppTableView
{
  properties 
  {
  }
  actions
  {
  }
}
-*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /** Slot for the singleton INSTANCE of this class */
  public static final BMobileHistoryAppTableView INSTANCE = new BMobileHistoryAppTableView();
  /**
   * This method returns the type of the class.
   * @return a <code>Type</code> value.
   */
  public final Type getType() { return TYPE; }
  /**
   * This field caches the class <code>Type</code> instance.
   */
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppTableView.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Returns the parent mobile app instance. */
  @Override
  public final Type getMobileAppType() { return BMobileHistoryApp.TYPE; }

  /** Initializes the table dto. */
  @Override
  protected final void doInitNiagaraViewInfo(JSONObject dto, WebOp op) throws Exception
  {
    encodeHistoryToJson(dto, op);
  }

  /** Returns the app template content. */
  @Override
  public final BOrd getTemplateFileOrd(WebOp op)
  {
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/history/rc/historyTable.vm", "util/");
  }

  /* --------------------------------------------------------------------------------
   * Package Private Methods
   * ---------------------------------------------------------------------------- */
  
  /** Encodes history data into a json object. */
  static final void encodeHistoryToJson(JSONObject dto, WebOp op) throws JSONException
  {
    // if there's a history ord query, use it
    BIHistory h = null;
    // An explicit HistoryQuery in the request ord wins over the history found on the target; only
    // the first one found is used.
    HistoryQuery query = null;
    for(OrdQuery q : op.getOrdQueries())
      if (q instanceof HistoryQuery)
      {
        query = (HistoryQuery)q;
        break;
      }
    
    // No query in the ord, so the query is built from the target's own history; targets other than
    // a history extension, table or chart leave h null and fail below.
    if (query == null)
    {
      // otherwise, figure out what the history came from and make the query
      
      boolean isDelta = false;
      BObject comp = op.get();
      if (comp instanceof BHistoryExt)
      {
        h = ((BHistoryExt)comp).getHistory();
      }
      else if (comp instanceof BHistoryTable)
      {
        BHistoryTable t = (BHistoryTable)comp;
        h = t.getHistory();
        isDelta = t.isDelta();
      }
      else if (comp instanceof BHistoryChart)
      {
        BHistoryChart t = (BHistoryChart)comp;
        h = t.getHistory();
        isDelta = t.isDelta();
      }
      
      if (h != null)
      {
        StringBuffer sb = new StringBuffer();
        // Example: a history id string followed by "?delta=true" when the source table or chart is
        // in delta mode; a history extension never adds the delta flag.
        sb.append(h.getId().encodeToString());
        if (isDelta)
          sb.append("?delta=true");
        query = new HistoryQuery(sb.toString());
      }
    }
    else
    {
      // otherwise, lookup history for use below
      
      BHistoryService hs = (BHistoryService)Sys.getService(BHistoryService.TYPE);
      // The query names the history only by id, so the history is looked up in the history service
      // database to get its name and permissions.
      h = hs.getDatabase().getHistory(query.getHistoryId());
    }
    
    // Thrown before any JSON is written, so the dto never holds a partial "history" entry.
    if (h == null)
      throw new BajaRuntimeException("Unsupported history source: " + op.getOrd());

    // The read check runs after the lookup for both paths, so a query given in the ord cannot skip
    // it.
    if (!h.canRead(op))
      throw new PermissionException("Invalid security permissons to read history: " + h.getId());    
    
    JSONObject historyDto = new JSONObject();
    historyDto.put("id", h.getId().encodeToString());
    historyDto.put("displayName", h.getNavDisplayName(op));
    // Past the two checks above, query is never null: either it came from the ord or it was built
    // from a non-null h.
    historyDto.put("query", query.toString());
    
    dto.put("history", historyDto);
  }  
}
