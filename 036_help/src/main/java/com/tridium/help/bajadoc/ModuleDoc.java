/*
 * Describes one module in the bajadoc tree: its name, version and vendor strings, its packages and
 * the summaries of its types. Two lazily built arrays give the packages and types ordered by name.
 * Each is built from the constructor's arrays on the first call and reused after that, so later
 * changes to those arrays do not reach the cached copies.
 */
package com.tridium.help.bajadoc;

import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BIcon;

/**
  * ModuleDoc models the modules that makes up the Niagara platform.
  */
public class ModuleDoc
  extends Doc
{

  public ModuleDoc(
         String name, String bajaVersion,
         String vendor, String vendorVersion,
         PackageDoc[] packages, ClassSummary[] classes,
         String doc, Tag[] tags)
  {
    super(doc, tags);

    this.name = name;
    this.bajaVersion = bajaVersion;
    this.vendor = vendor;
    this.vendorVersion = vendorVersion;
    this.packages = packages;
    this.types = classes;
  }

  public BIcon icon() { return ICON; }

  public String name() { return name; }

  public String vendor() { return vendor; }

  public String bajaVersion() { return bajaVersion; }

  public String vendorVersion() { return vendorVersion; }

  public PackageDoc[] packages() { return packages; }

  public ClassSummary[] types() { return types; }

  public String toString() { return "module " + name; }

  public PackageDoc[] packagesSorted()
  {
    // The sorted array is filled from a fresh copy, so the packages array keeps its original
    // order.
    if (packagesSorted == null)
    {
      // toss into sorting arrays
      int size = packages.length;
      // Holds each package name at the same index as its package, so SortUtil can reorder the
      // copies by name.
      String[] names = new String[size];
      packagesSorted = new PackageDoc[size];
      for(int i=0; i<size; ++i)
      {
        names[i] = packages[i].name();
        packagesSorted[i] = packages[i];
      }

      // sort by name
      SortUtil.sort(names, packagesSorted);
    }

    return packagesSorted;
  }

  public ClassSummary[] typesSorted()
  {
    // Works the same way as packagesSorted: it builds a name-ordered copy once and leaves types
    // untouched. An empty types array gives an empty result.
    if (typesSorted == null)
    {
      // toss into sorting arrays
      int size = types.length;
      String[] names = new String[size];
      typesSorted = new ClassSummary[size];
      for(int i=0; i<size; ++i)
      {
        names[i] = types[i].name();
        typesSorted[i] = types[i];
      }

      // sort by name
      SortUtil.sort(names, typesSorted);
    }
    return typesSorted;
  }

  public static final BIcon ICON = BIcon.std("module.png");

  protected String name;
  protected String bajaVersion;
  protected String vendor;
  protected String vendorVersion;
  protected PackageDoc[] packages;
  protected ClassSummary[] types;
  private PackageDoc[] packagesSorted;
  private ClassSummary[] typesSorted;
}
