/*
 * Provides an HTML editor for a font value stored either as a BFont or as that font's encoded
 * string, and turns the submitted form back into the same kind of value. write reads the current
 * font through getFont and emits a family list built by getFontNames from the files under
 * fontsLocation, a size list from fontSizes, three style checkboxes, and a preview cell whose
 * inline style the browser handlers keep in step with the controls. Every control is named and
 * identified through scope, so save reads them back by the same short names.
 */
package com.tridium.smartTableHx.export;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BFont;
import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.Lexicon;

/***************************************************************************
 * BHxFontFE: Html font fe.
 ***************************************************************************/
public class BHxFontFE extends BHxFieldEditor
{
    /**
     * Supplies the sample text shown in the preview cell.
     */
    public static final Lexicon lex = Lexicon.make(BHxFontFE.class);
    public static final BHxFontFE INSTANCE = new BHxFontFE();
    public static final Type TYPE = Sys.loadType(BHxFontFE.class);

    /**
     * Get the Type.
     */
    @Override
    public Type getType() { return TYPE; }

    /**
     * Ord of the directory holding the font files.
     */
    public String fontsLocation;

    /**
     * Get the font.
     */
    public BFont getFont(HxOp op)
        throws Exception
    {
        // The edited value is either a BString, decoded through BFont.DEFAULT, or a BFont returned
        // as is; any other type fails the cast.
        BValue val = (BValue)op.get();
        if (val instanceof BString)
            return (BFont)BFont.DEFAULT.decodeFromString(((BString)val).getString());
        return (BFont)val;
    }
    
    /**
     * Render the font.
     */
    @Override
    public void write(HxOp op)
        throws Exception
    {
        // The current font preselects the options and checkboxes and sets the preview cell's
        // starting style.
        BFont v = getFont(op);
        HtmlWriter out = op.getHtmlWriter();
        out.w("<table style='border: 1px solid black'><tr><td>");
        out.w("<select ");
        // scope writes the same scoped string as both name and id, so save can read the field and
        // the handlers can find the preview cell by id.
        scope("name", out, op);
        // Disabled controls are left out of a form submission, which is why save treats a missing
        // size as no change.
        if( !op.canWrite() )
            out.attr(" disabled", "disabled");
        // Process the mouse over and onkeypress events to add preview
      
        out.w(" onmouseover='document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
        
        out.w("onkeypress='document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
        
        out.w("onchange='document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontFamily=this.value;'");
        out.w(">");
        // Process font selections
        String names[] = getFontNames();
        // An option is marked selected only when its text equals the font's name exactly; if no
        // font file matches the current family, no option carries the mark.
        for(int i=0; i<names.length; ++i)
        {
            out.w("<option").w(" style='font-family: ").w(names[i]).w("'");
            
            if (names[i].equals(v.getName()))
               out.w(" selected='selected'");
            out.w("value='").w(names[i]).w("'");
            out.w(">").w(names[i]).w("</option>");
        }
        out.w("</select>");
        
        // Process sizes
        out.w("<select ");
        scope("size", out, op);
        if( !op.canWrite() ) out.attr(" disabled", "disabled");
        // Process the mouse over and onkeypress events to add preview
            
        out.w("onmouseover='document.getElementById(&quot;");
        // Option values are bare numbers, so the handlers append px before assigning fontSize.
        out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
        
        out.w("onkeypress='document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
        
        out.w("onchange='document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontSize=this.value+&quot;px&quot;;'");
        out.w(">");
        for(int i=0; i<fontSizes.length; ++i)
        {
            out.w("<option ");
            // Sizes are matched exactly: a size of 12 selects the 12 option, while 13 marks none.
            if (fontSizes[i]==v.getSize())
               out.w(" selected='selected'");
            out.w("value='").w(fontSizes[i]).w("'");
            out.w(">").w(fontSizes[i]).w("</option>");
        }
        out.w("</select>");
        // The preview cell spans both rows, so the checkbox row sits beside it under the lists.
        out.w("</td><td "); scope("preview", out, op);
          out.w("rowspan='2'"); 
          out.w("style='");
        if (v.isUnderline()) out.w("text-decoration: underline ;");
        // Builds a CSS font shorthand; a bold italic Arial font of size 12 gives "font: bold
        // italic 12px Arial".
        out.w("font: ");
        if (v.isBold()) out.w("bold ");
        if (v.isItalic()) out.w("italic ");
        out.w(v.getSize()).w("px ").w(v.getName()).w(" '>");
        out.w(lex.getText("aaBbYyZz"));
        out.w("</td></tr>");
        out.w("<tr><td valign='top'>");
        out.w("&nbsp;<b>B</b>");
        out.w("<input type='checkbox' ");
        scope("bold", out, op);
        if( !op.canWrite() )
            out.attr(" disabled", "disabled");
        if (v.isBold()) out.w("checked");
        // Unchecking assigns an empty string, which removes the weight from the preview's inline
        // style.
        out.w(" onclick='var x=&quot;&quot;;if (this.checked) x=&quot;bold&quot;;");
        out.w("document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontWeight=x;'");
        out.w("/>");

        out.w("&nbsp;<i>I</i>");
        out.w("<input type='checkbox' ");
        scope("italic", out, op);
        if( !op.canWrite() )
            out.attr(" disabled", "disabled");
        if (v.isItalic()) out.w("checked");
        out.w(" onclick='var x=&quot;&quot;; if (this.checked) x=&quot;italic&quot;;");
        out.w("document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.fontStyle=x;'");
        out.w("/>");
        
        out.w("&nbsp;<u>U</u>");
        out.w("<input type='checkbox' ");
        scope("underline", out, op);
        if( !op.canWrite() )
            out.attr(" disabled", "disabled");
        if (v.isUnderline()) out.w("checked");
        out.w(" onclick='var x=&quot;&quot;;");
        out.w("if (this.checked) x=&quot;underline&quot;;");
        out.w("document.getElementById(&quot;");
        out.w(op.scope("preview")).w("&quot;).style.textDecoration=x;'");
        out.w("/>");
        out.w("</td></tr>");
        out.w("</table>");
    }

    /**
     * Save the field.
     */
    @Override
    public BObject save(HxOp op)
        throws Exception
    {
        String name = op.getFormValue("name");
        String sz   = op.getFormValue("size");
        if( sz == null )return op.get(); // disabled editors submit no size
        // A non-numeric size throws NumberFormatException out of save.
        int    size = Integer.parseInt(sz);
        int    flags = 0;
        // Checkboxes are only submitted when checked, so their presence alone sets each flag: bold
        // 1, italic 2, underline 4; bold with underline gives 5.
        if (op.getFormValue("bold")!=null)      flags |= 1;
        if (op.getFormValue("italic")!=null)    flags |= 2;
        if (op.getFormValue("underline")!=null) flags |= 4;
        BFont font=BFont.make(name, size, flags);
        // Returns the kind of value that was edited: a BFont stays a BFont, and anything else is
        // stored as the font's encoded string.
        if( op.get() instanceof BFont ) return font;
        return BString.make(font.encodeToString());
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
     * Collect the distinct font family names from the file names
     * in the fonts location.
     */
    private final String[] getFontNames()
    {
        // Resolves fontsLocation to a directory and, for each file, keeps the text after the first
        // "pt " up to the next '.', so a file named "Bold 10pt Verdana.fnt" gives "Verdana". A
        // name repeated across files is kept once, in first-seen order.
        Array names = new Array(String.class);
        
        BIDirectory files = (BIDirectory)BOrd.make(fontsLocation).resolve().get(); 
        BIFile[] childs = files.listFiles();
        for (int i =0; i < childs.length; i++)
        {
            String filePath = childs[i].getFileName();
            // When "pt " is absent, indexOf gives -1, so the cut starts at index 2; a remainder
            // with no '.' makes substring throw.
            String tmp =  filePath.substring(filePath.indexOf("pt ") + 3);
            String x =  tmp.substring(0, tmp.indexOf("."));
            if (!names.contains(x))
            {
                names.add(x);
            }
            
        }
        
        return (String[])names.trim();
    }
    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    private static int[] fontSizes = new int[] {8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 26, 28, 36, 48, 72 };      
    
    
    /**
     * Default font directory, used until fontsLocation is reassigned.
     */
    private final void init()
    {
     fontsLocation = "module://fonts";
    }


    protected BHxFontFE()
    {
        init();
    }
}
