package com.tridium.mobile.history;

import com.tridium.mobile.BAbstractNiagaraMobileWebApp;

import javax.baja.agent.AgentList;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Mobile web app for browsing histories.
 *
 */
public final class BMobileHistoryApp
  extends BAbstractNiagaraMobileWebApp
{
  /////////////////////////////////////////////////////////////////////////
  // Type
  /////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileHistoryApp.class);

  public BIcon getIcon() { return icon; }
  /**
   * This is the tree icon with a mobile badge. The dashboard uses appIcon instead.
   */
  private static final BIcon icon = BIcon.make(BIcon.std("history.png"), BIcon.std("badges/mobile.png"));
  private static final BIcon appIcon = BIcon.make("module://mobile/com/tridium/mobile/history/rc/HistoryIcon.png");


  ///////////////////////////////////////////////////////////////////////////
  //
  /// Public Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the value of the lexicon key 'historyApp' from this module's lexicon.
   * The value of this should be a user friendly name for the app.
   *
   */
  @Override
  public String getAppDisplayName(Context cx)
  {
    // The lexicon comes from the module that defines this type and is resolved for cx.
    Lexicon lex = Lexicon.make(getType().getModule(), cx);
    return lex.get("historyApp");
  }

  /**
   * Return the icon that represents this app in a dashboard.
   *
   */
  @Override
  public BIcon getAppDisplayIcon()
  {
    return appIcon;
  }

  /**
   * Moves the mobile history app view to the top of the agent list.
   *
   */
  @Override
  public AgentList getAgents(Context cx)
  {
    // The id given to toTop must match the history app view's registered type, or the view stays
    // where super placed it.
    AgentList list = super.getAgents(cx);

    // Make the history app view the first agent in the list
    list.toTop("mobile:MobileHistoryAppView");

    return list;
  }

  ///////////////////////////////////////////////////////////////////////////
  //
  /// Protected Methods
  //
  ///////////////////////////////////////////////////////////////////////////

  /**
   * Returns the name used for licensing this app.
   *
   */
  protected String getAppLicenseName()
  {
    // Licensing of this app is keyed on this name.
    return "history";
  }

  ///////////////////////////////////////////////////////////////////////////
  // LoadClass - Auto Generated
  ///////////////////////////////////////////////////////////////////////////

  static Class loadClass(String className, boolean asPrimitive)
  {
    try
    {
      // With asPrimitive false, this returns the element type of the named array class. A missing
      // class becomes NoClassDefFoundError.
      Class cls = Class.forName(className);
      if (asPrimitive == false) cls = cls.getComponentType();
      return cls;
    }
    catch (ClassNotFoundException x)
    {
      throw new NoClassDefFoundError(x.getMessage());
    }
  }  
}
  ///////////////////////////////////////////////////////////////////////////
// End BMobileHistoryApp
///////////////////////////////////////////////////////////////////////////
