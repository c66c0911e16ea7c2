/*
 * Edits a string filter as a pattern text box, a four-way match-mode dropdown and a match-case
 * checkbox. The filter's two booleans, exact and include, are folded into one ordinal of
 * matchRange for display and unfolded again on save, so the two mappings must stay inverses. Match
 * case uses the same backup-form-value scheme as the other filter editors. The pattern is read
 * straight from its text field.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BStringFilter;
import com.tridium.hx.fieldeditors.BHxEnumFE;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.smartTableHx.tab.Tab;

import javax.baja.hx.HxOp;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

public class BHxStringFilterFE
  extends BHxFilterFE
{

  public static final BHxStringFilterFE INSTANCE = new BHxStringFilterFE();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxStringFilterFE.class);

  protected BHxStringFilterFE() {}

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  // ordinals of matchRange: 0 mustEqual, 1 mustLike, 2 mustNotEqual, 3 mustNotLike
  public BDynamicEnum makeDynamicEnum(BStringFilter filter)
  {
    // For example, exact true with include false gives ordinal 2, mustNotEqual, and neither flag
    // gives 3, mustNotLike.
    int ordinal = -1;
    if (filter.getExact() && filter.getInclude())
      ordinal = 0;
    else if (filter.getExact())
      ordinal = 2;
    else if (filter.getInclude())
      ordinal = 1;
    else
      ordinal = 3;

    return BDynamicEnum.make(ordinal, matchRange);
  }

  public Tab getMatchEnumTab(HxOp op)
  {
    BStringFilter filter = (BStringFilter) op.get();
    HxOp matchOp = op.make("matchEnum", makeDynamicEnum(filter), null);
    // Both write and save build the tab through this method, so the dropdown is bound to the same
    // "matchEnum" scope in each pass.
    return new Tab(BHxEnumFE.INSTANCE, matchOp, op);
  }

  public void write(HxOp op)
    throws Exception
  {
    BStringFilter filter = (BStringFilter) op.get();
    String pattern = filter.getPattern();
    HtmlWriter out = op.getHtmlWriter();

    out.w("<input ");
    out.attr("type", "text");
    out.attr("size", "30");
    out.attr("name", op.scope("pattern"));
    out.attr("id", op.scope("pattern"));
    out.attr("value", pattern);
    if (!op.canWrite())
      out.attr("readonly", "readonly");
    out.w("/> ");
    getMatchEnumTab(op).write();
    out.w(" <input ");
    out.attr("type", "checkbox");
    out.attr("name", op.scope("matchCase"));
    out.attr("id", op.scope("matchCase"));
    out.attr("onclick", "hx.setFormValue('" + op.scope("matchCaseBackup") + "', this.checked);");
    if (filter.getMatchCase())
    {
      // The quotes around the script arguments come from SmartCommand.getInnerQuote rather than
      // being written literally.
      String innerQuote = SmartCommand.getInnerQuote(op);
      op.addOnload("hx.setFormValue(" + innerQuote + op.scope("matchCaseBackup") + innerQuote + ", " +
        innerQuote + "true" + innerQuote + ");");
      out.attr("checked", "on");
    }
    if (!op.canWrite())
      out.attr("disabled", "disabled");
    out.w("/>");
    out.safe(" " + lex.getText("filter.matchCase") + ' ');
  }

  public BObject save(HxOp op) 
    throws Exception
  {
    BStringFilter filter = (BStringFilter) op.get();

    // enum tab for matchEnum
    BDynamicEnum dynEnum = (BDynamicEnum)getMatchEnumTab(op).save();
    // Reverses makeDynamicEnum: ordinals 0 and 2 set exact, 0 and 1 set include, so 3 clears both.
    int ordinal = dynEnum.getOrdinal();
    
    boolean exact = false;
    if (ordinal == 0 ||
        ordinal == 2)
      exact = true;
    filter.setExact(exact);
    
    boolean include = false;
    if (ordinal == 0 ||
        ordinal == 1)
      include = true;
    filter.setInclude(include);

    // checkbox for matchCase
    boolean matchCase = false;
    if (op.getFormValue("matchCaseBackup") != null &&
        op.getFormValue("matchCaseBackup").equals("true"))
      matchCase = true;
    filter.setMatchCase(matchCase);

    // pattern
    filter.setPattern(op.getFormValue("pattern"));
    
    return filter;
  }

  /**
   * The match-case label comes from the workbench lexicon, while matchRange is tied to the
   * smartTableHx lexicon through its facets.
   */
  private final static Lexicon lex = Lexicon.make("workbench");

  private static BFacets options = BFacets.make("lexicon", "smartTableHx");

  /**
   * These ordinals and tags fix the meaning of the numbers used in makeDynamicEnum and save, so
   * reordering them changes how stored filters are shown and saved.
   */
  public static BEnumRange matchRange =
  BEnumRange.make(null,
    new int[]
    {0,
     1,
     2, 
     3},
    new String[]
    {"mustEqual",
     "mustLike",
     "mustNotEqual",
     "mustNotLike"},
    4,
    options);

}
