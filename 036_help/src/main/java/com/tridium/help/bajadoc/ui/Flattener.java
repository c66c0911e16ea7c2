/*
 * Builds one ClassDoc that merges a class's own members with those of the ancestors reachable
 * through its superclass and interfaces. flatten adds the target's members first and then walks
 * the superclass and interface chains depth first. For each ancestor, it resolves and parses the
 * bajadoc file, adds its members and walks its parents in turn. Members are kept by anchor in one
 * map per kind, so one seen earlier, closer to the target, shadows later ones. The maps are never
 * cleared, so one Flattener serves one flatten call.
 */
package com.tridium.help.bajadoc.ui;

import com.tridium.help.bajadoc.ActionDoc;
import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.FieldDoc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.MemberDoc;
import com.tridium.help.bajadoc.MethodDoc;
import com.tridium.help.bajadoc.PropertyDoc;
import com.tridium.help.bajadoc.TopicDoc;
import com.tridium.help.bajadoc.parser.BajadocParser;

import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

/**
 * Flatten out the inheritance hierarchy of a class and all
 * of its inherited interfaces.
 */
public class Flattener {
  ClassDoc target;
  /**
   * Qualified names of types already walked, so an interface reached by two paths is parsed only
   * once.
   */
  HashMap types      = new HashMap();
  HashMap properties = new HashMap();
  HashMap actions    = new HashMap();
  HashMap topics     = new HashMap();
  HashMap fields     = new HashMap();
  HashMap methods    = new HashMap();

  public ClassDoc flatten(ClassDoc target) throws Exception {
    this.target = target;

    // The target's own members go in first so they win over inherited ones with the same anchor.
    register(target);
    register(target.superClass());
    JavaType[] types = target.interfaces();
    for (int i=0; i<types.length; ++i)
      register(types[i]);

    // Member arrays come from HashMap values, so their order is unspecified; inner classes are
    // left empty and only the target's own constructors are kept.
    return new ClassDoc(
      target.module(),
      target.qualifiedName(),
      target.modifiers(),
      target.superClass(),
      target.interfaces(),
      target.ancestors(),
      target.extenders(),
      target.implementors(),
      (PropertyDoc[])properties.values().toArray(new PropertyDoc[properties.size()]),
      (ActionDoc[])actions.values().toArray(new ActionDoc[actions.size()]),
      (TopicDoc[])topics.values().toArray(new TopicDoc[topics.size()]),
      (FieldDoc[])fields.values().toArray(new FieldDoc[fields.size()]),
      target.constructors(),
      (MethodDoc[])methods.values().toArray(new MethodDoc[methods.size()]),
      new ClassDoc[0],
      target.classCategory(),
      target.isInnerClass(),
      target.description(),
      target.tags());
  }

  /**
   * Returns false for a null, already-visited or unresolvable type; no ancestors are walked from
   * an unresolvable one, while a parse failure propagates to the caller.
   */
  private boolean register(JavaType type) throws Exception {
    if (type == null)
      return false;

    String key = type.qualifiedName();
    if (types.get(key) != null)
      return false;
    types.put(key, "marker");

    BOrd ord = BOrd.make(type.ord("bajadoc"));

    Object placeholder = null;
    BIFile file;
    try {
      file = (BIFile)ord.resolve().get();
    } catch (Exception e) {

      System.out.println("WARNING: Cannot resolve: " + ord);
      return false;
    }

    ClassDoc doc = (ClassDoc)(new BajadocParser()).parse(file.getInputStream());

    register(doc);
    register(doc.superClass());
    JavaType[] types = doc.interfaces();
    for (int i=0; i<types.length; ++i)
      register(types[i]);

    return true;
  }

  private void register(ClassDoc doc) {
    PropertyDoc[] propertyDocs = doc.properties();
    for (int i=0; i<propertyDocs.length; ++i)
      register(propertyDocs[i], properties);

    ActionDoc[] actionDocs = doc.actions();
    for (int i=0; i<actionDocs.length; ++i)
      register(actionDocs[i], actions);

    TopicDoc[] topicDocs = doc.topics();
    for (int i=0; i<topicDocs.length; ++i)
      register(topicDocs[i], topics);

    MethodDoc[] methodDocs = doc.methods();
    for (int i=0; i<methodDocs.length; ++i)
      register(methodDocs[i], methods);

    FieldDoc[] fieldDocs = doc.fields();
    for (int i=0; i<fieldDocs.length; ++i)
      register(fieldDocs[i], fields);
  }

  /**
   * The first member registered under an anchor is kept; a later one only supplies its description
   * when the kept description is null or exactly one character long.
   */
  private void register(MemberDoc doc, HashMap map) {
    String anchor = doc.anchor();
    MemberDoc existing = (MemberDoc)map.get(anchor);
    if (existing != null) {
      if (existing.description() != null && existing.description().length() != 1)
        return;

      existing.setDescription(doc.description());
    }
    else
      map.put(anchor, doc);
  }
}
