/*
 * Serves the mobile schedule page from a Velocity template and supplies the script tags the page
 * needs. The schedule JavaScript comes either as one minified bundle or as the separate source
 * files listed in scheduleJsFiles. Each form has a normal module path and a debugFile path under
 * the Baja home. All four tag strings are built once, when the class loads, and addSchedule picks
 * one of them on each call using MobileUtil's debug and minified flags.
 */
package com.tridium.mobile.schedule;

import com.tridium.mobile.BVelocityMobileAppView;
import com.tridium.mobile.util.MobileUtil;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.WebOp;

public final class BMobileScheduleAppView extends BVelocityMobileAppView
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileScheduleAppView.class);  

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

   public static final BMobileScheduleAppView INSTANCE = new BMobileScheduleAppView();

  public final Type getMobileAppType() { return BMobileScheduleApp.TYPE; }

  public final BOrd getTemplateFileOrd(WebOp webOp) 
  {
    return MobileUtil.createFileOrd("mobile/com/tridium/mobile/schedule/rc/schedule.vm", "util/");
  }

  /**
   * The emitted script tags keep this order, so the browser loads the files in this sequence.
   */
  public static final String[] scheduleJsFiles = { "util.schedule.js",
                                                 "schedule.gradients.js",
                                                 "schedule.fieldeditors.js",
                                                 "schedule.scheduleblock.js",
                                                 "schedule.fieldeditors.day.js",
                                                 "schedule.fieldeditors.triggers.js",
                                                 "schedule.js",
                                                 "schedule.ui.calendar.js",
                                                 "schedule.ui.day.js",
                                                 "schedule.ui.js",
                                                };

  private static final String miniHtml = "<script type='text/javascript' src='/module/mobile/com/tridium/mobile/schedule/rc/js/src/min/schedule.min.js'></script>\n";
  /**
   * This is the debug form of the minified tag: it reads the bundle from the source tree through
   * /debugFile and the Baja home path instead of the module path.
   */
  private static final String debugMiniHtml = new StringBuffer().append("<script type='text/javascript' src='/debugFile").append(MobileUtil.bajaHomePathForOrd).append("util/mobile/src/com/tridium/mobile/schedule/rc/js/src/min/schedule.min.js'></script>\n").toString();
  /**
   * Static fields are set in textual order, so scheduleJsFiles must stay declared above these two
   * lines or it is still null when makeUnminifiedScripts runs.
   */
  private static final String html = makeUnminifiedScripts("schedule", false, scheduleJsFiles);
  private static final String debugHtml  = makeUnminifiedScripts("schedule", true, scheduleJsFiles);

  /**
   * Builds one script tag per file as prefix + com/tridium/mobile/<module>/rc/js/src/ + file name.
   * For example, module "schedule", debug false and "schedule.js" give
   * src='/module/mobile/com/tridium/mobile/schedule/rc/js/src/schedule.js'. An empty array gives
   * an empty string.
   */
  private static final String makeUnminifiedScripts(String module, boolean debug, String[] files)
  {
  	StringBuffer sb = new StringBuffer();
    // In debug mode the prefix is /debugFile + Baja home path + util/mobile/src/; otherwise it is
    // /module/mobile/.
    final String basePathPlusScriptTag = new StringBuffer().append("<script type='text/javascript' src='/").append(debug ? new StringBuffer().append("debugFile").append(MobileUtil.bajaHomePathForOrd).append("util/mobile/src/").toString() : "module/mobile/").toString();
    final String pathExt = new StringBuffer().append("com/tridium/mobile/").append(module).append("/rc/js/src/").toString();
    final String end = "'></script>\n";
    String fullPath = new StringBuffer().append(basePathPlusScriptTag).append(pathExt).toString();

    for (int i = 0; i < files.length; i++)
    {
    	sb.append(new StringBuffer().append(fullPath).append(files[i]).append(end).toString());
    }
    return sb.toString();
  }
  
  /**
   * The debug flag picks between the debugFile and module-path variants, and the minified flag
   * then picks the single bundle over the per-file tags.
   */
  public final String addSchedule()
  {
    if (MobileUtil.isDebug())
      return (MobileUtil.isMinified() ? debugMiniHtml: debugHtml);
    else
    return (MobileUtil.isMinified() ? miniHtml: html);
  }
  
}
