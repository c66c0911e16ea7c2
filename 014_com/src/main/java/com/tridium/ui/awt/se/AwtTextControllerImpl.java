/*
 * Supplies the AWT-specific pieces a TextController asks for: the input method highlight attribute
 * set, and location queries that answer null.
 */
package com.tridium.ui.awt.se;

import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;

import javax.baja.ui.text.TextController;

public class AwtTextControllerImpl
  implements TextController.ITextControllerImpl
{
  /**
   * Lists only the input method highlight attribute; getIMAtrributes returns this same array
   * instance to every caller.
   */
  private static final AttributedCharacterIterator.Attribute[] IM_ATTRIBUTES = { TextAttribute.INPUT_METHOD_HIGHLIGHT };
  private TextController textController;

  public AwtTextControllerImpl(TextController controller)
  {
    this.textController = controller;
  }
    
  public Object getLocationOffset(int x, int y)
  {
    // Not supported; always null
    return null;
  }

  public AttributedCharacterIterator.Attribute[] getIMAtrributes()
  {
    return IM_ATTRIBUTES;
  }

  public Object getTextLocation(Object offset)
  {
    // Not supported; always null
    return null;
  }
  
}
