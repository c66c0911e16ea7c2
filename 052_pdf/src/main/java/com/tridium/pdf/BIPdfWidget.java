package com.tridium.pdf;

import javax.baja.agent.BIAgent;
import javax.baja.pdf.PdfOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * BIPdfWidget is a widget that stands for another widget in a PDF
 * document. Registered as an agent on a widget type, it is made by
 * PdfUtil.getWidget and set up from the live widget with fromWidget.
 */
public interface BIPdfWidget
  extends BIAgent
{
  /**
   * Set this PDF form up from the widget it stands for.
   */
  public void fromWidget(BWidget widget, PdfOp op);

  /**
   * Split off the leading part of this widget that fits into the given
   * height, leaving the rest in this widget, or return null if no part
   * can be split off.
   */
  public BWidget getToFit(double height);

  /**
   * The type PdfUtil.getWidget asks for when it makes a PDF form for a widget.
   */
  public static final Type TYPE = Sys.loadType(BIPdfWidget.class);
}
