package com.tridium.install;

import java.util.TreeMap;

/**
 * DependencyMap keys the dependencies of an install by the part they are on (PartSpec).
 */
public class DependencyMap
  extends TreeMap
{
  /** Records the dependency of the part of the spec (a part depends on many). */
  public void addDependency(PartSpec dependent, BDependency dep)
  {
    // Keys must be mutually comparable, because the TreeMap has no comparator; each value is a
    // List of BDependency.
    java.util.List l = (java.util.List)get(dependent);
    if (l == null) put(dependent, l = new java.util.ArrayList());
    l.add(dep);
  }

  /** The dependencies on the part, by the spec of the part that has each; null where none. */
  public java.util.Map getDependenciesOn(com.tridium.install.part.BPart part)
  {
    java.util.Map acc = new TreeMap();
    for (java.util.Iterator it = entrySet().iterator(); it.hasNext();)
    {
      java.util.Map.Entry e = (java.util.Map.Entry)it.next();
      java.util.List deps = (java.util.List)e.getValue();
      // Matches by part name alone, whatever the version; a later match of the same dependent
      // replaces an earlier one.
      for (int i=0; i<deps.size(); ++i)
        if (((BDependency)deps.get(i)).getPartName().equals(part.getPartName())) acc.put(e.getKey(), deps.get(i));
    }
    return acc.isEmpty() ? null : acc;
  }
}
