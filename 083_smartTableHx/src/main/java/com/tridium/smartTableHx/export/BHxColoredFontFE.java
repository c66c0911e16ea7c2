/*
 * Renders and saves an HTML editor for a colored font: family, size, bold, italic and underline
 * bits, plus foreground and background colors. write emits a table with family and size
 * drop-downs, three style checkboxes and a preview cell, and the inline scripts restyle that
 * preview as inputs change. The color rows delegate to the field editors made for each color
 * value. save reads the form back by the same scoped names ("name", "size", "bold", "italic",
 * "underline") and the child ops "foregroundColor" and "backgroundColor", so write and save must
 * keep these names in step. Family choices come from file names in the directory at fontsLocation,
 * and sizes come from the fixed fontSizes list.
 */
package com.tridium.smartTableHx.export;

import com.tridium.hx.fieldeditors.BHxDefaultFE;
import com.tridium.smartTableHx.SmartCommand;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * Hx web interface for editing a colored font
 *
 */
public class BHxColoredFontFE extends BHxFieldEditor
{
  /** Ord of the directory whose font files are listed in the drop down.*/
  public String fontsLocation;
  
////////////////////////////////////////////////////////////////
// BHxFieldEditor
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * Builds one span styled like the stored font that shows the lexicon sample text; a color equal
   * to BColor.NULL is left out so the page default applies.
   */
  public String preview(HxOp op)
    throws Exception
  {
    BColoredFont font = (BColoredFont)op.get();
    BFont bfont = font.getFont();
    BColor color     = font.getForegroundColor();
    BColor background = font.getBackgroundColor();

    StringBuffer sb = new StringBuffer();
    sb.append("<span ");
    sb.append("style='");

    //Set cursor
    String cursorStyle = "cursor: default;";
    sb.append(cursorStyle);

    //Set color
    if (color != BColor.NULL)
      sb.append("color: ").append(color.toHtmlString()).append(";");

    //Set background
    if (background != BColor.NULL)
      sb.append("background-color: ").append(background.toHtmlString()).append(";");

    //Set underline
    if (bfont.isUnderline())
      sb.append("text-decoration: underline ;");

    //Set font
    sb.append("font: ");
    if (bfont.isBold())
      sb.append("bold ");

    if (bfont.isItalic())
      sb.append("italic ");

    // The CSS font shorthand needs the optional weight and style first, then size and family, so
    // bold italic 12 Arial gives "font: bold italic 12px Arial". The family is escaped because it
    // sits inside a single-quoted attribute.
    sb.append(bfont.getSize()).append("px ").append(escapeHtml(bfont.getName())).append(" '>");

    sb.append(lex.getText("aaBbYyZz"));
    sb.append("</span>");
    return sb.toString();
  }

  public void write(HxOp op)
    throws Exception
  {
    BColoredFont font = (BColoredFont)op.get();

    BFont bfont = font.getFont();
    BColor color     = font.getForegroundColor();
    BColor background = font.getBackgroundColor();

    HtmlWriter out = op.getHtmlWriter();
    out.w("<table style='border: 1px solid black'>");

    //output dropdown menu for font options and the preview box
    out.w("<tr><td colspan='2' >");

    //display of names in each font family
    out.w("<select ");
    // The select's name and id are both op.scope("name"), which is the key save reads with
    // getFormValue("name").
    scope("name", out, op);

    //Mouseover event to change field to Fonts*
    if (op.canWrite())
    {
      // Each handler finds the preview cell by its scoped id. The double quotes in the script are
      // written as &quot; because the attribute itself is single-quoted.
      out.w("onmouseover='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
      out.w("onkeypress='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
      out.w("onchange='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
    }
    else
      out.attr("disabled", "disabled");
    out.w(">");

    // The font directory is resolved again on every write, so files added to fontsLocation show up
    // without a restart.
    String[] fontNames = getFontNames();
    for (int i = 0; i < fontNames.length; i++)
    {
      String fontNameHtml = escapeHtml(fontNames[i]);
      out.w("<option style='font-family: ").w(fontNameHtml).w("'");

      // The raw file-derived name is compared with the font's name, not the escaped one, so
      // escaping does not stop a match.
      if (fontNames[i].equals(bfont.getName()))
        out.w(" selected='selected'");
      out.w("value='").w(fontNameHtml).w("'");
      out.w(">").w(fontNameHtml).w("</option>");
    }
    out.w("</select>");


    //display of point sizes for each font family
    out.w("<select ");
    scope("size", out, op);

    //Mouseover event to change field to font size*
    if (op.canWrite())
    {
      out.w("onmouseover='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
      out.w("onkeypress='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
      out.w("onchange='document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
    }
    else
      out.attr("disabled", "disabled");
    out.w(">");

    // If the current size is not in fontSizes, no option is marked selected.
    for (int i = 0; i < fontSizes.length; i++)
    {
      out.w("<option ");

      if (fontSizes[i] == bfont.getSize())
        out.w(" selected='selected'");
      out.w("value='").w(fontSizes[i]).w("'");
      out.w(">").w(fontSizes[i]).w("</option>");
    }
    out.w("</select>");
    out.w("</td>");

    //Preview text
    out.w("<td ");
    // The preview cell gets the scoped id that every handler above and below looks up.
    scope("preview", out, op);
    // The preview spans five rows so it sits beside the checkbox row, the spacer row and both
    // color rows.
    out.w("rowspan='5'");

    //Build style
    out.w("style='");

    //Set color
    if (color != BColor.NULL)
      out.w("color: ").w(color.toHtmlString()).w(";");

    //Set background
    if (background != BColor.NULL)
      out.w("background-color: ").w(background.toHtmlString()).w(";");

    //Set underline
    if (bfont.isUnderline())
      out.w("text-decoration: underline ;");

    //Set font
    out.w("font: ");
    if (bfont.isBold())
      out.w("bold ");

    if (bfont.isItalic())
      out.w("italic ");

    // Matches the style built in preview so both show the font the same way.
    out.w(bfont.getSize()).w("px ").w(escapeHtml(bfont.getName())).w(" '>");

    out.w(lex.getText("aaBbYyZz"));
    out.w("</td>");
    out.w("</tr>");

    out.w("<tr><td valign='top' colspan='2'>");
    //Checkbox for bold
    out.w("&nbsp;<b>B</b>");
    // An unchecked checkbox sends no form value, which save treats as the style bit being off.
    out.w("<input type='checkbox' ");
    scope("bold", out, op);
    if (bfont.isBold())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      // Setting fontWeight to an empty string clears the inline weight, so unchecking removes bold
      // from the preview.
      out.w(" onclick='var x=&quot;&quot;;if (this.checked) x=&quot;bold&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontWeight=x;'");
    }

    out.w("/>");

    //Checkbox for italic
    out.w("&nbsp;<i>I</i>");
    out.w("<input type='checkbox' ");
    scope("italic", out, op);
    if (bfont.isItalic())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      out.w(" onclick='var x=&quot;&quot;; if (this.checked) x=&quot;italic&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.fontStyle=x;'");
    }

    out.w("/>");

    //Checkbox for underline
    out.w("&nbsp;<u>U</u>");
    out.w("<input type='checkbox' ");
    scope("underline", out, op);
    if (bfont.isUnderline())
      out.w("checked ");

    if (!op.canWrite())
      out.attr("disabled", "disabled");
    else
    {
      out.w(" onclick='var x=&quot;&quot;;if (this.checked) x=&quot;underline&quot;;");
      out.w("document.getElementById(&quot;");
      out.w(op.scope("preview")).w("&quot;).style.textDecoration=x;'");
    }
    out.w("/>");
    out.w("</td></tr>");
    out.w("<tr><td colspan='2'>&nbsp;</td></tr>");

    //Color chooser
    out.w("<tr><td>").w(lex.getText("foreground")).w("</td>");
    out.w("<td align='left'>");
    // The color is written through its own editor on a child op named "foregroundColor", so its
    // form fields are scoped under that name; save reads the same name back.
    BHxFieldEditor fe = BHxFieldEditor.makeFor(font.getForegroundColor(), op);
    HxOp next = op.make("foregroundColor", new OrdTarget(op.getBaseOrdTarget(), font.getForegroundColor()));
    SmartCommand.matchReadonly(next, op);
    fe.write(next);
    out.w("</td></tr>");

    //Background chooser
    out.w("<tr><td>").w(lex.getText("background")).w("</td>");
    out.w("<td align='left'>");
    BHxFieldEditor fe2 = BHxFieldEditor.makeFor(font.getForegroundColor(), op);
    // The child op name "backgroundColor" must match the one save uses for the background color.
    next = op.make("backgroundColor", new OrdTarget(op.getBaseOrdTarget(), font.getBackgroundColor()));
    SmartCommand.matchReadonly(next, op);
    fe2.write(next);
    out.w("</td></tr>");

    out.w("</table>");
  }

  /**
   * Mutates the font object taken from the op and returns that same object. Integer.parseInt
   * throws if the size value is missing or not a number.
   */
  public BObject save(HxOp op)
      throws Exception
  {
    BColoredFont font = (BColoredFont)op.get();
    String fontName = op.getFormValue("name");
    int fontsize = Integer.parseInt(op.getFormValue("size"));
    int bits = 0x0;

    // style bits: 1 bold, 2 italic, 4 underline
    if (op.getFormValue("bold") != null) bits|=0x1;
    if (op.getFormValue("italic") != null) bits|=0x2;
    if (op.getFormValue("underline") != null) bits|=0x4;

    // Style bits combine by OR, so bold plus underline gives 1 | 4 = 5 and no checkbox gives 0.
    font.setFont(BFont.make(fontName, fontsize, bits));

    // Colors
    font.setBackgroundColor((BColor)BHxFieldEditor.makeFor(font.getBackgroundColor(), op).save(op.make("backgroundColor", new OrdTarget(op.getBaseOrdTarget(), font.getBackgroundColor()))));

    // Each color editor saves from the same child op name used in write, and its result is cast to
    // BColor.
    font.setForegroundColor((BColor)BHxFieldEditor.makeFor(font.getForegroundColor(), op).save(op.make("foregroundColor", new OrdTarget(op.getBaseOrdTarget(), font.getForegroundColor()))));

    return font;
  }

  /**
   * Walks every property of the value and hands each one to its own field editor on a child op
   * named after the property. The first editor that reports true ends the walk with true, and if
   * none does the result is false.
   */
  public boolean process(HxOp op)
      throws Exception
  {
    BComplex c = (BComplex)op.get();
    Property[] props = c.getPropertiesArray();
    for (int i=0; i<props.length; i++)
    {
      // see if the name is set
      String name  = props[i].getName();
      BHxFieldEditor fe = null;
      // If no editor can be made for a property value and a RuntimeException is thrown, the
      // default editor is used instead so the walk can go on.
      try { fe = BHxFieldEditor.makeFor(c.get(name), op); } catch(RuntimeException e) { fe = BHxDefaultFE.INSTANCE; }
      if (fe.process(op.make(name, new OrdTarget(op.getBaseOrdTarget(), c.get(name)))))
        return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  /** Writes the scoped name and id attributes for the given field. */
  public HtmlWriter scope(String s, HtmlWriter out, HxOp op)
  {
    // Writing the same scoped value as name and id lets form submission and getElementById reach
    // the same element.
    out.w(" name='").w(op.scope(s)).w("'");
    out.w(" id='").w(op.scope(s)).w("' ");
    return out;
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  protected BHxColoredFontFE() { initFields(); }
  public static final BHxColoredFontFE INSTANCE = new BHxColoredFontFE();
  public static final Type TYPE = Sys.loadType(BHxColoredFontFE.class);

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

  /** Returns the font family names of the files found in fontsLocation */
  private final String [] getFontNames()
  {
    Array fontFamilies = new Array(String.class);

    // The resolved object is cast to a directory, so an ord that points to anything else throws
    // here.
    BIDirectory fontDir = (BIDirectory)BOrd.make(fontsLocation).resolve().get();
    BIFile[] fontFiles = fontDir.listFiles();
    for (int i = 0 ; i < fontFiles.length; i++)
    {
      // The family is cut from the text after the first "pt " up to the first ".", so "12pt
      // Arial.ttf" gives "Arial".
      String fileName = fontFiles[i].getFileName();

      //Assume 'pt' comes after the font family name
      String bigFamilyName = fileName.substring(fileName.indexOf("pt ") + 3);

      //Assume extension comes after font family name
      String fontFamily = bigFamilyName.substring(0, bigFamilyName.indexOf("."));

      // Files for several sizes of one family give the same name, so duplicates are dropped and
      // order of first appearance is kept.
      if (!fontFamilies.contains(fontFamily))
        fontFamilies.add(fontFamily);
    }

    // trim returns a String array sized to the collected names.
    return (String[])fontFamilies.trim();
  }

  private final void initFields()
  {
    fontsLocation = "module://fonts";
  }

  /** Encodes text for use in HTML content and attribute values. */
  private static String escapeHtml(String s)
  {
    // A null name becomes an empty string, so callers can append the result without a null check.
    if (s == null) return "";
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        // Ampersand is handled among these cases so entities produced for other characters are not
        // encoded twice.
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '\'': sb.append("&#39;");  break;
        case '"':  sb.append("&quot;"); break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Supplies the preview sample text and the foreground and background labels.
   */
  public static final Lexicon lex = Lexicon.make(BHxColoredFontFE.class);

  /** A list of available font sizes */
  private static int[]fontSizes = {8, 9, 10, 11, 12,
    14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72};
}
