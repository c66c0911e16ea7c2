package javax.baja.mobile.fieldeditor;

import javax.baja.agent.BIAgent;
import javax.baja.naming.BOrd;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.mobile.BIMobileWebView;
import javax.baja.web.mobile.BMobileWebProfile;

/**
 * Abstract base for mobile field editors. As a singleton agent, each subclass supplies the
 * JavaScript and CSS resources its editor needs for a given profile and view, so pages load only
 * what the editor uses.
 */
public abstract class BMobileFieldEditor 
  extends BSingleton
  implements BIAgent
{

  /**
   * Returns the static TYPE so every subclass keeps this registered type unless it overrides
   * getType with its own.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileFieldEditor.class);
  
  
  /**
   * Gets a list of JavaScript resources required by this field editor.
   * @param profile the current profile
   * @param theView the current view
   * @param cx the current context
   * @return array of BOrd for JavaScript resources
   */
  public abstract BOrd[] getJavaScriptResources(BMobileWebProfile profile, BIMobileWebView theView, Context cx);
  
  /**
   * Gets a list of CSS resources required by this field editor.
   * @param profile the current profile
   * @param theView the current view
   * @param cx the current context
   * @return array of BOrd for CSS resources
   */
  public abstract BOrd[] getCssResources(BMobileWebProfile profile, BIMobileWebView theView, Context cx);

}
