/*
 * Tree node for a report template whose children are fetched lazily. A segregated node yields one
 * non-segregated child for each access level it covers, and each child shares its id. A
 * non-segregated node asks the server for the saved reports at its access level and turns each
 * listed line into a ReportNode. go opens the template's page, under /cost/ for the what-if
 * analyzer and under /reports/ for the rest.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.ui.NavigationManager;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Vector;

import javax.baja.util.Lexicon;

/**
  * A node in the ReportTree, representing a report template.
  */
public class ReportTemplateNode extends ReportTreeNode
{
///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////

  private String id;
  private String name;
  private boolean segregate;
  /**
   * 1 means public, 2 private and 3 all, as loadChildren notes; any value other than 1 or 2 is
   * sent as all.
   */
  private int accessType;

  /**
   * May be null, in which case fixed English labels name the private and public children.
   */
  private Lexicon lex;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  /**
    * If segregate is true, build child "nodes" for private reports and/or public
    * reports, depending on the access type.  If segregate is false, build report children.
    */
  public ReportTemplateNode(EasSession session, ReportTreeNode parent, String id, String name, boolean segregate, int accessType,
                            Lexicon lex)
  {
    super(session, parent);

    this.id = id;
    this.name = name;
    this.segregate = segregate;
    this.accessType = accessType;
    this.lex = lex;
  }

///////////////////////////////////////////////////////////////////////////
// Identification
///////////////////////////////////////////////////////////////////////////

  public String getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  /**
    * A template node is "segregated" if its children are segregated by node class
    * (e.g. public nodes vs. private nodes)
    */
  public boolean isSegregated()
  {
    return segregate;
  }

///////////////////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////////////////

  public void go(NavigationManager nav)
  {
    if (id.equals("whatIfAnalyzer"))
      nav.open("/cost/" + id);
    else 
      nav.open("/reports/" + id);
  }

///////////////////////////////////////////////////////////////////////////
// TreeNode
///////////////////////////////////////////////////////////////////////////

  public Vector loadChildren()
  {
    Vector children = new Vector(10);

    // For access type 3 the private child comes first, then the public one; type 1 or 2 gives one
    // child, and any other value gives none.
    if (segregate)
    {
      // access types: 1 = public, 2 = private, 3 = all
      if ((accessType == 2) || (accessType == 3))
      {
        String privateLabel = (lex == null) ? "private" : lex.getText("private2");
        // Child nodes are not segregated, so expanding them loads the actual reports.
        children.add(new ReportTemplateNode(getSession(), this, id, privateLabel, false, 2, lex));
      }
      if ((accessType == 1) || (accessType == 3))
      {
        String publicLabel = (lex == null) ? "public" : lex.getText("public2");
        children.add(new ReportTemplateNode(getSession(), this, id, publicLabel, false, 1, lex));
      }
    }
    else
      children = loadReportNodes();

    return children;
  }

  private Vector loadReportNodes()
  {
    try
    {
      StringBuffer g = new StringBuffer(64);
      g.append("/eas/savedReports?id=").append(id).append("&access=");
      // Access type 3, and any other value except 1 or 2, asks for all reports.
      switch(accessType)
      {
      case 2:  g.append("private"); break;
      case 1:  g.append("public");  break;
      default: g.append("all");     break;
      }

      String reportsList = getSession().getText(g.toString());

      // A null response gives no children.
      if (reportsList == null)
        return new Vector(0);

      Vector children = new Vector(10);

      // parse reportsList and create nodes
      String perspectiveName = null;
      BufferedReader br = new BufferedReader(new StringReader(reportsList));
      String line;
      boolean readingPerspectiveName = true;

      while ((line = br.readLine()) != null)
      {
        if (line.length() == 0)
        {
          readingPerspectiveName = true;
          continue;
        }

        if (readingPerspectiveName)
        {
          perspectiveName = line;
          readingPerspectiveName = false;
        }
        else
        {
          // Only a leading '+' marks a report public; the rest of the line is the file name, and
          // the current perspective name becomes the node's id.
          boolean pub = line.charAt(0) == '+';
          children.add(new ReportNode(getSession(), this, perspectiveName, line.substring(1), pub));
        }
      }

      return children;
    }
    catch (Exception ex)
    {
      // Any failure discards the nodes already read and yields no children.
      ex.printStackTrace();
      return new Vector(0);
    }
  }
}
