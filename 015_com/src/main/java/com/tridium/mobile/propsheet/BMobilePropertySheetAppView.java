package com.tridium.mobile.propsheet;

import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.gx.BColor;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatus;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

import org.json.JSONObject;

/**
 * The mobile property sheet app view.
 */
public final class BMobilePropertySheetAppView extends BVelocityMobileAppView
{
/*-
 class BMobilePropertySheetAppView 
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
  public static final BMobilePropertySheetAppView INSTANCE = new BMobilePropertySheetAppView();
  /**
   * This method returns the type of the class.
   * @return a <code>Type</code> value.
   */
  public final Type getType() { return TYPE; }
  /**
   * This field caches the class <code>Type</code> instance.
   */
  public static final Type TYPE = Sys.loadType(BMobilePropertySheetAppView.class);
//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /** Returns the parent mobile app instance. */
  @Override
  public final Type getMobileAppType() { return BMobilePropertySheetApp.TYPE; }

  /** Initializes the property sheet dto. */
  @Override
  protected final void doInitNiagaraViewInfo(JSONObject dto, WebOp op) throws Exception
  {
    // add status colors
    JSONObject status = new JSONObject();
    // The template gets one background color per status; a status with no color is sent as an
    // empty string, not left out.
    status.put("disabled", getStatusHtmlColor(BStatus.disabled));
    status.put("fault", getStatusHtmlColor(BStatus.fault));
    status.put("down", getStatusHtmlColor(BStatus.down));
    status.put("alarm", getStatusHtmlColor(BStatus.alarm));
    status.put("stale", getStatusHtmlColor(BStatus.stale));
    status.put("overridden", getStatusHtmlColor(BStatus.overridden));
    dto.put("status", status);
  }

  private final String getStatusHtmlColor(BStatus status)
  {
    // BColor.NULL is the default, so a status with no background color comes back as a null color
    // rather than as Java null.
    BColor bkgnd = (BColor)status.getBackgroundColor(BColor.NULL);
    return bkgnd.isNull() ? "" : bkgnd.toHtmlString();
  }

  /** Returns the app template content. */
  @Override
  public final BOrd getTemplateFileOrd(WebOp op)
  {
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/propsheet/rc/propsheet.vm", "util/");
  }
  
  /** Helper for returning the property sheet script html snippet. */
  public final String addPropsheet()
  {
    // Debug serves the scripts through the debugFile path under the Baja home util source tree
    // instead of the module path; minified picks one bundled file over the separate scripts.
    if (MobileUtil.isDebug())
      return MobileUtil.isMinified() ? debugMiniHtml : debugHtml;
    return MobileUtil.isMinified() ? miniHtml : html;      
  }

  /** Builds a script tag for each unminified js file of the given app. */
  private static final String makeUnminifiedScripts(String app, boolean debug, String[] files)
  {
    StringBuffer sb = new StringBuffer();
    String prefix = "<script type='text/javascript' src='/";
    String base;
    if (debug)
      base = prefix + "debugFile" + MobileUtil.bajaHomePathForOrd + "util/mobile/src/";
    else
      base = prefix + "module/mobile/";
    // Example: debug off gives "<script type='text/javascript'
    // src='/module/mobile/com/tridium/mobile/propsheet/rc/js/src/propsheet.js'></script>" for each
    // file.
    String path = base + "com/tridium/mobile/" + app + "/rc/js/src/";
    String suffix = "'></script>\n";
    // Tags follow array order, so files listed earlier load first in the page.
    for (int i = 0; i < files.length; i++)
      sb.append(path + files[i] + suffix);
    return sb.toString();
  }
  

  /**
   * The order matters: it is the order the unminified scripts are written into the page.
   */
  public static final String[] propsheetJsFiles = 
    new String[]{
      "statusgradients.js",
      "propsheet.js",
      "propsheet.ui.js"
    };
    
  private static final String miniHtml = 
    "<script type='text/javascript' src='/module/mobile/com/tridium/mobile/propsheet/rc/js/src/min/propsheet.min.js'></script>\n";
  
  private static final String debugMiniHtml = 
    "<script type='text/javascript' src='/debugFile" + 
    MobileUtil.bajaHomePathForOrd +
    "util/mobile/src/com/tridium/mobile/propsheet/rc/js/src/min/propsheet.min.js'></script>\n";
  
  /**
   * Static fields set up in order: propsheetJsFiles is declared above, so it is already set when
   * these calls run; moving the array below would pass null and fail at class load.
   */
  private static final String html = 
    makeUnminifiedScripts("propsheet", false, propsheetJsFiles);
  
  private static final String debugHtml = 
    makeUnminifiedScripts("propsheet", true, propsheetJsFiles);  
}
