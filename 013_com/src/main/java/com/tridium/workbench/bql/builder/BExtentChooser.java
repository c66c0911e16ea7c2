package com.tridium.workbench.bql.builder;

import javax.baja.agent.BIAgent;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;

/**
 * BExtentChooser represents a query extent (e.g. from/in).
 */
public class BExtentChooser
  extends BEdgePane
  implements BIAgent
{
  public static final Type TYPE = Sys.loadType(BExtentChooser.class);

  //////////////////////////////////////////////////////////////////////////
  // Public API
  //////////////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Do nothing callback.
   */
  public void cleanup()
  {
  }

  /**
   * Do nothing callback for saved extent.
   */
  public void setExtent(String extent)
  {
  }

  /**
   * Do nothing callback for navRoot changes.
   */
  public void rootChanged(BINavNode node)
  {
  }

  /**
   * Base type to chose components from.  This method returns BObject
   * by default.
   */
  public Type getBaseType()
  {
    return BObject.TYPE;
  }

  /**
   * String representation of extent.  Return null for invalid extent.
   * This method returns null by default.
   */
  public String toBql()
  {
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // Agent Support
  //////////////////////////////////////////////////////////////////////////

  /**
   * Get agent support.
   */
  public Support getSupport()
  {
    return support;
  }

  /**
   * Set agent support.
   */
  public void setSupport(Support support)
  {
    this.support = support;
  }

  /**
   * Callback to fire agent support changed.
   */
  public final void fireChanged()
  {
    // With no support installed, change notifications are silently dropped.
    if (support != null) support.changed();
  }

  //////////////////////////////////////////////////////////////////////////
  // Support
  //////////////////////////////////////////////////////////////////////////

  public static class Support
  {
    /**
     * Default support ignores changes; callers subclass it to react.
     */
    public void changed() {}
  }

  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////

  private Support support = null;

}
