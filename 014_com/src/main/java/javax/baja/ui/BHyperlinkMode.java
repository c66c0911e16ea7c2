package javax.baja.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Where a hyperlink opens: in place of the current view, in a new
 * tab, or in a new shell.
 */
public final class BHyperlinkMode extends BFrozenEnum
{
  /**
   * Ordinals of the three modes; make(int) and make(String) look them up in the range.
   */
  public static final int REPLACE = 0;
  public static final int NEW_TAB = 1;
  public static final int NEW_SHELL = 2;

  public static final BHyperlinkMode replace = new BHyperlinkMode(REPLACE);
  public static final BHyperlinkMode newTab = new BHyperlinkMode(NEW_TAB);
  public static final BHyperlinkMode newShell = new BHyperlinkMode(NEW_SHELL);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHyperlinkMode.class);

  public static BHyperlinkMode make(int ordinal) { return (BHyperlinkMode)replace.getRange().get(ordinal, false); }

  public static BHyperlinkMode make(String tag) { return (BHyperlinkMode)replace.getRange().get(tag); }

  private BHyperlinkMode(int ordinal) { super(ordinal); }

  /**
   * Replacing the current view is the default.
   */
  public static final BHyperlinkMode DEFAULT = replace;
}
