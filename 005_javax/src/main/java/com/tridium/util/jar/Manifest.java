package com.tridium.util.jar;

import com.tridium.util.CaseInsensitiveStringTable;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Manifest is used to read and write a Manifest file.
 */
public class Manifest
{

  public static final String NAME = "META-INF/MANIFEST.MF";

///////////////////////////////////////////////////////////////////////////
// Main Attributes
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the main attributes.  If necessary create an
   * empty table and return it.  You can add and remove
   * entries to this table any time before writing.
   */
  public CaseInsensitiveStringTable getMainAttributes()
  {
    if (mainAttributes == null) mainAttributes = new CaseInsensitiveStringTable();
    return mainAttributes;
  }

///////////////////////////////////////////////////////////////////////////
// Sub Attributes
///////////////////////////////////////////////////////////////////////////

  /**
   * Get the sub attributes for the given name.
   * Return null if there is none.  You can add and
   * remove entries to this table any time before writing.
   */
  public CaseInsensitiveStringTable getAttributes(String name)
  {
    // A leading slash is stripped so "/a" and "a" name the same section; an empty name throws.
    if (name.charAt(0) == '/') name = name.substring(1);
    return (CaseInsensitiveStringTable)attributes.get(name);
  }

  /**
   * Put sub attributes for the given name.
   */
  public void putAttributes(String name, CaseInsensitiveStringTable attr)
  {
    if (name.charAt(0) == '/') name = name.substring(1);
    attributes.put(name, attr);
  }

///////////////////////////////////////////////////////////////////////////
// Read Write
///////////////////////////////////////////////////////////////////////////

  /**
   * Write a manifest out to the specified output stream.
   *
   * Warning: all entries are written out with DataOutputStream.writeBytes,
   * so only the low byte of each character is kept.  Entries outside the
   * ASCII range will not be written correctly.
   */
  public void write(OutputStream out)
    throws IOException
  {
    DataOutputStream dout = new DataOutputStream(out);

    // write main section
    write(dout, getMainAttributes());

    // write subsections
    String[] names = attributes.keyArray();
    Object[] ta  = attributes.elementArray();
    for (int i=0; i<names.length; i++)
    {
      String name = names[i];
      CaseInsensitiveStringTable table = (CaseInsensitiveStringTable)ta[i];
      StringBuffer s = new StringBuffer(80);
      s.append("Name: ").append(name).append("\r\n");
      // Name lines follow the same 72-byte line limit as attributes.
      checkContinuation(s);
      dout.writeBytes(s.toString());
      write(dout, table);
    }

    dout.flush();
  }

  /**
   * Write a section.
   */
  void write(DataOutputStream dout, CaseInsensitiveStringTable table)
    throws IOException
  {
    String[] keys = table.keyArray();
    Object[] v    =   table.elementArray();
    for (int i=0; i<keys.length; i++)
    {
      String name = keys[i];
      String val  = (String)v[i];
      StringBuffer s = new StringBuffer(80);
      s.append(name).append(": ").append(val).append("\r\n");
      checkContinuation(s);
      dout.writeBytes(s.toString());
    }
    // A blank line ends each section; read treats an empty line as a section break.
    dout.writeBytes("\r\n");
  }

  /**
   * Check for continuation after 72 characters.
   * Each line can not be longer than 72 bytes so when
   * we have to break the line up on a new line with a
   * leading space.
   */
  static void checkContinuation(StringBuffer s)
  {
    // 72 characters including the trailing CRLF are allowed unsplit.
    if (s.length() <= 72) return;

    // read out line into a char array
    char[] buf = s.toString().toCharArray();
    int n = buf.length;

    // to account for the \r\n already in the string,
    // we only do the break on the 71th character to
    // leave room for the \r
    if (buf[n-2]=='\r' && buf[n-1] == '\n') n -= 2;

    // now build up the continuation lines; note
    // the 71 char constant means that each row
    // will consist of 1 char space + 2 char crlf + 71 = 74
    s.setLength(0);
    for (int i=0; i<n; i++)
    {
      s.append(buf[i]);
      // The first line holds 72 characters (indexes 0 to 71); each later line holds 71 after the
      // leading space, so 73 content characters become 72 plus 1.
      if (i > 0 && (i % 71) == 0) s.append("\r\n ");
    }

    // make sure we didn't screw things up
    if (s.charAt(s.length()-3)=='\r' && s.charAt(s.length()-2)=='\n' && s.charAt(s.length()-1)==' ') {
      // sometimes the string ends with "\r\n ", chop off the space so it doesn't count as
      // a line continuation
      s.setLength(s.length()-1);
    }
    else if (buf.length != n) {
      // if our original text did not break on an even line,
      // then we must add a cr/lf at the end
      s.append("\r\n");
    }
  }

  /**
   * Read a manifest from the specified input stream.
   */
  public void read(InputStream in)
    throws IOException
  {
    // Cleared so the first section read becomes the main attributes.
    this.mainAttributes = null;
    BufferedInputStream bin = new BufferedInputStream(in);

    // read all the lines
    LineInfo line = new LineInfo();
    int count;

    // keep track of current attribute while
    // dealing with line continuation
    String lastKey = null;
    String lastVal = "";

    // keep track of current section
    String sectionName = null;

    // filter each line by the attribute type,
    // dealing with continuation as we go
    CaseInsensitiveStringTable table = new CaseInsensitiveStringTable();
    int lineno = 0;
    while ( (count = readLine(bin, line)) >= 0)
    {
      lineno++;

      // readLine stops at 80 bytes, so the longest reportable count is 80.
      if (count > 72)
        throwException("Line too long", lineno);

      // process by type
      if (line.isSectionBreak())
      {
        // The first section always becomes mainAttributes; later sections need a Name.
        addAttributes(sectionName, table, lineno);
        table = new CaseInsensitiveStringTable();
        sectionName = null;
        continue;
      }

      // on the first line, remember the key and the value
      if (lastKey == null) { lastKey = line.getKey(); lastVal = line.getValue(); }

      // on a continuation line, append to the current value
      else { lastVal = lastVal + new String(line.buf, 0, line.count); }

      // if next line is continuation, we're still working on
      // the same entry, else, we assume new attribute entry
      if (line.isNextLineContinuation)
        continue;

      // we are now ready to store the value of the current entry

      // we have to catch the name attribute cause this is
      // the only place we turn a section into a sub-section
      if (isName(lastKey) && sectionName == null)
        sectionName = lastVal;

      // all the normal attributes just get put in the current table
      else
        addAttributeEntry(table, lastKey, lastVal, lineno);

      lastKey = null;
    }

    // if we saw no header, or we have a sectionName, add the attributes
    if (sectionName != null || mainAttributes == null)
      addAttributes(sectionName, table, lineno);
  }

  /**
   * Add a set of attributes either as the main attributes
   * or a child section.
   */
  private final void addAttributes(String sectionName, CaseInsensitiveStringTable attributes, int lineno)
    throws IOException
  {
    if (mainAttributes == null) this.mainAttributes = attributes;
    else
    {
      // An unnamed section after the main one is an error rather than being dropped.
      if (sectionName == null) throwException("Section missing Name", lineno);
      this.attributes.put(sectionName, attributes);
    }
  }

  /**
   * Add key/value enty to the table.
   */
  private final void addAttributeEntry(CaseInsensitiveStringTable table, String key, String val, int lineno)
  {
    // null keys are not stored.
    if (key == null) return;

    table.put(key, val);
  }

  /**
   * Read a single line.
   */
  private final int readLine(BufferedInputStream in, LineInfo info)
    throws IOException
  {
    // clear out old cur state
    info.valuePos = -1;
    info.count    =  0;

    byte[] buf = info.buf;
    int count = 0;
    boolean lastColon = false;
    while (true)
    {
      int ch = in.read();
      // End of stream only counts as end of input when nothing was read; a last line with no
      // newline is still returned.
      if (count == 0 && ch == -1)
      {
        count = -1;
        break;
      }
      if (ch == -1) break;

      if (ch == '\r')
      {
        // check for '\n' and skip it
        in.mark(1);
        // Handles CRLF or a lone CR as the line end.
        if (in.read() != '\n') in.reset();
        break;
      }

      if (ch == '\n') break;

      // valuePos marks the first ": " pair; later colons are kept in the value.
      if (lastColon && ch == ' ' && info.valuePos == -1) info.valuePos = count;
      lastColon = ch == ':';
      buf[count++] = (byte)ch;
      // An 80-byte line is cut here, and the remainder is read as the next line.
      if (buf.length == count) break;
    }

    // mark and read next char; a leading space means
    // the next line continues the current one
    in.mark(1);
    // Looking one byte ahead tells if the following line starts with a space, which marks a
    // continuation.
    info.isNextLineContinuation = (in.read() == ' ');
    if (!info.isNextLineContinuation)
      in.reset();

    info.count = count;
    return count;
  }

  /**
   * Check whether the key is "Name", ignoring case.
   */
  private final boolean isName(String key)
  {
    if (key.length() != 4) return false;
    char c = key.charAt(0);
    if (c != 'N' && c != 'n') return false;
    c = key.charAt(1);
    if (c != 'A' && c != 'a') return false;
    c = key.charAt(2);
    if (c != 'M' && c != 'm') return false;
    c = key.charAt(3);
    if (c != 'E' && c != 'e') return false;
    return true;
  }

  /**
   * Throw IOException
   */
  static void throwException(String msg, int lineno)
    throws IOException
  {
    // -1 means no line number is known.
    if (lineno != -1)
      throw new IOException(msg + " [line " + lineno + ']');
    throw new IOException(msg);
  }

  /**
   * Test rig for manifest processing.  If you specify a manifest,
   * it will parse it and write it right back out.
   */
  public static void main(String[] args)
    throws IOException
  {
    if (args.length < 1) { System.out.println("usage: Manifest <filename>"); return; }

    System.out.println("--- \"" + args[0] + "\" ---");
    new Manifest(new FileInputStream(args[0])).write(System.out);
  }

///////////////////////////////////////////////////////////////////////////
// Construct
///////////////////////////////////////////////////////////////////////////

  /**
   * Create a new empty Manifest.
   */
  public Manifest()
  {
    attributes = new CaseInsensitiveStringTable();
  }

  /**
   * Construct a Manifest from an InputStream.
   *
   * @see #read
   */
  public Manifest(InputStream in)
    throws IOException
  {
    attributes = new CaseInsensitiveStringTable();
    read(in);
  }

///////////////////////////////////////////////////////////////////////////
// Static internals
///////////////////////////////////////////////////////////////////////////

  private static final int LF    = 10;
  private static final int CR    = 13;
  private static final int COLON = ':';
  private static final int SPACE = 32;

  /**
   * Internal structure for current state of line read.
   */
  static class LineInfo
  {
    String getKey()
    {
      // Without ": " the whole line is the key; this deprecated String constructor uses the low
      // byte of each character.
      if (valuePos == -1) return new String(buf, 0, 0, count);
      else                return new String(buf, 0, 0, valuePos-1);
    }

    String getValue()
    {
      // A continuation line has no key, so its whole text after the leading space is the value.
      if (valuePos == -1) return new String(buf, 0, count);
      else                return new String(buf, 0, valuePos+1, count-valuePos-1);
    }

    boolean isSectionBreak() { return count == 0; }

    int valuePos = -1;
    byte[] buf = new byte[80];
    int count;
    boolean isNextLineContinuation;
  }

///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////

  private CaseInsensitiveStringTable mainAttributes;
  private CaseInsensitiveStringTable attributes;
}
