/*
 * Builds a one-column search form seeded from FindPattern.getCurrent(): a search string drop-down,
 * an optional replace drop-down, and match-case, match-word and from-top check boxes. Each field's
 * change is linked to the fieldModified action, whose handler doFieldModified rebuilds a
 * FindPattern from all fields with toPattern. It then passes that pattern and the replace text to
 * the optional Listener. save() writes the drop-down texts to their MRU options and returns the
 * same kind of pattern. The replace field exists only when showFindReplace is true and is null
 * otherwise.
 */
package com.tridium.ui;

import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.options.BMruTextDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.text.FindPattern;
import javax.baja.ui.util.UiLexicon;

public class BFindPane
        extends BGridPane
{
  public BFindPane()                                                        { this(null); }
  public BFindPane(BWidget w)                                               { this(w, false); }
  public BFindPane(BWidget w, boolean showFindReplace)                      { this(w, showFindReplace, false, null); }
  public BFindPane(BWidget w, boolean showFindReplace, boolean hideFromTop) { this(w, showFindReplace, hideFromTop, null); }

  public BFindPane(BWidget w, boolean showFindReplace, boolean hideFromTop, Listener listener)
  {
    // With one column and column 0 stretched, each label and each field takes a full-width row of
    // its own, in the order they are added below.
    super(1);
    this.listener = listener;
    setHalign(BHalign.left);
    setColumnAlign(BHalign.fill);
    setStretchColumn(0);

    FindPattern pattern = FindPattern.getCurrent();
    UiLexicon lex = UiLexicon.bajaui();
    string    = new BMruTextDropDown("findString",  pattern.string, 25, true); 
    string.setTextFromMruOptions();
    
    if (showFindReplace) 
    {
      replace = new BMruTextDropDown("findReplace", "", 25, true); 
      replace.setTextFromMruOptions();
    }
    matchCase = new BCheckBox(lex.getText("search.matchCase"), pattern.matchCase);
    matchWord = new BCheckBox(lex.getText("search.matchWord"), pattern.matchWord);
    // fromTop is created even when hideFromTop keeps it off the form, so toPattern and setEnabled
    // can always use it. When hidden it keeps the value from the current pattern.
    fromTop   = new BCheckBox(lex.getText("search.fromTop"),   pattern.fromTop);

    // All fields go through the one fieldModified action, so any edit or check toggle reaches
    // doFieldModified, which rereads every field rather than only the one that changed.
    linkTo(string, BMruTextDropDown.valueModified, fieldModified);
    if (replace != null)
      linkTo(replace, BMruTextDropDown.valueModified, fieldModified);
    linkTo(matchCase, BCheckBox.selected, fieldModified);
    linkTo(matchWord, BCheckBox.selected, fieldModified);
    linkTo(fromTop,   BCheckBox.selected, fieldModified);

    add(null, new BLabel(lex.getText("search.string"), BHalign.left));
    add(null, string);
    if (showFindReplace)
    {
      add(null, new BLabel(lex.getText("replace.with"), BHalign.left));
      add(null, replace);
    }
    add(null, matchCase);
    add(null, matchWord);
    if (!hideFromTop)
      add(null, fromTop);

    // if a text editor, initialize with the selected text if it is a single line
    if (w instanceof BTextEditor)
    {
      String selText = ((BTextEditor)w).getModel().getSelectedText();
      // Only a non-empty selection with no newline replaces the search text. A multi-line or empty
      // selection leaves the text set above.
      if (selText != null && selText.length() > 0 && selText.indexOf('\n') < 0)
        string.setText(selText);
    }
  }

  public Type getType() { return TYPE; }

  /**
   This event is fired every time one of the components of the
   pane has been modified by the user.  When you get this
   event, the doFieldModified() method will be called.
   */
  public static final Action fieldModified = newAction(0, null);
  public static final Type TYPE = Sys.loadType(BFindPane.class);

  /**
   Invoke the <code>fieldModified</code> action.
   */
  public void fieldModified()
  {
    invoke(fieldModified, null, null);
  }

  public void setEnabled(boolean b)
  {
    super.setEnabled(b);
    string.setEnabled(b);
    if (replace != null)
      replace.setEnabled(b);
    matchCase.setEnabled(b);
    matchWord.setEnabled(b);
    // fromTop is switched even when it is hidden, since it always exists.
    fromTop.setEnabled(b);
  }

  /**
   Save the current find pattern to the MRU persisted options.
   Returns the pattern of the options.
   */
  public FindPattern save()
  {
    // The texts are saved before the pattern is built. The returned pattern is read from the
    // fields, not from the saved options.
    string.getTextAndSave();
    if (replace != null)
      replace.getTextAndSave();
    return toPattern();
  }

  public String getReplaceWith()
  {
    return replace.getText();
  }

  /**
   Fire the callback for a modified field to our Listener.
   */
  public void doFieldModified()
  {
    // With no Listener, field edits have no effect beyond the widgets themselves.
    if (listener == null)
      return;
    // Listeners get null, not an empty string, when the pane has no replace field.
    String replaceWith = (replace == null) ? null : replace.getText();
    listener.findPatternModified(toPattern(), replaceWith);
  }

  /**
   Return the find-replace pattern represented in the UI fields.
   */
  FindPattern toPattern()
  {
    return new FindPattern(string.getText(),
            matchCase.isSelected(),
            matchWord.isSelected(),
            fromTop.isSelected());
  }

  BMruTextDropDown string;
  BMruTextDropDown replace;
  BCheckBox matchCase;
  BCheckBox matchWord;
  BCheckBox fromTop;
  /**
   * Optional; when it is null, doFieldModified returns at once.
   */
  Listener listener;

////////////////////////////////////////////////////////////////
// Listener
////////////////////////////////////////////////////////////////

  public interface Listener
  {
    /**
     * Called on each field change with the whole current pattern. replaceWith is null when no
     * replace field was built.
     */
    public void findPatternModified(FindPattern pattern, String replaceWith);
  }

}
