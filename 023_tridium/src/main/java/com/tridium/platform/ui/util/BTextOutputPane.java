package com.tridium.platform.ui.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.text.BTextEditor;

/**
 * BTextOutputPane shows text as it is appended (a log), read only, scrolled to its end if
 * asked.
 */
public class BTextOutputPane
  extends BTextEditorPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextOutputPane.class);

  public BTextOutputPane()
  {
    this(10, 60);
  }

  /** A pane of that many rows and columns. */
  public BTextOutputPane(int rows, int cols)
  {
    super(new BTextEditor("", false), rows, cols);
  }

  /** The pane showing the stack of the error. */
  public BTextOutputPane(Throwable e)
  {
    this();
    append(e);
  }

  public synchronized void append(String s)
  {
    text.append(s);
    getEditor().setText(text.toString());
    if (autoScroll) getEditor().moveCaretPosition(getEditor().getModel().getEndPosition());
  }

  public void append(Throwable e)
  {
    StringWriter w = new StringWriter();
    e.printStackTrace(new PrintWriter(w));
    append(w.toString());
  }

  public synchronized void clear()
  {
    text.setLength(0);
    getEditor().setText("");
  }

  public String getText() { return text.toString(); }

  public void setUseAutoScroll(boolean autoScroll) { this.autoScroll = autoScroll; }

  private final StringBuffer text = new StringBuffer();
  private boolean autoScroll;
}
