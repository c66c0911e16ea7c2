/*
 * Adds on/off state to SmartCommand: isSelected reads the state, handle(boolean, op) applies a
 * click and returns the new state, and the icon comes from the lexicon keys .icon.selected or
 * .icon.unselected.
 */
package com.tridium.smartTableHx;

import javax.baja.gx.BImage;
import javax.baja.hx.BHxView;
import javax.baja.hx.HxOp;

public abstract class ToggleCommand
  extends SmartCommand
{

	public ToggleCommand(BHxView view)
	{
  	super(view);
 	}

  public abstract boolean isSelected(HxOp op);
  public abstract boolean handle(boolean selected, HxOp op) throws Exception;

  /**
   * Loads smartTable.js, which defines the smartTable functions that the inherited helpers can
   * emit.
   */
  public void addOnload(HxOp op) {
    op.addJavaScript("module://smartTableHx/rc/smartTable.js");
  }

  /**
   * Passes the current state to the subclass, then refreshes the icon and calls update(boolean,
   * op) with the state it returned.
   */
  public final void handle(HxOp op) throws Exception {
    op.getHtmlWriter();
    boolean onOff = handle(isSelected(op), op);
    updateImage(getIcon(onOff, op), op);
    update(onOff, op);
  }

  /**
   * Final, so every refresh reads isSelected and then goes through update(boolean, op).
   */
  public final void update(HxOp op) throws Exception {
    boolean onOff = isSelected(op);
    updateImage(getIcon(onOff, op), op);
    update(onOff, op);
  }

  public void update(boolean toggle, HxOp op) throws Exception {
  }

  public void updateImage(boolean onOff, HxOp op) throws Exception {
    updateImage(getIcon(onOff, op), op);
  }

  public BImage getIcon(HxOp op) {
    return getIcon(isSelected(op), op);
  }

  public BImage getIcon(boolean onOff, HxOp op) {
    if (onOff)
      return BImage.make(lex.getText(getLexName(op) + ".icon.selected"));
    else
      return BImage.make(lex.getText(getLexName(op) + ".icon.unselected"));
  }
}
