/*
 * Edits an image value through a thumbnail and a browse button that opens a dialog listing the
 * files under imageLocation. write shows the current image, records it and the imageLocation facet
 * as form values through BHxSmartTableView.writeFormValue, and wires the button to the shared
 * Browse command. Browse opens BrowseDialog on its first call; once the dialog is submitted, it
 * answers with script that updates the thumbnail and the "image" form value, which save turns back
 * into a BImage. jsEscape and attrEscape encode the picked values before they go into script text
 * or HTML attributes.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.BHxSmartTableView;

import javax.baja.file.BDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.BHxView;
import javax.baja.hx.Command;
import javax.baja.hx.Dialog;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;
import javax.baja.nre.util.TextUtil;

/***************************************************************************
 * BHxImageFE: Html image fe. This allows the user to select images from the 
 * image directory. This is really an extended FE.
 ***************************************************************************/
public class BHxImageFE extends BHxFieldEditor
{
    public static final Lexicon lex = Lexicon.make(BHxImageFE.class);
    public static final BHxImageFE INSTANCE = new BHxImageFE();
    public static final Type TYPE = Sys.loadType(BHxImageFE.class);

    /**
     * Get the Type.
     */
    @Override
    public Type getType() { return TYPE; }

    /**
     * Return markup for a field view.
     */
    @Override
    public String preview(HxOp op)
        throws Exception
    {
        // The table preview is a 16 pixel high img; a null value leaves out src entirely.
        BImage v = (BImage)op.get();
        StringBuffer a = new StringBuffer();
        a.append("<img height='16'");
        if (v != null) a.append("src='").append(attrEscape(v.toString())).append("' ");
        a.append(" />");
        return a.toString();
    }

    /**
     * Render the image selector.
     */
    @Override
    public void write(HxOp op)
        throws Exception
    {
        BImage v = (BImage)op.get();
        HtmlWriter out = op.getHtmlWriter();
        op.addJavaScript("module://smartTableHx/rc/smartTable.js");
        op.addJavaScript("module://smartTableHx/rc/save.js");
        // save our values to the form
        BHxSmartTableView.writeFormValue("image", String.valueOf(v), op);
        // The facet is concatenated as text, so a missing facet is written as "null".
        BHxSmartTableView.writeFormValue("imageLocation", op.getFacets().get("imageLocation") + "", op);
       

        out.w("<img");
        // The pdfImage id names the element that the Browse handler's script hides, shows and
        // repoints.
        scope("pdfImage", out, op);
        if (v != null){ out.w("src='").w(attrEscape(v.toString())).w("' "); }
        out.w("/>&nbsp;&nbsp;");
        //Add browse button
        if( op.canWrite() )
        {
            out.w("<span style=' cursor: pointer; vertical-align: bottom;'>");
            out.w("<img src='").w(browseIcon.toString()).w("' ");
            out.w("onclick='").w(browse.getInvokeCode(op));
            out.w("' />");
            out.w("</span>");
        }

    }

    /**
     * Save the field.
     * Return the image named by the image form value.
     */
    @Override
    public BObject save(HxOp op)
        throws Exception
    {
        // Reads the "image" form value, which write sets and the Browse script replaces after a
        // pick, and rebuilds the image from that ord text.
        return BImage.make(op.getFormValue("image"));
    }

    /**
     * Write the scope name/ID of this widget.
     */
    public HtmlWriter scope(String name, HtmlWriter out, HxOp op)
    {
        return out.w(" name='").w(op.scope(name)).w("'").
             w(" id='").w(op.scope(name)).w("' ");

    }

    /**
     * Encode a value for use inside a JavaScript string literal.
     */
    private static String jsEscape(String s)
    {
        String str = String.valueOf(s);
        StringBuffer b = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); ++i)
        {
            char c = str.charAt(i);
            if (c < 0x20 || c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
                b.append(String.format("\\u%04x", (int)c));
            else
                b.append(c);
        }
        return b.toString();
    }

    /**
     * Encode a value for use inside an HTML attribute.
     */
    private static String attrEscape(String s)
    {
        // Replaces the five characters that are significant in markup with entities, so a'b&c
        // becomes a&#39;b&amp;c; null input becomes "null".
        String str = String.valueOf(s);
        StringBuffer b = new StringBuffer(str.length());
        for (int i = 0; i < str.length(); ++i)
        {
            char c = str.charAt(i);
            switch (c)
            {
                case '&':  b.append("&amp;"); break;
                case '<':  b.append("&lt;"); break;
                case '>':  b.append("&gt;"); break;
                case '"':  b.append("&quot;"); break;
                case '\'': b.append("&#39;"); break;
                default:   b.append(c);
            }
        }
        return b.toString();
    }

    ////////////////////////////////////////////////////////////////
    // Handlers
    ////////////////////////////////////////////////////////////////

    /**
     * Handler to choose the picture from a pop up
     * dialog.
     */
    public class Browse extends Command
    {
       /**
        * Each command owns one dialog, titled from the lexicon and submitting back to this
        * command.
        */
       private BrowseDialog dialog;

       public Browse(BHxView view)
       {
          super(view);
          dialog = new BrowseDialog(lex.getText("browse"), this);
       }
       
       /**
        * Two-step flow: a call without a dialog submission opens the dialog, and the call made on
        * submit writes the script below as its response.
        */
       public void handle(HxOp op) throws Exception
       {
          if( !dialog.isSubmit(op) )
          {
             dialog.open(op);
             return;
          }
          
          HtmlWriter out = op.getHtmlWriter();
          // Flags the page as changed before the picked image is applied.
          out.w("save.modified();");
            
           // Compares the picked value with the blank image's ord text: blank hides the thumbnail,
           // and anything else shows it.
           out.w("if('").w(jsEscape(op.getFormValue("picture"))).w("'");
            out.w(" == '").w(blank.toString()).w("')");
           out.w("document.getElementById('").w(op.scope("pdfImage"));
            out.w("').style.visibility='hidden' ; ");
            out.w("else ");
            out.w("document.getElementById('").w(op.scope("pdfImage"));
            out.w("').style.visibility='visible' ; ");
            
            // Points the thumbnail at the picked ord through the ord? URL prefix.
            out.w("document.getElementById('").w(op.scope("pdfImage")).w("').setAttribute(");
            out.w("'src','ord?").w(jsEscape(op.getFormValue("picture"))).w("');");
            // Store the chosen image in the form value read by save()
            out.w("hx.setFormValue('").w(op.scope("image")).w("','");
            out.w(jsEscape(op.getFormValue("picture"))).w("');");
            
      }
    }
    
    // Dialog listing the images found in the image location.
    class BrowseDialog extends Dialog
    {
                                       
       public BrowseDialog(String title, Command submit)            
       {
          super(title, submit);
       }
       

       /**
        * Builds one BImage per file under imageLocation, each named as the location plus '/' plus
        * the file name, such as file:^images/logo.png. An unresolvable location yields an empty
        * array, and other failures propagate. The op argument is not read.
        */
       public BImage[] getImages(HxOp op)
       {
          BOrd loc = imageLocation;
          Array a = new Array(BImage.class);
          try
          {
             BDirectory dir = (BDirectory)loc.resolve().get();
             BIFile[] files = dir.listFiles();
             for(int i=0; i<files.length; ++i) //Create an image out of all files under the imageLocation
                a.add(BImage.make(imageLocation + "/" + files[i].getFileName()));
             BImage[] images = (BImage[])a.trim();
             return images;
          }
          catch(UnresolvedException e)
          {
             return new BImage[0];
          }
       }
       
       protected void writeContent(HxOp op) throws Exception
       {
          HtmlWriter out = op.getHtmlWriter();
          // Holds the form value that write stored; the text "null" means no image and is mapped
          // to the blank image.
          String s = op.getFormValue("image");
          if (s.equals("null")) s = blank.toString();
           
          // Fixed preview box; the outer div adds 4 to each dimension, which is written as 354.0
          // by 132.0 px.
          double wd = 350.0;
          double ht = 128.0;

          BImage[] images = getImages(op);

           //Outer div container
          out.w("<div style='width: ").w(wd + 4).w("px; ");
          // When the user agent reports IE, the box scrolls; other agents instead get max-height
          // and max-width on the image so it scales to fit the box.
          if(op.getUserAgent().isIE())
          {
             out.w("overflow: scroll; "); 
          }
          out.w(" width: ").w(wd + 4).w("px;");
          out.w(" height: ").w(ht + 4).w("px;'>");

          out.w("<img style='");
          // Hidden when the current value is the blank image, matching the list's onchange logic.
          if (s.equals(blank.toString())) out.w(" visibility: hidden; ");
          if(op.getUserAgent().isIE())
             out.w("'");
          else
          {
             out.w("max-height: ").w(ht).w("px; ");
             out.w("max-width: ").w(wd).w("px; '");
          }
          scope("preview",out,op);
          out.w("src='");
           out.w(attrEscape(s)).w("' ");
             out.w("/></div><br/>");

          out.w("<select style='width: 300px' "); 
          // A five-row list whose onchange mirrors the Browse handler's script, but acts on the
          // dialog's own preview element.
          scope("picture",out,op).w("' size='5' ");
             out.w("onchange='");
                out.w("if(this.value == &quot;").w(blank.toString()).w("&quot;)");
                out.w("document.getElementById(&quot;").w(op.scope("preview"));
                 out.w("&quot;).style.visibility=&quot;hidden&quot; ; ");
                  out.w("else ");
                out.w("document.getElementById(&quot;").w(op.scope("preview"));
                   out.w("&quot;).style.visibility=&quot;visible&quot; ; ");
                   
                  out.w("document.getElementById(&quot;").w(op.scope("preview"));
                  out.w("&quot;).setAttribute(");
                    out.w("&quot;src&quot;,&quot;ord?&quot; + this.value);");
             out.w("'>");

          // Each option's value is the full ord text, while its label is only the last
          // '/'-separated segment, such as logo.png.
          for(int i=0; i<images.length; ++i)
          {
             BImage image = images[i];
             out.w("<option value='").w(attrEscape(image.toString())).w("' ");
             if (s.equals(image.toString()))
                out.w("selected");
             out.w(">");
             String[] names = TextUtil.split(image.toString(), '/');
             out.safe(names[names.length-1]).w("</option>");
          }

          // The blank image is always offered last as the no-image choice, selected when the
          // current value is blank.
          out.w("<option value='").w(BHxImageFE.blank.toString()).w("' ");
          if (s.equals(BHxImageFE.blank.toString()))
             out.w("selected");
             out.w(">").w(lex.getText("noImage")).w("</option>");
          out.w("</select>");
       }
    }
    
    
    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////
    private static Browse browse;     
    
    /**
     * Location of the selectable images.
     */
    public BOrd imageLocation;
    
    
    /**
     * blank marks "no image" in write, in the handler and in the dialog; browseIcon is the button
     * picture.
     */
    static BImage blank = BImage.make("module://icons/x16/blank.png");
    static BImage browseIcon = BImage.make("module://icons/x16/open.png");
    
    
    private final void init()
    {
    // Default image directory read by getImages unless imageLocation is reassigned.
    imageLocation = BOrd.make("file:^images");
    }
    

    
    protected BHxImageFE()
    {
        init();
        // Each construction builds a Browse bound to this editor, registers it, and stores it in
        // the static field that write reads.
        registerEvent(browse = new Browse(this));
        
    }

}
