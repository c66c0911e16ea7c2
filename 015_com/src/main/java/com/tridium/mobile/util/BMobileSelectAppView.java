/*
 * Renders the select.vm template as a list of links built from the rows of a query ord that each
 * subclass supplies, along with a title and a none-found message. doGet runs the query, then
 * either redirects straight to the only result or stores one Record per row as the request
 * attribute rows, which doInitVelocityContext copies into the template context during super.doGet.
 */
package com.tridium.mobile.util;

import com.tridium.mobile.BVelocityMobileAppView;

import java.util.ArrayList;
import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.velocity.VelocityContextUtil;
import javax.baja.web.BIWebProfile;
import javax.baja.web.WebOp;

import org.apache.velocity.VelocityContext;

/**
 * Lists the results of a query ord for selection in the select.vm template.
 */
public abstract class BMobileSelectAppView
    extends BVelocityMobileAppView
{
  public Type getType()
  {
    return TYPE;
  }

  public BOrd getTemplateFileOrd(WebOp op)
  {
    return BOrd.make("module://mobile/com/tridium/mobile/util/rc/select.vm");
  }

  protected abstract String getTitle(Context cx);

  protected abstract String getNoneFoundMessage(Context cx);

  protected abstract String getQueryOrd(Context cx);

  public void doGet(WebOp op)
      throws Exception
  {
    BOrd ord = BOrd.make(getQueryOrd(op));
    VelocityContextUtil util = new VelocityContextUtil(op);
    Object obj = util.get(ord);

    // A non-list result sets no rows attribute, so the template gets null rows.
    if (obj instanceof List)
    {
      List<VelocityContextUtil.TableRow> rows = (List<VelocityContextUtil.TableRow>) obj;
      int size = rows.size();

      // Records of link uri and display name
      List<Record> selectes = new ArrayList();

      for (VelocityContextUtil.TableRow row : rows)
      {
        String uri = util.toUri(getUriString(row));
        // With exactly one row the first pass redirects and returns, so no page is rendered.
        if (size == 1)
        {
          op.getResponse().sendRedirect(uri);
          return;
        }
        else
        {
          selectes.add(new Record(uri, String.valueOf(row.get("displayName"))));
        }
      }

      op.getRequest().setAttribute("rows", selectes);
    }
    super.doGet(op);
  }

  /**
   * An immutable uri and display-name pair that the template reads through its getters; only this
   * class can create one.
   */
  public static class Record
  {
    public String getUri()
    {
      return uri;
    }

    public String getDisplayName()
    {
      return displayName;
    }

    private Record(String uri, String displayName)
    {
      this.uri = uri;
      this.displayName = displayName;
    }

    private String uri;
    private String displayName;
  }

  private String getUriString(VelocityContextUtil.TableRow row)
  {
    // A row with an empty name links to its own nav ord; otherwise it links to a view on its
    // parent, so parent ord A and name B give A|view:B.
    return "".equals(row.get("name"))?
        String.valueOf(row.get("navOrd")) :
        (row.get("parent.navOrd") + "|view:" + row.get("name"));
  }

  protected void doInitVelocityContext(VelocityContext context, WebOp op, BIWebProfile profile)
  {
    context.put("title", getTitle(op));
    context.put("noneFound", getNoneFoundMessage(op));
    context.put("rows", op.getRequest().getAttribute("rows"));
  }

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
// BEGIN CONSTRUCTOR

  public BMobileSelectAppView()
  {
  }

  /*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  public static final Type TYPE = Sys.loadType(BMobileSelectAppView.class);
}
