/*
 * Builds a one-line pane for a class or interface on module and package pages, showing the class
 * name as a link followed by its summary text. It passes no doc to BDocPane, so the pane has no
 * expander, icon or details and shows only its label canvas.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.ClassSummary;

import java.util.ArrayList;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BClassInPackagePane is used in the module/package pages
 */
public class BClassInPackagePane extends BDocPane
{

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BClassInPackagePane.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BClassInPackagePane(BBajadocViewer viewer, ClassSummary cls, boolean linkToPackage)
  {                              
    super(viewer, cls.packageName(), null);
    
    // build summary segments
    ArrayList segments = new ArrayList();
    BOrd ord;
    // With linkToPackage the link is just module:Name.bajadoc; otherwise it spells out the package
    // path, so package a.b and class C give module:/doc/a/b/C.bajadoc.
    if (linkToPackage)
      ord = BOrd.make("module:" + cls.name() + ".bajadoc");
    else
      ord = BOrd.make("module:/doc/" + cls.packageName().replace('.', '/') + "/" + cls.name() + ".bajadoc");
    segments.add(new Segment(cls.name(), 1, ord)); 
    // The summary is appended after a space only when present; a null summary leaves just the
    // name.
    if (cls.summary() != null) segments.add(new Segment(" " + cls.summary(), 0));
    
    // allocate canvas label
    ArrayList labels = new ArrayList();
    // All segments become one html canvas that resolves its links against the viewer's base ord.
    labels.add(Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd));
    initLabels(labels);
  }  

}
