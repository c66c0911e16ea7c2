/*
 * Resolves ords of the tool scheme: parse wraps the body in a ToolQuery, and resolve turns an
 * empty body into the shared tools container and any other body into the space of the tool made
 * from that body. The container's own nav ord, tool:, therefore resolves back to the container.
 */
package com.tridium.workbench.nav;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrdScheme;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.tool.BWbNavNodeTool;

/**
 * BToolScheme is the NavOrd scheme for workbench tools.
 *
 */
public class BToolScheme
  extends BOrdScheme
{
  public static final BToolScheme INSTANCE = new BToolScheme();

  private BToolScheme()
  {
    super("tool");
  }

  public OrdQuery parse(String body)
  {
    return new ToolQuery(body);
  }

  public OrdTarget resolve(OrdTarget base, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // The cast assumes the query was produced by this scheme's parse.
    String body = ((ToolQuery)query).getBody();

    if (body.length() == 0)
    {
      BToolsContainer tools = BToolsContainer.make();
      return new OrdTarget(base, tools);
    }

    // The whole body, such as a tool type's string form, is handed to make with no slash
    // splitting, unlike the tools path of the workbench scheme.
    BWbNavNodeTool tool = BWbNavNodeTool.make(body);
    return new OrdTarget(base, tool.getSpace());
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolScheme.class);

/////////////////////////////////////////////////////////////////
//  ToolQuery
/////////////////////////////////////////////////////////////////

  static class ToolQuery
    extends FilePath
  {
    ToolQuery(String body)
    {
      super("tool", body);
    }

    public void normalize(OrdQueryList parsedPath, int indexOfScheme)
    {
      parsedPath.trim(indexOfScheme);
    }
  }

}
