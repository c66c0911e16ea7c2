package com.tridium.encode;

import java.io.IOException;

/**
 * HtmlEncoder encodes unsafe characters in an HTML string.
 */
public class HtmlEncoder
{
  /**
   * The encode method will convert any characters that are unsafe for HTML into the HTML &xxx; format.
   * The characters encoded are & < > ''' and \". Single and double quotes are written as
   * numeric character references.
   *
   * @param text The text to encode.
   * @return The encoded text.
   * @exception IOException Declared by the signature.
   */
  public static String encode(String text) throws java.io.IOException
  {
    // A null text throws NullPointerException before anything is appended; empty text returns "".
    char c;
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < text.length(); i++)
    {
      c = text.charAt(i);
      if (c == '&') sb.append("&amp;");
      else if (c == '<') sb.append("&lt;");
      else if (c == '>') sb.append("&gt;");
      else if (c == '"' || c == '\'')
      {
        // A quote is written as a decimal reference, so '"' becomes "&#34;" and '\'' becomes
        // "&#39;".
        sb.append("&#");
        sb.append((int)c);
        sb.append(';');
      }
      else
      {
        sb.append(c);
      }
    }
    return sb.toString();
  }
}
