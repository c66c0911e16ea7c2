/*
 * Leaf tree node for one saved report. It holds the report's id, its public flag and the file name
 * it was listed under, and derives a display name from that file name. It never has children, and
 * go opens the report's URL, built from the id, name and public flag, through the navigation
 * manager.
 */
package com.tridium.eas.ui.reports.admin;

import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.ReportUtil;
import com.tridium.eas.ui.NavigationManager;

import java.util.Vector;

/**
  * A node in the ReportTree, representing one report.
  */
public class ReportNode extends ReportTreeNode
{
///////////////////////////////////////////////////////////////////////////
// Members
///////////////////////////////////////////////////////////////////////////

  private String name;
  private String id;
  private String reportFileName;

  private boolean isPublic;

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////

  public ReportNode(EasSession session, ReportTreeNode parent, String id, String reportFileName, boolean pub)
  {
    super(session, parent);

    this.id = id;
    // Both forms are kept: the derived name for display and for the URL, the raw file name for
    // getReportFileName.
    this.name = ReportUtil.fileNameToReportName(reportFileName);
    this.reportFileName = reportFileName;
    this.isPublic = pub;
  }

///////////////////////////////////////////////////////////////////////////
// Identification
///////////////////////////////////////////////////////////////////////////

  public String getName()
  {
    return name;
  }

  public String getId()
  {
    return id;
  }

  public String getReportFileName()
  {
    return reportFileName;
  }

  public boolean isPublic()
  {
    return isPublic;
  }

///////////////////////////////////////////////////////////////////////////
// TreeNode
///////////////////////////////////////////////////////////////////////////

  public Vector loadChildren()
  {
    // Reports are leaves, so an empty Vector is cached as their children.
    return new Vector(0);
  }

  public boolean isLeaf()
  {
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Operations
///////////////////////////////////////////////////////////////////////////

  public void go(NavigationManager nav)
  {
    // The URL uses the derived name, not the stored file name.
    nav.open(ReportUtil.reportNameToUrl(id, name, isPublic));
  }
}
