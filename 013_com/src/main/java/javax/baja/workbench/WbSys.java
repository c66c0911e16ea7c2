package javax.baja.workbench;

import com.tridium.workbench.shell.WbMain;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.BAbstractPxView;
import javax.baja.sys.BObject;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetShell;
import javax.baja.workbench.view.BWbView;

/**
 * WbSys provides static access to Workbench related filters.
 *
 */
public class WbSys
{

  /**
   * Returns an agent filter matching the licensed wb view
   * and px view types.
   */
  public static AgentFilter getBaseViewsFilter()
  {
    // Built lazily once and cached in a static field; unsynchronized, so concurrent first calls
    // may each build one.
    if (baseFilter == null)
      baseFilter = AgentFilter.and(AgentFilter.or(AgentFilter.is(BWbView.TYPE), AgentFilter.is(BAbstractPxView.TYPE)), WbMain.licenseFilter);
    return baseFilter;
  }

  /**
   * Returns an agent filter combining the base views filter
   * with the views allowed by the profile of the widget's shell.
   * @param ui - ui widget that needs this filter; if it is not in a
   *   workbench shell, the default profile is used
   * @param context - object the profile checks views against
   * @see BWbProfile for details on how views are displayed
   */
  public static AgentFilter getViewsFilter(BWidget ui, BObject context)
  {
    // Same lazy initialization as getBaseViewsFilter, needed because this method may be called
    // first.
    if (baseFilter == null)
      baseFilter = AgentFilter.and(AgentFilter.or(AgentFilter.is(BWbView.TYPE), AgentFilter.is(BAbstractPxView.TYPE)), WbMain.licenseFilter);

    // the default
    BWbProfile profile = null;

    // try to get the profile for the shell
    BWidgetShell shell = ui.getShell();
    // Widgets outside a workbench shell fall back to the default profile below.
    if (shell instanceof BWbShell)
      profile = ((BWbShell)shell).getProfile();

    // use the hardcoded default if we haven't picked one by now
    if (profile == null)
      profile = (BWbProfile)WbMain.defaultProfileType.getInstance();

    // A new profile filter is made per call because it captures this context object.
    AgentFilter projectFilter = new ProfileFilter(profile, context);
    return AgentFilter.and(baseFilter, projectFilter);
  }

////////////////////////////////////////////////////////////////
// Filter
////////////////////////////////////////////////////////////////

  static class ProfileFilter extends AgentFilter
  {
    ProfileFilter(BWbProfile profile, BObject context)
    {
      this.profile = profile;
      this.context = context;
    }
    
    public boolean include(AgentInfo info)
    {
      // Views the profile rejects for the context are excluded before any app name check.
      if (!profile.hasView(context, info)) return false;
      
      String appName = info.getAppName();
      // Agents without an app name pass; those with one must match a name the profile lists
      // exactly.
      if (appName != null)
      {
        String[] appNames = profile.getAppNames();
        for(int i=0; i<appNames.length; i++)
          if (appNames[i].equals(info.getAppName()))
            return true;
        return false;
      }
      else
      {
        return true;
      }
    }

    BWbProfile profile;
    BObject context;
  }

  static AgentFilter baseFilter;
}
