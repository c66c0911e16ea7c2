/*
 * Answers two server-side calls through one shared handler. getMobileAgentList finds the WebOp
 * behind the call context, takes the mobile profile from it and returns a component listing each
 * view the user may open on the target, with its ord. getUnits flattens the default unit database
 * into one JSON string of quantities and their units.
 */
package com.tridium.mobile.util;

import com.tridium.util.PxUtil;
import com.tridium.web.IWebEnvProvider;
import com.tridium.web.PxViewFilter;
import com.tridium.web.WebUtil;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.naming.BOrd;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComponent;
import javax.baja.sys.BSingleton;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.units.UnitDatabase;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BMobileWebProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BComponentServerSideHandler
    extends BSingleton
    implements BIServerSideCallHandler
{
    public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////
  public static final BComponentServerSideHandler INSTANCE = new BComponentServerSideHandler();
  public static final Type TYPE = Sys.loadType(BComponentServerSideHandler.class);
  private BComponentServerSideHandler()
  {
  }

  /**
   * Walks the context chain through getBase until a WebOp is found; reaching a null context means
   * the call did not come through a web request, so it fails.
   */
  private WebOp findWebOp(Context cx)
    throws Exception
  {
    if (cx == null)
    {
      throw new Exception("Could not find WebOp from BOX Server Side Call");
    }
    else if (cx instanceof WebOp)
    {
      return (WebOp)cx;
    }
    else
    {
      return findWebOp(cx.getBase());
    }
  }

  public BValue getMobileAgentList(BComponent target, Context cx)
    throws Exception
  {
    BComponent cmp = new BComponent();
    WebOp op = findWebOp(cx);

    // The profile comes from the op's profile config, which must make an IWebEnvProvider whose web
    // profile is a mobile one; otherwise the casts throw.
    BMobileWebProfile profile = (BMobileWebProfile) ((IWebEnvProvider)op.getProfileConfig().make()).getWebEnv(op).getWebProfile(op);
    AgentList agents = target.getAgents(cx)
        .filter(profile.getMobileAgentFilter(cx));
    BPermissions perm = op.getPermissionsForTarget();
    // An agent survives only if the user's permissions on the target cover it, PxViewFilter
    // accepts it for this op, and the profile filter allows it for this target.
    AgentFilter firstFilter = AgentFilter.has(perm);
    WebUtil.ProfileFilter profileFilter = new WebUtil.ProfileFilter(profile, target);
    AgentFilter webFilter = AgentFilter.and(firstFilter, new PxViewFilter(op));
    webFilter = AgentFilter.and(webFilter, profileFilter);
    AgentList list = agents.filter(webFilter);
    AgentInfo[] views = list.list();
    for(int i=0; i<views.length; i++)
    {
      AgentInfo agent = views[i];
        if(op.getPermissionsForTarget().has(agent.getRequiredPermissions()))
        {
          // Px agents are swapped for their Px view so the listed name and id are those of the
          // view.
          if (agent instanceof PxUtil.PxAgent)
          {
            agent = ((PxUtil.PxAgent)agent).getPxView();
          }

          BComponent add = new BComponent();
          add.add("displayName", BString.make(agent.getDisplayName(cx)));
          // Each entry's ord is the target's session-relative nav ord plus a view scheme naming
          // the agent.
          add.add("ord", BOrd.make(target.getNavOrd().relativizeToSession(), "view:" + agent.getAgentId()));
          cmp.add(null, add);
        }
    }
    return cmp;
  }

  public BValue getUnits(BComponent target, Context cx)
      throws Exception
    {
      JSONArray jsonQuants = new JSONArray();
      UnitDatabase.Quantity[] quants = UnitDatabase.getDefault().getQuantities();
      for(int i = 0; i < quants.length; i++)
      {
        UnitDatabase.Quantity quant = quants[i];
        JSONObject jsonQuant = new JSONObject();
        String quantName = quant.toString();
        JSONArray jsonUnits = new JSONArray();
        BUnit[] units = quant.getUnits();
        for(int x = 0; x < units.length; x++)
        {
          BUnit unit = units[x];
          JSONObject jsonUnit = new JSONObject();
          // The keys are short: n is the name, s the symbol, d the encoded dimension, sc the
          // scale, o the offset and p the prefix flag.
          jsonUnit.put("n", unit.getUnitName());
          jsonUnit.put("s", unit.getSymbol());
          jsonUnit.put("d", unit.getDimension().encodeToString());
          jsonUnit.put("sc", unit.getScale());
          jsonUnit.put("o", unit.getOffset());
          jsonUnit.put("p", unit.getIsPrefix());
          jsonUnits.put(jsonUnit);
        }
        jsonQuant.put("q", quantName);
        jsonQuant.put("u", jsonUnits);
        jsonQuants.put(jsonQuant);
      }

      return BString.make(jsonQuants.toString());
    }
}
