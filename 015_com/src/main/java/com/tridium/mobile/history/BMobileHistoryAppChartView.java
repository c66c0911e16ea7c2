package com.tridium.mobile.history;

import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

import org.json.JSONObject;

/**
 * The app view for the mobile history chart.
 */
public final class BMobileHistoryAppChartView extends BVelocityMobileAppView
{
/*-
 class BMobileHistoryAppChartView 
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
  public static final BMobileHistoryAppChartView INSTANCE = new BMobileHistoryAppChartView();
  /**
   * This method returns the type of the class.
   * @return a <code>Type</code> value.
   */
  public final Type getType() { return TYPE; }
  /**
   * This field caches the class <code>Type</code> instance.
   */
  public static final Type TYPE = Sys.loadType(BMobileHistoryAppChartView.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Returns the parent mobile app instance. */
  @Override
  public final Type getMobileAppType() { return BMobileHistoryApp.TYPE; }

  /** Initializes the chart dto. */
  @Override
  protected final void doInitNiagaraViewInfo(JSONObject dto, WebOp op) throws Exception
  {
    // The chart reuses the table view's encoder, so both views send the same "history" object (id,
    // displayName, query) to their templates; a change to that encoder changes the chart too.
    BMobileHistoryAppTableView.encodeHistoryToJson(dto, op);
  }

  /** Returns the app template content. */
  @Override
  public final BOrd getTemplateFileOrd(WebOp op)
  {
    // The template is resolved from the mobile module sources, with "util/" passed as the second
    // argument to createFileOrd.
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/history/rc/historyChart.vm", "util/");
  }
}
