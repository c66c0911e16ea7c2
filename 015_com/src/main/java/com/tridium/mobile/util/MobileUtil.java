/*
 * Static helpers for the mobile module: home-directory path strings, debug and minify switches
 * read from system properties, builders for file ords and URLs that change form in debug mode, and
 * conversion of a theme's CSS ords into URIs for the current request.
 */
package com.tridium.mobile.util;

import com.tridium.bajascript.util.BajaScriptUtil;

import javax.baja.mobile.theme.BMobileTheme;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.util.Lexicon;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

public final class MobileUtil
{
  private static final String[] noResources = new String[0];

  public static final Lexicon lex = Lexicon.make(MobileUtil.class);

////////////////////////////////////////////////////////////////
// File
////////////////////////////////////////////////////////////////

  public static final String bajaHomePath = Sys.getBajaHome().getParent().toString();
  /**
   * The path is wrapped in slashes with backslashes turned forward, so a home path like C:\x
   * becomes /C:/x/ for use inside ords and URLs.
   */
  public static final String bajaHomePathForOrd = "/" + bajaHomePath.replace('\\', '/') + "/";

  public static final boolean isDebug()
  {
    // Only the exact string true enables debug, and it is off by default, while isMinified is on
    // by default.
    return System.getProperty("mobile.debug", "false").equals("true");
  }

  public static final boolean isMinified()
  {
    return System.getProperty("mobile.min", "true").equals("true");
  }
  
  public static final BOrd createFileOrd(String module, String file)
  {
    BOrd ord = BOrd.NULL;
    if(isDebug())
    {
      ord = BOrd.make(BajaScriptUtil.createDebugPath(module, "file:" + bajaHomePathForOrd + file));
    }
    else
    {
      ord = BOrd.make("module://" + module);
    }
    return ord;
  }
  
  public static final String createFileUrl(String module, String file)
  {
    StringBuffer buffer = new StringBuffer("/");
    if(isDebug())
    {
      // In debug mode the URL points at the debugFile servlet under the home directory instead of
      // /module/.
      buffer.append(BajaScriptUtil.createDebugPath(module, "debugFile" + bajaHomePathForOrd + file));
    }
    else
    {
      buffer.append("module/").append(module);
    }
    return buffer.toString();
  }
  
  public static final String[] getThemeCssResources(BMobileTheme theme, BMobileWebProfile profile, BIMobileWebView view, WebOp op)
  {
    BOrd[] ords = theme.getCssResources(profile, view, op);
    // Themes may return null or no resources at all
    if(ords == null || ords.length == 0)
    {
      return noResources;
    }
    else
    {
      // Each ord is turned into a URI by the op, keeping the theme's order.
      String[] cssResources = new String[ords.length];
      for(int i=0; i<cssResources.length; ++i)
      {
        cssResources[i] = op.toUri(ords[i]);
      }
      return cssResources;
    }
  }

  private MobileUtil()
  {
  }
}
