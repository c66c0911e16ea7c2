package com.tridium.help.bajadoc.html;

import com.tridium.help.bajadoc.ClassDoc;
import com.tridium.help.bajadoc.Doc;
import com.tridium.help.bajadoc.JavaType;
import com.tridium.help.bajadoc.ModuleDoc;
import com.tridium.help.bajadoc.PackageDoc;

import javax.baja.nre.util.TextUtil;

/**
  * UriPath models the path portion of a URI like:
  *
  *   /javax.baja.sys/javax/baja/sys/BComponent.html
  *
  * The UriPath allows for the generation of relative paths given
  * two UriPaths like:
  *
  *   From: /javax.baja.sys/javax/baja/sys/BComponent.html
  *   To:   /javax.baja.sys/javax/baja/sys/BIcon.html
  *   Relative Path: BIcon.html
  *
  *   From: /javax.baja.sys/javax/baja/sys/BComponent.html
  *   To:   /framework.html
  *   Relative Path: ../../../../framework.html
  *
  *   From: /javax.baja.sys/javax/baja/sys/BComponent.html
  *   To:   /javax.baja.control/javax/baja/control/BControlPoint.html
  *   Relative Path: ../../../../javax.baja.control/javax/baja/control/BControlPoint.html
  *
  * All parameters to this class are assumed to be absolute paths.
  * Here are a few key examples:
  *
  *   /framework.html                         Framework Help Top Root
  *   /javax.baja.sys/module-index.html       javax.baja.sys Help Top Root
  *   /javax.baja.sys/javax/sys/package-index.html
  *   /javax.baja.sys/javax/sys/BComponent.html
  *
  * Invalid Paths:
  *   ../framework.html
  *   /javax.baja.sys/..
  */
public class UriPath
{
  /**
   * This is a conveinence method for creating a framework URI
   * in the root of a help collection.
   */
  public static UriPath makeFrameworkURI()
  {
    return new UriPath("/framework.html");
  }

  /**
   * This is a conveinence method for creating a module URI in
   * the root of a module's help directory.
   */
  public static UriPath makeModuleURI(String module, String name)
  {
    // A null module maps to the "docJdk" directory, so types without a module still get an
    // absolute path. The same rule is used in every factory below.
    return new UriPath("/" + (module != null ? module : "docJdk") +  "/" + name);
  }

  /**
   * This is a conveinence method for creating a package
   * URI in relation to its module.
   */
  public static UriPath makePackageURI(String module, String pkg, String name)
  {
    return new UriPath("/" + (module != null ? module : "docJdk") + "/" + pkg.replace('.', '/') + "/" + name);
  }

  /**
   * This is a conveinence method for creating a type
   * URI in relation to its module.
   */
  public static UriPath makeTypeURI(JavaType type)
  {
    // Returns null for unresolved types, and getTypeHref(JavaType) then returns null as well.
    if (!type.isResolved()) return null;
    return makeTypeURI(type.module(), type.packageName(), type.name());
  }

  /**
   * This is a conveinence method for creating a type
   * URI in relation to its module.
   */
  public static UriPath makeTypeURI(String module, String pkg, String type)
  {
    return new UriPath("/" + (module != null ? module : "docJdk") + "/" + pkg.replace('.', '/') + "/" + type + ".html");
  }

  /**
   * Factory for a document -> uri mapping.
   */
  public static UriPath makeDocURI(Doc doc)
  {
    if (doc instanceof ModuleDoc)
    {
      return makeModuleURI(((ModuleDoc)doc).name(), "module-index.html");
    }
    else if (doc instanceof PackageDoc)
    {
      PackageDoc p = (PackageDoc)doc;
      return makePackageURI(p.module(), p.name(), "package-index.html");
    }
    else if (doc instanceof ClassDoc)
    {
      ClassDoc c = (ClassDoc)doc;
      return makeTypeURI(new JavaType(c));
    }
    else
    {
      // Only module, package and class docs have a URI; any other Doc subtype is a programming
      // error.
      throw new IllegalStateException(doc.toString());
    }
  }

  /**
   * Create from the given absolute URI path.  No items
   * may be names like ".." or ".".
   */
  public UriPath(String uri)
  {
    this.body  = uri;

    // An empty string throws StringIndexOutOfBoundsException here, so the length check that
    // follows is always true once reached.
    if (uri.charAt(0) != '/') throw new IllegalStateException(uri + " is not absolute.");

    if (uri.length() > 0)
    {
      this.names = TextUtil.split(uri.substring(1), '/');
      for(int x=0; x<names.length; x++)
      {
        // Empty segments are rejected, so "//", a trailing "/" and a bare "/" all fail. This keeps
        // every name usable as a distinct step in getRelativePath.
        if (names[x] == null || names[x].equals("") || names[x].equals(".") || names[x].equals(".."))
          throw new IllegalStateException(uri + " is malformed.");
      }
    }
  }

  /**
   * Get a relative string path from this UriPath
   * to the given all the way to the framework doc.
   */
  public String getFrameworkHref()
  {
    return getRelativePath(makeFrameworkURI());
  }

  /**
   * Get relative href from this module to the
   * given module doc.
   */
  public String getModuleHref(String module, String name)
  {
    return getRelativePath(makeModuleURI(module, name));
  }

  /**
   * Get relative href from this module to the
   * given package.
   */
  public String getPackageHref(String module, String pkg, String name)
  {
    return getRelativePath(makePackageURI(module, pkg, name));
  }

  /**
   * Get a link relative from this document.
   */
  public String getTypeHref(JavaType type)
  {
    UriPath uri = makeTypeURI(type);
    if (uri == null) return null;
    return getRelativePath(uri);
  }

  /**
   * Get a link relative from this document.
   */
  public String getTypeHref(String module, String pkg, String type)
  {
    return getRelativePath(makeTypeURI(module, pkg, type));
  }

  /**
   * Get a relative string path from this UriPath to the
   * given UriPath like "../foo.jpg".
   */
  private String getRelativePath(UriPath them)
  {
    // skip walking the url names if to is from
    if (this.body.equals(them.body))
    {
      // Identical paths resolve to the last segment, the file's own name. A body of exactly "/"
      // would split to no names, so it is rejected here before indexing.
      if (this.body.equals("/"))
        throw new IllegalStateException("Cannot get relative path from a root to itself");
      return this.names[this.names.length-1];
    }

    // count the common url elements
    int x = 0;
    String[] from = this.names;
    String[] to   = them.names;
    int from_length = from.length;
    int to_length   = to.length;
    // Matching can also consume the file name when one path is a prefix of the other. Comparison
    // is by exact string equality, so case differences count as different segments.
    while((x < from_length) && (x < to_length) && (from[x].equals(to[x])))
    {
      x++;
    }

    // build a resulting relative path
    StringBuffer rel = new StringBuffer();
    // Starting at x+1 skips the last "from" segment, which is the file rather than a directory.
    // For /a/b/c.html to /a/d.html, x is 1, so one "../" is written.
    for(int i = x+1; i < from_length; i++)
      rel.append("../");

    // Appends the unmatched "to" segments. For /a/b/c.html to /a/d.html this writes "d.html",
    // giving "../d.html".
    for(int i = x; i < to_length; i++)
    {
      if (i > x) rel.append("/");
      rel.append(to[i]);
    }

    return rel.toString();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private String body;                            // the whole absolute uri path
  private String[] names = NO_NAMES;              // all path segments, including the filename
  private static final String[] NO_NAMES =        // util
    new String[0];
}
