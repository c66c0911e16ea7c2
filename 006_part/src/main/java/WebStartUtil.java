import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static utility methods used in Web Start module
 * 
 */
class WebStartUtil
{
  private WebStartUtil() {  }
  
  /**
   * Formats the representation of this <code>HttpCookie</code> suitable to
   * be placed in a put header and used to delete the cookie.
   * 
   * The result has the form
   * name=;max-age=0;expires=&lt;now in GMT&gt;;path=&lt;path&gt;;version=1
   * where the path part is only present if the cookie has a path.
   * 
   * @return A put header value for this HttpCookie
   */
  static synchronized String formatDeleteCookieString(HttpCookie cookie) 
  {
    // setup the string
    StringBuilder sb = new StringBuilder();
    
    // The format is built lazily; the method is synchronized because SimpleDateFormat is not
    // thread safe.
    if (cookieExpiryFormat == null)
    {
      cookieExpiryFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss' GMT'");
      cookieExpiryFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // An empty value with max-age=0 and an expiry of now makes the cookie expire at once.
    sb.append(cookie.getName()).append("=;");

    sb.append("max-age=0;");
    sb.append("expires=").append(cookieExpiryFormat.format(new Date())).append(";");
    
    // path?
    String sPath = cookie.getPath();
    // The path is repeated so the delete matches the stored cookie's path; a different path would
    // leave it in place.
    if (sPath != null) 
    {
      sb.append("path=").append(sPath).append(";"); 
    }

    sb.append("version=1");
    return sb.toString();
  }
  
  /**
   * <p>Get the file name from the Content-Disposition field of an HTTP(S) header.</p>
   * 
   * @param contentDispositionValue - the raw value of the Content-Disposition field from which to retrieve the file name
   * @return the decoded file name, or <code>null</code> if not found or the parameter cannot be parsed
   */
  static String getFileNameFromContentDisposition(String contentDispositionValue)
  {
    // A null argument throws NullPointerException; only values starting with "attachment", in any
    // case, are parsed.
    String field = contentDispositionValue.trim();
      
    if (field.toLowerCase().startsWith(PREFIX_CONTENT_DISP_ATTACHMENT))
    {
      String payload = field.substring( PREFIX_CONTENT_DISP_ATTACHMENT.length());
      
      // extended parameter form: filename*=charset'language'encoded-name
      Matcher matcher = CONTENT_DISP_EXT_PARAM_PATTERN.matcher(payload);
      if (matcher.matches())
      {
        String charset = matcher.group(1); // charset used to encode the file name
        // The value in matcher.group(2) only contains the language part with its delimiters (E.g.: "'en'"). 
        String content = matcher.group(3); // encoded file name
        
        try
        {
          // URLDecoder also turns '+' into a space, which differs from plain percent decoding.
          content =  URLDecoder.decode(content, charset);   // Decoding the String per extracted charset.
          return content;
        }
        catch (UnsupportedEncodingException e)
        {
          e.printStackTrace();
          return null;
        }      
      }
      // Plain form: filename=name or filename="name". A quoted name may contain ';'
      // and backslash-escaped characters; an unquoted name ends at the first ';'.
      int idxpopulated = payload.indexOf("filename");
      
      if (idxpopulated > -1)
      {
        payload = payload.substring(idxpopulated+"filename".length()).trim();
        
        StringBuilder sb = new StringBuilder();
        
        boolean quoted = false;
        boolean escaped = false;
        
        // skip whitespace and '=' before the value
        int idx = 0;
        // This loop skips every '=' and blank, so "filename = x" and "filename==x" both start at
        // 'x'.
        for (;idx < payload.length(); ++idx)
        {
          char ch = payload.charAt(idx);
          
          if (!Character.isWhitespace(ch) && ch != '=') 
          {
            break;
          }
        } 
        
        for (;idx < payload.length(); ++idx) // iterate till the first ; that is not inside quotes
        {
          char ch = payload.charAt(idx);
          
          if (escaped)       { sb.append(ch); escaped = false; } // if char escaped than simply append it to the file name.
          else if ('"' == ch)
          {
            // A quote opens quoting only as the first character; later quotes in an unquoted name
            // are kept as text.
            if (sb.length() == 0) 
            { 
              quoted = true; // if filename starts with " it is read up to the closing "
            }
            else if (quoted) {break;} // closing quote ends the file name
            else {sb.append(ch);}
          }
          else if (';' == ch)
          { 
            if (!quoted) break; // end of an unquoted file name
            else sb.append(ch); // inside quotes ';' is part of the file name
          }
          else if ('\\' == ch && quoted) 
          { 
            escaped = true; // inside quotes, backslash escapes the next char
          }
          
          else // simply append as a part of the filename
          { 
            sb.append(ch);
          }
        }
        // An unclosed quote reads to the end of the value; an empty name returns "" rather than
        // null.
        return sb.toString().trim(); // Removing possible whitespace around the filename
      }
    }
    
    return null;
  }
  
  private static final String PREFIX_CONTENT_DISP_ATTACHMENT = "attachment";
  
  private static DateFormat cookieExpiryFormat;
  
  private static final Pattern  CONTENT_DISP_EXT_PARAM_PATTERN = Pattern.compile(".*filename\\*(?:\\s*)=(?:\\s*)(.*)('.*')([^;]*)($|\\s*;.*)", Pattern.CASE_INSENSITIVE);
  
}
