/*
 * Parses NSS text into an NSS tree and lays it over built-in defaults. A StreamTokenizer splits
 * the input into words, quoted strings and the symbols '{', '}', ':' and ';'. read() keeps a stack
 * of open blocks, collects a tag name and its value tokens, and stores the pair in the innermost
 * block when ';' arrives. #define and #extends are acted on as soon as their statement closes, and
 * a font-families block updates GxEnv as soon as it closes. $name references and the conversion of
 * strings into typed values wait for finish(), which runs after the whole input has been read.
 */
package com.tridium.ui.theme.custom.nss;

import com.tridium.gx.GxEnv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;

public class NSSReader
{
  /**
   * Closes the stream on every path, including when parsing throws an NSSException.
   */
  public static NSS readFromFile(BIFile file) throws IOException
  {
    NSS lss = null;
    Reader reader = null;

    try
    {
      reader = new InputStreamReader(file.getInputStream());
      lss = doRead(reader);
    }
    finally
    {
      if (reader != null)
      {
        reader.close();
      }
    }

    return lss;
  }

  public static NSS readFromString(String s) throws IOException
  {
    NSS lss = null;
    Reader reader = null;

    try
    {
      reader = new StringReader(s);
      lss = doRead(reader);
    }
    finally
    {
      if (reader != null)
      {
        reader.close();
      }
    }

    return lss;
  }

  /**
   * read must run before finish, because finish walks the tree that read leaves in nss. The parsed
   * tree is then merged over a fresh tree of defaults, so file values replace default values key
   * by key.
   */
  private static final NSS doRead(Reader reader) throws IOException
  {
    NSSReader lssReader = new NSSReader(reader);

    lssReader.read();
    lssReader.finish();

    // result or loaded nss overwrites defaults
    NSS ret = new NSS();
    NSSDefaults.setPalladiumDefaults(ret);
    overrideNSS(lssReader.nss, ret);

    return ret;
  }

  /**
   * Where src and dest both hold a node under the same key, the merge descends into it; in every
   * other case the src value replaces dest's. For example, src {button {font x}} over dest {button
   * {font y; color z}} leaves font x and color z.
   */
  private static final void overrideNSS(NSS src, NSS dest)
  {
    for (Iterator i = src.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      Object key = entry.getKey();
      Object val = entry.getValue();
      Object tmp = dest.get(key);

      if ((val instanceof NSS) && (tmp instanceof NSS))
      {
        overrideNSS((NSS) val, (NSS) tmp);
      }
      else
      {
        dest.put(key, val);
      }
    }
  }

  /**
   * The root stays at the bottom of the stack, so each statement lands in the innermost open
   * block.
   */
  private final void read() throws IOException
  {
    NSS head = new NSS();
    stack.push(head);

    while ((token = getNextToken()) != null)
    {
      if (token.equals("{"))
      {
        startNewNode();
      }
      else if (token.equals("}"))
      {
        closeCurrentNode();
      }
      else if (token.equals(";"))
      {
        closeTag();
      }
      else if (token.equals(":"))
      {
        verifyTagStarted();
      }
      else
      {
        handleValueToken();
      }
    }

    // Only an #extends tag sets parentNSS. This file's tree is merged into it, and the merged tree
    // becomes the result.
    if (parentNSS != null)
    {
      // values of this file override those of the extended file
      overrideNSS(head, parentNSS);
      nss = parentNSS;
    }
    else
    {
      nss = head;
    }
  }

  /**
   * Number parsing is turned off in makeStreamTokenizer, so digits come back as TT_WORD text.
   * Characters that are neither word nor quote characters, such as '{', ';' and '=', come back as
   * one-character strings. Quoted text loses its quotes, so 'Arial Black' becomes Arial Black.
   */
  private final String getNextToken() throws IOException
  {
    // if eof; should be nothing on the stack anyway...
    if (tokenizer.nextToken() == StreamTokenizer.TT_EOF)
    {
      return null;
    }

    switch (tokenizer.ttype)
    {
      case StreamTokenizer.TT_WORD:
        return tokenizer.sval;

      // Only ';' ends a statement, so a value may continue across lines.
      case StreamTokenizer.TT_EOL:
        // have to return something indicating there was a newline so that we
        // can keep track of the lines properly
        return "";
      case '"':
      case '\'':
        return tokenizer.sval;
      default:
        return new String(new char[] { (char) tokenizer.ttype });
    }
  }

  /**
   * Needs a pending tag name, which becomes the child's key. The child is stored in the current
   * block before it is pushed, so later statements go into it. Any value tokens that came between
   * the name and '{' are cleared by reset.
   */
  private final void startNewNode()
  {
    if (currentTagName == null)
    {
      StringBuffer sb = new StringBuffer();
      sb.append("unexpected symbol '{' on line ")
          .append(tokenizer.lineno()).append(
          " (did you omit a name?)");
      throw new NSSException(sb.toString());
    }

    NSS nnss = new NSS((NSS) stack.peek(), currentTagName);
    addToHead(currentTagName, nnss);
    stack.push(nnss);

    // don't want attributes of the parent to stick around
    reset();
  }

  /**
   * A stack of size one holds only the root, so a '}' at that point has no matching '{'.
   */
  private final void closeCurrentNode()
  {
    if (stack.size() == 1)
    {
      StringBuffer sb = new StringBuffer().append("unexpected symbol '}' on line ")
              .append(tokenizer.lineno())
              .append(" (you've tried to close ")
              .append(" a block with '}' but missed the opening '{')");
      throw new NSSException(sb.toString());
    }

    NSS collection = (NSS) stack.pop();
    // The block still holds raw strings here, which are the values applyFontOverrides reads.
    if (collection.getName().equals(FONT_FAMILY_TAG_NAME))
    {
      applyFontOverrides(collection);
    }
    this.reset();
  }

  /**
   * Only one font-families block is allowed per reader. A file pulled in by #extends is parsed by
   * its own reader and can have its own block. Each logical family that appears in the block is
   * mapped to the physical name given for it.
   */
  private final void applyFontOverrides(NSS collection)
  {
    if (fontsOverridden)
    {
      throw new NSSException("Duplicate font-families tag detected - only one font-families tag allowed per NSS file");
    }

    String tmp = null;
    if (collection.has("serif"))
    {
      tmp = (String)collection.get("serif");
      doFontOverride("serif", tmp);
    }
    if (collection.has("sansserif"))
    {
      tmp = (String)collection.get("sansserif");
      doFontOverride("sansserif", tmp);
    }
    if (collection.has("monospaced"))
    {
      tmp = (String)collection.get("monospaced");
      doFontOverride("monospaced", tmp);
    }
    if (collection.has("dialog"))
    {
      tmp = (String)collection.get("dialog");
      doFontOverride("dialog", tmp);
    }
    if (collection.has("dialoginput"))
    {
      tmp = (String)collection.get("dialoginput");
      doFontOverride("dialoginput", tmp);
    }

    fontsOverridden = true;
  }

  /**
   * Takes effect in GxEnv during parsing, before the tree is finished or used.
   */
  private static final void doFontOverride(String logicalName, String physicalName)
  {
    GxEnv.get().overrideFontFamily(logicalName, physicalName);
  }
  
  /**
   * Empty tokens that stand for newlines are ignored. The first token of a statement is the tag
   * name, and each later token is added to the value.
   */
  private final void handleValueToken()
  {
    if (token.length() > 0)
    {
      if (currentTagName == null)
      {
        startTag(token);
      }
      else
      {
        appendValue(token);
      }
    }
  }

  private final void startTag(String tagName)
  {
    // hope for a value
    this.currentTagName = tagName;
  }

  /**
   * Joins value tokens with single spaces, so "bold", "12pt" and "Arial Black" give "bold 12pt
   * Arial Black".
   */
  private final void appendValue(String val)
  {
    if (currentValue instanceof String)
    {
      this.currentValue = new StringBuffer().append(currentValue)
          .append(' ').append(val).toString();
    }
    else
    {
      this.currentValue = val;
    }
  }

  /**
   * A statement needs both a name and at least one value token, so a bare "name;" or a lone ';'
   * fails.
   */
  private final void closeTag()
  {
    if ((currentTagName == null) || (currentValue == null))
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Unexpected symbol ';' at line ").append(tokenizer.lineno());
      sb.append(" (did you omit a property?)");
      throw new NSSException(sb.toString());

    }

    addToHead(currentTagName, currentValue);
    reset();
  }

  /**
   * ':' is allowed only right after the name and before any value token. "a: b" and "a b" parse
   * the same, but "a b: c" fails.
   */
  private final void verifyTagStarted()
  {
    if ((currentTagName == null) || (currentValue != null))
    {
      StringBuffer sb = new StringBuffer();
      sb.append("Unexpected symbol ':' on line ").append(tokenizer.lineno()).append(
          ": ':' is optional but must always separate tag name and value");
      throw new NSSException(sb.toString());

    }
  }

  private final void reset()
  {
    this.currentTagName = null;
    this.currentValue = null;
  }

  /**
   * tagNumber counts every stored statement and block, and processExtends uses it to require
   * #extends first. #define and #extends are consumed here at any depth and never stored in the
   * tree.
   */
  private final void addToHead(String tagName, Object value)
  {
    tagNumber++;
    NSS collection = (NSS) stack.peek();

    if (value instanceof NSS)
    {
      addChildNode(collection, tagName, (NSS) value);
    }
    else if (value instanceof String)
    {
      String svalue = (String) value;

      // processing an #extends or #define must always happen as they occur,
      // not once the file has been completely parsed
      if (tagName.equals(DEFINITION_TOKEN))
      {
        addDefinition(svalue);
      }
      else if (tagName.equals(EXTENDS_TOKEN))
      {
        processExtends(svalue);
      }
      else
      {
        addChildString(collection, tagName, (String) value);
      }
    }
  }

  private final void addChildNode(NSS collection, String tagName, NSS child)
  {
    collection.put(tagName, child);
  }

  private final void addChildString(NSS collection, String tagName, String value)
  {
    collection.put(tagName, value);
  }

  /**
   * Splits on whitespace and '=', so the value "accent = red" from "#define accent = red;" defines
   * accent as "red", the same as "#define accent red;". A name with no value is ignored, a
   * repeated name replaces the earlier definition, and the line recorded is the one where ';' was
   * read.
   */
  private final void addDefinition(String def)
  {
    StringTokenizer st = new StringTokenizer(def, " \t\n\r\f=");
    Definition d = null;

    while (st.hasMoreTokens())
    {
      String token = st.nextToken();

      if (d == null)
      {
        d = new Definition(token, tokenizer.lineno());
      }
      else
      {
        d.append(token);
      }
    }

    if ((d != null) && (d.value != null))
    {
      definitions.put(d.tagName, d);
    }
  }

  private final boolean isDefinition(String def)
  {
    return def.startsWith("$");
  }

  /**
   * Drops the leading '$', so "$accent" finds the definition named accent.
   */
  private final Definition getDefinition(String defined)
  {
    Definition d = (Definition) definitions.get(defined.substring(1));
    if (d == null)
    {
      throw new NSSException(new StringBuffer().append(
          "No definition available for reference '")
          .append(defined)
          .append('\'')
          .toString());
    }
    return d;
  }

  /**
   * Runs after the whole input is read, so a $reference may appear before its #define.
   */
  private final void finish()
  {
    finalizeNSS(this.nss);
  }

  /**
   * Replaces each string in place with what NSSUtils.makeValueByTag builds for its key, and
   * recurses into child nodes. A $reference is converted under the referencing tag, so one
   * definition can become a brush under a "color" tag and a font under a "font" tag. Conversion
   * failures become an NSSException that does not carry the original cause.
   */
  private final void finalizeNSS(NSS l)
  {
    for (Iterator i = l.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      String tag = (String) entry.getKey();
      Object val = entry.getValue();

      if (val instanceof String)
      {
        String def = (String) val;

        if (isDefinition(def))
        {
          Definition d = getDefinition(def);

          try
          {
            entry.setValue(NSSUtils.makeValueByTag(tag, d.value));
          }
          catch (Exception e)
          {
            StringBuffer sb = new StringBuffer();
            sb.append("Could not successfully parse defined value '").append(d.value).append(
                "' defined by '").append(def).append("' at line ").append(
                d.lineNumber);
            throw new NSSException(sb.toString());
          }
        }
        else
        {
          try
          {
            entry.setValue(NSSUtils.makeValueByTag(tag, def));
          }
          catch (Exception e)
          {
            StringBuffer sb = new StringBuffer();
            sb.append("Could not successfully parse value '").append(val).append(
                "'.");
            throw new NSSException(sb.toString());
          }
        }
      }
      else if (val instanceof NSS)
      {
        finalizeNSS((NSS) val);
      }
    }
  }

  /**
   * tagNumber is 1 only when #extends is the first statement stored. The ord must resolve to a
   * BIFile, which a fresh reader parses without finishing. Its definitions and tree are taken over
   * here, so the later finish converts the strings from both files together.
   */
  private final void processExtends(String ordString)
  {
    if (tagNumber > 1)
    {
      throw new NSSException("#extends must be the very first token in file");
    }

    Reader reader = null;

    try
    {
      BOrd pxOrd = BOrd.make(ordString);
      BIFile pxFile = (BIFile) pxOrd.get();
      reader = new InputStreamReader(pxFile.getInputStream());

      NSSReader cp = new NSSReader(reader);
      cp.read();

      this.definitions = cp.definitions;
      parentNSS = cp.nss;
    }
    catch (Exception e)
    {
      throw new NSSException("Could not read overridden NSS file " + ordString
          + ": " + e.getMessage());
    }
    finally
    {
      if (reader != null)
      {
        try
        {
          reader.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Digits, '.' and '-' are first made ordinary, which removes number parsing, and then made word
   * characters, so "12.5" or "-1" reads as a word. The ranges '!' to ')' and '+' to '.' make '#',
   * '$' and '%' part of words, while the later quoteChar calls keep ' and " as string delimiters.
   */
  private static final StreamTokenizer makeStreamTokenizer(Reader r)
  {
    BufferedReader br = new BufferedReader(r);
    StreamTokenizer st = new StreamTokenizer(br);
    st.eolIsSignificant(true);
    st.ordinaryChars('0', '9');
    st.ordinaryChar('.');
    st.ordinaryChar('-');
    st.wordChars('!', ')');
    st.wordChars('+', '.');
    st.wordChars('0', '9');
    st.wordChars('_', '_');
    st.ordinaryChar('\\');
    st.wordChars('\\', '\\');
    // for specifying fonts with spaces in them
    st.quoteChar('\'');
    st.quoteChar('"');
    st.slashSlashComments(true);
    st.slashStarComments(true);
    st.ordinaryChar(';');
    st.ordinaryChar(':');
    return st;
  }

  private final void initFields()
  {
    stack = new Stack();
    currentTagName = null;
    currentValue = null;
    definitions = new HashMap();
    token = "";
    tagNumber = 0;
    fontsOverridden = false;
  }

  private NSSReader(Reader reader)
  {
    initFields();
    tokenizer = makeStreamTokenizer(reader);
  }

  ///////////////////////////////////////////////////////////////////////////
  // Inner classes
  ///////////////////////////////////////////////////////////////////////////

  private class Definition
  {
    public void append(String s)
    {
      if (value == null)
      {
        this.value = s;
      }
      else
      {
        this.value = new StringBuffer().append(value).append(
            ' ').append(s).toString();
      }
    }

    /**
     * Equality and hash depend only on the definition name.
     */
    public boolean equals(Object o)
    {
      if (!(o instanceof Definition))
      {
        return false;
      }

      return this.tagName.equals(((Definition) o).tagName);
    }

    public int hashCode()
    {
      return this.tagName.hashCode();
    }

    public String toString()
    {
      return tagName;
    }

    public Definition(String tagName, int lineNumber)
    {
      this.tagName = tagName;
      this.lineNumber = lineNumber;
    }

    String tagName;
    String value;
    int lineNumber;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////

  private StreamTokenizer tokenizer;

  /**
   * Open blocks, with the root at the bottom and the innermost block at the top.
   */
  private Stack stack;

  /**
   * Name and collected value of the statement being read; reset sets both to null when a statement
   * or block ends.
   */
  private String currentTagName;
  private Object currentValue;

  /**
   * Definitions keyed by name without the '$'.
   */
  private Map definitions;
  private NSS nss;
  private String token;
  private int tagNumber;
  /**
   * Tree read through #extends, or null when there is none.
   */
  private NSS parentNSS;
  private boolean fontsOverridden;

  private static final String DEFINITION_TOKEN = "#define";
  private static final String EXTENDS_TOKEN = "#extends";
  private static final String FONT_FAMILY_TAG_NAME = "font-families";
}
