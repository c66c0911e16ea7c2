/*
 * Holds a lightweight view of a class for listings: the qualified name, the simple and package
 * names derived from it, the category bits and a one-line summary, all fixed at construction. The
 * category tests reuse the bit constants from ClassDoc, so a summary made by
 * ClassDoc.classSummary() reports the same flags as its source.
 */
package com.tridium.help.bajadoc;

import javax.baja.nre.util.TextUtil;

/**
 * ClassSummary models introspection of a summary of a javadoc Class.
 */
public class ClassSummary
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor
   */
  public ClassSummary(String qName, int category, String summary)
  {
    this.qualifiedName = qName;
    // Any '$' in the simple name becomes '.', matching how ClassDoc derives its name from the same
    // qualified name.
    this.name          = TextUtil.getClassName(qName).replace('$', '.');
    this.packageName   = TextUtil.getPackageName(qName);
    this.classCategory = category;
    this.summary       = summary;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String name()       { return name; }

  public String qualifiedName() { return qualifiedName; }

  public String packageName() { return packageName; }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////

  public int classCategory() { return classCategory; }

  /**
   * Each test checks one bit, so several may be true at once; a category of 0 makes all three
   * false.
   */
  public boolean isBajaType()        { return (classCategory & ClassDoc.BAJA_TYPE) != 0; }

  public boolean isException()       { return (classCategory & ClassDoc.EXCEPTION) != 0; }

  public boolean isInterface()       { return (classCategory & ClassDoc.INTERFACE) != 0; }

  public String summary()       { return summary; }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString() { return qualifiedName; }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected String qualifiedName;
  protected String name;
  protected String packageName;
  protected int classCategory;
  protected String summary;

}
