/*
 * Loads a keyboard layout from an XML file into rows of Key records and caches one parsed layout
 * per ord string. make() picks a file from the system language, make(BOrd) resolves and parses it
 * through parse, and the row and key accessors then read the parsed rows. parse checks the
 * <keyboard>, <row> and <key> nesting and each key's attributes. A layout that fails to load is
 * replaced by the default module layout, which is cached under the requested ord so later calls
 * reuse it without trying the file again.
 */
package com.tridium.ui;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * KeyboardLayout loads and holds an XML layout of a
 * keyboard used by bajaui.
 *
 */
public class KeyboardLayout
{

  public static KeyboardLayout make() throws Exception {

    String lang = Sys.getLanguage();
    BOrd keyboard = null;

    // Only language "en" uses the built-in module layout; any other, for example "fr", is looked
    // up as file:!lexicon/fr/keyboard.xml.
    if (lang.equals("en"))
      keyboard = defLayout;
    else
      keyboard = BOrd.make("file:!lexicon/"+lang+"/keyboard.xml");

    return make(keyboard);
  }

  public static KeyboardLayout make(BOrd ord)
    throws Exception
  {
    // The cache key is the ord's string form, so two ords with the same text share one parsed
    // layout.
    KeyboardLayout l = (KeyboardLayout)layouts.get(ord.toString(null));
    if (l == null)
    {
      l = new KeyboardLayout();
      try
      {
        // The resolved object must be a BIFile; otherwise the cast fails and the fallback branch
        // below runs.
        l.parse(((BIFile)ord.resolve().get()).getInputStream());
        layouts.put(ord.toString(null), l);
      }
      catch (Exception e)
      {
        // fall back to default
        System.out.println("### Can't load keyboard for '" + ord.toString(null) + "', falling back to default.");
        // If the default layout also fails to parse, the exception leaves this method and nothing
        // is cached, so the next call tries the requested file again.
        l.parse(((BIFile)defLayout.resolve().get()).getInputStream());
        layouts.put(ord.toString(null), l);
      }
    }
    return l;
  }

  /**
   * One key: shift and alt hold the normal character when their attributes are absent, and label
   * stays null when not given.
   */
  public static class Key
  {
    public int code;
    public char normal;
    public char shift;
    public char alt;
    public String label;
  }

  /**
   * Each list entry is the Key[] of one row in document order; row and col are zero-based, and
   * out-of-range values throw from the list or the array.
   */
  public int getRowCount() { return rows.size(); }
  public int getKeyCount(int row) { return ((Key[])rows.get(row)).length; }
  public Key getKey(int row, int col) { return ((Key[])rows.get(row))[col]; }

  public void parse(InputStream in)
    throws Exception
  {
    XElem doc = XParser.make(in).parse();

    if (!doc.name().equals("keyboard"))
      throw new XException("Expecting <keyboard> not <" + doc.name() + '>', doc);
    if (doc.attrSize() != 0)
      throw new XException("No attributes allowed on <keyboard>", doc);

    // parseRows replaces any rows from an earlier parse rather than adding to them.
    parseRows(doc.elems());
  }

  private final void parseRows(XElem[] rows)
  {
    this.rows = new ArrayList();
    for (int i=0; i<rows.length; ++i)
    {
      XElem row = rows[i];
      if (!row.name().equals("row"))
        throw new XException("Expecting <row> not <" + row.name() + '>', row);
      if (row.attrSize() != 0)
        throw new XException("No attributes allowed on <row>", row);

      this.rows.add(parseRow(row.elems()));
    }
  }

  private final Key[] parseRow(XElem[] keys)
  {
    ArrayList cols = new ArrayList();
    for (int i=0; i<keys.length; ++i)
    {
      XElem key = keys[i];
      String code = null;
      String normal = null;
      String shift = null;
      String alt = null;
      String label = null;

      if (!key.name().equals("key"))
        throw new XException("Expecting <key> not <" + key.name() + '>', key);
      if (key.elems().length != 0)
        throw new XException("No children allowed in <key>", key);

      for (int a=0; a<key.attrSize(); ++a)
      {
        String name = key.attrName(a);
        String val  = key.attrValue(a);

        // An unknown attribute name fails the whole parse, not just this key.
        if (name.equals("code"))
          code = val;
        else if (name.equals("normal"))
          normal = val;
        else if (name.equals("shift"))
          shift = val;
        else if (name.equals("alt"))
          alt = val;
        else if (name.equals("label"))
          label = val;
        else
          throw new XException("Invalid attribute for <key>: '" + name + '\'', key);
      }

      if (code == null)
        throw new XException("'code' attribute required for <key>", key);
      if (normal == null)
        throw new XException("'normal' attribute required for <key>", key);

      Key binding = new Key();
      // code must parse as an int, so a value such as "0x41" is rejected.
      try { binding.code = Integer.parseInt(code); }
      catch (NumberFormatException e)
      { throw new XException("'code' value must be an integer: "+code, key); }
      if (normal.length() != 1)
        throw new XException("'normal' value must be 1 char long: "+normal, key);
      if (shift != null && shift.length() != 1)
        throw new XException("'shift' value must be 1 char long: "+shift, key);
      if (alt != null && alt.length() != 1)
        throw new XException("'alt' value must be 1 char long: "+alt, key);

      binding.normal = normal.charAt(0);
      // Example: <key code="65" normal="a" shift="A"/> gives shift 'A' and alt 'a'.
      binding.shift  = shift==null ? binding.normal : shift.charAt(0);
      binding.alt    = alt==null   ? binding.normal : alt.charAt(0);
      binding.label  = label;

      cols.add(binding);
    }
    return (Key[])cols.toArray(new Key[cols.size()]);
  }

  private static HashMap layouts = new HashMap();
  private static final BOrd defLayout = BOrd.make("module://bajaui/com/tridium/ui/keyboard.xml");

  private ArrayList rows;
}
