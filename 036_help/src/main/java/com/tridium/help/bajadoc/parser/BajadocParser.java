/*
 * Builds the bajadoc Doc model from XML. The two public parse methods turn a stream or string into
 * an XElem tree with XParser, and the private parse checks the bajadoc root and sends its first
 * child to one of four builders: class, package, module or framework. Each builder reads
 * attributes and child elements and leans on shared helpers for types, modifiers, descriptions and
 * tags before calling the matching Doc constructor. The class has no fields, so one instance can
 * parse any number of documents one after another. Bad input fails with an XException that carries
 * the element at fault.
 */
package com.tridium.help.bajadoc.parser;

import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.ClassSummary;
import com.tridium.help.bajadoc.ConstructorDoc;
import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.FrameworkDoc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;
import com.tridium.help.bajadoc.Parameter;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.Returns;
import com.tridium.help.bajadoc.Tag;
import com.tridium.help.bajadoc.Throws;
import com.tridium.help.bajadoc.TopicDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import javax.baja.sys.Flags;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
  * Bajadoc parses a bajadoc xml file.
  */
public class BajadocParser
{
  /**
   * Parse doc from an inputstream.
   */
  public Doc parse(InputStream in)
    throws Exception
  {
    // The stream form calls parse(false) and the string form calls parse(); both pass the
    // resulting root element to the same dispatcher below.
    XParser parser = XParser.make(in);
    return parse(parser.parse(false));
  }

  /**
   * Parse from literal string content.
   */
  public Doc parse(String buf)
    throws Exception
  {
    XParser parser = XParser.make(buf);
    return parse(parser.parse());
  }

  /**
   * Parse Doc from the XML.
   */
  private Doc parse(XElem x)
    throws Exception
  {
    // The root must be named bajadoc and its version attribute must equal "1.0" exactly, so a
    // value such as "1.1" is rejected.
    if (!x.name().equals("bajadoc")) throw new XException("Not bajadoc XML file", x);
    if (!x.get("version").equals("1.0")) throw new XException("Only version 1.0 supported", x);

    // Only the child at index 0 decides the kind of Doc returned; any later content under the root
    // is never examined.
    if (x.contentSize() == 0) throw new XException("No bajadoc elements!", x);
    XElem content = x.elem(0);
    String name = content.name();
    if (name.equals("class")) return parseClass(content);
    if (name.equals("package")) return parsePackage(content);
    if (name.equals("module")) return parseModule(content);
    if (name.equals("framework")) return parseFramework(content);
    throw new XException("Unknown bajadoc content: " + name, content);
  }

  private FrameworkDoc parseFramework(XElem x)
    throws Exception
  {
    // Modules listed in a framework file are stubs: each gets only its name and the element text
    // as its description, empty version strings, null package and summary arrays, and Tag.none.
    XElem[] modules = x.elems("module");
    ModuleDoc[] list = new ModuleDoc[modules.length];
    for(int i=0; i<list.length; ++i)
    {
      String name = modules[i].get("name");
      String desc = modules[i].string();
      list[i] = new ModuleDoc(name, "", "", "", null, null, desc, Tag.none);
    }

    String desc = getDescription(x);
    Tag[] tags  = getTags(x);
    return new FrameworkDoc(list, desc, tags);
  }

  /**
   * For example, a module element with two package children and three type children yields a
   * ModuleDoc holding two package stubs and three class summaries.
   */
  private ModuleDoc parseModule(XElem x)
    throws Exception
  {
    // module
    String name = x.get("name");
    String baja = x.get("bajaVersion");
    String vendor = x.get("vendor");
    String vendorVersion = x.get("vendorVersion");

    // packages
    XElem[] packages = x.elems("package");
    PackageDoc[] list = new PackageDoc[packages.length];
    for(int i=0; i<list.length; ++i)
    {
      XElem p = packages[i];
      String packageName  = p.get("name");
      String packageDesc = p.string();
      // Package stubs get the enclosing module name as their module and an empty summary array;
      // their classes are not listed here.
      list[i] = new PackageDoc(name, packageName, new ClassSummary[0], packageDesc, Tag.none);
    }

    // class summaries
    XElem[] classes = x.elems("type");
    ClassSummary[] summaries = new ClassSummary[classes.length];
    for(int i=0; i<summaries.length; ++i)
    {
      summaries[i] = parseClassSummary(classes[i]);
    }

    String desc = getDescription(x);
    Tag[] tags  = getTags(x);
    return new ModuleDoc(name, baja, vendor, vendorVersion, list, summaries, desc, tags);
  }

  private PackageDoc parsePackage(XElem x)
    throws Exception
  {
    // The module attribute is optional and stays null when absent.
    String module  = x.get("module", null);
    String name    = x.get("name");

    XElem[] classes = x.elems("class");
    ClassSummary[] summaries = new ClassSummary[classes.length];
    for(int i=0; i<summaries.length; ++i)
    {
      summaries[i] = parseClassSummary(classes[i]);
    }

    String desc = getDescription(x);
    Tag[] tags  = getTags(x);
    return new PackageDoc(module, name, summaries, desc, tags);
  }

  private ClassSummary parseClassSummary(XElem x)
    throws Exception
  {
    String name = x.get("qualifiedName");
    // The category stays 0 when the attribute is missing; otherwise ClassDoc.stringToCategory
    // converts the text.
    int category = 0;
    String category_str = x.get("category", null);
    if (category_str != null) category = ClassDoc.stringToCategory(category_str);
    String desc = x.string();
    return new ClassSummary(name, category, desc);
  }

  /**
   * Parse a ClassDoc.
   */
  private ClassDoc parseClass(XElem x)
    throws Exception
  {
    String module = x.get("module", null);
    String name = x.get("qualifiedName");
    int modifiers = getModifiers(x);
    boolean inner = x.getb("innerClass", false);
    int category = 0;
    String tmp = x.get("category", null);
    if (tmp != null) category = ClassDoc.stringToCategory(tmp);

    // Each of these three wrappers is optional, and getExtraTypeInfo returns JavaType.NONE when
    // one is absent.
    JavaType[] ancestors   = getExtraTypeInfo(x.elem("ancestors"));
    JavaType[] extenders   = getExtraTypeInfo(x.elem("extenders"));
    JavaType[] implementors = getExtraTypeInfo(x.elem("implementors"));

    XElem co = x.elem("extends");
    // Without an extends child the super type stays null.
    JavaType superType = null;
    if (co != null) superType = getType(co);

    XElem[] l1 = x.elems("implements");
    JavaType[] interfaces = new JavaType[l1.length];
    for(int i=0; i<interfaces.length; ++i) interfaces[i] = getType(l1[i]);

    XElem[] l2 = x.elems("property");
    PropertyDoc[] properties = new PropertyDoc[l2.length];
    for(int i=0; i<properties.length; ++i) properties[i] = getProperty(l2[i]);

    XElem[] l3 = x.elems("action");
    ActionDoc[] actions = new ActionDoc[l3.length];
    for(int i=0; i<actions.length; ++i) actions[i] = getAction(l3[i]);

    XElem[] l4 = x.elems("topic");
    TopicDoc[] topics = new TopicDoc[l4.length];
    for(int i=0; i<topics.length; ++i) topics[i] = getTopic(l4[i]);

    XElem[] l5 = x.elems("constructor");
    ConstructorDoc[] constructors = new ConstructorDoc[l5.length];
    for(int i=0; i<constructors.length; ++i) constructors[i] = getConstructor(l5[i]);

    XElem[] l6 = x.elems("method");
    MethodDoc[] methods = new MethodDoc[l6.length];
    for(int i=0; i<methods.length; ++i) methods[i] = getMethod(l6[i]);

    XElem[] l7 = x.elems("field");
    FieldDoc[] fields = new FieldDoc[l7.length];
    for(int i=0; i<fields.length; ++i) fields[i] = getField(l7[i]);

    String desc   = getDescription(x);
    Tag[] tags    = getTags(x);

    // Nested classes are always passed as an empty array; the innerClass flag read above is the
    // only nesting information kept.
    return new ClassDoc(
      module, name, modifiers,
      superType,
      interfaces,
      ancestors,
      extenders,
      implementors,
      properties,
      actions,
      topics,
      fields,
      constructors,
      methods,
      new ClassDoc[0],
      category,
      inner,
      desc,
      tags);
  }

  JavaType[] getExtraTypeInfo(XElem x)
    throws Exception
  {
    // A missing wrapper gives JavaType.NONE; a wrapper with no type children gives a new
    // zero-length array.
    if (x == null) return JavaType.NONE;
    XElem[] ta = x.elems("type");
    JavaType[] types = new JavaType[ta.length];
    for(int i=0; i<types.length; ++i) types[i] = getType(ta[i]);
    return types;
  }

  /**
   * Get a PropertyDoc.
   */
  private PropertyDoc getProperty(XElem x)
    throws Exception
  {
    String name  = x.get("name");
    // The flags text is decoded by Flags.decodeFromString, and a property with no type child fails
    // with an exception naming the property.
    int flags    = Flags.decodeFromString(x.get("flags"));
    XElem typeElem = x.elem("type");
    if (typeElem == null) throw new XException("Missing type element on property: " + name, x);
    JavaType type = getType(typeElem);
    String desc    = getDescription(x);
    Tag[]  tags    = getTags(x);
    return new PropertyDoc(name, flags, type, desc, tags);
  }

  /**
   * Get an ActionDoc.
   */
  private ActionDoc getAction(XElem x)
    throws Exception
  {
    String name = x.get("name");
    int flags = Flags.decodeFromString(x.get("flags"));
    Parameter[] params = getParams(x);
    // An action keeps only its first parameter element, or null when there is none; any further
    // parameters are dropped.
    Parameter parameter    = params.length == 0 ? null : params[0];
    // Actions and methods both require a return element, since getReturns throws when it is
    // missing.
    Returns returns          = getReturns(x);
    String desc        = getDescription(x);
    Tag[]  tags        = getTags(x);
    return new ActionDoc(name, flags, parameter, returns, desc, tags);
  }

  /**
   * Get a TopicDoc.
   */
  private TopicDoc getTopic(XElem x)
    throws Exception
  {
    String name  = x.get("name");
    int flags    = Flags.decodeFromString(x.get("flags"));
    // Topics take their type from an eventType child instead of a type child.
    XElem topicElem = x.elem("eventType");
    if (topicElem == null) throw new XException("Missing eventType element on topic: " + name, x);
    JavaType type = getType(topicElem);
    String desc    = getDescription(x);
    Tag[]  tags    = getTags(x);
    return new TopicDoc(name, flags, type, desc, tags);
  }

  /**
   * Get a ConstructorDoc.
   */
  private ConstructorDoc getConstructor(XElem x)
    throws Exception
  {
    String name = x.get("name");
    int modifiers = getModifiers(x);
    Parameter[] params = getParams(x);
    Throws[] throwsList = getThrows(x);
    String desc = getDescription(x);
    Tag[]  tags = getTags(x);
    return new ConstructorDoc(name, modifiers, params, throwsList, desc, tags);
  }

  /**
   * Get a MethodDoc.
   */
  private MethodDoc getMethod(XElem x)
    throws Exception
  {
    String name = x.get("name");
    int modifiers = getModifiers(x);
    Parameter[] params = getParams(x);
    Throws[] throwsList = getThrows(x);
    Returns returns = getReturns(x);
    String desc = getDescription(x);
    Tag[]  tags = getTags(x);
    return new MethodDoc(name, modifiers, params, throwsList, returns, desc, tags);
  }

  /**
   * Get a FieldDoc.
   */
  private FieldDoc getField(XElem x)
    throws Exception
  {
    String name = x.get("name");
    int modifiers = getModifiers(x);
    XElem typeElem = x.elem("type");
    if (typeElem == null) throw new XException("Missing type element on field: " + name, x);
    JavaType type = getType(typeElem);
    String desc = getDescription(x);
    Tag[]  tags = getTags(x);
    return new FieldDoc(name, modifiers, type, desc, tags);
  }

  /**
   * Get a Returns.
   */
  private Returns getReturns(XElem x)
    throws Exception
  {
    XElem ret = x.elem("return");
    if (ret == null) throw new XException("Missing return element: " + x, x);

    // The return element does two jobs: its class, module and dimension attributes give the type,
    // and its text gives the description.
    JavaType type = getType(ret);
    String desc = ret.string();
    return new Returns(type, desc);
  }

  /**
   * Get a Parameter array.
   */
  private Parameter[] getParams(XElem x)
    throws Exception
  {
    XElem[] params = x.elems("parameter");
    Parameter[] list = new Parameter[params.length];
    for(int i=0; i<list.length; ++i)
    {
      String name = params[i].get("name");
      // Parameters and throws entries work the same way: each element carries its type attributes
      // itself, and its text is the description.
      JavaType type = getType(params[i]);
      String desc = params[i].string();
      list[i] = new Parameter(name, type, desc);
    }
    return list;
  }

  /**
   * Get a Throws array.
   */
  private Throws[] getThrows(XElem x)
    throws Exception
  {
    XElem[] t = x.elems("throws");
    // With no throws children the shared Throws.none is returned instead of a new array; getTags
    // does the same with Tag.none.
    if (t.length == 0) return Throws.none;
    Throws[] list = new Throws[t.length];
    for(int i=0; i<list.length; ++i)
    {
      JavaType type = getType(t[i]);
      String desc = t[i].string();
      list[i] = new Throws(type, desc);
    }
    return list;
  }

  /**
   * Get a JavaType.
   */
  private JavaType getType(XElem x)
    throws Exception
  {
    String module = x.get("module", null);
    String name = x.get("class");
    // The dimension defaults to 0, so dimension="2" passes 2 to JavaType and a missing attribute
    // passes 0.
    int dimension = x.geti("dimension", 0);
    return new JavaType(module, name, dimension);
  }

  /**
   * Get flags/modifiers.
   */
  private int getModifiers(XElem x)
    throws Exception
  {
    // Each boolean attribute sets its java.lang.reflect.Modifier bit, and absent attributes count
    // as false; public, static and final set to true give 1 | 8 | 16 = 25.
    int mods = 0;
    if (x.getb("public",       false)) mods |= Modifier.PUBLIC;
    if (x.getb("protected",    false)) mods |= Modifier.PROTECTED;
    if (x.getb("private",      false)) mods |= Modifier.PRIVATE;
    if (x.getb("abstract",     false)) mods |= Modifier.ABSTRACT;
    if (x.getb("static",       false)) mods |= Modifier.STATIC;
    if (x.getb("final",        false)) mods |= Modifier.FINAL;
    if (x.getb("interface",    false)) mods |= Modifier.INTERFACE;
    if (x.getb("transient",    false)) mods |= Modifier.TRANSIENT;
    if (x.getb("native",       false)) mods |= Modifier.NATIVE;
    if (x.getb("synchronized", false)) mods |= Modifier.SYNCHRONIZED;
    return mods;
  }

  private String getDescription(XElem x)
  {
    XElem e = x.elem("description");
    // A missing description child gives null here, unlike tags, which fall back to Tag.none.
    if (e != null) return e.string();
    return null;
  }

  private Tag[] getTags(XElem x)
    throws XException
  {
    XElem[] tags = x.elems("tag");
    if (tags.length == 0) return Tag.none;
    Tag[] result = new Tag[tags.length];
    for(int i=0; i<result.length; ++i)
    {
      String name = tags[i].get("name");
      String text = tags[i].string();
      result[i] = new Tag(name, text);
    }
    return result;
  }

////////////////////////////////////////////////////////////////
// Test
////////////////////////////////////////////////////////////////

  /**
   * Test main print Doc parsed from file passed as argument 0.
   */
  public static void main(String[] args)
    throws Exception
  {
    // With no argument the method prints usage and returns without reading anything.
    if (args.length < 1)
    {
      System.out.println("usage: BajadocParser <bajadocFile>");
      return;
    }

    File file = new File(args[0]);
    FileInputStream in = new FileInputStream(file);
    // The file must hold class content, because the parsed Doc is cast to ClassDoc before dump is
    // called.
    ClassDoc doc = (ClassDoc)new BajadocParser().parse(in);
    in.close();
    doc.dump();
  }
}
