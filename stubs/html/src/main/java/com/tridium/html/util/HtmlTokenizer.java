// Stands in for a part this project does not ship (com.tridium.html, the HTML support).
package com.tridium.html.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * HtmlTokenizer reads HTML text and calls its handlers in document order for
 * each start tag, end tag, run of text and comment. Tag and attribute names
 * are given in upper case; attribute values as written, without their quotes
 * and with character references left in (see replaceLiterals). An attribute
 * without a value maps to "". Declarations ("&lt;!DOCTYPE ...&gt;") and
 * processing instructions are skipped. The line given is the 1-based line the
 * tag starts on.
 */
public abstract class HtmlTokenizer
{
  public abstract void handleStartTag(int line, String tag, Map attrs);

  public abstract void handleEndTag(int line, String tag);

  public abstract void handleText(String text);

  public abstract void handleComment(String comment);

  /**
   * Tokenize the HTML read from in, taken as UTF-8, to its end; close the
   * stream afterwards if close is true.
   */
  public void parse(InputStream in, boolean close)
    throws IOException
  {
    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
      parse(new String(buf.toByteArray(), "UTF-8"));
    }
    finally
    {
      if (close) in.close();
    }
  }

  /**
   * Tokenize the HTML text given.
   */
  public void parse(String html)
  {
    int len = html.length();
    int line = 1;
    int i = 0;
    StringBuffer text = new StringBuffer();
    while (i < len)
    {
      char c = html.charAt(i);
      if (c != '<' || i+1 >= len || !isMarkupStart(html.charAt(i+1)))
      {
        if (c == '\n') ++line;
        text.append(c);
        ++i;
        continue;
      }
      if (text.length() > 0) { handleText(text.toString()); text.setLength(0); }
      int startLine = line;
      if (html.startsWith("<!--", i))
      {
        int end = html.indexOf("-->", i+4);
        if (end < 0) end = len;
        String comment = html.substring(i+4, end);
        line += count(comment, '\n');
        handleComment(comment);
        i = Math.min(len, end + 3);
        continue;
      }
      int end = tagEnd(html, i+1);
      String tag = html.substring(i+1, end);
      line += count(tag, '\n');
      i = Math.min(len, end + 1);
      char first = tag.charAt(0);
      if (first == '!' || first == '?') continue;
      if (first == '/')
      {
        handleEndTag(startLine, name(tag.substring(1)));
        continue;
      }
      if (tag.endsWith("/")) tag = tag.substring(0, tag.length()-1);
      handleStartTag(startLine, name(tag), attrs(tag));
    }
    if (text.length() > 0) handleText(text.toString());
  }

  /**
   * Replace the character references of HTML text ("&amp;amp;", "&amp;lt;",
   * "&amp;#169;", "&amp;#xA9;", ...) by the characters they stand for; an
   * unknown reference is kept as written.
   */
  public static String replaceLiterals(String s)
  {
    if (s.indexOf('&') < 0) return s;
    StringBuffer buf = new StringBuffer(s.length());
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      int semi = c == '&' ? s.indexOf(';', i) : -1;
      if (semi > i+1 && semi - i <= 10)
      {
        String ref = s.substring(i+1, semi);
        int ch = -1;
        try
        {
          if (ref.startsWith("#x") || ref.startsWith("#X")) ch = Integer.parseInt(ref.substring(2), 16);
          else if (ref.startsWith("#")) ch = Integer.parseInt(ref.substring(1));
          else
          {
            Integer named = (Integer)ENTITIES.get(ref);
            if (named != null) ch = named.intValue();
          }
        }
        catch (NumberFormatException e)
        {
          ch = -1;
        }
        if (ch >= 0)
        {
          buf.appendCodePoint(ch);
          i = semi + 1;
          continue;
        }
      }
      buf.append(c);
      ++i;
    }
    return buf.toString();
  }

  private static boolean isMarkupStart(char c)
  {
    return Character.isLetter(c) || c == '/' || c == '!' || c == '?';
  }

  /** The index of the '&gt;' that ends the tag begun at from, outside quotes; len if none. */
  private static int tagEnd(String html, int from)
  {
    char quote = 0;
    for (int i=from; i<html.length(); ++i)
    {
      char c = html.charAt(i);
      if (quote != 0) { if (c == quote) quote = 0; }
      else if (c == '"' || c == '\'') quote = c;
      else if (c == '>') return i;
    }
    return html.length();
  }

  private static String name(String tag)
  {
    int i = 0;
    while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) ++i;
    return tag.substring(0, i).toUpperCase();
  }

  private static Map attrs(String tag)
  {
    HashMap map = new HashMap();
    int len = tag.length();
    int i = 0;
    while (i < len && !Character.isWhitespace(tag.charAt(i))) ++i;
    while (i < len)
    {
      while (i < len && Character.isWhitespace(tag.charAt(i))) ++i;
      int start = i;
      while (i < len && !Character.isWhitespace(tag.charAt(i)) && tag.charAt(i) != '=') ++i;
      if (i == start) { ++i; continue; }
      String name = tag.substring(start, i).toUpperCase();
      while (i < len && Character.isWhitespace(tag.charAt(i))) ++i;
      String value = "";
      if (i < len && tag.charAt(i) == '=')
      {
        ++i;
        while (i < len && Character.isWhitespace(tag.charAt(i))) ++i;
        if (i < len && (tag.charAt(i) == '"' || tag.charAt(i) == '\''))
        {
          char q = tag.charAt(i);
          int end = tag.indexOf(q, i+1);
          if (end < 0) end = len;
          value = tag.substring(i+1, end);
          i = Math.min(len, end + 1);
        }
        else
        {
          int vs = i;
          while (i < len && !Character.isWhitespace(tag.charAt(i))) ++i;
          value = tag.substring(vs, i);
        }
      }
      map.put(name, value);
    }
    return map;
  }

  private static int count(String s, char c)
  {
    int n = 0;
    for (int i=0; i<s.length(); ++i) if (s.charAt(i) == c) ++n;
    return n;
  }

  private static final HashMap ENTITIES = new HashMap();
  static
  {
    String[] names = { "amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "trade", "deg", "middot", "mdash", "ndash" };
    int[] codes    = { '&',   '<',  '>',  '"',    '\'',   160,    169,    174,   8482,    176,   183,      8212,    8211 };
    for (int i=0; i<names.length; ++i) ENTITIES.put(names[i], Integer.valueOf(codes[i]));
  }
}
