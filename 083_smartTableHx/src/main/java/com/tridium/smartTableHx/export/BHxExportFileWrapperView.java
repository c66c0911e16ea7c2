/*
 * Sends an export file wrapper to the browser as an attachment, or shows a warning icon and
 * lexicon text when the wrapper is the shared error wrapper. For a Web Start client, the first
 * request for a given wrapper only stores its UUID as an op attribute and closes an empty
 * response. A later request with that same UUID receives the content. The content is piped from
 * the wrapper's input stream after its output side is closed.
 */
package com.tridium.smartTableHx.export;

import java.io.InputStream;

import javax.baja.file.FileUtil;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;
import javax.baja.util.Lexicon;

/**
 * Sends a BExportFileWrapper to the client as a file attachment,
 * or shows a warning for the error wrapper.
 */
public class BHxExportFileWrapperView extends BHxView
{
  public Type getType() { return TYPE; }

  /**
   * Write the export file, or a warning if the export failed
   */
  public void write(HxOp op)
    throws Exception
  {
    BExportFileWrapper wrapper = (BExportFileWrapper)op.get();
    // The error case is detected by identity with the single shared error wrapper, not by content.
    if (wrapper==BExportFileScheme.errorWrapper) 
    {
      HtmlWriter out = op.getHtmlWriter();
      out.w("<table>");
      out.w("<tr>");
      out.w("<td valign='top' >");
      HxUtil.makeImage(errImage,op);
      out.w("</td>");
      out.w("<td valign='top' >");
      out.safe(lex.getText("exportFileWarning.label"));
      out.w("</td>");
      out.w("</tr>");
      out.w("</table>");
      return;
    }
    String fileName = wrapper.getFileName();
    // Raw mode, the content type and the attachment header are set before anything is written to
    // the output stream.
    op.setRaw();

    // write the file
    if (wrapper.getContentType().length()>0) op.setContentType(wrapper.getContentType());
    op.getResponse().setHeader("Content-Disposition", new StringBuffer("attachment;filename=").append(fileName).toString());

    // Special case Wbs
    if (op.getUserAgent().isNiagaraAxWebStart())
    {
      // The stored UUID is compared with the current wrapper's. On a mismatch the new UUID is
      // stored and the response ends empty, so only a repeat request for the same wrapper streams
      // the file.
      BUuid uuid = (BUuid)op.getAttribute("lastExportWrapper");
      if (!wrapper.getUuid().equals(uuid))
      {
        op.setAttribute("lastExportWrapper",wrapper.getUuid());
        op.getOutputStream().flush();
        op.getOutputStream().close();
        return;
      }
    }

    // Flush the wrapper and get the inputstream
    wrapper.closeOutput();
    // The output side is closed first so everything written to the wrapper is complete before it
    // is read back.
    InputStream in = wrapper.getInputStream();
    FileUtil.pipe(in, op.getOutputStream());
    wrapper.closeInput();
    op.getOutputStream().flush();
    op.getOutputStream().close();
  }

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  protected BHxExportFileWrapperView() { }
  public static final BHxExportFileWrapperView INSTANCE = new BHxExportFileWrapperView();
  public static final Type TYPE = Sys.loadType(BHxExportFileWrapperView.class);

  public static final Lexicon lex = Lexicon.make(BHxExportFileWrapperView.class);

  /**
   * Built once from the icon ord named in the lexicon and shared by every error response.
   */
  private static final BImage errImage = BImage.make(BIcon.make(lex.getText("exportFileWarning.icon")));
}
