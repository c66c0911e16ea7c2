/*
 * Renders an hx editor page for a string value. write emits the client scripts, an onload call
 * that starts the browser editor on the scoped "content" field, the escaped initial text, a
 * toolbar of command buttons and the iframe the editor works in. save turns the posted "content"
 * form value back into a BString. A spell check event, registered in the constructor, takes the
 * posted plain text, runs the platform spell checker and answers with JavaScript that hands the
 * errors to the browser editor. Subclasses can change the toolbar by overriding getCommands.
 */
package com.tridium.hx.rte;

import javax.baja.hx.BHxView;
import javax.baja.hx.Event;
import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.spell.BSpellChecker;
import javax.baja.ui.spell.SpellingError;

/**
 * Hx view for editing a BString as rich text.
 *
 */
public class BRichTextEditor
    extends BHxView
{

    /**
     * Shared instance; RteCommands.SpellCheck reads its spellCheck event to build the toolbar
     * button's code.
     */
    public final static BRichTextEditor INSTANCE = new BRichTextEditor();
    
    public Type getType()
    {
        return TYPE;
    }
    
    public RteCommands.Command[] getCommands(HxOp op)
    {
        return defaultCommands;
    }
    
    public void write(HxOp op)
    
        throws Exception
    {
        // The edited value must be a BString, or this cast throws ClassCastException.
        BString bvalue = (BString)op.get();
        String value = bvalue.getString();
        HtmlWriter w = op.getHtmlWriter();
        RteCommands.Command[] commands = getCommands(op);
        
        op.addJavaScript("module://hx/com/tridium/hx/rte/HtmlToXml.js");
        op.addJavaScript("module://hx/com/tridium/hx/rte/RichTextEditor.js");
        op.addOnload("rte.init(\"" + op.scope("content") + "\", \"RichTextEditor\");");
        
        // set initial content
        if (value.length() > 0) {
            // Double quotes become single quotes before escaping, so stored text "a" comes back in
            // the editor as 'a'.
            value = TextUtil.replace(value, "\"", "\'");
            op.addGlobal("rte.setInitialContent(\"" + jsString(value) + "\");");
        }
        
        // render buttons on tool bar
        w.w("<div class='rte-toolbar' style='width:100%;'>");
        RteCommands.Command lastCommand = null;
        // Separators are dropped when nothing has been rendered yet, when they follow another
        // separator, or when the next command in the array is disabled. On IE, undo and redo are
        // disabled, so the first separator sees lastCommand null and the toolbar starts with bold.
        for(int i=0; i<commands.length; ++i)
        {
            if (!commands[i].enabled(op)) continue;
            if (commands[i] == RteCommands.separator && (lastCommand == null || lastCommand == RteCommands.separator)) continue;
            // Example: with no spell checker, the separator just before spellCheck sees that
            // command disabled and is skipped, so the toolbar has no trailing separator.
            if (commands[i] == RteCommands.separator && i < commands.length-1 && !commands[i+1].enabled(op)) continue;
            makeButton(commands[i], op);
            lastCommand = commands[i];
        }
        w.w("</div>");
        
        // render empty iframe
        w.w("<iframe name='RichTextEditor' id='RichTextEditor'");
        w.w(" style='width:100%; height: 400px;'>");
        w.w("</iframe>");
    }

    void makeButton(RteCommands.Command c, HxOp op)
     
        throws Exception
    {
        HtmlWriter w = op.getHtmlWriter();
        if (c == RteCommands.separator)
        {
            w.w("<span class='rte-toolbar-sep'></span>");
        }
        else
        {
            String desc = c.getDescription(op);
            w.w("<span");
            w.w(" class='rte-toolbar-button'");
            w.w(" onmouseover='this.className=\"rte-toolbar-button-over\";'");
            w.w(" onmouseout='this.className=\"rte-toolbar-button\";'");
            // Command code goes unescaped into a single-quoted attribute, so it must not contain
            // single quotes; the built-in commands use double quotes.
            w.w(" onclick='").w(c.getCode(op)).w("'>");
            // The first ord of the icon's ord list becomes the image source.
            w.w("<img src='").w(c.getIcon().getOrdList().get(0)).w("'");
            if  (desc != null)
            {
                w.w(" alt='").safe(desc).w("'");
                w.w(" title='").safe(desc).w("'");
            }
            w.w("/>");
            w.w("</span>");
        }
    }
    
    public BObject save(HxOp op)
    
        throws Exception
    {
        // The saved value is the posted "content" field taken as-is.
        return BString.make(op.getFormValue("content"));
    }
    
    /**
     * Encode text for use inside a double quoted JavaScript string literal.
     */
    private static String jsString(String s)
    {
        if (s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i=0; i<s.length(); ++i)
        {
            char c = s.charAt(i);
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&' || c == 0x2028 || c == 0x2029)
            {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k=hex.length(); k<4; ++k) sb.append('0');
                sb.append(hex);
            }
            else sb.append(c);
        }
        return sb.toString();
    }
    
    //////////////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////////////
    
    protected BRichTextEditor()
    {
        super();

        // Registering in the constructor lets the view dispatch this event; the field keeps it so
        // its invoke code can be fetched later.
        registerEvent(spellCheck = new SpellCheck(this));
    }

    SpellCheck spellCheck;
  
    class SpellCheck extends Event
    {
        public SpellCheck(BHxView view)
        {
            super(view);
        }
        
        public String getInvokeCode(HxOp op)
        {
            StringBuffer sb = new StringBuffer();
            // Runs rte.checkSpelling() in the browser before the standard event invoke code.
            sb.append("rte.checkSpelling(); ");
            sb.append(super.getInvokeCode(op));
            return sb.toString();
        }
        
        public void handle(HxOp op)
        
            throws Exception
        {
            // The response is JavaScript: it builds an errs array of {word, pos, sug} objects and
            // passes it to rte.doCheckSpelling.
            String text = op.getFormValue("content.plain");
            HtmlWriter w = op.getHtmlWriter();
            w.w("var errs = new Array();");
            w.w("var sug = null;");
            // The toolbar button only appears when BSpellChecker.get() is non-null, so the checker
            // is present when this runs from that button.
            SpellingError[] errors = BSpellChecker.get().check(text);
            for (int i=0; i<errors.length; ++i) {
                w.w("sug = new Array();");
                String[] suggestions = errors[i].getSuggestions();
                for (int j=0; j<suggestions.length; ++j) {
                    w.w("sug.push(\"").w(jsString(suggestions[j])).w("\");");
                }
                w.w("errs.push({ word:\"").w(jsString(errors[i].getInvalidWord()));
                w.w("\", pos:").w(errors[i].getPosition()).w(", sug:sug });");
            }
            w.w("rte.doCheckSpelling(errs);");
        }
    }

    //////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////     
    
    public static final Type TYPE = Sys.loadType(BRichTextEditor.class);
    
    /**
     * Default toolbar order, with separators grouping related buttons. getCommands returns this
     * one shared array, so changing its entries affects every editor.
     */
    static RteCommands.Command[] defaultCommands = new RteCommands.Command[]
    {
        RteCommands.undo,
        RteCommands.redo,
        RteCommands.separator,
        RteCommands.bold,
        RteCommands.italic,
        RteCommands.underline,
        RteCommands.superscript,
        RteCommands.subscript,
        RteCommands.separator,
        RteCommands.removeFormat,
        RteCommands.separator,
        RteCommands.hyperlink,
        RteCommands.separator,
        RteCommands.spellCheck
    };
    
}
