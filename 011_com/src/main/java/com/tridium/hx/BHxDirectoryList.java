/*
 * Lists the children of a directory target as an HTML table of name, type, size and last-modified
 * time. write casts op.get() to BIDirectory, writes a header from bajaui lexicon labels, then
 * emits one row per child file with an icon, a link to its nav ord, its type name, a size from the
 * size helper and its modified time. Children without operator read permission are skipped, so the
 * table may hold only its header row.
 */
package com.tridium.hx;

import java.text.DecimalFormat;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.security.BPermissions;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.util.UiLexicon;

/**
 *  HxDirectoryList is a view for BIDirectory.
 *  This class implements a simple HTML table
 *  which lists the name, type, size, and modified for the
 *  children of a directory.
 */
public class BHxDirectoryList
  extends BHxView
{

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  public static final BHxDirectoryList INSTANCE = new BHxDirectoryList();

  public static final Type TYPE;
  static Class typeClass;
  
  static
  {
    typeClass = classForName("[Lcom.tridium.hx.BHxDirectoryList;", false);
    TYPE = Sys.loadType(typeClass);
  }
  
  @Override
  public Type getType() { return TYPE; }

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

////////////////////////////////////////////////////////////////
// HxView
////////////////////////////////////////////////////////////////

  public void write(HxOp op)
    throws Exception
  {
    BIDirectory dir = (BIDirectory)op.get();
    dir.getNavDisplayName(op);

    // children
    BIFile[] files = dir.listFiles();

    // css
    String textRightCss = "text-align:right;";

    HtmlWriter out = op.getHtmlWriter();
    out.w("<table width='100%' cellspacing='0' class='table'>");
    out.w("<tr>");
    out.w(" <th>").safe(LEX_NAME).w("</th>");
    out.w(" <th>").safe(LEX_TYPE).w("</th>");
    out.w(" <th ").attr("style", textRightCss).w(">").safe(LEX_SIZE).w("</th>");
    out.w(" <th>").safe(LEX_MODIFIED).w("</th>");
    out.w("</tr>");

    for (int i=0; i<files.length; ++i)
    {
      BIFile child = files[i];
      BPermissions perm = child.getPermissions(op);
      // A child the user cannot read at operator level gets no row at all, not a placeholder.
      if (!perm.hasOperatorRead()) continue;

      // The child's nav icon is made into a BImage and written by HxUtil.makeImage ahead of the
      // link in the name cell.
      BImage iconObj = BImage.make(child.getNavIcon());
      
      out.w("<tr>");
      out.w(" <td style='white-space:nowrap;'>");
        HxUtil.makeImage(iconObj, "style='vertical-align:middle;'", op);
        out.w("&nbsp;");
        // The href is URL-encoded for the attribute while the display name goes through safe, so
        // each part of the link is encoded for its own context.
        out.w("<a href=\"").w(HxUtil.encodeURLForHref(child.getNavOrd().toString())).w("\">").safe(child.getNavDisplayName(op)).w("</a>");
      out.w(" </td>");
      out.w(" <td style='white-space:nowrap;'>");
        out.safe(child.asObject().getType().getTypeName());
      out.w(" </td>");
      // The size cell reuses textRightCss so figures line up under the right-aligned Size header.
      out.w(" <td ").attr("style", textRightCss).w(">");
        // A negative size gives an empty string, which is written as &nbsp; so the cell still
        // renders.
        String n = size(child.getSize());
        if (n.length() == 0)
          out.w("&nbsp;");
        else
          out.safe(n);
      out.w(" </td>");
      out.w("<td style='white-space:nowrap;'>");
        out.safe(child.getLastModified().toString(op));
      out.w(" </td>");
      out.w("</tr>");
    }

    out.w("</table>");
  }

////////////////////////////////////////////////////////////////
// Util
////////////////////////////////////////////////////////////////

  String size(long size)
  {
    // Any negative size gives an empty string.
    if (size < 0L) return "";

    // Anything under 1024 bytes, zero included, is shown as 1 KB rather than as a fraction.
    if (size < 1024L) return "1 KB";
    // Dividing by 1024.0 keeps the fraction: 1536 gives 1.5 and so 1.5 KB, 2000 gives 1.953
    // rounded to 2 KB, and 1048576 gives 1,024 KB.
    double kb = size / 1024.0;
    return sizeFormat.format(kb);
  }

  /**
   * At most one decimal place, with grouping commas and a KB suffix; this one formatter serves
   * every call to size.
   */
  static DecimalFormat sizeFormat = new DecimalFormat("#,##0.# KB");

  /**
   * Header labels are looked up once from the bajaui lexicon when the class initialises.
   */
  static final UiLexicon lex = UiLexicon.bajaui;
  static final String LEX_NAME     = lex.getText("name");
  static final String LEX_TYPE     = lex.getText("type");
  static final String LEX_SIZE     = lex.getText("size");
  static final String LEX_MODIFIED = lex.getText("modified");

/*+ ------------------------------------------------------------
    BEGIN MANUALLY-MAINTAINED CODE...
  ------------------------------------------------------------ */

  
  // ensures only singleton instances of the class can exist.
  protected BHxDirectoryList() {}

/*+ ------------------------------------------------------------
    END MANUALLY-MAINTAINED CODE
  ------------------------------------------------------------ */

  static Class classForName(String clsName, boolean isArray)
  {
    try
    {
      Class cls = Class.forName(clsName);
      return isArray ? cls : cls.getComponentType();
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
