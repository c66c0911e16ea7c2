/*
 * Renders a button as a 3x3 table with the label text in the centre cell and an image anchor that
 * starts in the top-middle cell. Update reads the BAbstractButton from op. It emits a px.move
 * script that puts the image in the cell for the text-to-icon alignment, and sets the image source
 * only when the user may read it. It also writes font, alignment and blink state, then hands class
 * names and mouse handlers to updateButtonStyle. Subclasses change the output through the hooks
 * writeLabelText, updateButtonStyle, getEnabled and getDefaultFont.
 */
package com.tridium.hx.px;

import com.tridium.web.WebUtil;

import java.io.IOException;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BFont;
import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.enums.BAlign;

public class BHxPxButton
  extends BHxPxWidget
{
  public void write(int width, int height, HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<table cellspacing='0' cellpadding='0' border='0' ").attr("id",op.scope("table")).w(" style='width:100%; height:100%;'>");

    // A spacer image gives the img element a valid src until update sets the real one or hides it.
    BImage dummyImage = BImage.make("module://hx/com/tridium/hx/images/spacer.gif");

    // Each surrounding cell's id names the side where the text ends up, not the cell's place in
    // the grid. The cell scoped "right" sits in the left column, so moving the image there leaves
    // the text to its right.
    out.w("<tr><td></td><td align='center' ").attr("id",op.scope("bottom")).w(">");

      out.w("<a ").attr("id",op.scope("aImage")).w(" nohref>");
      out.w("<img ").attr("src", dummyImage.getOrdList().get(0)).w(" style='border: 0px;' ").attr("id",op.scope("img")).w("/>");
      out.w("</a>");

    out.w("</td><td></td></tr>");
    out.w("<tr><td align='center' ").attr("id",op.scope("right")).w("></td><td align='center'>");

      writeLabelText(op);

    out.w("</td><td align='center' ").attr("id",op.scope("left")).w("></td></tr>");
    out.w("<tr><td></td><td align='center' ").attr("id",op.scope("top")).w("></td><td></td></tr>");
    out.w("</table>");
  }

  /**
   * Overrides must still emit elements scoped "aText" and "text", because update writes the label
   * HTML and font styles to those ids.
   */
  protected void writeLabelText(HxOp op) throws IOException
  {
    HtmlWriter out = op.getHtmlWriter();

    out.w("<a ").attr("id",op.scope("aText")).w(">");
    out.w("<span ").attr("id",op.scope("text")).w(">");
    out.w("</span>");
    out.w("</a>");
  }

  public void update(int width, int height, boolean isParentVisible, HxOp op) throws Exception
  {
    BAbstractButton button = (BAbstractButton)op.get();
    HtmlWriter out = op.getHtmlWriter();
    PropertiesCollection pc1 = new PropertiesCollection.Styles();
    PropertiesCollection pc4 = new PropertiesCollection.Properties();
    PropertiesCollection pc8 = new PropertiesCollection.Properties();
    PropertiesCollection pc9 = new PropertiesCollection.Events();
    PropertiesCollection pc2 = new PropertiesCollection.Styles();
    PropertiesCollection pc3 = new PropertiesCollection.Styles();
    PropertiesCollection pc5 = new PropertiesCollection.Properties();
    PropertiesCollection pc6 = new PropertiesCollection.Events();
    PropertiesCollection pc7 = new PropertiesCollection.Properties();
    PropertiesCollection pc10 = new PropertiesCollection.Properties();

    // The button text is set as innerHTML on the "text" span.
    pc5.add("innerHTML", button.getText());

    updateButtonStyle(op);

    BAlign position = button.getTextToIconAlign();
    PropertiesCollection pcAlignment = new PropertiesCollection.Properties();

    //Use the first ord in the image's ord list.  For non-raster images, this will be the wrong thing.
    BOrd homeOrd = BOrd.NULL;
    // An image with an empty ord list leaves homeOrd null, and the img element is then hidden.
    if (button.getImage().getOrdList().size() != 0)
    {
      homeOrd = button.getImage().getOrdList().get(0);

      OrdTarget ordTarget = homeOrd.resolve();

      // Hide image if user does not have read perms
      if (!ordTarget.getSecurityTarget().canRead(op.make(new OrdTarget(op, ordTarget.get()))))
        homeOrd = BOrd.NULL;
    }

    // The image is hidden either when there is no ord or when the read check above cleared it.
    if (homeOrd.isNull())
      pc3.add("display", "none");
    else
    {
      pc10.add("src", WebUtil.toUri(op, op.getRequest(), homeOrd));

      pc3.add("display", "block");
      // The text-icon gap becomes padding on the side of the image named by the alignment.
      pc3.add("padding"+position.toString(), ((int)button.getTextIconGap())+"px");
      pcAlignment.add("align", button.getHalign().toString());


      PropertiesCollection ps = pc8;

      if (ps.get("labelPosition") != position.toString())
      {
        ps.add("labelPosition", position.toString());
        // Only left, right, top and bottom emit a move. Any other alignment leaves the image in
        // the top-middle cell where write placed it.
        if (position.equals(BAlign.left))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("left")).w("');\n");
        else if (position.equals(BAlign.right))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("right")).w("');\n");
        else if (position.equals(BAlign.top))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("top")).w("');\n");
        else if (position.equals(BAlign.bottom))
          out.w("px.move('").w(op.scope("aImage")).w("','").w(op.scope("bottom")).w("');\n");
      }

    }

    pc7.add("align", button.getHalign().toString());

    BBrush foreground = button.getForeground();

    // A disabled button draws its text in a fixed grey, whatever its own foreground.
    if (!getEnabled(op))
      foreground = BBrush.makeSolid(BColor.make("#666"));

    // A null button font falls back to getDefaultFont, so subclasses can change the fallback.
    if (button.getFont().isNull())
      HxUtil.makeFont(foreground, getDefaultFont(), pc2, button.getWordWrapEnabled());
    else
      HxUtil.makeFont(foreground, button.getFont(), pc2, button.getWordWrapEnabled());

    HxUtil.makeAlignment(button.getHalign(), button.getValign(), pc1);

    // The blink script follows the blink value, so the text blinks exactly while blink is set.
    out.w("px.blink(document.getElementById('").w(op.scope("text")).w("'), ").w(button.getBlink()).w(");\n");

    pc5.write(op.scope("text"), op);
    pc9.write(op);
    pc2.write(op.scope("aText"), op);
    pc1.write(op);
    pc4.write(op);
    pc10.write(op.scope("img"), op);
    pc3.write(op.scope("img"), op);
    pc7.write(op.scope("table"), op);
    pc6.write(op.scope("table"), op);


    // The image alignment goes to the cell named by the text-to-icon alignment in lower case,
    // which is the cell the move script targets.
    pcAlignment.write(op.scope(position.toString().toLowerCase()), op);
  }

  /**
   * @return Returns the default font to use when getFont().isNull() is true.
   */
  protected BFont getDefaultFont()
  {
    return BFont.DEFAULT;
  }

  /*
   * Kept separate so that subclasses can override the button style
   * representation without affecting the rest of the update.
   */
  protected void updateButtonStyle(HxOp op) throws Exception
  {
    BAbstractButton button = (BAbstractButton)op.get();
    HtmlWriter out = op.getHtmlWriter();

    PropertiesCollection pc1 = new PropertiesCollection.Styles();
    PropertiesCollection pc2 = new PropertiesCollection.Properties();
    PropertiesCollection pc3 = new PropertiesCollection.Events();
    String theClass = "";

    // Ordinal 2 and ordinal 1 both get a light grey fallback background. Ordinal 1 also gets a
    // solid 1px black border, and ordinal 0 has its border removed. Any other ordinal leaves the
    // class name empty.
    switch(button.getButtonStyle().getOrdinal()) {
      case 2 :
        HxUtil.makeBackground(button.getBackground(), BBrush.makeSolid(BColor.lightGrey), pc1, op);
        theClass = "pxButtonToolbar";
        break;
      case 1 :
        HxUtil.makeBackground(button.getBackground(), BBrush.makeSolid(BColor.lightGrey), pc1, op);
        theClass = "pxButtonNormal";
        pc1.add("borderWidth", "1px");
        pc1.add("borderStyle", "solid");
        pc1.add("borderColor", "black");
        break;
      case 0 :
        theClass = "pxButton";
        pc1.add("borderWidth", "0px;");
        pc1.add("border", "0px;");
        break;
    }

    // Disabling the mouse appends the disabled class and, below, skips the hover and press
    // handlers.
    if (!isMouseEnabled(op))
      theClass += " pxButtonDisabled";

    pc2.add("className", theClass);

    // The handlers swap CSS classes in the browser: hover sets the "Over" class, press sets
    // "Down", release goes back to "Over" and leaving restores the base class.
    if (isMouseEnabled(op))
    {
      switch(button.getButtonStyle().getOrdinal()) {
        case 2 :
          pc3.add("onmouseover", "this.className='pxButtonToolbarOver'");
          pc3.add("onmousedown", "this.className='pxButtonToolbarDown'");
          pc3.add("onmouseup", "this.className='pxButtonToolbarOver'");
          pc3.add("onmouseout", "this.className='pxButtonToolbar'");
          break;
        case 1 :
          pc3.add("onmouseover", "this.className='pxButtonNormalOver'");
          pc3.add("onmousedown", "this.className='pxButtonNormalDown'");
          pc3.add("onmouseup", "this.className='pxButtonNormalOver'");
          pc3.add("onmouseout", "this.className='pxButtonNormal'");
          break;
        case 0 :
          pc3.add("onmouseover", "this.className='pxButtonOver'");
          pc3.add("onmousedown", "this.className='pxButtonDown'");
          pc3.add("onmouseup", "this.className='pxButtonOver'");
          pc3.add("onmouseout", "this.className='pxButton'");
          break;
      }
    }

    // Class and handlers go on the table element, while background and border styles go to the
    // widget's own element.
    pc2.write(op.scope("table"), op);
    pc3.write(op.scope("table"), op);
    pc1.write(op);
  }

  /**
   * Override this if you need button disablement for an event other than button.isEnabled()
   */
  protected boolean getEnabled(HxOp op)
  {
    final BAbstractButton button = (BAbstractButton)op.get();

    return button.isEnabled();
  }

  public Type getType() { return TYPE; }
  public static final BHxPxButton INSTANCE = new BHxPxButton();
  public static final Type TYPE = Sys.loadType(BHxPxButton.class);
  protected BHxPxButton() {}
}
