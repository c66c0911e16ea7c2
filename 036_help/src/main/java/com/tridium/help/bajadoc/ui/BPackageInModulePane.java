/*
 * Shows one row of a module's package list: the package name, linked to that package's index page,
 * followed by its summary when there is one. The pane has no package name and no doc object of its
 * own, and holds a single canvas label.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.PackageDoc;

import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPackageInModulePane
  extends BDocPane
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPackageInModulePane.class);
  @Override
  public Type getType() { return TYPE; }

  public BPackageInModulePane(BBajadocViewer viewer, PackageDoc pkg)
  {
    super(viewer, null, null);

    ArrayList segments = new ArrayList();
    // Dots become path separators, so "javax.baja.sys" links to
    // "module:/doc/javax/baja/sys/package-index.bajadoc".
    BOrd ord = BOrd.make(
        "module:/doc/" + pkg.name().replace('.', '/') + "/package-index.bajadoc");
    segments.add(new Segment(pkg.name(), 1, ord));

    String summary = pkg.summary();
    // A missing summary leaves only the linked name.
    if (summary != null)
      segments.add(new Segment(" " + summary, 0));

    ArrayList list = new ArrayList();
    list.add(Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd));
    initLabels(list);
  }

}
