/*
 * Builds the one-line signature label for a single documented member (property, action, topic,
 * constructor, method or field). Each constructor puts the member's parts in order into a list of
 * text segments, such as modifiers, type, name and parameters. initSingleLabel then turns that
 * list into one canvas and registers it as the pane's only label. For constructors and methods,
 * paramSegments also records the parameters so that getFragment can later build the member's
 * anchor from its name plus its parameter types.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ConstructorDoc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.MemberDoc;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.Parameter;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.TopicDoc;
import com.tridium.help.ui.DocClassNode;
import com.tridium.html.canvas.BHtmlCanvas;

import java.util.ArrayList;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMemberPane models a pane in which a member is displayed.
 */
public class BMemberPane
  extends BDocPane
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BMemberPane.class);
  @Override
  public Type getType() { return TYPE; }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, PropertyDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    typeSegments(segments, x.type());
    nameSegments(segments, x);
    initSingleLabel(segments);
  }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, ActionDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    // An action's signature shows its return type, its name, and at most one parameter inside
    // parentheses.
    typeSegments(segments, x.returns().type());
    nameSegments(segments, x);
    segments.add(new Segment("(", 0));

    // An action without a parameter shows as empty parentheses; the parameter is not stored in
    // fragParams, so its fragment is just the name.
    if (x.parameter() != null)
    {
      typeSegments(segments, x.parameter().type());
      String n = " " + x.parameter().name();
      segments.add(new Segment(n, 0));
    }

    segments.add(new Segment(")", 0));
    initSingleLabel(segments);
  }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, TopicDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    // A topic is labelled by its event type and then its name, with no parentheses.
    typeSegments(segments, x.eventType());
    nameSegments(segments, x);
    initSingleLabel(segments);
  }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, ConstructorDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    segments.add(new Segment(x.modifiersToString(), 0));
    nameSegments(segments, x);
    paramSegments(segments, x.parameters());
    initSingleLabel(segments);
  }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, MethodDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    segments.add(new Segment(x.modifiersToString(), 0));
    typeSegments(segments, x.returns().type());
    nameSegments(segments, x);
    paramSegments(segments, x.parameters());
    initSingleLabel(segments);
  }

  public BMemberPane(BBajadocViewer viewer, ClassDoc cls, FieldDoc x)
  {
    super(viewer, cls.packageName(), x);

    ArrayList segments = new ArrayList();
    segments.add(new Segment(x.modifiersToString(), 0));
    typeSegments(segments, x.type());
    nameSegments(segments, x);
    initSingleLabel(segments);
  }

////////////////////////////////////////////////////////////////
// Canvas
////////////////////////////////////////////////////////////////

  private void initSingleLabel(ArrayList segments)
  {
    ArrayList list = new ArrayList();
    // The canvas is kept in a field so that callers can reach this pane's single label directly.
    canvas = Segment.makeCanvas(segments, viewer.getWbShell(), viewer.baseOrd);
    list.add(canvas);
    initLabels(list);
  }

  private void nameSegments(ArrayList segments, MemberDoc member)
  {
    BBajadocOptions options = BBajadocOptions.make();

    // When inheritance is flattened, the name is qualified by its declaring class (type, then ".",
    // then name), because members from superclasses appear in the same list.
    if (options.getFlattenInheritance())
    {
      segments.add(new Segment(" ", 0));
      typeSegments(segments, new JavaType(member.declaringClass()));
      segments.add(new Segment(".", 0));
      segments.add(new Segment(member.name(), 1));
    }
    else
      segments.add(new Segment(" " + member.name(), 1));
  }

  private void paramSegments(ArrayList segments, Parameter[] params)
  {
    segments.add(new Segment("(", 0));
    // For parameters (int a, String b) this adds "(", int, " a, ", String, " b", ")"; the
    // separator goes only after parameters that are not last.
    for (int i=0; i<params.length; ++i)
    {
      typeSegments(segments, params[i].type());
      String n = " " + params[i].name();
      if (i < params.length-1) n += ", ";
      segments.add(new Segment(n, 0));
    }
    segments.add(new Segment(")", 0));
    // Stored for getFragment, so only constructor and method panes get parameter types in their
    // fragments.
    fragParams = params;
  }

////////////////////////////////////////////////////////////////
// Fragment
////////////////////////////////////////////////////////////////

  String getFragment()
  {
    // Built on the first call and cached; fragParams is already set during construction, so the
    // cached value never goes stale.
    if (fragment == null)
    {
      StringBuffer s = new StringBuffer(((MemberDoc)doc).name());

      if (fragParams != null)
        s.append(DocClassNode.makeFragment(DocClassNode.resolveParameters(fragParams)));

      fragment = s.toString();
    }
    return fragment;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BHtmlCanvas canvas;        // single label canvas
  private String fragment = null;
  private Parameter[] fragParams = null;

}
