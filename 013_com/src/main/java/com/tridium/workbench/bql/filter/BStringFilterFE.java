/*
 * Edits a BStringFilter with a pattern text field, a drop-down of four match modes, and a
 * match-case checkbox. The filter's exact and include flags are not shown directly:
 * loadMatchDropDown folds the pair into one drop-down entry, and isExact and isInclude unfold the
 * selected entry back into two flags on save. Entries are identified by their lexicon text, so the
 * labels added in the constructor and those compared later must come from the same keys. Every
 * widget change is linked to setModified.
 */
package com.tridium.workbench.bql.filter;

import com.tridium.bql.filter.BStringFilter;

import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.list.BList;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;

/**
 * BStringFilterFE is the UI field editor for the BStringFilter.
 *
 */
public class BStringFilterFE
    extends BFilterFE
{
  public Type getType() { return TYPE; }
  public BStringFilterFE()
  {
    // matchDrop already exists here because field initializers run before the constructor body.
    BList list = matchDrop.getList();
    list.addItem(lex.getText("filter.mustEqual"));
    list.addItem(lex.getText("filter.mustLike"));
    list.addItem(lex.getText("filter.mustNotEqual"));
    list.addItem(lex.getText("filter.mustNotLike"));
    caseCheck = new BCheckBox(lex.getText("filter.matchCase"));
    
    BGridPane gp = new BGridPane(3);
    gp.add(null, patternField);
    gp.add(null, matchDrop);
    gp.add(null, caseCheck);
    
    setContent(gp);
    
    // Each link marks this editor modified when the pattern text, the selected match mode or the
    // case box changes.
    add(null, new BLink(patternField, BTextField.textModified, setModified));
    add(null, new BLink(matchDrop, BDropDown.valueModified, setModified));
    add(null, new BLink(caseCheck, BCheckBox.actionPerformed, setModified));
  }
  
  protected void doLoadValue(BObject obj, Context cx) throws Exception
  {
    BStringFilter filter = (BStringFilter)obj;
    patternField.setText(filter.getPattern());
    loadMatchDropDown(filter);
    caseCheck.setSelected(filter.getMatchCase());
  }
  
  protected BObject doSaveValue(BObject obj, Context cx)  throws CannotSaveException, Exception
  {
    BStringFilter filter = (BStringFilter)obj;
    
    filter.setPattern(patternField.getText());
    filter.setExact(isExact());
    filter.setInclude(isInclude());
    filter.setMatchCase(caseCheck.isSelected());
    
    return obj;
  }
  
  /**
   * Example: exact false with include true selects the mustLike entry; exact true with include
   * false selects mustNotEqual.
   */
  private void loadMatchDropDown(BStringFilter filter)
  {
    boolean exact = filter.getExact();
    
    if (exact)
    {
      if (filter.getInclude())
        matchDrop.setSelectedItem(lex.getText("filter.mustEqual"));
      else
        matchDrop.setSelectedItem(lex.getText("filter.mustNotEqual"));
    }
    else
    {
      if (filter.getInclude())
        matchDrop.setSelectedItem(lex.getText("filter.mustLike"));
      else
        matchDrop.setSelectedItem(lex.getText("filter.mustNotLike"));
    }
  }
  
  /**
   * True for both equality entries, whether they include or exclude; the two like entries give
   * false.
   */
  private boolean isExact()
  {
    Object item = matchDrop.getSelectedItem();
    return (item.equals(lex.getText("filter.mustEqual")) ||
            item.equals(lex.getText("filter.mustNotEqual")));
  }
  
  /**
   * True for the two must entries and false for the two must-not entries; for example mustNotLike
   * gives isExact false and isInclude false.
   */
  private boolean isInclude()
  {
    Object item = matchDrop.getSelectedItem();
    return (item.equals(lex.getText("filter.mustEqual")) ||
            item.equals(lex.getText("filter.mustLike")));
  }

  /**
   * Read-only disables every widget outright; there is no per-field checkbox to consult here.
   */
  public void doSetReadonly(boolean b)
  {
    patternField.setEditable(!b);
    matchDrop.setEnabled(!b);
    caseCheck.setEnabled(!b);
  }

  public static final Type TYPE = Sys.loadType(BStringFilterFE.class);

// Private Fields ---------------------------

  private static Lexicon lex = Lexicon.make("workbench");

  private BTextField patternField = new BTextField("", 20);
  private BListDropDown matchDrop = new BListDropDown();
  private BCheckBox caseCheck;
  
}
