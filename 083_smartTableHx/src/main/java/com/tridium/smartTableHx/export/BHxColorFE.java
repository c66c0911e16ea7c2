/*
 * Renders an editor for a color value held either as a BColor or as a BString with color text, for
 * the smart table Hx views. write emits a hidden "colorToSave" form value and a colored swatch;
 * when the op can write, clicking the swatch runs the Browse command. Browse opens BrowseDialog,
 * which offers an 8-column palette, a gradient area, a preview box and a hue-sorted list of the
 * BColor constants. On submit, Browse writes JavaScript that copies the chosen "previewToSave"
 * value into "colorToSave" and recolors the swatch, and save later turns "colorToSave" back into
 * the edited value's type.
 */
package com.tridium.smartTableHx.export;

import com.tridium.gx.util.ColorUtil;
import com.tridium.smartTableHx.BHxSmartTableView;

import java.util.Comparator;

import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/**
 * BHxColorFE defines HTML presentation/edit behavior for a
 * BColor (or a BString holding a color) instance.
 *
 */
public class BHxColorFE
  extends BHxFieldEditor
{
  /**
   * Lexicon.
   */
  public static final Lexicon lex = Lexicon.make(BHxColorFE.class);

  /**
   * Singleton instance.
   */
  public static final BHxColorFE INSTANCE = new BHxColorFE();

  /**
   * Singleton type declaration.
   */
  public static final Type TYPE = Sys.loadType(BHxColorFE.class);
  
  static BImage blank = BImage.make("module://icons/x16/blank.png");
  static BImage browseIcon = BImage.make("module://icons/x16/open.png");
  
  /**
   * @return TYPE
   */
  public Type getType() { return TYPE; }
  
  /**
   * Static, but assigned by the constructor, so every construction replaces it; write reads it for
   * the swatch's onclick code.
   */
  private static Browse browse;
  /**
   * Filled once by initDefaultColorList; BrowseDialog reads it in rows of 8.
   */
  private BColor [] defaultColorList;
  
  /**
   * A BString is parsed with BColor.make, and any other value is cast, so a null value yields null
   * and any other non-BColor type fails the cast.
   */
  public BColor getColor(HxOp op) {
    
    BValue tmp = (BValue) op.get();
    
    if(tmp instanceof BString) return BColor.make(((BString)tmp).getString());
    else
      return (BColor)tmp;
  }
  /**
   * Return an html preview representing the field being
   * edited: a bordered span whose background is the
   * current color value.
   *
   * @param op The <code>HxOp</code> to be performed.
   * @return An html <code>String</code> representing the preview.
   */
  public String preview(HxOp op)
      throws Exception
  {
    // A null color still produces an empty span, just without the bordered style.
    BColor color = getColor(op);
    StringBuffer buf = new StringBuffer();
    
    buf.append("<span ");
    
    if(color != null)
    {
      buf.append("style=' border: 1px solid black; ");
      buf.append("cursor: default;");
      buf.append("background-color: ").append(color.toHtmlString()).append("' ");
    }
    
    buf.append(">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    buf.append("</span>");
    return buf.toString();
  }
  
  
  public void write(HxOp op) throws Exception {
    
    BColor color = getColor(op);
    HtmlWriter out = op.getHtmlWriter();
    
    // These scripts define the client objects that the invoke code and handle's output call, such
    // as color.path, color.createInitGradient and save.modified.
    op.addJavaScript("module://smartTableHx/rc/color.js");
    op.addJavaScript("module://smartTableHx/rc/smartTable.js");
    op.addJavaScript("module://smartTableHx/rc/save.js");
    
    // A null color is written as an empty value.
    BHxSmartTableView.writeFormValue("colorToSave", color == null ? "" : color.toString(), op);
    
    out.w("<span");
    // Gives the span a scoped id so handle's script can later find "colorToShow" and change its
    // background.
    scope("colorToShow", out, op);
    
    if(color != null)
    {
      out.w("style=' border: 1px solid black; ");
      if(op.canWrite())
        out.w("cursor: pointer; ");
      else
        out.w("cursor: default; ");
      
      out.w("background-color: ").w(color.toHtmlString()).w("' ");
    }
    
    // Read-only ops get neither the click handler nor a pointer cursor, so the swatch cannot open
    // the picker.
    if (op.canWrite())
    {
      out.w("onclick='").w(browse.getInvokeCode(op)).w("'");
    }
    
    out.w(">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.w("</span>");
  }
  
  /**
   * The result keeps the type of the current value: a BColor field is reparsed into a BColor, and
   * anything else stores the raw submitted text as a BString.
   */
  public BObject save(HxOp op) throws Exception {
    String str = op.getFormValue("colorToSave");
    
    if(op.get() instanceof BColor)
      return BColor.make(str);
    else
      return BString.make(str);
  }
  
  public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
  {
    // Name and id carry the same scoped string, so both form submission and getElementById in the
    // generated scripts resolve the same element.
    out.w(" name='").w(op.scope(name)).w("'");
    out.w(" id='").w(op.scope(name)).w("' ");
    return out;
  }
  
  /**
   * Encode a value for use inside a quoted JavaScript string literal.
   */
  private static String jsString(String value)
  {
    if (value == null) return "";
    StringBuffer sb = new StringBuffer(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
          || c == '#' || c == ' ' || c == ',' || c == '.' || c == '-')
      {
        sb.append(c);
      }
      else
      {
        String hex = Integer.toHexString(c);
        sb.append("\\u");
        // Pads the hex digits to four, e.g. "27" becomes "0027"; a Java char never needs more than
        // four hex digits.
        for (int p = hex.length(); p < 4; p++) sb.append('0');
        sb.append(hex);
      }
    }
    return sb.toString();
  }
  
  /**
   * Holds 64 colors in 8 rows of 8; the dialog reads index s + 8*r and loops length/8 rows, so the
   * length must stay a multiple of 8 or the trailing colors are dropped.
   */
  private final void initDefaultColorList(){
    defaultColorList = new BColor []{
        // First Row
        BColor.make(0xFFFF0000), // red
        BColor.make(0xFF400000),
        BColor.make(0xFF800000),
        BColor.make(0xFFC00000),
        BColor.make(0xFFFF4040),
        BColor.make(0xFFFF8080),
        BColor.make(0xFFFFC0C0),
        BColor.make(0xFF000000),  // black
        
        // Second Row
        BColor.make(0xFFFF8000), // orange
        BColor.make(0xFF402000),
        BColor.make(0xFF804000),
        BColor.make(0xFFBF6000),
        BColor.make(0xFFFFA040),
        BColor.make(0xFFFFC080),
        BColor.make(0xFFFFDFBF),
        BColor.make(0xFF202020),  // gray
        
        // Third Row
        BColor.make(0xFFFFFF00),  // yellow
        BColor.make(0xFF404000),
        BColor.make(0xFF808000),
        BColor.make(0xFFC0C000),
        BColor.make(0xFFFFFF40),
        BColor.make(0xFFFFFF80),
        BColor.make(0xFFFFFFC0),
        BColor.make(0xFF404040),   // gray
        
        // Fourth Row
        BColor.make(0xFF00FF00), // green
        BColor.make(0xFF004000),
        BColor.make(0xFF008000),
        BColor.make(0xFF00C000),
        BColor.make(0xFF40FF40),
        BColor.make(0xFF80FF80),
        BColor.make(0xFFC0FFC0),
        BColor.make(0xFF606060), // gray
        
        // Fifth Row
        BColor.make(0xFF00FFFF), // cyan (green+blue)
        BColor.make(0xFF004040),
        BColor.make(0xFF008080),
        BColor.make(0xFF00C0C0),
        BColor.make(0xFF40FFFF),
        BColor.make(0xFF80FFFF),
        BColor.make(0xFFC0FFFF),
        BColor.make(0xFF808080),   // gray
        
        // Sixth Row
        BColor.make(0xFF0000FF), // blue
        BColor.make(0xFF000040),
        BColor.make(0xFF000080),
        BColor.make(0xFF0000C0),
        BColor.make(0xFF4040FF),
        BColor.make(0xFF8080FF),
        BColor.make(0xFFC0C0FF),
        BColor.make(0xFFC0C0C0),   // lightgray
        
        // Seventh Row
        BColor.make(0xFF8000FF), // violet
        BColor.make(0xFF1E0040),
        BColor.make(0xFF3C0080),
        BColor.make(0xFF5A00C0),
        BColor.make(0xFF9A41FF),
        BColor.make(0xFFBB80FF),
        BColor.make(0xFFDDBFFF),
        BColor.make(0xFFE0E0E0),   // lightgray
        
        // Eighth Row
        BColor.make(0xFFFF00FF), // magenta
        BColor.make(0xFF400040),
        BColor.make(0xFF800080),
        BColor.make(0xFFC000C0),
        BColor.make(0xFFFF40FF),
        BColor.make(0xFFFF80FF),
        BColor.make(0xFFFFC0FF),
        BColor.make(0xFFFFFFFF),      // white
    };
  }
  
  /**
   * Protected constructor
   */
  protected BHxColorFE()
  {
    // The palette is built before the Browse command is registered, and registerEvent is what lets
    // the framework route the command's events to handle.
    initDefaultColorList();
    registerEvent(browse = new Browse(this));
  }
  
  /**
   * Command to maintain an HxEvent for
   * action-related interaction
   */
  public class Browse extends Command
  {
    /**
     * Built once per Browse, with its title taken from the lexicon key "colorPicker".
     */
    private BrowseDialog dialog;
    
    public Browse(BHxView view)
    {
      super(view);
      this.dialog = new BrowseDialog(lex.getText("colorPicker"), this);
    }
    
    public String getInvokeCode(HxOp op){
      // Appends to the base invoke code: it sets color.path to the op's scope prefix, then
      // schedules color.createInitGradient to run 250 ms later.
      StringBuffer str = new StringBuffer (super.getInvokeCode(op));
      str.append("color.path=\"").append(op.scope("")).append("\";");
      str.append("setTimeout(\"");
      str.append("color.createInitGradient()");
      str.append("\",250);");
      return str.toString();
    }
    
    /**
     * Perform callback for event.
     *
     * @param op The <code>HxOp</code> to be performed.
     */
    public void handle(HxOp op)
        throws Exception
    {
      // The first invocation only opens the dialog; a submitted dialog instead gets a JavaScript
      // response that pushes the chosen color back into the page.
      if(!dialog.isSubmit(op))
      {
        dialog.open(op);
      }
      else
      {
        
        HtmlWriter out = op.getHtmlWriter();
        out.w("save.modified();");
        
        // The value is placed inside single-quoted JavaScript literals, so it is escaped through
        // jsString first.
        String previewToSave = jsString(op.getFormValue("previewToSave"));
        
        //Set the internal value of the colorToSave container to the chooser value
        out.w("hx.setFormValue('").w(op.scope("colorToSave")).w("',");
        out.w("'").w(previewToSave).w("');");
        
        //Adjust the span colour that displays the color
        out.w("document.getElementById('").w(op.scope("colorToShow")).w("').");
        out.w("style.backgroundColor=");
        out.w("'").w(previewToSave).w("';");
        
        //Apply the colour to the parent's preview element @start
        int pos = op.getPath().lastIndexOf(".");
        if(pos > -1)
        {
          String parentPath = op.getPath().substring(0, pos);
          
          boolean bg = false;
          // The text is matched anywhere in the path, and a match sets the parent preview's
          // background rather than its text color.
          pos = op.getPath().indexOf("backgroundColor");
          if(pos > -1)
            bg = true;
          
          // Wrapped in try/catch so that a missing parent preview element does not abort the
          // script that came before it.
          out.w("try{");
          out.w("$('");
          
          if(bg)
            out.w(parentPath).w(".preview').style.backgroundColor=");
          else
            out.w(parentPath).w(".preview').style.color=");
          
          out.w("'").w(previewToSave).w("';");
          out.w("}catch(err){}");
        }
        //Apply the colour to the parent's preview element @end
      }
    }
  }
  
  /**
   * Dialog box used by the Browse command
   */
  class BrowseDialog
    extends Dialog
  {
    
    public BrowseDialog(String title, Command browse)
    {
      super(title, browse);
    }
    
    /**
     * Write the dialogs content to the HtmlWriter.
     *
     * @param op The <code>HxOp</code> to be performed.
     */
    protected void writeContent(HxOp op)
        throws Exception
    {
      HtmlWriter out = op.getHtmlWriter();
      // The current color comes from the "colorToSave" value posted by the field, not from the
      // op's own value.
      BColor color = BColor.make(op.getFormValue("colorToSave"));
      BColor colorList[] = defaultColorList;
      
      // "previewToSave" is seeded with the current color, so submitting without choosing anything
      // keeps that color.
      BHxSmartTableView.writeFormValue("previewToSave", op.getFormValue("colorToSave"), op);
      BHxSmartTableView.writeFormValue("mouseDown", "false", op);
      
      out.w("<table style='width: 400px;'><tr>");
      
      out.w("<td rowspan='3' valign='top' align='left'>");
      // Draws length/8 rows of 8 swatches; for example r=2, s=3 reads colorList[19].
      for(int r = 0; r < (colorList.length / 8); r++){
        
        for(int s = 0; s < 8; s++){
          out.w("<span style='padding: 0px; margin: 0px border: 0px ;");
          out.w("cursor: pointer; ");
          out.w("background-color: ").w(colorList[s + (8 * r)].toHtmlString()).w("; ");
          out.w("padding: 0px; margin: 0px;");
          out.w("border-top: 1px solid black; ");
          out.w("border-left: 1px solid black; ");
          // Each swatch draws only its top and left borders; the last column adds a right border
          // and row 7 adds a bottom border, which closes the grid.
          if(s == 7)
            out.w("border-right: 1px solid black; ");
          
          if(r == 7)
            out.w("border-bottom: 1px solid black; ");
          
          out.w("-moz-user-select: none;");
          out.w("-khtml-user-select: none; ");
          out.w("user-select: none; ");
          out.w("'");
          out.w(" unselectable='on' ");
          out.w(" onclick='");
          // Clicking a swatch updates both the visible preview and the hidden previewToSave field
          // that the submit reads; &quot; keeps the inner quotes inside the single-quoted onclick
          // attribute.
          out.w("document.getElementById(&quot;").w(op.scope("preview")).w("&quot;).style.backgroundColor=&quot;").w(colorList[s + (8 * r)].toHtmlString()).w("&quot;;");
          //Now update the internal value holder
          out.w("document.getElementById(&quot;").w(op.scope("previewToSave"));
          out.w("&quot;).value=&quot;").w(colorList[s + (8 * r)].toHtmlString()).w("&quot;;");
          out.w("'>");
          out.w("&nbsp;&nbsp;&nbsp;");
          out.w("</span>");
        }
        
        out.w("<br/>");
      }
      out.w("</td>");
      out.w("<td style='white-space: nowrap;' rowspan='3' >");
      
      
      //GradientDiv
      int w = 24;
      // The gradient div is written empty; this code only gives it a scoped id and a size of 24*4
      // = 96 px square.
      int h = 24;
      int ratio = 4;
      out.w("<div align='left'");
      scope("gradientDiv", out, op);
      out.w("style='");
      out.w("width: ").w(w*ratio).w("px; ");
      out.w("height: ").w(h*ratio).w("px;'");
      out.w(">");
      out.w("</div>");
      out.w("</td>");
      out.w("<td align='right' valign='top'>");
      out.w("<div style='width: 40px; height: 40px;");
      out.w("background-color: ").w(color.toHtmlString()).w("; ");
      out.w("; border: 1px solid black; cursor: pointer' ");
      scope("preview", out, op);
      // Clicking the preview box calls color.createGradient with its current background color and
      // the scope prefix.
      out.w("onclick='color.createGradient(this.style.backgroundColor,&quot;").w(op.scope("")).w("&quot;);' ");
      out.w("></div>");
      out.w("</td>");
      out.w("</tr>");
      
      out.w("<tr>");
      out.w("<td style='white-space: nowrap;'>");
      out.w("&nbsp;");
      out.w("</td>");
      out.w("</tr>");
      out.w("<tr>");
      out.w("<td align='right'>");
      
      out.w("<table style='width: 100px;'>");
      out.w("<tr>");
      out.w("<td style='white-space: nowrap;' align='right' valign='bottom'>");
      // Choosing an option copies its value into both the preview box and "previewToSave", the
      // same way a swatch click does.
      out.w("<select style='width: 100px;' onclick='");
      out.w("document.getElementById(&quot;").w(op.scope("preview"));
      out.w("&quot;).style.backgroundColor=this.value;");
      out.w("document.getElementById(&quot;").w(op.scope("previewToSave"));
      out.w("&quot;).value=this.value;");
      out.w("'");
      out.w("name='").w(op.scope("color")).w("'>" );
      
      // The named BColor constants are listed in the order HueCompare gives.
      BColor [] list = BColor.getConstants();
      Array cList = new Array(list);
      
      cList.sort(new HueCompare());
      
      for (int s = 0; s < cList.size(); s++)
      {
        BColor c = (BColor)cList.get(s);
        
        out.w("<option value='").w(c.toHtmlString()).w("' ");
        out.w("style=' background-color:").w(c.toHtmlString());
        out.w("; color:").w(c.toHtmlString()).w("' ");
        // Preselects the option equal to the current color, if there is one.
        if(color.equals(c))
          out.w("selected");
        
        out.w(">");
        // The color's encoded name is written through safe as the option's visible text.
        out.safe(c.encodeToString());
        out.w("</option>" );
      }
      
      out.w("</select>");
      out.w("</td>");
      out.w("</tr></table>");
      out.w("</td>");
      out.w("</tr></table>");
    }
  }
  
  /**
   * Orders colors by their HSB values: a hue difference above 0.05 decides first, then a
   * saturation difference above 0.05, then brightness. For example, hues 0.10 and 0.13 differ by
   * only 0.03, so they count as equal and saturation decides.
   */
  class HueCompare implements Comparator{
    public int compare(Object obj1, Object obj2){
      BColor c1 = (BColor)obj1;
      BColor c2 = (BColor)obj2;
      
      double [] v1 = ColorUtil.toHsb(c1);
      double [] v2 = ColorUtil.toHsb(c2);
      
      if((v1[0]-v2[0])  > .05 )
        return 1;
      if((v1[0]-v2[0])  < -.05)
        return -1;
      
      if((v1[1]-v2[1])  > .05 )
        return 1;
      if((v1[1]-v2[1])  < -.05)
        return -1;
      
      // The sign is reversed here, so a brighter color sorts before a darker one.
      if((v1[2]-v2[2])  < 0 )
        return 1;
      if((v1[2]-v2[2])  > 0)
        return -1;
      
      return 0;
    }
  }
}
