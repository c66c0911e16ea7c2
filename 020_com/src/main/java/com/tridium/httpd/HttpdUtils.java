package com.tridium.httpd;

import java.io.File;
import java.io.PrintWriter;

import javax.baja.net.Http;
import javax.baja.util.Lexicon;

public class HttpdUtils
{

  /**
   * Appends the fixed request path to docRoot. A null, empty or "/" path yields docRoot itself.
   * When docRoot ends with a separator, the path's leading separator is dropped: on Unix, "/www/"
   * + "/a" gives "/www/a".
   */
  public static String getRealPath(String docRoot, String requestPath)
  {
    String path = requestPath != null ? fixPath(requestPath) : "";
    int pathLength = path.length();
    String real = null;
    if (pathLength == 0)
    {
      real = docRoot;
    }
    else
    {
      if (docRoot.endsWith(File.separator))
      {
        real = new StringBuffer().append(docRoot).append(path.substring(1)).toString();
      }
      else
      {
        real = new StringBuffer().append(docRoot).append(path).toString();
      }
    }
    return real;
  }

  /**
   * Fixup a path. This method will replace all occurrences
   * of '/' with the system's native file separator and will
   * fixup any '..' in the path.
   */
  public static String fixPath(String path)
    throws IllegalArgumentException
  {
    int pathLength = 0;
    // Null or empty input returns "".
    if (path == null || ((pathLength = path.length()) == 0))
    {
      return "";
    }

    String fixed = path.replace('/', File.separatorChar);
    // The path must be absolute, that is, start with a separator after conversion.
    if (fixed.charAt(0) != File.separatorChar)
    {
      throw new IllegalArgumentException(
        new StringBuffer("Illegal path: ").append(path).toString());
    }

    if (pathLength == 1)   // path == '/'
    {
      return "";
    }

    // Paths without ".." need no element processing.
    if (fixed.indexOf("..") == -1)
    {
      return fixed;
    }

    if (pathLength < 3)
    {
      return fixed;
    }

    char[] chars = fixed.toCharArray();
    int a = 0; // beginning index of an element
    int b = 0; // end index of that element, beginning of the next one
    int c = 0; // end index of the next element

    // Elements are scanned including their leading separator, so a ".." element has length 3. A
    // ".." that follows an element removes both; a ".." with nothing left to remove throws.
    // Example: "/../x" is rejected.
    while (c < pathLength)
    {
      while (b < pathLength && (a == b || chars[b] != File.separatorChar))
      {
        b += 1;
      }

      // check the element for ".."
      if (b - a == 3 && chars[a + 1] == '.' && chars[a + 2] == '.')
      {
        throw new IllegalArgumentException(new StringBuffer("Illegal path: ").append(path).toString());
      }

      if (b == pathLength)
      {
        return new String(chars, 0, pathLength);
      }

      c = b; // start of next element
      while (c < pathLength && (c == b || chars[c] != File.separatorChar))
      {
        c += 1;
      }

      // a ".." as next element eliminates the current element
      if (c - b == 3 && chars[b + 1] == '.' && chars[b + 2] == '.')
      {
        if (c == pathLength)          // if last one is ".."
        {
          // A trailing ".." cuts the path back to the current element's separator: "/a/.." gives
          // "/".
          pathLength = a + 1;
          continue;
        }

        // Shift the rest over the removed pair: in "/a/../b", "/a/.." is removed, leaving "/b"
        // with length 2.
        System.arraycopy(chars, c, chars, a, pathLength - c);
        pathLength -= c - a;

        // step back to the start of the previous element
        if (a > 0)
        {
          // Step back one element and rescan, so repeated ".." elements keep collapsing.
          a -= 1;
          while (a > 0 && chars[a] != File.separatorChar)
          {
            a -= 1;
          }
        }
        c = a;
        b = a;
        continue;
      }

      a = b;
      b = c;
    }

    return new String(chars, 0, pathLength);
  }
  /**
   * The back button is shown unless this system property is set to something other than "true".
   */
  private static final String SHOW_BACK_BUTTON_PROP = "niagara.web.showBackButtonOnError";
  private static Lexicon lex = null;
  private static final Lexicon getLexicon()
  {
    // The "web" lexicon is created on first use.
    if (lex == null)
    {
      lex = Lexicon.make("web");
    }
    return lex;
  }
  
  /**
   * Write an HTTP error message page to the <code>writer</code>.
   */
  public static void writeHttpErrorPage(PrintWriter writer, int code, String message)
  {
    writer.println("<html>");
    writer.println("<head>");
    writer.println(
      "<meta name='viewport' content='width=device-width initial-scale=1.0 maximum-scale=1.0 target-densityDpi=medium-dpi' />");
    writer.println("</head>");
    writer.println("<body>");
    writer.print("<h1>");
    writer.print(code);
    writer.print(": ");
    writer.print(Http.getReasonPhrase(code));
    writer.println("</h1>");
    if (message != null)
    {
      writer.print("<p>");
      writer.print(message);
      writer.println("</p>");
    }
    if (System.getProperty(SHOW_BACK_BUTTON_PROP, "true").equals("true"))
    {
        writer.print("<button style='font-size: 150%; font-weight: bold;' "+
                     "onclick='history.back();'>");
        String back = "Back";
        // a server run on its own (Httpd's main) has no runtime booted and so no lexicon
        try { back = getLexicon().get("back", back); } catch (RuntimeException e) {}
        writer.print(back);
        writer.println("</button>");
    }
    // Pads the body with 16 lines of spaces.
    for (int i = 0; i < 16; ++i)
    {
      writer.println("                               ");
    }
    writer.println("</body>");
    writer.println("</html>");
  }

}
