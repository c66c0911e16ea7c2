package com.tridium.platform.ui.util;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.LexiconText;

/**
 * BIndentPane lays lines (widgets or texts) out one under the other, each indented by the
 * level that indent() and unindent() set when it was added: the platform's dialogs list what
 * an install does with it.
 */
public class BIndentPane
  extends BGridPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BIndentPane.class);

  public BIndentPane()
  {
    super(1);
    setColumnAlign(BHalign.left);
    setRowGap(1);
  }

  public void indent() { ++level; }

  /**
   * The level never goes below 0; an extra unindent is ignored.
   */
  public void unindent() { if (level > 0) --level; }

  /** Adds the widget as the next line, at the current level. */
  public BWidget add(BWidget w)
  {
    // Level 0 is added bare; otherwise a left border of level * 16, e.g. level 2 gives 32.
    add(null, level == 0 ? w : new BBorderPane(w, 0, 0, 0, level * INDENT));
    return w;
  }

  /** Adds a line of text. */
  public BWidget add(String text) { return add(new BLabel(text, BHalign.left)); }

  public BWidget add(LexiconText text) { return add(text.getText(null)); }

  /** Adds the lexicon text formatted with the arguments. */
  public BWidget add(LexiconText text, Object[] args) { return add(text.getText(null, args)); }

  private static final double INDENT = 16;
  private int level;
}
