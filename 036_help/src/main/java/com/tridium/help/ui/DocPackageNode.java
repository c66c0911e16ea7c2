/*
 * Tree node for one package. On first expansion it resolves its package-index.bajadoc ord, parses
 * a PackageDoc and creates one DocClassNode per class, in the order classesSorted returns them.
 * Class ords and labels come from DocModuleNode's helpers, keyed by the module name held here, so
 * they match the entries under a module's Types group.
 */
package com.tridium.help.ui;

import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ClassSummary;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;

/**
 * DocPackageNode represents a package in the doc tree
 */
public class DocPackageNode
  extends HelpTreeNode
{
  public DocPackageNode(HelpTreeNode parent, BOrd content, String moduleName, String text)
  {
    super(parent, content);
    this.moduleName = moduleName;
    this.packageName = text;
  }

  public String getText()
  {
    return packageName;
  }

  public BImage getIcon()
  {
    return icon;
  }

  protected HelpTreeNode[] buildChildNodes()
  {
    if (kids == null)
    {
      populate();
    }
    return kids;
  }

  private void populate()
  {
    // Set first so that a resolve or parse failure leaves an empty child list, which is kept and
    // not retried.
    kids = new HelpTreeNode[0];

    try
    {
      BIFile file = (BIFile)getContentOrd().resolve().get();
      PackageDoc doc = (PackageDoc)new BajadocParser().parse(file.getInputStream());
  
      ClassSummary[] classes = doc.classesSorted();
      kids = new HelpTreeNode[classes.length];
      for(int i=0; i<classes.length; i++)
        kids[i] = new DocClassNode(this, DocModuleNode.getClassOrd(moduleName, classes[i]),
                                   DocModuleNode.getClassName(classes[i]), classIcon);
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BImage icon = BImage.make(PackageDoc.ICON);
  private static BImage classIcon = BImage.make(ClassDoc.defaultIcon);
  private String moduleName;
  private String packageName;
}
