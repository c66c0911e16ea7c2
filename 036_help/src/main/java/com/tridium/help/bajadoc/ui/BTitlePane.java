/*
 * Builds the heading block at the top of a module, package or class page as a stack of single-line
 * labels. Each constructor picks the builders for its kind of doc. Every builder turns a list of
 * text segments into an HTML canvas through Segment.makeCanvas, using the viewer's shell and base
 * ord, and initLabels then shows the list in order. Class titles add extends and implements lines
 * only when these exist. paint fills a background before the inherited painting draws the labels.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.html.canvas.BHtmlCanvas;

import java.util.ArrayList;

import javax.baja.gx.Graphics;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTitlePane displays a documentation title: name, module, package,
 * and class extension/implements.
 */
public class BTitlePane
  extends BDocPane
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BTitlePane.class);
  @Override
  public Type getType() { return TYPE; }

  public BTitlePane(BBajadocViewer viewer, ModuleDoc mod)
  {
    super(viewer, null, mod);
    ArrayList list = new ArrayList();

    list.add(buildModuleTitleLabel(mod));
    // The module title is followed by three name-value lines in a fixed order: baja version,
    // vendor, vendor version.
    list.add(buildGenericLabel("bajaVersion", mod.bajaVersion()));
    list.add(buildGenericLabel("vendor", mod.vendor()));
    list.add(buildGenericLabel("vendorVersion", mod.vendorVersion()));

    initLabels(list);
  }

  public BTitlePane(BBajadocViewer viewer, PackageDoc pkg)
  {
    super(viewer, pkg.name(), pkg);
    ArrayList list = new ArrayList();

    list.add(buildPackageTitleLabel(pkg));
    list.add(buildModuleLabel(pkg.module()));

    initLabels(list);
  }

  public BTitlePane(BBajadocViewer viewer, ClassDoc cls)
  {
    super(viewer, cls.packageName(), cls);
    ArrayList list = new ArrayList();

    list.add(buildClassTitleLabel(cls));
    list.add(buildModuleLabel(cls.module()));
    list.add(buildPackageLabel(cls.packageName()));
    // The extends and implements builders return null when there is nothing to show, so these
    // lines are added only when present.
    BHtmlCanvas extendsLabel = buildExtendsLabel(cls);
    if (extendsLabel != null)
      list.add(extendsLabel);
    BHtmlCanvas implementsLabel = buildImplementsLabel(cls);
    if (implementsLabel != null)
      list.add(implementsLabel);

    initLabels(list);
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  public BHtmlCanvas buildModuleLabel(String modName)
  {
    BOrd ord;
    // A null module name is treated as the JDK and linked to the docJdk module index instead of a
    // named module.
    if (modName == null)
    {
      modName = "JDK";
      ord = BOrd.make("local:|module://docJdk/doc/module-index.bajadoc");
    }
    else
    {
      ord = BOrd.make("local:|module://" + modName + "/doc/module-index.bajadoc");
    }

    ArrayList segments = new ArrayList();
    segments.add(new Segment("module  ", 1));
    segments.add(new Segment(modName, 0, ord));

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildPackageLabel(String pkgName)
  {
    // This ord does not depend on pkgName, so every package label points to the same target
    // string.
    BOrd ord = BOrd.make("module:package-index.bajadoc");

    ArrayList segments = new ArrayList();
    segments.add(new Segment("package  ", 1));
    segments.add(new Segment(pkgName, 0, ord));

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildModuleTitleLabel(ModuleDoc mod)
  {
    Segment[] segments =
      {
        new Segment("module ", 3),
        new Segment(mod.name(), 3),
      };

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildPackageTitleLabel(PackageDoc pkg)
  {
    Segment[] segments =
      {
        new Segment("package ", 3),
        new Segment(pkg.name(), 3),
      };

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildClassTitleLabel(ClassDoc cls)
  {
    // The keyword depends on isInterface, so an interface gets "interface" after its modifiers and
    // anything else gets "class".
    String prefix = cls.modifiersToString() +
        (cls.isInterface() ? "interface " : "class ");
    Segment[] segments =
      {
        new Segment(prefix, 3),
        new Segment(cls.name(), 3),
      };

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildExtendsLabel(ClassDoc cls)
  {
    // A class without a superclass gets no extends line, and the class constructor then skips it.
    if (cls.superClass() == null) return null;

    ArrayList segments = new ArrayList();
    segments.add(new Segment("extends ", 1));
    typeSegments(segments, cls.superClass());

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildImplementsLabel(ClassDoc cls)
  {
    JavaType[] types = cls.interfaces();

    // An empty interfaces array means no implements line; the array itself must not be null.
    if (types.length == 0) return null;

    ArrayList segments = new ArrayList();
    segments.add(new Segment("implements ", 1));
    // Commas go only between types, so [A, B] yields "implements ", A, ", ", B.
    for (int i = 0; i < types.length; i++)
    {
      if (i > 0)
        segments.add(new Segment(", ", 0));
      typeSegments(segments, types[i]);
    }

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

  public BHtmlCanvas buildGenericLabel(String s, String s2)
  {
    // The label is the name followed by a space, then the value as a separate segment.
    Segment[] segments =
      {
        new Segment(s + " ", 1),
        new Segment(s2, 0),
      };

    return Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
  }

////////////////////////////////////////////////////////////////
// Paint
////////////////////////////////////////////////////////////////

  protected double getInset()
  {
    return 4;
  }

  public void paint(Graphics g)
  {
    double x = getWidth();
    double y = getHeight();
    g.setBrush(BBajadocViewer.CLASS_BACKGROUND);
    // The fill starts two pixels in from the top and left, and it runs before super.paint so that
    // the labels are drawn on top of it.
    g.fillRect(2, 2, x - 2, y - 2);

    super.paint(g);
  }

}
