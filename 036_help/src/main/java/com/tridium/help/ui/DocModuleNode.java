/*
 * Root node for one module in the documentation tree; its content ord points at that module's
 * module-index.bajadoc. On first expansion, populate reads that index from the module's jar,
 * parses it into a ModuleDoc and groups its contents under a Packages node and a Types node.
 * Package children expand on their own, while type children are DocClassNode entries built
 * directly from class summaries. The static ord and name helpers are shared with DocPackageNode,
 * so both paths produce the same class ords.
 */
package com.tridium.help.ui;

import com.tridium.help.HelpSystem;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ClassSummary;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;

import java.io.BufferedInputStream;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BajaRuntimeException;

/**
 * DocModuleNode is a node in the Doc tree representing a module.
 */
public class DocModuleNode
  extends HelpTreeNode
{
  public DocModuleNode(DocTreeModel model, String name)
  {
    super(model);
    this.moduleName = name;
    setContentOrd(BOrd.make("local:|module://" + name + "/doc/module-index.bajadoc"));
  }

  public String getText()
  {
    return moduleName;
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
    kids = new HelpTreeNode[0];

    try
    {
      // The index is read through HelpSystem by module name rather than by resolving the content
      // ord; a null stream means the entry is absent, and it is turned into an exception.
      BufferedInputStream in = HelpSystem.getJarEntryInputStream(moduleName, "doc/module-index.bajadoc");
      if (in == null)
      {
        throw new IllegalStateException();
      }
      ModuleDoc moduleDoc = (ModuleDoc)new BajadocParser().parse(in);
  
      ArrayList temp = new ArrayList();
      // Packages come before Types, and a group is added only when its array is non-null and
      // non-empty, so a module may show one group, both or neither.
      addPackages(moduleDoc.packagesSorted(), temp);
      addClasses("Types", moduleDoc.typesSorted(), temp);
  
      kids = new HelpTreeNode[temp.size()];
      for(int i=0; i<temp.size(); i++)
        kids[i] = (HelpTreeNode)temp.get(i);
    }
    catch(Exception e)
    {
      e.printStackTrace();
      // Unlike the package and class nodes, this node rethrows a failure wrapped in
      // BajaRuntimeException. kids has already been set to an empty array, so a later call returns
      // no children instead of parsing again.
      throw new BajaRuntimeException(e);
    }
  }

  private void addPackages(PackageDoc[] packages, ArrayList temp)
  {
    if (packages != null && packages.length > 0)
    {
      // The group node shares the module's content ord, so double-clicking the group opens the
      // module index.
      DocGroupingNode node = new DocGroupingNode(this, getContentOrd(), "Packages");
      HelpTreeNode[] children = new HelpTreeNode[packages.length];
      for(int i=0; i<packages.length; ++i)
      {
        String name = packages[i].name();
        children[i] = new DocPackageNode(node, getPackageOrd(name), moduleName, name);
      }
      node.setChildren(children);
      temp.add(node);
    }
  }

  private BOrd getPackageOrd(String name)
  {
    String packageNode = name.replace('.', '/');
    StringBuffer temp = new StringBuffer();
    temp.append("local:|module://");
    temp.append(moduleName);
    temp.append("/doc/");
    temp.append(packageNode);
    temp.append("/package-index.bajadoc");
    return BOrd.make(temp.toString());
  }

  private void addClasses(String text, ClassSummary[] summaries, ArrayList temp)
  {
    if (summaries != null && summaries.length > 0)
    {
      DocGroupingNode node = new DocGroupingNode(this, getContentOrd(), text);
      HelpTreeNode[] children = new HelpTreeNode[summaries.length];
      for(int i=0; i<summaries.length; ++i)
      {
        ClassSummary summary = summaries[i];
        children[i] = new DocClassNode(node, getClassOrd(moduleName, summary), getClassName(summary), classIcon);
      }
      node.setChildren(children);
      temp.add(node);
    }
  }

  static BOrd getClassOrd(String module, ClassSummary summary)
  {
    String name = TextUtil.getClassName(summary.qualifiedName()).replace('$', '.');
    String packageNode = summary.packageName().replace('.', '/');
      
    StringBuffer buf = new StringBuffer();
    buf.append("local:|module://");    
    buf.append(module);
    buf.append("/doc/");
    buf.append(packageNode);
    buf.append("/");
    buf.append(name);
    buf.append(".bajadoc");
    return BOrd.make(buf.toString());
  }

  static String getClassName(ClassSummary summary)
  {
    // Uses the same transformation as getClassOrd, so a node's label matches the file name in its
    // ord.
    return TextUtil.getClassName(summary.qualifiedName()).replace('$', '.');
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static BImage icon = BImage.make(ModuleDoc.ICON);
  private static BImage classIcon = BImage.make(ClassDoc.defaultIcon);
  private String moduleName;

}
