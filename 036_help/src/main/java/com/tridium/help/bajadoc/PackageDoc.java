/*
 * Describes one Java package in bajadoc and splits its class summaries into interfaces, exceptions
 * and the remaining "normal" classes. Each split and each name-sorted view is computed on its
 * first call and cached in its own field. The sorted views are built from the cached split lists
 * through the shared sort helper.
 */
package com.tridium.help.bajadoc;

import java.util.ArrayList;

import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BIcon;

/**
  * PackageDoc models a single java Package.
  */
public class PackageDoc
  extends Doc
{

  public PackageDoc(String module, String name, ClassSummary[] classes, String doc, Tag[] tags)
  {
    super(doc, tags);
    this.module = module;
    this.name = name;
    this.classes = classes;
  }

  public BIcon icon() { return ICON; }

  public String module() { return module; }

  public String name() { return name; }

  public ClassSummary[] classes() { return classes; }

  public String toString() { return "package " + name; }

  public ClassSummary[] interfaces()
  {
    // A summary that reports both isInterface and isException is placed in both the interfaces and
    // the exceptions lists.
    if (interfaces == null)
    {
      ArrayList list = new ArrayList();
      for (int i=0; i<classes.length; ++i)
        if (classes[i].isInterface())
          list.add(classes[i]);
      interfaces = (ClassSummary[])list.toArray(new ClassSummary[list.size()]);
    }
    return interfaces;
  }

  public ClassSummary[] normal()
  {
    // Normal means neither an interface nor an exception, so it never overlaps the other two
    // lists.
    if (normal == null)
    {
      ArrayList list = new ArrayList();
      for (int i=0; i<classes.length; ++i)
        if (!classes[i].isInterface() && !classes[i].isException())
          list.add(classes[i]);
      normal = (ClassSummary[])list.toArray(new ClassSummary[list.size()]);
    }
    return normal;
  }

  public ClassSummary[] exceptions()
  {
    if (exceptions == null)
    {
      ArrayList list = new ArrayList();
      for (int i=0; i<classes.length; ++i)
        if (classes[i].isException())
          list.add(classes[i]);
      exceptions = (ClassSummary[])list.toArray(new ClassSummary[list.size()]);
    }
    return exceptions;
  }

  public ClassSummary[] interfacesSorted()
  {
    // Sorting works on a copy, so the cached interfaces list keeps the package's original order.
    if (interfacesSorted == null) interfacesSorted = sort(interfaces());
    return interfacesSorted;
  }

  public ClassSummary[] normalSorted()
  {
    if (normalSorted == null) normalSorted = sort(normal());
    return normalSorted;
  }

  public ClassSummary[] exceptionsSorted()
  {
    if (exceptionsSorted == null) exceptionsSorted = sort(exceptions());
    return exceptionsSorted;
  }

  public ClassSummary[] classesSorted()
  {
    // Sorts every class summary, whatever its kind. This cache is protected, unlike the other
    // caches.
    if (classesSorted == null) classesSorted = sort(classes());
    return classesSorted;
  }

  private static ClassSummary[] sort(ClassSummary[] src)
  {
    int size = src.length;
    // Holds the names in step with dst, so SortUtil can order the copied summaries by name while
    // src stays as it was.
    String[] names = new String[size];
    ClassSummary[] dst = new ClassSummary[size];
    for(int i=0; i<size; ++i)
    {
      names[i] = src[i].name();
      dst[i] = src[i];
    }
    SortUtil.sort(names, dst);
    return dst;
  }

  public static final BIcon ICON = BIcon.std("folder.png");

  protected String module;
  protected String name;
  protected ClassSummary[] classes;
  private ClassSummary[] interfaces;
  private ClassSummary[] normal;
  private ClassSummary[] exceptions;
  protected ClassSummary[] classesSorted;
  private ClassSummary[] interfacesSorted;
  private ClassSummary[] normalSorted;
  private ClassSummary[] exceptionsSorted;
}
