package javax.baja.xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

/**
 * XParser reads XML.  It can be used two ways:
 * <ul>
 * <li>parse() reads the whole document and returns its root element
 *   with all of its content;</li>
 * <li>as a pull parser: next() moves to the next token and returns its
 *   type: ELEM_START, ELEM_END, TEXT or EOF.  elem() is the element of the
 *   current start or end tag (the same XElem for both), text() the
 *   current text.  An empty tag &lt;a/&gt; gives a start and an end.</li>
 * </ul>
 * The root element is at depth 0, its children at depth 1, and so on.
 * Text made only of whitespace is skipped unless parse(false) or
 * parseCurrent(false) asked to keep it.  Comments, processing
 * instructions and the DOCTYPE are skipped.  The input may be GZIP
 * compressed; its encoding comes from a byte order mark or the XML
 * declaration and is UTF-8 otherwise.  Errors are XExceptions that
 * tell the line and column.  Attribute names are interned.
 */
public class XParser
{
  /** next() found the end of the document */
  public static final int EOF        = -1;
  /** next() found a start tag */
  public static final int ELEM_START = 1;
  /** next() found an end tag */
  public static final int ELEM_END   = 2;
  /** next() found character data */
  public static final int TEXT       = 3;

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  public static XParser make(InputStream in)
    throws Exception
  {
    return new XParser(in);
  }

  public static XParser make(File file)
    throws Exception
  {
    return new XParser(new BufferedInputStream(new FileInputStream(file)));
  }

  public static XParser make(Reader in)
    throws Exception
  {
    return new XParser(in);
  }

  /**
   * Parse XML held in a string.
   */
  public static XParser make(String xml)
    throws Exception
  {
    return new XParser(new StringReader(xml));
  }

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public XParser(InputStream in)
    throws Exception
  {
    // Mark and reset below need a buffered stream, and a BufferedInputStream that is passed in is
    // used as is.
    BufferedInputStream bin = in instanceof BufferedInputStream ? (BufferedInputStream)in : new BufferedInputStream(in);

    // GZIP magic
    bin.mark(2);
    int b0 = bin.read(), b1 = bin.read();
    // Reset puts both bytes back, so the gzip or text reader starts at byte 0.
    bin.reset();
    if (b0 == 0x1f && b1 == 0x8b)
    {
      zipped = true;
      bin = new BufferedInputStream(new GZIPInputStream(bin));
    }

    // byte order mark or XML declaration; read no further than the end of
    // the declaration, so a short message on an open socket does not block
    bin.mark(1024);
    // The mark limit matches the size of head, so reset stays valid even after all 1024 bytes are
    // read.
    byte[] head = new byte[1024];
    int n = 0;
    while (n < head.length)
    {
      int r = bin.read();
      if (r < 0) break;
      head[n++] = (byte)r;
      // After four bytes that are not "<?xm" there is no declaration, so reading stops.
      if (n == 4 && !(head[0] == '<' && head[1] == '?' && head[2] == 'x' && head[3] == 'm')) break;
      if (n > 4 && head[n-2] == '?' && head[n-1] == '>') break;
    }
    bin.reset();
    String enc = "UTF-8";
    int skip = 0;
    if (n >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) { skip = 3; }
    else if (n >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) { enc = "UTF-16BE"; skip = 2; }
    else if (n >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) { enc = "UTF-16LE"; skip = 2; }
    else
    {
      String s = new String(head, 0, n, "ISO-8859-1");
      if (s.startsWith("<?xml"))
      {
        int end = s.indexOf("?>");
        String decl = end < 0 ? s : s.substring(0, end);
        int i = decl.indexOf("encoding");
        if (i > 0)
        {
          // Spaces and '=' after the word are skipped, so encoding = "UTF-8" and encoding="UTF-8"
          // give the same result.
          int q = i + 8;
          while (q < decl.length() && (decl.charAt(q) == ' ' || decl.charAt(q) == '=')) q++;
          if (q < decl.length() && (decl.charAt(q) == '"' || decl.charAt(q) == '\''))
          {
            int close = decl.indexOf(decl.charAt(q), q+1);
            if (close > q) enc = decl.substring(q+1, close);
          }
        }
      }
    }
    // An unsupported name fails here at 1:1 rather than inside InputStreamReader.
    if (!Charset.isSupported(enc)) throw new XException("Unsupported encoding " + enc, 1, 1);
    // The stream was reset to its start, so the byte order mark is consumed here to keep it out of
    // the text.
    for (int i=0; i<skip; ++i) bin.read();
    // The charset's canonical name is kept; for example, "utf-8" is stored as "UTF-8".
    this.encoding = Charset.forName(enc).name();
    this.in = new InputStreamReader(bin, encoding);
  }

  public XParser(Reader in)
  {
    this.in = in;
    this.encoding = null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * The character encoding of the input (null for a Reader).
   */
  public String getEncoding()
    throws IOException
  {
    return encoding;
  }

  /**
   * Whether the input was GZIP compressed.
   */
  public boolean isZipped()
    throws IOException
  {
    return zipped;
  }

  /**
   * Type of the current token (0 before the first next()).
   */
  public int type()
  {
    return type;
  }

  /**
   * Element of the current start or end tag; for text, the element that
   * holds it.
   */
  public XElem elem()
  {
    return elem;
  }

  /**
   * The current text, if the current token is TEXT, or null.
   */
  public XText text()
  {
    return type == TEXT ? text : null;
  }

  /**
   * Depth of the current token: 0 for the root's tags, 1 for its
   * content, and so on.
   */
  public int depth()
  {
    return depth;
  }

  /**
   * Line (1 based) where the current token starts.
   */
  public int line()
  {
    return tokLine;
  }

  /**
   * Column (1 based) where the current token starts.
   */
  public int column()
  {
    return tokCol;
  }

  /**
   * Close the input.
   */
  public void close()
  {
    try
    {
      in.close();
    }
    catch (IOException e)
    {
    }
  }

////////////////////////////////////////////////////////////////
// Document parsing
////////////////////////////////////////////////////////////////

  /**
   * Read the root element with all its content and close the input.
   * Whitespace-only text is dropped.
   */
  public XElem parse()
    throws Exception
  {
    return parse(true);
  }

  /**
   * Read the root element (or the current element, if at a start tag)
   * with all its content; whitespace-only text is dropped.  Close the
   * input afterwards if close is true (false leaves a socket or other
   * shared stream open for the caller).
   */
  public XElem parse(boolean close)
    throws Exception
  {
    try
    {
      if (type != ELEM_START)
      {
        int t;
        do { t = next(); } while (t == TEXT);
        if (t != ELEM_START) throw err("Expected root element");
      }
      return parseCurrent(true);
    }
    finally
    {
      // This runs on failure too, so an error does not leave the input open when close is true.
      if (close) close();
    }
  }

  /**
   * With the parser at a start tag, read the rest of that element,
   * attach all its content to it and return it.  The parser is left at
   * its end tag.
   */
  public XElem parseCurrent()
    throws Exception
  {
    return parseCurrent(true);
  }

  public XElem parseCurrent(boolean ignoreWhitespace)
    throws Exception
  {
    if (type != ELEM_START) throw err("Expected element start");
    boolean oldSkip = skipWhitespace;
    skipWhitespace = ignoreWhitespace;
    try
    {
      XElem root = elem;
      int rootDepth = depth;
      XElem cur = root;
      while (true)
      {
        int t = next();
        if (t == ELEM_START)
        {
          cur.addContent(elem);
          cur = elem;
        }
        else if (t == TEXT)
        {
          // Text split by a processing instruction arrives as two TEXT tokens, and appending to
          // the previous XText keeps it as one.
          int n = cur.contentSize();
          XContent last = n == 0 ? null : cur.content(n-1);
          if (last instanceof XText) ((XText)last).append(text.string());
          else cur.addContent(text);
        }
        else if (t == ELEM_END)
        {
          // Only the end tag at the starting depth closes the element being parsed. Deeper end
          // tags just step back out.
          if (depth == rootDepth) return root;
          cur = cur.parent();
        }
        else throw err("Unexpected end of document");
      }
    }
    finally
    {
      // The caller's whitespace setting is restored so later next() calls behave as before.
      skipWhitespace = oldSkip;
    }
  }

////////////////////////////////////////////////////////////////
// Pull parsing
////////////////////////////////////////////////////////////////

  /**
   * With the parser at a start tag, move to its end tag.  Otherwise
   * do nothing.
   */
  public void skip()
    throws Exception
  {
    if (type == ELEM_START) skip(depth);
  }

  /**
   * Move forward to the next end tag at the given depth.
   */
  public void skip(int depth)
    throws Exception
  {
    // If the parser is already at the wanted end tag, it stays there.
    if (type == ELEM_END && this.depth == depth) return;
    while (true)
    {
      int t = next();
      if (t == EOF) throw err("Unexpected end of document");
      if (t == ELEM_END && this.depth == depth) return;
    }
  }

  /**
   * Move to the next token and return its type.
   */
  public int next()
    throws Exception
  {
    // Once at EOF, every call returns EOF without reading.
    if (type == EOF) return EOF;

    // the end of an empty tag, or the pop after an end tag
    if (type == ELEM_END)
    {
      // An end tag's element stays on the stack until this following call, so elem() and depth()
      // still describe it while it is current.
      stack.remove(stack.size()-1);
    }
    // An empty tag <a/> returned ELEM_START with the element pushed. This call reports its
    // ELEM_END without reading input.
    if (emptyPending)
    {
      emptyPending = false;
      depth = stack.size() - 1;
      elem = stack.get(stack.size()-1);
      return type = ELEM_END;
    }

    while (true)
    {
      // The token start is taken before reading, so line() and column() point at the token's first
      // character.
      tokLine = line;
      tokCol = col;
      int c = read();
      if (c < 0)
      {
        if (!stack.isEmpty()) throw err("Unexpected end of document in <" + stack.get(stack.size()-1).qname() + ">");
        if (!sawRoot) throw err("No root element");
        elem = null;
        depth = 0;
        return type = EOF;
      }
      if (c == '<')
      {
        int c2 = read();
        if (c2 == '?') { skipTo("?>"); continue; }
        if (c2 == '!')
        {
          if (lookingAt("--")) { skipTo("-->"); continue; }
          if (lookingAt("[CDATA["))
          {
            String s = readTo("]]>");
            if (stack.isEmpty()) throw err("Text outside the root element");
            // Text right after a CDATA section is joined to it as one TEXT token.
            String more = readText();
            return text(s + more);
          }
          if (lookingAt("DOCTYPE")) { skipDoctype(); continue; }
          throw err("Unexpected markup");
        }
        if (c2 == '/') return endTag();
        unread(c2);
        return startTag();
      }
      unread(c);
      String s = readText();
      if (stack.isEmpty())
      {
        // Whitespace outside the root, such as between the declaration and the root, is dropped.
        // Anything else is an error.
        if (s.trim().length() > 0) throw err("Text outside the root element");
        continue;
      }
      if (skipWhitespace && s.trim().length() == 0) continue;
      return text(s);
    }
  }

  private int text(String s)
  {
    text = new XText(s);
    elem = stack.get(stack.size()-1);
    // Text is one level deeper than the element holding it, so text directly in the root has depth
    // 1.
    depth = stack.size();
    return type = TEXT;
  }

  private int startTag()
    throws Exception
  {
    // An empty stack after the root was seen means the root has already closed.
    if (stack.isEmpty() && sawRoot) throw err("More than one root element");
    String name = readName();
    XElem x = new XElem(name, tokLine, tokCol);
    while (true)
    {
      boolean ws = skipSpace();
      int c = read();
      if (c == '/')
      {
        if (read() != '>') throw err("Expected '>'");
        emptyPending = true;
        break;
      }
      if (c == '>') break;
      if (c < 0) throw err("Unexpected end of document in <" + name + ">");
      // ws tells whether space followed the name or the previous value, so <a b="1"c="2"> fails
      // here.
      if (!ws) throw err("Expected space before attribute");
      unread(c);
      String an = readName().intern();
      skipSpace();
      if (read() != '=') throw err("Expected '=' after attribute " + an);
      skipSpace();
      int q = read();
      if (q != '"' && q != '\'') throw err("Expected quoted value for attribute " + an);
      StringBuilder v = new StringBuilder();
      while (true)
      {
        int ch = read();
        if (ch < 0) throw err("Unexpected end of document in attribute " + an);
        if (ch == q) break;
        if (ch == '<') throw err("'<' in attribute " + an);
        // Entities are decoded before whitespace is normalized, so &#10; survives as a newline
        // while a literal newline, tab or CR becomes a space.
        if (ch == '&') v.append(entity());
        else if (ch == '\n' || ch == '\r' || ch == '\t') v.append(' ');
        else v.append((char)ch);
      }
      x.addAttr(an, v.toString());
    }
    // The element is pushed even for an empty tag. The ELEM_END that emptyPending produces is
    // popped on the call after it.
    stack.add(x);
    sawRoot = true;
    elem = x;
    depth = stack.size() - 1;
    return type = ELEM_START;
  }

  private int endTag()
    throws Exception
  {
    String name = readName();
    skipSpace();
    if (read() != '>') throw err("Expected '>' after </" + name);
    if (stack.isEmpty()) throw err("Unmatched end tag </" + name + ">");
    XElem top = stack.get(stack.size()-1);
    // An end tag must match the innermost open element by its full qualified name.
    if (!top.qname().equals(name))
      throw err("Expected </" + top.qname() + "> but found </" + name + ">");
    elem = top;
    depth = stack.size() - 1;
    return type = ELEM_END;
  }

////////////////////////////////////////////////////////////////
// Lexing
////////////////////////////////////////////////////////////////

  /**
   * Read character data up to the next '<' that does not start a CDATA
   * section or comment, decoding entities.
   */
  private String readText()
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    while (true)
    {
      int c = read();
      if (c < 0) return s.toString();
      if (c == '<')
      {
        int c2 = read();
        if (c2 == '!')
        {
          // CDATA sections and comments inside text are absorbed, so they do not split the text.
          if (lookingAt("[CDATA[")) { s.append(readTo("]]>")); continue; }
          if (lookingAt("--")) { skipTo("-->"); continue; }
        }
        // Pushback is last in, first out, so c2 goes back first and '<' is read before it.
        if (c2 >= 0) unread(c2);
        unread('<');
        return s.toString();
      }
      if (c == '&') s.append(entity());
      else if (c == '\r')
      {
        int c2 = read();
        if (c2 != '\n' && c2 >= 0) unread(c2);
        s.append('\n');
      }
      else s.append((char)c);
    }
  }

  /**
   * Decode an entity; the '&amp;' is already read.
   */
  private String entity()
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    while (true)
    {
      int c = read();
      // Once more than ten characters pass without ';', this fails, so a stray '&' does not scan
      // the rest of the document.
      if (c < 0 || s.length() > 10) throw err("Bad entity");
      if (c == ';') break;
      s.append((char)c);
    }
    String e = s.toString();
    if (e.equals("lt")) return "<";
    if (e.equals("gt")) return ">";
    if (e.equals("amp")) return "&";
    if (e.equals("quot")) return "\"";
    if (e.equals("apos")) return "'";
    if (e.startsWith("#"))
    {
      try
      {
        // &#65; and &#x41; both give cp 65, "A". Character.toChars gives a surrogate pair above
        // 0xFFFF and throws for values out of range, which becomes the error below.
        int cp = e.startsWith("#x") || e.startsWith("#X") ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
        return new String(Character.toChars(cp));
      }
      catch (RuntimeException x)
      {
        throw err("Bad character reference &" + e + ";");
      }
    }
    throw err("Unknown entity &" + e + ";");
  }

  private String readName()
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    while (true)
    {
      int c = read();
      if (c < 0) break;
      // Any character above 0x7F is accepted as a name character.
      if (Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.' || c > 0x7F)
        s.append((char)c);
      else
      {
        unread(c);
        break;
      }
    }
    if (s.length() == 0) throw err("Expected name");
    return s.toString();
  }

  /**
   * Skip whitespace; return true if there was any.
   */
  private boolean skipSpace()
    throws Exception
  {
    boolean any = false;
    while (true)
    {
      int c = read();
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r') { any = true; continue; }
      if (c >= 0) unread(c);
      return any;
    }
  }

  /**
   * If the next characters are s, consume them and return true.
   */
  private boolean lookingAt(String s)
    throws Exception
  {
    int[] got = new int[s.length()];
    int i = 0;
    for (; i<s.length(); ++i)
    {
      got[i] = read();
      if (got[i] != s.charAt(i)) break;
    }
    if (i == s.length()) return true;
    // Characters are pushed back in reverse, including the mismatched one, so they are read again
    // in their original order.
    for (int j=i; j>=0; --j) if (got[j] >= 0) unread(got[j]);
    return false;
  }

  private void skipTo(String end)
    throws Exception
  {
    readTo(end);
  }

  private String readTo(String end)
    throws Exception
  {
    StringBuilder s = new StringBuilder();
    while (true)
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document, expected \"" + end + "\"");
      s.append((char)c);
      // The last char is tested first to avoid a substring on most chars. The terminator is
      // removed from the result; for example, "a]]>" gives "a".
      if (c == end.charAt(end.length()-1) && s.length() >= end.length() &&
          s.substring(s.length() - end.length()).equals(end))
      {
        s.setLength(s.length() - end.length());
        return s.toString();
      }
    }
  }

  private void skipDoctype()
    throws Exception
  {
    int nest = 0;
    while (true)
    {
      int c = read();
      if (c < 0) throw err("Unexpected end of document in DOCTYPE");
      // Brackets are counted so that a '>' inside the internal subset [ ... ] does not end the
      // DOCTYPE.
      if (c == '[') nest++;
      else if (c == ']') nest--;
      else if (c == '>' && nest <= 0) return;
    }
  }

  private int read()
    throws IOException
  {
    int c;
    // Pushed-back characters are read before buffered input.
    if (pushed > 0) c = pushback[--pushed];
    else
    {
      if (bufPos >= bufLen)
      {
        bufLen = in.read(buf, 0, buf.length);
        bufPos = 0;
        // bufLen is reset to 0 so a later call asks the reader again instead of rereading old
        // buffer contents.
        if (bufLen <= 0)
        {
          bufLen = 0;
          return -1;
        }
      }
      c = buf[bufPos++];
    }
    if (c == '\n') { line++; col = 1; }
    else col++;
    return c;
  }

  private void unread(int c)
  {
    if (c < 0) return;
    // The pushback array doubles when full, so any number of characters can be pushed back.
    if (pushed == pushback.length)
    {
      int[] a = new int[pushback.length*2];
      System.arraycopy(pushback, 0, a, 0, pushed);
      pushback = a;
    }
    pushback[pushed++] = c;
    if (c == '\n') line--;
    else col--;
  }

  private XException err(String msg)
  {
    // Errors report the reader's current position, which may be past the token start that line()
    // and column() give.
    return new XException(msg, line, col);
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private final Reader in;
  private final String encoding;
  private boolean zipped;

  private final char[] buf = new char[8192];
  private int bufPos;
  private int bufLen;
  private int[] pushback = new int[16];
  private int pushed;
  private int line = 1;
  private int col = 1;

  private int type;
  private XElem elem;
  private XText text;
  private int depth;
  private int tokLine = 1;
  private int tokCol = 1;
  private boolean emptyPending;
  private boolean sawRoot;
  private boolean skipWhitespace = true;
  private final ArrayList<XElem> stack = new ArrayList<XElem>();
}
