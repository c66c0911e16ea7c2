/*
 * Defines the toolbar command catalog. Each Command supplies an icon, onclick JavaScript, an
 * optional tooltip and a per-request enabled test; shared singleton instances are exposed as
 * static fields that BRichTextEditor lists. BuiltinCommand builds rte.invoke calls from a command
 * name and optional parameter string. Hyperlink and SpellCheck supply their own code, and
 * SpellCheck delegates to the spell check event registered on the editor singleton. Descriptions
 * come from the "hx" lexicon under keys prefixed with "rte.".
 */
package com.tridium.hx.rte;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.sys.Context;
import javax.baja.ui.spell.BSpellChecker;
import javax.baja.util.Lexicon;

/**
 * This class contains definitions of different commands.  To customize
 * the RTE, override getCommands on the view.
 *
 */
public class RteCommands
{
  
//////////////////////////////////////////////////////////////////
// Command
//////////////////////////////////////////////////////////////////
    
/**
 * Command defines behavior of a button on the toolbar, including
 * onclick javascript, icon, and description.
 */
  public static abstract class Command
  {
  /**
   * Get the 16x16 icon for this button.
   */
    public abstract BImage getIcon();
    
  /**
   * Get the JavaScript code as method call to implement this command.
   */
    public abstract String getCode(HxOp op);
    
  /**
   * Get the description string to use as tooltip and alt-text.
   */
    public String getDescription(Context cx) { return null; }

  /**
   * Is this command enabled?
   */
    public boolean enabled(HxOp op) { return true; }
  }

//////////////////////////////////////////////////////////////////
// Separator
//////////////////////////////////////////////////////////////////
  
  /**
   * Separator is a command for rendering an area in the toolbar
   */
  public static class Separator extends Command
  {
    /**
     * Both return null; makeButton matches the shared separator field by identity and writes a
     * plain span before any code or icon is read, so always use that field rather than new
     * Separator instances.
     */
    public String getCode(HxOp op) { return null; }
    public BImage getIcon() { return null; }
  }

//////////////////////////////////////////////////////////////////
// Builtin
//////////////////////////////////////////////////////////////////
   
  /**
   * Setting up a command for a browser builtin
   */
  public abstract static class BuiltinCommand extends Command
  {
    public abstract String getCommandName();
    public String getCommandParams() { return null; }
    /**
     * Example: bold gives rte.invoke("bold", null); and a parameter "x" gives
     * rte.invoke("bold","x"); with no space after the comma. Parameters are inserted without
     * escaping.
     */
    public String getCode(HxOp op)
    {
      String name = getCommandName();
      String params = getCommandParams();
      StringBuffer sb = new StringBuffer();
      sb.append("rte.invoke(\"").append(name).append("\",");
      if (params == null) sb.append(" null");
      else sb.append("\"").append(params).append("\"");
      sb.append(");");
      return sb.toString();
    }
  }
  
//////////////////////////////////////////////////////////////////
// All Commands
//////////////////////////////////////////////////////////////////

  public static final Command separator  = new Separator();
  /**
   * Stateless singletons shared by all requests and views; the editor compares separator against
   * its field by identity.
   */
  public static final Command undo       = new Undo();
  public static final Command redo       = new Redo();
  public static final Command bold       = new Bold();
  public static final Command italic     = new Italic();
  public static final Command underline  = new Underline();
  public static final Command hyperlink  = new Hyperlink();
  public static final Command subscript  = new Subscript();
  public static final Command superscript = new Superscript();
  public static final Command removeFormat = new RemoveFormat();
  public static final Command spellCheck   = new SpellCheck();

//////////////////////////////////////////////////////////////////
// Icons
//////////////////////////////////////////////////////////////////
  
  static BImage undoIcon        = BImage.make("module://icons/x16/undo.png");
  /**
   * getIcon reads these fields at call time, so declaring them after the command instances above
   * is harmless even though they are initialized later during class loading.
   */
  static BImage redoIcon        = BImage.make("module://icons/x16/redo.png");
  static BImage boldIcon        = BImage.make("module://icons/x16/bold.png");
  static BImage italicIcon      = BImage.make("module://icons/x16/italic.png");
  static BImage underlineIcon   = BImage.make("module://icons/x16/underline.png");
  static BImage hyperlinkIcon   = BImage.make("module://icons/x16/hyperlink.png");
  static BImage subscriptIcon   = BImage.make("module://icons/x16/subscript.png");
  static BImage superscriptIcon = BImage.make("module://icons/x16/superscript.png");
  static BImage removeFormatIcon    = BImage.make("module://icons/x16/eraser.png");
  static BImage spellCheckIcon  = BImage.make("module://icons/x16/spelling.png");
    
//////////////////////////////////////////////////////////////////
// Undo
//////////////////////////////////////////////////////////////////

  static class Undo extends BuiltinCommand
  {
    public BImage getIcon() { return undoIcon; }
    public String getCommandName() { return "undo"; }
    public String getDescription(Context cx) { return lex("undo", cx); }
    /**
     * Undo and redo are hidden for IE user agents; that also makes the toolbar drop the first
     * separator.
     */
    public boolean enabled(HxOp op) { return !op.getUserAgent().isIE(); }
  }

//////////////////////////////////////////////////////////////////
// Redo
//////////////////////////////////////////////////////////////////

  static class Redo extends BuiltinCommand
  {
    public BImage getIcon() { return redoIcon; }
    public String getCommandName() { return "redo"; } 
    public String getDescription(Context cx) { return lex("redo", cx); }
    public boolean enabled(HxOp op) { return !op.getUserAgent().isIE(); }
  }
  
//////////////////////////////////////////////////////////////////
// Bold
//////////////////////////////////////////////////////////////////
    
  static class Bold extends BuiltinCommand
  {   
    public BImage getIcon() { return boldIcon; }    
    public String getCommandName() { return "bold"; }    
    public String getDescription(Context cx) { return lex("bold", cx); }    
  }
    
//////////////////////////////////////////////////////////////////
// Italic
//////////////////////////////////////////////////////////////////
    
  static class Italic extends BuiltinCommand
  {  
    public BImage getIcon() { return italicIcon; }    
    public String getCommandName() { return "italic"; }    
    public String getDescription(Context cx) { return lex("italic", cx); }    
  }
  
//////////////////////////////////////////////////////////////////
// Underline
////////////////////////////////////////////////////////////////// 
    
  static class Underline extends BuiltinCommand
  {  
    public BImage getIcon() {  return underlineIcon; }    
    public String getCommandName() { return "underline"; }
    public String getDescription(Context cx) { return lex("underline", cx); }    
  }
  
//////////////////////////////////////////////////////////////////
// Hyperlink
//////////////////////////////////////////////////////////////////
    
  static class Hyperlink extends Command
  {   
    public BImage getIcon() { return hyperlinkIcon; }
    public String getDescription(Context cx) { return lex("hyperlink", cx); }    
    /**
     * A Command rather than a BuiltinCommand, because its code calls rte.createHyperlink() instead
     * of rte.invoke.
     */
    public String getCode(HxOp op) { return "rte.createHyperlink();"; }    
  } 

//////////////////////////////////////////////////////////////////
// Subscript
//////////////////////////////////////////////////////////////////
    
  static class Subscript extends BuiltinCommand
  { 
    public BImage getIcon() { return subscriptIcon; }  
    public String getCommandName() { return "subscript"; }   
    public String getDescription(Context cx) { return lex("subscript", cx); }    
  }   
 
//////////////////////////////////////////////////////////////////
// Superscript
//////////////////////////////////////////////////////////////////
  
  static class Superscript extends BuiltinCommand
  { 
    public BImage getIcon() { return superscriptIcon; }
    public String getCommandName() { return "superscript"; }   
    public String getDescription(Context cx) { return lex("superscript", cx); }    
  } 
    
//////////////////////////////////////////////////////////////////
// RemoveFormat
//////////////////////////////////////////////////////////////////
  
  static class RemoveFormat extends BuiltinCommand
  {
    public BImage getIcon() { return removeFormatIcon; }
    /**
     * The browser command name is all lowercase, while the lexicon key below is "removeFormat".
     */
    public String getCommandName() { return "removeformat"; }
    public String getDescription(Context cx) { return lex("removeFormat", cx); }    
  }  

//////////////////////////////////////////////////////////////////
// Spell Check
//////////////////////////////////////////////////////////////////
  
  static class SpellCheck extends Command
  {
    public BImage getIcon() { return spellCheckIcon; }
    public String getDescription(Context cx) { return lex("spellCheck", cx); }
    public String getCode(HxOp op) 
    { 
      // Uses the event registered on INSTANCE, not on whichever editor view is rendering the
      // toolbar.
      return BRichTextEditor.INSTANCE.spellCheck.getInvokeCode(op); 
    }
    public boolean enabled(HxOp op) 
    { 
      // Disabled when no spell checker is installed; the editor then also skips the separator in
      // front of this button.
      return BSpellChecker.get() != null; 
    }
  }
  
//////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////

  static String lex(String key, Context cx)
  {
    // Example: key "bold" is looked up as "rte.bold" in the "hx" lexicon for the given context.
    return Lexicon.make("hx", cx).getText("rte." + key);
  }

}
