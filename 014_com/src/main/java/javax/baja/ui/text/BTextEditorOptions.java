package javax.baja.ui.text;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BOptions;
import javax.baja.ui.options.BUserOptions;

/**
 * BTextEditorOptions are the user's settings for text editors: what
 * is shown, how keys are bound and how text is colored.
 */
public class BTextEditorOptions
  extends BUserOptions
{
  /**
   * The display flags for spaces, tabs and newlines are off by default.
   */
  public static final Property showSpaces            = newProperty(0, false, null);
  public static final Property showTabs              = newProperty(0, false, null);
  public static final Property showNewlines          = newProperty(0, false, null);
  public static final Property showMargin            = newProperty(0, 0, null);
  /**
   * An int defaulting to 2.
   */
  public static final Property tabToSpaceConversion  = newProperty(0, 2, null);
  public static final Property wordRightToEndOfWord  = newProperty(0, false, null);
  public static final Property undoNavigation        = newProperty(0, false, null);
  /**
   * Matching is on by default for braces, parentheses and brackets.
   */
  public static final Property matchBraces           = newProperty(0, true, null);
  public static final Property matchParens           = newProperty(0, true, null);
  public static final Property matchBrackets         = newProperty(0, true, null);
  /**
   * The key bindings and the color coding are nested structs held as properties of these options,
   * beside the flags above. Each default is a fresh instance with the defaults its class declares.
   */
  public static final Property keyBindings           = newProperty(0, new BKeyBindings(), null);
  public static final Property colorCoding           = newProperty(0, new BColorCoding(), null);

  public boolean getShowSpaces() { return getBoolean(showSpaces); }
  public void setShowSpaces(boolean v) { setBoolean(showSpaces, v, null); }
  public boolean getShowTabs() { return getBoolean(showTabs); }
  public void setShowTabs(boolean v) { setBoolean(showTabs, v, null); }
  public boolean getShowNewlines() { return getBoolean(showNewlines); }
  public void setShowNewlines(boolean v) { setBoolean(showNewlines, v, null); }
  public int getShowMargin() { return getInt(showMargin); }
  public void setShowMargin(int v) { setInt(showMargin, v, null); }
  public int getTabToSpaceConversion() { return getInt(tabToSpaceConversion); }
  public void setTabToSpaceConversion(int v) { setInt(tabToSpaceConversion, v, null); }
  public boolean getWordRightToEndOfWord() { return getBoolean(wordRightToEndOfWord); }
  public void setWordRightToEndOfWord(boolean v) { setBoolean(wordRightToEndOfWord, v, null); }
  public boolean getUndoNavigation() { return getBoolean(undoNavigation); }
  public void setUndoNavigation(boolean v) { setBoolean(undoNavigation, v, null); }
  public boolean getMatchBraces() { return getBoolean(matchBraces); }
  public void setMatchBraces(boolean v) { setBoolean(matchBraces, v, null); }
  public boolean getMatchParens() { return getBoolean(matchParens); }
  public void setMatchParens(boolean v) { setBoolean(matchParens, v, null); }
  public boolean getMatchBrackets() { return getBoolean(matchBrackets); }
  public void setMatchBrackets(boolean v) { setBoolean(matchBrackets, v, null); }
  public BKeyBindings getKeyBindings() { return (BKeyBindings)get(keyBindings); }
  public void setKeyBindings(BKeyBindings v) { set(keyBindings, v, null); }
  public BColorCoding getColorCoding() { return (BColorCoding)get(colorCoding); }
  public void setColorCoding(BColorCoding v) { set(colorCoding, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextEditorOptions.class);

  /**
   * Get the user's text editor options, as loaded by the options manager.
   */
  public static BTextEditorOptions make()
  {
    // The result is cast, so the options manager must answer this TYPE with an instance of this
    // class.
    return (BTextEditorOptions)BOptions.load(TYPE);
  }
}
