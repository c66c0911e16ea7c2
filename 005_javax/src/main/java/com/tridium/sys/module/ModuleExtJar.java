/*
 * Describes one extension jar read from an XML element: its name and each entry's resource path,
 * plus an optional entry path inside the module jar. getEntryPath translates a resource path and
 * returns it unchanged when no mapping exists, while resourcePaths holds every declared path,
 * mapped or not.
 */
package com.tridium.sys.module;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.baja.xml.XElem;

public class ModuleExtJar {

  public String extFilename;
  public Map entryPathsByResourcePath;
  public Set resourcePaths;

  /**
   * For example, an entry mapping r/A.class to ext/r/A.class makes this return ext/r/A.class,
   * while any other path comes back as given.
   */
  public String getEntryPath(String resourcePath) {
    String str = (String)entryPathsByResourcePath.get(resourcePath);
    if (str == null)
    {
      str = resourcePath;
    }
    return str;
  }

  public ModuleExtJar(XElem x)
  {
    extFilename = x.get("name");
    entryPathsByResourcePath = new HashMap();
    resourcePaths = new HashSet();
    XElem[] ents = x.elems("entry");
    for(int i=0;i<ents.length;i++)
    {
      String entryPath = ents[i].get("moduleEntryPath", (String)null);
      String resPath = ents[i].get("resourcePath");
      if (entryPath != null)
      {
        entryPathsByResourcePath.put(resPath, entryPath);
      }
      resourcePaths.add(resPath);
    }
  }
}
