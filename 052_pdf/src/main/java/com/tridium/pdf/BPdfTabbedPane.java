/*
 * Converts a tabbed pane into a single vertical flow for PDF output, so every tab appears in turn
 * instead of only the selected one. The constructor reads the header font once from the pdf
 * lexicon. fromWidget then walks the pane's child widgets from index 1 onward. For each tab it
 * appends a left-aligned header label with the tab's text, followed by the PDF form of the tab's
 * content.
 */
package com.tridium.pdf;

import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BLabelPane;
import javax.baja.ui.pane.BTabbedPane;
import javax.baja.util.Lexicon;

public class BPdfTabbedPane
  extends BPdfFlowPane
{

/**
 * Font for every tab header, parsed from the lexicon text when the instance is built.
 */
private BFont labelFont;
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

public BPdfTabbedPane()
{
  labelFont = BFont.make(Lexicon.make("pdf").getText("pdf.tabbedPane.label.font"));
}

  /**
   * Lay out the tabs of a tabbed pane one after another, each
   * as a header label followed by the PDF form of its content.
   */
  public void fromWidget(BWidget w, PdfOp op)
  {
    BTabbedPane pane = (BTabbedPane)w;
    pane.computePreferredSize();
    BWidget[] children = w.getChildWidgets();
    for (int i = 1; i < children.length; i++)
    {
      // Each child visited must be a BLabelPane; any other child type makes this cast throw
      // ClassCastException.
      BLabelPane tab = (BLabelPane)children[i];
      tab.computePreferredSize();

      BLabel label = new BLabel(tab.getLabel().getText());
      label.setFont(labelFont);
      label.setHalign(BHalign.left);
      BBorderPane headerPane = new BBorderPane(label);
      headerPane.setPadding(BInsets.make(0.0, 0.0, 0.0, 0.0));
      // The margin puts vertical space around each header, separating it from the previous tab's
      // content.
      headerPane.setMargin(BInsets.make(15.0, 0.0, 10.0, 0.0));
      add(null, headerPane);
      
      // A null result means the content has no PDF form, so that tab contributes only its header.
      BWidget content = PdfUtil.getWidget(tab.getContent(), op);
      if (content != null)
      {
        // Forces the content visible so it paints in the PDF whatever its state was in the source
        // pane.
        content.setVisible(true);
        add(null, content);
      }
    }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////  
  
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPdfTabbedPane.class);  
}
