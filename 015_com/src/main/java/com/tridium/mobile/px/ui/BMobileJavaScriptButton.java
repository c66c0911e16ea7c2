package com.tridium.mobile.px.ui;

import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;

/**
 * A button with JavaScript stored in a property
 */
public final class BMobileJavaScriptButton extends BButton {
///////////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>javaScript</code> property.
   * The JavaScript held by this button.
   * @see #getJavaScript
   * @see #setJavaScript
   */
  public static final Property javaScript =
    newProperty(0, "", BFacets.make(BFacets.make("fieldEditor","mobile:JavaScriptFE"), BFacets.make("cellEditor","mobile:JavaScriptCE")));

///////////////////////////////////////////////////////////////////////////
// Property Accessors
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the <code>javaScript</code> property.
   * The JavaScript held by this button.
   * @see #javaScript
   */
  public final String getJavaScript() { return getString(javaScript); }

  /**
   * Set the <code>javaScript</code> property.
   * The JavaScript held by this button.
   * @see #javaScript
   */
  public final void setJavaScript(String v) { setString(javaScript, v, null); }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  @Override public Type getType() { return TYPE; }
  /**
   * The script string is only held here. The facets route editing to the mobile JavaScript
   * editors.
   */
  public static final Type TYPE = Sys.loadType(BMobileJavaScriptButton.class);

} // End of BMobileJavaScriptButton
