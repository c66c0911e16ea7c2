/*
 * Holds the documentation of one Java class or interface, built in a single constructor call from
 * arrays of member docs and related types. The constructor marks each member as declared by this
 * class unless another class has already claimed it. Category bits classify the type, and the
 * sorted accessors build and cache name-ordered copies of the member arrays on first use. dump()
 * prints the whole structure, recursing into inner classes.
 */
package com.tridium.help.bajadoc;

import javax.baja.nre.util.SortUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BIcon;

/**
 * ClassDoc models introspection of a javadoc Class.
 */
public class ClassDoc
  extends ModifierDoc
{                     


////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  public static final int INTERFACE       = 1 << 0;
  /**
   * Categories are single bits so one int can combine them; for example INTERFACE | BAJA_TYPE is 1
   * + 4 = 5, and both isInterface() and isBajaType() then return true.
   */
  public static final int EXCEPTION       = 1 << 1;
  public static final int BAJA_TYPE       = 1 << 2;

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public ClassDoc(String module, String qName, int mask, JavaType superclass, JavaType[] ifaces,
                  JavaType[] ancestors, JavaType[] extenders, JavaType[] implementors,
                  PropertyDoc[] props, ActionDoc[] actions, TopicDoc[] topics, FieldDoc[] fields,
                  ConstructorDoc[] ctors, MethodDoc[] methods, ClassDoc[] inners,
                  int category, boolean innerClass,
                  String desc, Tag[] tags)
  {
    // The modifier mask, description and tags go to the base; the arrays below are stored by
    // reference, so later changes the caller makes to them show through here.
    super(mask, desc, tags);
    this.module        = module;
    this.qualifiedName = qName;
    // Any '$' left in the simple name becomes '.', so a nested class reads with dots as in source
    // rather than in binary form.
    this.name          = TextUtil.getClassName(qName).replace('$', '.');
    this.packageName   = TextUtil.getPackageName(qName);
    this.superClass    = superclass;
    this.interfaces    = ifaces;
    this.ancestors     = ancestors;
    this.extenders     = extenders;
    this.implementors  = implementors;
    this.properties    = props;
    // Each member array must be non-null before initDeclaring runs on it, or the constructor fails
    // with a NullPointerException; the inners array is not walked.
    initDeclaring(properties);
    this.actions       = actions;
    initDeclaring(actions);
    this.topics        = topics;
    initDeclaring(topics);
    this.fields        = fields;
    initDeclaring(fields);
    this.constructors  = ctors;
    initDeclaring(constructors);
    this.methods       = methods;
    initDeclaring(methods);
    this.innerClasses  = inners;
    this.classCategory = category;
    this.isInnerClass  = innerClass;
    // Every instance starts with the shared default icon; the field is protected so a subclass may
    // replace it.
    this.icon          = defaultIcon;
  }

  /**
   * Claims each member for this class only when no declaring class is set yet, so a member doc
   * shared by several ClassDocs keeps whichever class was built first. Null elements are not
   * allowed.
   */
  private void initDeclaring(MemberDoc[] docs)
  {
    for(int i=0; i<docs.length; ++i)
    {
      MemberDoc obj = docs[i];
      if (obj.declaringClass == null)
        obj.declaringClass = this;
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String module()     { return module; }

  public String name()       { return name; }

  public String qualifiedName() { return qualifiedName; }

  public String packageName() { return packageName; }

  public boolean isInnerClass() { return isInnerClass; }

  public JavaType superClass() { return superClass; }

  public JavaType[] interfaces()    { return interfaces; }

  public JavaType[] ancestors() { return ancestors; }

  public JavaType[] extenders() { return extenders; }

  public JavaType[] implementors() { return implementors; }

  public PropertyDoc[] properties() { return properties; }

  public ActionDoc[] actions() { return actions; }

  public TopicDoc[] topics() { return topics; }

  public FieldDoc[] fields() { return fields; }

  public ConstructorDoc[] constructors() { return constructors; }

  public MethodDoc[] methods() { return methods; }

  public ClassDoc[] innerClasses()  { return innerClasses; }

  public BIcon icon() { return icon; }

  public ClassSummary classSummary()
  {
    // Builds a fresh summary on every call from the qualified name, the category bits and the
    // first-sentence summary held by Description.
    return new ClassSummary(qualifiedName, classCategory, summary());
  }

////////////////////////////////////////////////////////////////
// JavaType Info
////////////////////////////////////////////////////////////////

  public int classCategory() { return classCategory; }

  public boolean isBajaType()        { return (classCategory & BAJA_TYPE) != 0; }

  public boolean isInterface()       { return (classCategory & INTERFACE) != 0; }

  public boolean isException()       { return (classCategory & EXCEPTION) != 0; }

  /**
   * Map a type enum to a category string used for Bajadoc module files.
   */
  public static String categoryToString(int category)
  {
    // INTERFACE is tested before EXCEPTION, so a value with both bits gives "interface"; BAJA_TYPE
    // alone, or zero, gives null.
    if ((category & INTERFACE) != 0) return "interface";
    if ((category & EXCEPTION) != 0) return "exception";
    return null;
  }

  /**
   * Map a category string used for Bajadoc module files to an Java type enum.
   */
  public static int stringToCategory(String category)
  {
    // The reverse of categoryToString: unknown strings give 0 and a null argument throws.
    // BAJA_TYPE has no string form, so it does not survive a round trip.
    if (category.equals("interface")) return INTERFACE;
    if (category.equals("exception")) return EXCEPTION;
    return 0;
  }

////////////////////////////////////////////////////////////////
// Sorting
////////////////////////////////////////////////////////////////

  public PropertyDoc[] propertiesSorted()
  {
    // Built on the first call and cached; later changes to the properties array are not reflected,
    // and the cached array itself is handed out, so a caller that modifies it changes what later
    // calls see.
    if (propertiesSorted == null)
    {
      propertiesSorted = new PropertyDoc[properties.length];
      sort(properties, propertiesSorted);
    }
    return propertiesSorted;
  }

  public ActionDoc[] actionsSorted()
  {
    if (actionsSorted == null)
    {
      actionsSorted = new ActionDoc[actions.length];
      sort(actions, actionsSorted);
    }
    return actionsSorted;
  }

  public TopicDoc[] topicsSorted()
  {
    if (topicsSorted == null)
    {
      topicsSorted = new TopicDoc[topics.length];
      sort(topics, topicsSorted);
    }
    return topicsSorted;
  }

  public MethodDoc[] methodsSorted()
  {
    if (methodsSorted == null)
    {
      methodsSorted = new MethodDoc[methods.length];
      sort(methods, methodsSorted);
    }
    return methodsSorted;
  }

  public FieldDoc[] fieldsSorted()
  {
    if (fieldsSorted == null)
    {
      fieldsSorted = new FieldDoc[fields.length];
      sort(fields, fieldsSorted);
    }
    return fieldsSorted;
  }

  /**
   * Copies src into sorted, then orders sorted by the parallel names array, leaving src in its
   * original order; sorted must be at least as long as src.
   */
  private void sort(MemberDoc[] src, MemberDoc[] sorted)
  {
    String[] names = new String[src.length];
    for (int i=0; i<names.length; ++i)
    {
      names[i] = src[i].name();
      sorted[i] = src[i];
    }
    SortUtil.sort(names, sorted);
  }

//////////////////////////////////////////////////////////////////
// Dump
//////////////////////////////////////////////////////////////////

  public String toString()
  {
    // Exceptions and Baja types still print as "class"; only the interface bit changes the word.
    return isInterface() ? "interface " + qualifiedName : "class " + qualifiedName;
  }

  /**
   * Dump reflector meta-data to standard out.
   */
  public void dump()
  {
    String type = isInterface() ? "interface" : "class";
    System.out.println(modifiersToString() + " " + type + " " + qualifiedName); 
    // A null superclass prints as "extends null" through string concatenation.
    System.out.println("  extends " + superClass);
    if(interfaces.length > 0)
    {
      // The first interface shares the implements line; the rest are indented to line up under it.
      System.out.println("  implements " + interfaces[0]);
      for(int i=1; i<interfaces.length; ++i)
        System.out.println("             " + interfaces[i]);
    }
    System.out.println("{");

    if (constructors.length > 0)
    {
      System.out.println();
      System.out.println("// Constructors");
      for(int i=0; i<constructors.length; ++i)
        System.out.println("  " + constructors[i]);
    }

    if (methods.length > 0)
    {
      System.out.println();
      System.out.println("// Methods");
      for(int i=0; i<methods.length; ++i)
        System.out.println("  " + methods[i]);
    }

    if (fields.length > 0)
    {
      System.out.println();
      System.out.println("// Fields");
      for(int i=0; i<fields.length; ++i)
        System.out.println("  " + fields[i]);
    }

    // Each inner class is dumped recursively between banner lines, after this class's own members
    // and before its closing brace.
    for(int i=0; i<innerClasses.length; ++i)
    {
      System.out.println();
      System.out.println("//////////////////////////////////////////////");
      System.out.println("// Inner Class " + innerClasses[i].name());
      innerClasses[i].dump();
      System.out.println("// Inner Class " + innerClasses[i].name());
      System.out.println("//////////////////////////////////////////////");
      System.out.println();
    }

    System.out.println("}");
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////80

  public static final BIcon defaultIcon = BIcon.std("object.png");

  protected String module;
  protected String name;
  protected String qualifiedName;
  protected String packageName;
  protected JavaType superClass;
  protected JavaType[] interfaces;
  protected JavaType[] ancestors;
  protected JavaType[] extenders;
  protected JavaType[] implementors;
  protected ConstructorDoc[] constructors;
  protected MethodDoc[] methods;
  protected FieldDoc[] fields;
  protected ClassDoc[] innerClasses;
  protected PropertyDoc[] properties;
  protected ActionDoc[] actions;
  protected TopicDoc[] topics;
  protected int classCategory;
  protected boolean isInnerClass;
  protected BIcon icon;

  /**
   * Name-ordered caches filled lazily by the sorted accessors; null means not built yet.
   */
  private MethodDoc[] methodsSorted;
  private FieldDoc[] fieldsSorted;
  private PropertyDoc[] propertiesSorted;
  private ActionDoc[] actionsSorted;
  private TopicDoc[] topicsSorted;

}
