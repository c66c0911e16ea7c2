package com.tridium.help.bajadoc.html;

import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ClassSummary;
import com.tridium.help.bajadoc.ConstructorDoc;
import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.ExecutableDoc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.FrameworkDoc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.Parameter;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.SlotDoc;
import com.tridium.help.bajadoc.Throws;
import com.tridium.help.bajadoc.TopicDoc;

import java.io.Writer;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Flags;

/**
 * HtmlCompiler can generate a complete HTML document for any
 * documentable entity in the bajadoc model including:
 * <ul>
 *  <li>{@link PackageDoc} - package index</li>
 *  <li>{@link ClassDoc} - class details</li>
 * </ul>
 *
 */
public class HtmlCompiler
  extends HtmlWriter
{

/////////////////////////////////////////////////////////////////
// Constructors
/////////////////////////////////////////////////////////////////

  /**
   * The Writer is used to write out the generated output.
   */
  public HtmlCompiler(Writer out)
  {
    super(out);
    moduleBased = true;
    htmlBaseUri = null;
    ext = "bajadoc";
  }

  /**
   * HTML mode: every framework, module, package and type link is delegated to the supplied base,
   * and sibling-page links end in .html.
   */
  public HtmlCompiler(Writer out, UriPath htmlBaseUri)
  {
    super(out);
    this.moduleBased = false;
    this.htmlBaseUri = htmlBaseUri;
    ext = "html";
  }

/////////////////////////////////////////////////////////////////
// Compiler
/////////////////////////////////////////////////////////////////

  public static void compile(Writer out, Doc doc, boolean modulePath)
  {
    // When modulePath is false, the base URI is derived from the document being compiled, so
    // relative links resolve from that page's location.
    HtmlCompiler tc = modulePath?new HtmlCompiler(out): new HtmlCompiler(out, UriPath.makeDocURI(doc));

    // The doc is tested against each kind in turn, and the first match compiles the page and
    // returns; class pages are compiled with all members, not just properties.
    if (doc instanceof FrameworkDoc)
    {
      tc.doCompileFramework((FrameworkDoc)doc);
      return;
    }

    if (doc instanceof ModuleDoc)
    {
      tc.doCompileModule((ModuleDoc)doc);
      return;
    }

    if (doc instanceof PackageDoc)
    {
      tc.doCompilePackage((PackageDoc)doc);
      return;
    }

    if (doc instanceof ClassDoc)
    {
      tc.doCompileClass((ClassDoc)doc, false);
      return;
    }

    // Any other Doc kind cannot be rendered, so the call fails with the doc's string form before
    // anything is written.
    throw new IllegalStateException(doc.toString());
  }

  public static void compileModule(Writer out, FrameworkDoc doc, boolean modulePath)
  {
    // Unlike the other entry points, the framework page's base comes from makeFrameworkURI rather
    // than from the document itself.
    HtmlCompiler tc = modulePath?new HtmlCompiler(out): new HtmlCompiler(out, UriPath.makeFrameworkURI());
    tc.doCompileFramework(doc);
  }

  public static void compileModule(Writer out, ModuleDoc doc, boolean modulePath)
  {
    HtmlCompiler tc = modulePath?new HtmlCompiler(out): new HtmlCompiler(out, UriPath.makeDocURI(doc));
    tc.doCompileModule(doc);
  }

  public static void compilePackage(Writer out, PackageDoc doc, boolean modulePath)
  {
    HtmlCompiler tc = modulePath?new HtmlCompiler(out):new HtmlCompiler(out, UriPath.makeDocURI(doc));
    tc.doCompilePackage(doc);
  }

  public static void compileClass(Writer out, ClassDoc doc, boolean propertiesOnly, boolean modulePath)
  {
    HtmlCompiler tc = modulePath?new HtmlCompiler(out):new HtmlCompiler(out, UriPath.makeDocURI(doc));
    tc.doCompileClass(doc, propertiesOnly);
  }

  /**
   * The framework index is a single two-column table with one row per module: a link to its module
   * index beside its description.
   */
  private void doCompileFramework(FrameworkDoc doc)
  {
    printHeader("Niagara Framework");
    // An empty type label is passed, and isDoc is false, so no module line appears for the
    // framework itself.
    printTitleBlockStart("", "Niagara Framework", false, null);
    printTitleBlockEnd();
    println();
    printTableStart();
    println();
    ModuleDoc[] modules = doc.modules();
    for (int i = 0; i<modules.length; ++i)
    {
      String name = modules[i].name();
      String desc = modules[i].description();
      w("<tr><td align='left' width='15%'>");
      a(getModuleHref(name), name);
      // The description is written as is, so any markup it holds passes straight into the page.
      w("</td><td>").w(desc).w("</td></tr>").println();
    }
    printTableEnd();
    println();
    printFooter();
  }

////////////////////////////////////////////////////////////////
// Module
////////////////////////////////////////////////////////////////

  private void doCompileModule(ModuleDoc moduleDoc)
  {
    printHeader("Module "+moduleDoc.name());
    printModuleTitleBlock(moduleDoc);
    printModuleIndex(moduleDoc);
    printFooter();
  }

  private void printModuleTitleBlock(ModuleDoc moduleDoc)
  {
    printTitleBlockStart("module", moduleDoc.name(), false, null);
    printTitleBlockEnd();
  }

  /**
   * Rows link each package by a path relative to the module page. For example, package "a.b.c"
   * links to "a/b/c/package-index.bajadoc" in module-based mode, or to ".html" in HTML mode.
   */
  private void printModuleIndex(ModuleDoc moduleDoc)
  {
    printTableStart();

    // Package Summaries
    printTableHeaderBar("Packages", 2);
    PackageDoc[] packages = moduleDoc.packages();
    // Sorts the returned array in place by package name, so rows appear in alphabetical order.
    Arrays.sort(packages, new Comparator(){
      public int compare(Object a, Object b)
      {
        PackageDoc pa = (PackageDoc)a;
        PackageDoc pb = (PackageDoc)b;
        return pa.name().compareTo(pb.name());
      }
    });
    for (int i=0; i<packages.length; ++i)
    {
      PackageDoc p = packages[i];
      w("<tr><td align='left' width='15%'><a href='");
      w(p.name().replace('.','/'));
      w("/package-index.").w(ext).w("'>");
      w(p.name()).w("</a></td><td align='left' nowrap='true'>\n");
      String summary = p.summary();
      // An empty summary becomes a non-breaking space so the table cell is never empty.
      if (summary.length()==0) summary = "&nbsp;";
      w(summary);
      w("</td></tr>\n");
    }

    printTableEnd();
  }

////////////////////////////////////////////////////////////////
// Package
////////////////////////////////////////////////////////////////

  private void doCompilePackage(PackageDoc pkgDoc)
  {
    printHeader("Package "+pkgDoc.name());
    printPackageTitleBlock(pkgDoc);
    printPackageIndex(pkgDoc);
    printFooter();
  }

  private void printPackageTitleBlock(PackageDoc pkgDoc)
  {
    printTitleBlockStart("package", pkgDoc.name(), true, pkgDoc.module());
    printTitleBlockEnd();
  }

  /**
   * Interfaces, classes and exceptions each get their own header bar, written only when that group
   * has at least one entry, so an empty package yields an empty table.
   */
  private void printPackageIndex(PackageDoc pkgDoc)
  {
    printTableStart();
    ClassSummary[] list;

    // Interface Summaries
    list = pkgDoc.interfacesSorted();
    if (list.length>0)
    {
      printTableHeaderBar("Interfaces", 2);
      for (int i=0; i<list.length; ++i)
        printPackageClassSummary(list[i]);
    }

    // Class Summaries
    list = pkgDoc.normalSorted();
    if (list.length>0)
    {
      printTableHeaderBar("Classes", 2);
      for (int i=0; i<list.length; ++i)
        printPackageClassSummary(list[i]);
    }

    // Exception Summaries
    list = pkgDoc.exceptionsSorted();
    if (list.length>0)
    {
      printTableHeaderBar("Exceptions", 2);
      for (int i=0; i<list.length; ++i)
        printPackageClassSummary(list[i]);
    }

    printTableEnd();
  }

  private void printPackageClassSummary(ClassSummary summary)
  {
    w("<tr><td align='left' width='15%'><a href='");
    // The link is relative to the package page: a class named Foo links to "Foo.bajadoc" or
    // "Foo.html", depending on the mode.
    w(summary.name()).w(".").w(ext).w("'>");
    w(summary.name()).w("</a></td><td align='left' nowrap='true'>\n");
    String use = summary.summary();
    // Unlike the module index, a null summary is tolerated here as well as an empty one; both
    // become a non-breaking space.
    if (use==null || use.length()==0) use = "&nbsp;";
    w(use);
    w("</td></tr>\n");
  }

////////////////////////////////////////////////////////////////
// Class
////////////////////////////////////////////////////////////////

  private void doCompileClass(ClassDoc doc, boolean propertiesOnly)
  {
    // The order of steps sets the page layout: title block, inheritance tree, class description,
    // member summary index, then one detail block per member.
    printHeader(doc.qualifiedName());
    printClassTitleBlock(doc);
    printAncestors(doc);
    printClassDetails(doc);
    printMemberIndex(doc, propertiesOnly);
    printMemberDetails(doc, propertiesOnly);
    printFooter();
  }

  /**
   * Draws the inheritance chain as preformatted ASCII art, one ancestor per line, starting from
   * the first entry in ancestors(). Each level after the second is indented five more spaces.
   * Trace: i=1 writes "  |" and "  +--Name"; i=2 writes 5 spaces before each of those; i=3 writes
   * 10.
   */
  private void printAncestors(ClassDoc classDoc)
  {
    JavaType[] ancestors = classDoc.ancestors();
    // A class with no ancestors gets no pre block at all.
    if (ancestors.length == 0) return;

    w("<pre>").nl();
    for (int i=0; i<ancestors.length; ++i)
    {
      if (i>0)
      {
        if (i>1) w(TextUtil.getSpaces( (i-1)*5 ));
        w("  |").nl();

        if (i>1) w(TextUtil.getSpaces( (i-1)*5 ));
        w("  +--");
      }

      // Only resolved ancestors get a link, because getTypeHref needs a resolvable type; the
      // others print as plain names.
      if (ancestors[i].isResolved()) a(getTypeHref(ancestors[i]), ancestors[i].name()).nl();
      else w(ancestors[i].name()).nl();
    }
    w("</pre><br>").nl();
  }

  private void printClassTitleBlock(ClassDoc classDoc)
  {
    String modifiers = classDoc.modifiersToString();
    String prefix = modifiers + (classDoc.isInterface() ? "interface " : "class ");
    String module = classDoc.module();

    // The class name links to the classDetails anchor that printClassDetails writes further down
    // the same page.
    printTitleBlockStart(prefix, "<a href='#classDetails'>"+classDoc.name()+"</a>", true, module );

    String pkgName = classDoc.packageName();
    w("&nbsp;&nbsp;&nbsp;<b>Package </b>");
    w("<a href='").w(getPackageHref(module, pkgName)).w("'>");
    w(pkgName);
    w("</a><br>\n");

    // A null superclass simply omits the Extends line.
    JavaType superClass = classDoc.superClass();
    if (superClass != null)
    {
      w("&nbsp;&nbsp;&nbsp;<b>Extends </b>");
      printType(superClass);
      w("<br>\n");
    }

    // The same array variable is reused for interfaces, extenders and implementors. Each line is
    // written only when its array is non-empty.
    JavaType[] keyword = classDoc.interfaces();
    if (keyword.length > 0)
    {
      // An interface's own super-interfaces are labelled Extends; a class's interfaces are
      // labelled Implements.
      String search = classDoc.isInterface()? "Extends ": "Implements ";

      w("&nbsp;&nbsp;&nbsp;<b>").w(search).w("</b>");
      for (int i=0; i<keyword.length; ++i)
      {
        if (i>0) w(", ");
        printType(keyword[i]);
      }
      w("<br>\n");
    }

    // Extenders
    keyword = classDoc.extenders();
    if (keyword.length > 0)
    {
      String search = (classDoc.isInterface()? "Known Subinterfaces ": "Known Subclasses ");
      w("&nbsp;&nbsp;&nbsp;<b>").w(search).w("</b>");

      for (int i=0; i<keyword.length; ++i)
      {
        if (i>0) w(", ");
        printType(keyword[i]);
      }
      w("<br>\n");
    }

    // Implementors
    keyword = classDoc.implementors();
    if (keyword.length > 0)
    {
      w("&nbsp;&nbsp;&nbsp;<b>Known Implementing Classes </b>");

      for (int i=0; i<keyword.length; ++i)
      {
        if (i>0) w(", ");
        printType(keyword[i]);
      }
      w("<br>\n");
    }

    // Closes the cell and table that printTitleBlockStart opened; the Package and hierarchy lines
    // above are written inside that open cell.
    printTitleBlockEnd();
  }

  /**
   * Builds a single table with one-column header bars. Each section's header is written lazily on
   * the first member that is actually shown, so a section whose members are all filtered out gets
   * no header. Properties, actions and topics are always listed. Constructors, methods and fields
   * are skipped entirely when propertiesOnly is set, and are otherwise limited by isDocAccess.
   */
  private void printMemberIndex(ClassDoc classDoc, boolean propertiesOnly)
  {
    printTableStart();

    // Property Summaries
    boolean first = true;
    PropertyDoc[] methods = classDoc.propertiesSorted();
    for (int i=0; i<methods.length; ++i)
    {
      PropertyDoc s = methods[i];
      if (first) { printTableHeaderBar("Properties", 1); first = false; }
      w("<tr><td>");
      // The summary links to the member's anchor; the matching printPropertyDetail writes that
      // anchor, so anchor() must agree for both.
      printPropertySummary(s, true);
      w("</td></tr>\n");
    }

    // Action Summaries
    first = true;
    ActionDoc[] acts = classDoc.actionsSorted();
    for (int i=0; i<acts.length; ++i)
    {
      ActionDoc s = acts[i];
      if (first) { printTableHeaderBar("Actions", 1); first = false; }
      w("<tr><td>");
      printActionSummary(s, true);
      w("</td></tr>\n");
    }

    // Topic Summaries
    first = true;
    TopicDoc[] topics = classDoc.topicsSorted();
    for (int i=0; i<topics.length; ++i)
    {
      TopicDoc s = topics[i];
      if (first) { printTableHeaderBar("Topics", 1); first = false; }
      w("<tr><td>");
      printTopicSummary(s, true);
      w("</td></tr>\n");
    }

    // Constructor Summaries
    first = true;
    // Constructors are taken unsorted, in whatever order constructors() returns them, unlike the
    // sorted lists used for the other sections.
    for (int i=0; !propertiesOnly && i<classDoc.constructors().length; ++i)
    {
      ConstructorDoc c = classDoc.constructors()[i];
      if (!isDocAccess(classDoc,c.modifiers())) continue;
      if (first) { printTableHeaderBar("Constructors", 1); first = false; }
      w("<tr><td>");
      printConstructorSummary(c, true);
      w("</td></tr>\n");
    }

    // MethodDoc Summaries
    first = true;
    MethodDoc[] methodDocs = classDoc.methodsSorted();
    for (int i=0; !propertiesOnly && i<methodDocs.length; ++i)
    {
      MethodDoc m = methodDocs[i];
      if (!isDocAccess(classDoc,m.modifiers())) continue;
      if (first) { printTableHeaderBar("Methods", 1); first = false; }
      w("<tr><td>");
      printMethodSummary(m, true);
      w("</td></tr>\n");
    }

    // Field Summaries
    first = true;
    FieldDoc[] fieldDocs = classDoc.fieldsSorted();
    for (int i=0; !propertiesOnly && i<fieldDocs.length; ++i)
    {
      FieldDoc f = fieldDocs[i];
      if (!isDocAccess(classDoc,f.modifiers())) continue;
      if (first) { printTableHeaderBar("Fields", 1); first = false; }
      w("<tr><td>");
      printFieldSummary(f, true);
      w("</td></tr>\n");
    }

    printTableEnd();
  }

  private void printClassDetails(ClassDoc classDoc)
  {
    // The classDetails anchor is the target of the class name link in the title block.
    w("<hr><a name='classDetails'></a>\n");
    w("<b>").w(classDoc.modifiersToString());
    w(classDoc.isInterface() ? " interface " : " class ");
    w("<font size='+2'>").w(classDoc.name()).w("</font></b>");
    printDetails(classDoc);
    w("<hr>");
  }

  /**
   * Detail blocks use the unsorted member arrays, so their order can differ from the sorted index
   * above. They apply the same propertiesOnly and access filters, so every summary link has a
   * matching anchor.
   */
  private void printMemberDetails(ClassDoc classDoc, boolean propertiesOnly)
  {
    w("<hr>\n");

    for (int i=0; i<classDoc.properties().length; ++i)
      printPropertyDetail(classDoc.properties()[i]);

    for (int i=0; i<classDoc.actions().length; ++i)
      printActionDetail(classDoc.actions()[i]);

    for (int i=0; i<classDoc.topics().length; ++i)
      printTopicDetail(classDoc.topics()[i]);

    for (int i=0; !propertiesOnly && i<classDoc.constructors().length; ++i)
    {
      ConstructorDoc c = classDoc.constructors()[i];
      if (!isDocAccess(classDoc,c.modifiers())) continue;
      printConstructorDetail(c);
    }

    for (int i=0; !propertiesOnly && i<classDoc.methods().length; ++i)
    {
      MethodDoc m = classDoc.methods()[i];
      if (!isDocAccess(classDoc,m.modifiers())) continue;
      printMethodDetail(m);
    }

    for (int i=0; !propertiesOnly && i<classDoc.fields().length; ++i)
    {
      FieldDoc f = classDoc.fields()[i];
      if (!isDocAccess(classDoc,f.modifiers())) continue;
      printFieldDetail(f);
    }
  }

  /**
   * When href is true the name links to the detail anchor; detail blocks pass false and reuse this
   * as a plain signature line.
   */
  private void printPropertySummary(PropertyDoc p, boolean href)
  {
    printType(p.type());
    w(" <b>");
    if (href) w("<a href='#").w(p.anchor()).w("'>");
    w(p.name());
    if (href) w("</a>");
    w("</b>");
  }

  /**
   * Writes the anchor first so summary links land at the top of this block.
   */
  private void printPropertyDetail(PropertyDoc p)
  {
    w("<a name='").w(p.anchor()).w("'></a>\n");

    w("<b>property</b> ");
    printPropertySummary(p, false);
    printDetails(p);

    w("<hr>\n");
  }

  /**
   * Lays out an action as an optional return type, then the name, then at most one parameter in
   * parentheses. For example, an action with return type T and parameter v of type P renders as "T
   * name(P v)"; with neither it renders as "name()".
   */
  private void printActionSummary(ActionDoc a, boolean href)
  {
    if (a.returns() != null)
    {
      printType(a.returns().type());
      w(' ');
    } else w("<b>");
    if (href) w("<a href='#").w(a.anchor()).w("'>");
    w(a.name());
    if (href) w("</a>");
    w("</b>");
    if (a.parameter() != null)
    {
      w('(');
      printType(a.parameter().type());
      w(' ').w(a.parameter().name());
      w(')');
    }
    else
      w("()");
  }

  private void printActionDetail(ActionDoc a)
  {
    w("<a name='").w(a.anchor()).w("'></a>\n");

    w("<b>action</b> ");
    printActionSummary(a, false);
    printDetails(a);

    w("<hr>\n");
  }

  private void printTopicSummary(TopicDoc t, boolean href)
  {
    // Topics show their event type in the position where properties show their value type.
    printType(t.eventType());
    w(" <b>");
    if (href) w("<a href='#").w(t.anchor()).w("'>");
    w(t.name());
    if (href) w("</a>");
    w("</b>");
  }

  private void printTopicDetail(TopicDoc t)
  {
    w("<a name='").w(t.anchor()).w("'></a>\n");

    w("<b>topic</b> ");
    printTopicSummary(t, false);
    printDetails(t);

    w("<hr>\n");
  }

  private void printConstructorSummary(ConstructorDoc c, boolean href)
  {
    w(c.modifiersToString());
    w("<b>");
    if (href) w("<a href='#").w(c.anchor()).w("'>");
    w(c.name());
    if (href) w("</a>");
    w("</b>");
    // The constructor signature is its modifiers string, the bold name, then the parameter list
    // from printParams.
    printParams(c.parameters());
  }

  private void printConstructorDetail(ConstructorDoc c)
  {
    w("<a name='").w(c.anchor()).w("'></a>\n");
      // The throws clause follows the signature on an indented new line, before the description
      // block.
      printConstructorSummary(c, false);
      printThrows(c.exceptions());
      printDetails(c);

    w("<hr>\n");
  }

  private void printMethodSummary(MethodDoc m, boolean href)
  {
    w(m.modifiersToString());
    // Assumes returns() is non-null for every method, since its type is dereferenced directly.
    printType(m.returns().type());
    w(" <b>");
    if (href) w("<a href='#").w(m.anchor()).w("'>");
    w(m.name());
    if (href) w("</a>");
    w("</b>");
    printParams(m.parameters());
  }

  private void printMethodDetail(MethodDoc m)
  {
    w("<a name='").w(m.anchor()).w("'></a>\n");

      printMethodSummary(m, false);
      printThrows(m.exceptions());
      printDetails(m);

    w("<hr>\n");
  }

  private void printFieldSummary(FieldDoc f, boolean href)
  {
    w(f.modifiersToString());
    printType(f.type());
    w(" <b>");
    if (href) w("<a href='#").w(f.anchor()).w("'>");
    w(f.name());
    if (href) w("</a>");
    w("</b>");
  }

  private void printFieldDetail(FieldDoc f)
  {
    w("<a name='").w(f.anchor()).w("'></a>\n");

    printFieldSummary(f, false);
    printDetails(f);

    w("<hr>\n");
  }

////////////////////////////////////////////////////////////////
// Details
////////////////////////////////////////////////////////////////

  public void printDetails(Doc doc)
  {
    w("<dl>\n");
    if (doc instanceof SlotDoc)
    {
      SlotDoc sp = (SlotDoc)doc;
      int f = sp.flags();
      // Flags are rendered through Flags.toDisplayString with a null context, in a nested list of
      // their own.
      w("<dl><dt><b>Flags:</b> ").w(Flags.toDisplayString(f, null)).w("</dt></dl>\n");
    }
    String description = doc.description();
    // A null description omits the dd element; the description text is written without escaping.
    if (description != null)
    {
      w("<dd>\n");
      w(description);
      w("</dd>\n");
    }
    if (doc instanceof ExecutableDoc)
      printExecutableDetails((ExecutableDoc)doc);
    w("</dl>\n");
  }

  /**
   * Each of the three sub-lists appears only when it has content. Entries whose description is
   * null still show their type and name, but without the " - " suffix.
   */
  private void printExecutableDetails(ExecutableDoc x)
  {
    Parameter[] params = x.parameters();
    if (params.length > 0)
    {
      w("<dl><dt><b>Parameters:</b></dt>");
      for (int i=0; i<params.length; ++i)
      {
        Parameter p = params[i];
        w("<dd>");
        printType(p.type());
        w(" <b> ");
        w(p.name());
        String d = p.description();
        w("</b>");
        if (d != null) w(" - ").w(d);
        w("</dd>\n");
      }
      w("</dl>\n");
    }
    if (x instanceof MethodDoc)
    {
      // Only methods have a Returns section, and only when their return description is non-null;
      // constructors are ExecutableDocs without one.
      String ret = ((MethodDoc)x).returns().description();
      if (ret != null)
      {
        w("<dl><dt><b>Returns:</b></dt>");
        w("<dd>").w(ret).w("</dd></dl>\n");
      }
    }
    Throws[] exes = x.exceptions();
    if (exes.length > 0)
    {
      w("<dl><dt><b>Exceptions:</b></dt>");
      for (int i=0; i<exes.length; ++i)
      {
        Throws t = exes[i];
        w("<dd>");
        printType(t.type());
        String d = t.description();
        if (d != null) w(" - ").w(d);
        w("</dd>\n");
      }
      w("</dl>\n");
    }
  }

  /**
   * No clause is written at all when nothing is thrown; otherwise the types are comma-separated,
   * e.g. "throws A, B".
   */
  private void printThrows(Throws[] ex)
  {
    if (ex.length == 0) return;
    w("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;throws ");
    for (int i=0; i<ex.length; ++i)
    {
      if (i>0) w(", ");
      printType(ex[i].type());
    }
  }

  /**
   * Renders "(T1 a, T2 b)" followed by a newline; an empty array yields "()".
   */
  private void printParams(Parameter[] params)
  {
    w("(");
    for (int i=0; i<params.length; ++i)
    {
      if (i>0) w(", ");
      Parameter p = params[i];
      printType(p.type());
      w(' ');
      w(p.name());
    }
    w(")\n");
  }

////////////////////////////////////////////////////////////////
// Types
////////////////////////////////////////////////////////////////

  private void printType(JavaType t)
  {
    if (t.isPrimitive() || !t.isResolved())
    {
      w(t.name());
    } else {
      w("<a href='").w(getTypeHref(t)).w("'>");
      w(t.name()).w("</a>");
    }
    if (t.dimension()>0)
      w(t.dimensionString());
  }

////////////////////////////////////////////////////////////////
// Table
////////////////////////////////////////////////////////////////

  /** Print a table start tag */
  public void printTableStart()
  {
    w("<table border='1' width='100%' bordercolor='#505050' cellspacing='0'>\n");
  }

  /**
   * Print a table header bar.
   */
  private void printTableHeaderBar(String title, int cols)
  {
    w("<tr><th align='left' bgcolor='#666699' colspan='").w(cols);
    w("'><font size='+1' color='#ffffff'>");
    w(title);
    w("</font></th></tr>\n");
  }

  /** Print a table end tag */
  public void printTableEnd()
  {
    w("</table>\n");
  }

  /**
   * Opens a table and a shaded cell that stays open; the caller may append more lines and must
   * then call printTitleBlockEnd. In HTML mode a Framework link is added, which relies on
   * htmlBaseUri being set by the second constructor.
   */
  public void printTitleBlockStart(String type, String name, boolean isDoc, String moduleName)
  {
    printTableStart();
    w("<tr><td align='left' bgcolor='#d0d0d0'><b>");
    w(type).w("&nbsp;");
    w("<font size='+2'>");
    w(name);
    w("</font></b><br>\n");
    if (!moduleBased)
    {
      w("&nbsp;&nbsp;&nbsp;<b>Framework </b>");
      w("<a href='").w(htmlBaseUri.getFrameworkHref()).w("'>");
      w("Niagara Framework</a>\n");
      w("<br>\n");
    }
    if (isDoc)
    {
      w("&nbsp;&nbsp;&nbsp;<b>Module </b>");
      String name2 = moduleName;
      // A null module name means the JDK: the label shows "JDK", while the link targets the docJdk
      // module.
      if (moduleName == null)
      {
        moduleName = "JDK";
        name2 = "docJdk";
      }
      w("<a href='").w(getModuleHref(name2)).w("'>");
      w(moduleName).w("</a><br>\n");
    }
  }

  /**
   * The trailing br separates the title block from whatever the page writes next.
   */
  public void printTitleBlockEnd()
  {
    w("</td></tr>\n");
    printTableEnd();
    w("<br>");
  }

/////////////////////////////////////////////////////////////////
// Headers
/////////////////////////////////////////////////////////////////

  /**
   * Prints the html header including HTML, HEAD, TITLE and BODY
   * tags.
   */
  public void printHeader(String title)
  {
    w("<html><head>");
    w("<title>").w(title).w("</title></head><body bgcolor='#ffffff'>\n");
  }

  /**
   * Prints the html footer close tags.
   */
  public void printFooter()
  {
    w("</body></html>\n");
  }

/////////////////////////////////////////////////////////////////
// Doc helper
/////////////////////////////////////////////////////////////////

  private static boolean isDocAccess(ClassDoc doc, int flags)
  {
    return doc.isInterface() || Modifier.isPublic(flags) || Modifier.isProtected(flags);
  }

/////////////////////////////////////////////////////////////////
// Naming
/////////////////////////////////////////////////////////////////

  /**
   * Get the qualified type Doc.
   * @return the qualified type doc name
   */
  public String getTypeDef(JavaType type)
  {
    // Unresolved types have no doc location and yield null rather than a name.
    return !type.isResolved() ? null : getTypeDef(type.module(), type.packageName(), type.name());
  }

  /**
   * Get the qualified type Doc.
   */
  public String getTypeDef(String moduleName, String pkgName, String typeName)
  {
    // Joins module, package and type with colons, using docJdk when the module is null. For
    // example, module null, package "a.b", type "C" gives "docJdk:a.b:C".
    String result = (moduleName == null ? "docJdk" : moduleName)
      + ":" + pkgName
      + ":" + typeName;

    return result;
  }

/////////////////////////////////////////////////////////////////
// UriPath
/////////////////////////////////////////////////////////////////

  /** Get the href of the module-index or framework index */
  private String getModuleHref(String moduleName)
  {
    if (moduleBased)
      return "module://"+(moduleName == null ? "docJdk" : moduleName)+"/doc/module-index.bajadoc";
    else
      return htmlBaseUri.getModuleHref(moduleName, "module-index.html");
  }

  /** Get the href of the package index */
  private String getPackageHref(String moduleName, String pkgName)
  {
    if (moduleBased)
      return "module://"+(moduleName == null ? "docJdk" : moduleName)+"/doc/"+pkgName.replace('.','/')+"/package-index.bajadoc";
    else
      return htmlBaseUri.getPackageHref(moduleName, pkgName, "package-index.html");
  }

  /** Get the href of the type */
  private String getTypeHref(JavaType type)
  {
    // In module-based mode the type builds its own link using this compiler's extension, which is
    // "bajadoc" there.
    return moduleBased ? type.ord(ext) : htmlBaseUri.getTypeHref(type);
  }

  /**
   * Returns null for compilers built in module-based mode.
   */
  public UriPath getBase() { return htmlBaseUri; }

  private boolean moduleBased; // BajaDoc based or standard HTML?
  /**
   * Set only in HTML mode; every non-module-based branch dereferences it.
   */
  private UriPath htmlBaseUri;
  /**
   * Extension for links written relative to the current page: "bajadoc" in module-based mode,
   * "html" otherwise.
   */
  private String ext;

}
