package com.tridium.workbench.console;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;

/**
 * This class is used as the overall container in the console.
 */
public class BConsolePane
  extends BEdgePane
{
  public static final Type TYPE = Sys.loadType(BConsolePane.class);
  public Type getType() { return TYPE; }

  public BConsolePane()
  {
    throw new IllegalStateException();
  }

  public BConsolePane(BConsoleBuffer buffer,
                      BLabel promptLabel,
                      BConsoleEntry prompt)
  {
    // add the lower-left label
    BEdgePane inner = new BEdgePane();
    // Padding of 3 on the right separates the prompt label from the entry.
    inner.setLeft(new BBorderPane(promptLabel, 0, 0, 0, 3));

    // add the entry to the bottom
    inner.setCenter(prompt);

    // add the outer widgets
    setCenter(buffer);
    setBottom(inner);
  }

  public void paint(Graphics g)
  {
    // erase background
    g.setBrush(Theme.widget().getWindowBackground(this));
    // Fills the whole pane before the children paint, leaving no unpainted gaps.
    g.fillRect(0, 0, getWidth(), getHeight());

    super.paint(g);

    // The border is painted after the children so that it stays on top of them.
    Theme.scrollPane().paintBorder(g, this);
  }

  public String getStyleSelector() { return "console"; }
}
