package com.tridium.util;

import javax.baja.file.FilePath;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.sys.Sys;

/**
 * Resolves hrefs found in documents against a base ord, whose page file name is dropped when it
 * has one of the listed extensions.
 */
public class Href2Ord
{
/////////////////////////////////////////////////////////////////////////
// Href to Ord
/////////////////////////////////////////////////////////////////////////

  /**
   * Convert a href path to a real BOrd using the base ord.
   */
  public BOrd hrefToOrd(String href)
  {
    // if the href is not already a valid ord, then this file
    // href is converted to "file:href" which is resolved against baseOrd
    if (!isAlreadyOrd(href)) 
      href = new FilePath(fileScheme(), href).toString();
    
    // Relative segments are removed by normalize against the computed base.
    return BOrd.make(baseOrd(), href).normalize();
  }

  public boolean isAlreadyOrd(String href)
  {
    // see if href contains a registered OrdScheme before a colon
    int colon = href.indexOf(':');
    // Without a colon the href cannot name a scheme and is treated as a file path.
    if (colon == -1) return false;
    return Sys.getRegistry().isOrdScheme(href.substring(0, colon));
  }

/////////////////////////////////////////////////////////////////////////
// Util Methods
/////////////////////////////////////////////////////////////////////////

  public BOrd baseOrd()
  {
    // Computed once and cached; rawBase is used when the last path name does not have a page
    // extension.
    if (baseOrd == null)
    {
      FilePath filePath = filePath();
      if (filePath != null && filePath.depth() > 0)
      {
        // the base may end with a page file name
        String name = filePath.nameAt(filePath.depth()-1);
        String ext = "";
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name that starts with a dot, such as ".html", counts as having no
        // extension.
        if (dot > 0) ext = name.substring(dot+1);

        // if last name has one of the extensions
        // below, then use its parent ord as base
        if (ext.equals("html") ||
            ext.equals("css") ||
            ext.equals("bajadoc"))
          baseOrd = BOrd.make(rawBase, filePath.getParent().toString()).normalize();
      }

      // if not found use rawBase
      if (baseOrd == null)
        baseOrd = rawBase;
    }
    return baseOrd;
  }
    
   public String fileScheme()
   {
     if (fileScheme == null)
     {
       // If no FilePath is in the base, "file" is cached; otherwise the scheme of the last
       // FilePath is used.
       fileScheme = "file";
       FilePath filePath = filePath();
       if (filePath == null) return fileScheme;
       fileScheme = filePath.getScheme();
     }
     return fileScheme;
   } 

   public FilePath filePath()
   {
     // Parses the base every time it is called; the last FilePath query in the ord wins.
     OrdQuery[] q = rawBase.parse();
     for (int i=q.length-1; i>=0; --i)
       if (q[i] instanceof FilePath) return (FilePath)q[i];
     return null;
   }

/////////////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public Href2Ord(BOrd ord)
  {
    // a base ending in "spy:" gets a trailing slash
    if (ord.toString().endsWith("spy:")) ord = BOrd.make(ord.toString() + '/');

    // The "spy:" case is adjusted before storing the base, so that relative hrefs resolve beneath
    // it.
    this.rawBase = ord;
  }

/////////////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////////////

  BOrd  rawBase;
  /**
   * Both are null until first use, and are filled in lazily.
   */
  BOrd  baseOrd;
  String fileScheme;

}
