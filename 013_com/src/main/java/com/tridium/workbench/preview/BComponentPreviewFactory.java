package com.tridium.workbench.preview;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BIAgent;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BComponentPreviewFactory is used to generate a BWidget that
 * can be used for previewing with the BComponentPreviewWidget.  There
 * is a finder for this interface in makeFactory.
 */

public abstract class BComponentPreviewFactory
    extends BObject implements BIAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentPreviewFactory.class);

  /**
   * Returns a BWidget that can be used for preview in 
   * Workbench.  This widget needs to be composed and
   * laid out.  Return null if a preview is not possible.
   */
  public abstract BWidget getPreviewWidget();  
  
  ////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////
    
  /** 
   * Return the component being previewed.
   */
  protected final BComponent getComponent() { return comp; }

  /** 
   * Return the context.
   */
  protected final Context getContext() { return cx; }

  /** 
   * Find a preview factory and initialize it.  If a factory
   * is not found, return the default factory.
   */
  public static final BComponentPreviewFactory makeFactory(BComponent comp, Context cx)
  {
    // Only agents whose type is a preview factory are kept.
    AgentInfo[] agents = 
      comp.getAgents().filter(new AgentFilter()
        {
          public boolean include(AgentInfo agent)
          {
            return agent.getAgentType().is(BComponentPreviewFactory.TYPE);
          }
        }).list();    
    BComponentPreviewFactory ret = null;
    // When several factories match, the first one listed wins.
    if (agents.length > 0)
    {
      AgentInfo ai = agents[0];
      ret = (BComponentPreviewFactory)ai.getInstance();      
    } 
    else
    {
      // With no registered factory the default factory is used, so this method never returns null.
      ret = new BDefaultComponentPreviewFactory();
    }

    // The component and context are set after creation, so getComponent and getContext are only
    // valid on factories obtained through this method.
    ret.comp = comp;
    ret.cx = cx;
    return ret;
  }
 

  /**
   * Gives a widget its preferred size and lays it out, so the preview has a non-zero size to
   * paint.
   */
  protected final void computeDefaultSize(BWidget w)
  {
    w.computePreferredSize();
  
    w.setSize(w.getPreferredWidth(), w.getPreferredHeight());
    w.layout();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
 
  private BComponent comp;
  private Context cx;
  
}
