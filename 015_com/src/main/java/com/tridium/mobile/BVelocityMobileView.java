/*
 * Base for mobile Velocity views: it accepts only the default mobile web profile and answers the
 * mobile client's type-spec request with this view's type as JSON. Every other POST goes to the
 * normal Velocity handling.
 */
package com.tridium.mobile;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.velocity.BVelocityView;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;
import javax.baja.web.mobile.BIMobileWebView;

import org.json.JSONObject;

/**
 * Base class for all Mobile Velocity views. These are rendered with the BDefaultMobileWebProfile
 * and answer type spec requests sent by the mobile client.
 */
public abstract class BVelocityMobileView extends BVelocityView implements BIMobileWebView
{
  public Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BVelocityMobileView.class);

  /**
   * Any other profile throws, naming the profile type the view needs, instead of returning false.
   */
  protected final boolean useProfile(BIWebProfile profile, WebOp op) throws BVelocityView.InvalidProfileException
  {
    if (profile instanceof BDefaultMobileWebProfile)
      return true;
    throw new BVelocityView.InvalidProfileException(BDefaultMobileWebProfile.TYPE);
  }

  public void doPost(WebOp op) throws Exception
  {
    // The header must be present and equal exactly typeSpec, and the null check keeps equals from
    // being called on a missing header.
    if (op.getRequest().getHeader("niagara-mobile-rpc") != null && op.getRequest().getHeader("niagara-mobile-rpc").equals("typeSpec"))
    {
      JSONObject page = new JSONObject();

      page.put("typeSpec", this.getType().toString());

      op.getResponse().setHeader("transfer-encoding", "chunked");
      op.setContentType("application/json");
      op.getResponse().getWriter().print(page.toString());
    }
    else
    {
     super.doPost(op);
    }

  }

  void initNiagaraViewInfo(JSONObject jsView, WebOp op) throws Exception
  {
  }
}
