/*
 * Parses a browser User-Agent header string into a primary product, a list of products and a list
 * of comment strings, and answers questions about the client. The constructor first drops the
 * first bracketed section. It then takes the first parenthesized section as semicolon-separated
 * comments, turning MSIE entries into products. Finally it splits the rest on spaces into
 * name/version products through parseProduct. The first product found becomes the primary product
 * used by isIE and isMozilla. Static helpers test a request's header for launcher substrings
 * without building an instance.
 */
package javax.baja.web;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.baja.util.Version;
import javax.servlet.http.HttpServletRequest;

/**
 * UserAgent is used to parse and query information about a 
 * client browser from the http "User-Agent" header.
 */
public class UserAgent
{

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////  

  public static Product parseProduct(String s)
  {
    // The name defaults to the whole token, so "Firefox/3.6" gives name "Firefox" and version
    // "3.6", while "Safari" keeps no version; a leading '/' (index 0) also counts as having no
    // version.
    String name = s;
    String version = null;
    Version v = null;
    
    int index = s.indexOf('/');
    if (index > 0)
    {
      name = s.substring(0, index);
      version = s.substring(index+1);
      try
      {
        v = new Version(version);
      }
      catch(RuntimeException e)
      {
        // unparseable version; keep the raw string only
      }
    }
    return new Product(name, version, v);
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  public static final String MSIE     = "MSIE";
  public static final String MOZILLA  = "Mozilla";
  /**
   * These markers are lower case because every match lowercases the header before searching.
   */
  private static final String AX_WEBSTART = "niagaraax/webstart";
  private static final String N4_WEBSTART = "niagara4/webstart";
  private static final String NIAGARA_WEB_LAUNCHER = "niagara/weblauncher";

////////////////////////////////////////////////////////////////
// Convenience
////////////////////////////////////////////////////////////////

  public boolean isIE()
  {
    return getProduct().isIE();
  }

  public boolean isMozilla()
  {
    return getProduct().isMozilla();
  }

  public boolean isNiagaraAxWebStart()
  {
    boolean ret = false;
    // Case-insensitive substring match over the whole raw header, including any comment text.
    if (value.toLowerCase().indexOf(AX_WEBSTART) > -1)
    {
      ret = true;
    }
    return ret;
  }

  public static boolean isNiagaraAxWebStart(HttpServletRequest req)
  {
    // A request without the header yields false rather than failing.
    String ua = req.getHeader("User-Agent");
    boolean ret = false;
    if (ua != null)
    {
      if (ua.toLowerCase().indexOf(AX_WEBSTART) > -1)
      {
        ret = true;
      }
    }
    return ret;
  }

  public boolean isNiagara4WebStart()
  {
    boolean ret = false;
    if (value.toLowerCase().indexOf(N4_WEBSTART) > -1)
    {
      ret = true;
    }
    return ret;
  }

  public static boolean isNiagara4WebStart(HttpServletRequest req)
  {
    String ua = req.getHeader("User-Agent");
    boolean ret = false;
    if (ua != null)
    {
      if (ua.toLowerCase().indexOf(N4_WEBSTART) > -1)
      {
        ret = true;
      }
    }
    return ret;
  }

  public boolean isNiagaraWebLauncher()
  {
    boolean ret = false;
    if (value.toLowerCase().indexOf(NIAGARA_WEB_LAUNCHER) > -1)
    {
      ret = true;
    }
    return ret;
  }

  public static boolean isNiagaraWebLauncher(HttpServletRequest req)
  {
    // The marker passed to hasUserAgent must already be lower case, since only the header side is
    // lowercased.
    return hasUserAgent(req, NIAGARA_WEB_LAUNCHER);
  }

  private static final boolean hasUserAgent(HttpServletRequest req, String userAgent)
  {
    String ua = req.getHeader("User-Agent");
    boolean ret = false;
    if (ua != null)
    {
      if (ua.toLowerCase().indexOf(userAgent) > -1)
      {
        ret = true;
      }
    }
    return ret;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public Product getProduct() { return product; }
  
  public Product[] getProducts() { return products; }
  
  public String[] getComments() { return comments; }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return value;
  }
  
  public void dump()
  {
    System.out.println("User-Agent: " + value);
    System.out.println("  Primary Product: " + product);
    System.out.println("  Products:");
    for (int i=0; i<products.length; ++i)
    {
      System.out.println("    " + products[i]);
    }
    System.out.println("  Comments:");
    for (int i=0; i<comments.length; ++i)
    {
      System.out.println("    " + comments[i]);
    }
  }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public UserAgent(String str)
  {
    // value keeps the untouched header for toString and the substring tests, while str is stripped
    // step by step.
    value = str;
    
    // RFC spec has "comments" structure, but strings MSIE uses 
    // don't seem to play by the rules, so let's try by brute force
    {
      // Only the first '[' and first ']' are used, and '[' must not be at position 0 for the
      // section to be removed.
      int fromIndex = str.indexOf('[');
      int toIndex = str.indexOf(']');
      if (fromIndex > 0 && toIndex > 0)
      {
        str = str.substring(0, fromIndex) + str.substring(toIndex + 1);
      }
    }

    // check for comments
    Vector vProducts = new Vector();
    Vector vComments = new Vector();

    // Only the first parenthesized section is treated as comments; any later one stays in str and
    // is split as products.
    int fromIndex = str.indexOf('(');
    int toIndex   = str.indexOf(')');
    if (fromIndex > 0 && toIndex > 0)
    {
      // For "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)" the comments become "compatible",
      // "MSIE 6.0" and "Windows NT 5.1", and str becomes "Mozilla/4.0 ".
      String comment = str.substring(fromIndex + 1, toIndex);
      str = str.substring(0, fromIndex) + str.substring(toIndex + 1);
      StringTokenizer st = new StringTokenizer(comment, ";");
      while(st.hasMoreTokens())
      {
        comment = st.nextToken().trim();
        vComments.addElement(comment);
        
        // handle MSIE comment
        if (comment.startsWith(MSIE))
        {
          try
          {
            // "MSIE 6.0" splits at the first space into name "MSIE" and version "6.0"; a comment
            // with no space gives index -1, so substring throws and the catch below reports it.
            int index = comment.indexOf(' ');
            String name = comment.substring(0, index);
            String version = comment.substring(index+1);
            Version v = new Version(version);
            vProducts.addElement(new Product(name, version, v));
          }
          catch(RuntimeException e)
          {
            System.out.println("ERROR: Invalid MSIE User-Agent: " + comment);
          }
        }
      }
    }
    
    // handle remaining products (which are space delimited)
    StringTokenizer st = new StringTokenizer(str, " ");
    while(st.hasMoreTokens())
    {
      // MSIE products were added earlier, so they come first; in the example above products are
      // MSIE 6.0 then Mozilla/4.0, making MSIE the primary product.
      vProducts.addElement(parseProduct(st.nextToken()));
    }
    
    // getProducts and getComments return these arrays themselves.
    products = new Product[vProducts.size()];
    vProducts.copyInto(products);
    
    comments = new String[vComments.size()];
    vComments.copyInto(comments);
    
    // When no product was found, for example an empty or all-space header, an empty-named
    // product stands in.
    product = products.length > 0 ? products[0] : new Product("", null, null);
  }

  private String value;
  /**
   * The primary product, never null after construction.
   */
  private Product product;
  private Product[] products;
  private String[] comments;

////////////////////////////////////////////////////////////////
// Product
////////////////////////////////////////////////////////////////  
  
  public static class Product
  {
    public boolean isIE()
    {
      // Exact, case-sensitive name comparison, unlike the lowercased header tests above.
      return name.equals(MSIE);
    }
    
    public boolean isMozilla()
    {
      return name.equals(MOZILLA);
    }
    
    
    public String toString()
    {
      // Without a version string only the name is printed; otherwise the name is joined to the
      // parsed Version with '/'.
      if (versionString == null) return name;
      else return name + '/' + version;
    }
    
    public Product(String name, String versionString, Version version)
    {
      this.name = name;
      this.versionString = versionString;
      this.version = version;
    }
    
    public final String name;
    /**
     * versionString holds the raw text after '/', and version holds its parsed form or null when
     * parsing failed.
     */
    public final String versionString;
    public final Version version;
  }


 }
