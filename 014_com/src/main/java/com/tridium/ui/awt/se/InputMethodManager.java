/*
 * Bridges AWT input method events and requests to the focused text editor. process records input
 * activity, reads the shell manager's current focus, stores it and, when it is a BTextEditor,
 * forwards the event as a BInputMethodEvent. The InputMethodRequests methods then answer through
 * that stored widget's controller and fall back to empty text, zero or null otherwise. Their
 * answers therefore follow the focus seen at the last processed event, not the live focus.
 */
package com.tridium.ui.awt.se;

import com.tridium.ui.BNiagaraWidgetApplication;
import com.tridium.ui.awt.AwtShellManager;

import java.awt.Rectangle;
import java.awt.event.InputMethodEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.baja.log.Log;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputMethodEvent;
import javax.baja.ui.text.BTextEditor;

/**
 * InputMethodManager for AWT platform.
 *
 */
public class InputMethodManager 
  implements InputMethodRequests
{
  /**
   * One shared empty iterator, returned in place of text when no text editor holds the focus.
   */
  private static final AttributedCharacterIterator EMPTY_TEXT = new AttributedString("").getIterator();
  
  final static Log log = Log.getLog("ui.inputmethod");

  /**
   * Creates instance of InputMethodManager
   */
  InputMethodManager(AwtShellManager shellMgr)
  {
    shellManager = shellMgr;
  }

  final void process(InputMethodEvent event)
  {
    BNiagaraWidgetApplication.inputActivity();
    // Focus is read anew on every event, so a focus change takes effect at the next event; a null
    // focus or a widget that is not a text editor drops the event after the activity notice.
    focus = shellManager.getCurrentFocus();
    // The id, text, caret, visible position and committed character count are copied one by one
    // into the event.
    if (focus != null && focus instanceof BTextEditor)
    {
      ((BTextEditor)focus).fireInputMethodEvent
            (new BInputMethodEvent(event.getID(), focus, event.getText(),
                      event.getCaret(), event.getVisiblePosition(),
            event.getCommittedCharacterCount()));
    }
  }

////////////////////////////////////////////////////////////////
// InputMethodRequests
////////////////////////////////////////////////////////////////

  public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes)
  {
    if (focus != null && focus instanceof BTextEditor)
      return ((BTextEditor)focus).getController().cancelLatestCommittedText(attributes);
    return EMPTY_TEXT;
  }

  public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
                                                      AttributedCharacterIterator.Attribute[] attributes)
  {
    if (focus != null && focus instanceof BTextEditor)
      return ((BTextEditor)focus).getController().getCommittedText(beginIndex, endIndex, attributes);
    return EMPTY_TEXT;
  }

  public int getCommittedTextLength()
  {
    if (focus != null && focus instanceof BTextEditor)
      return ((BTextEditor)focus).getController().getCommittedTextLength();
    return 0;
  }

  public int getInsertPositionOffset()
  {
    if (focus != null && focus instanceof BTextEditor)
      return ((BTextEditor)focus).getController().getInsertPositionOffset();
    return 0;
  }

  /**
   * The controller's answer is cast, so it must be a TextHitInfo or null.
   */
  public TextHitInfo getLocationOffset(int x, int y)
  {
    if (focus != null && focus instanceof BTextEditor)
      return (TextHitInfo)((BTextEditor)focus).getController().getLocationOffset(x, y);
    return null;
  }

  public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes)
  {
    if (focus != null && focus instanceof BTextEditor)
      return ((BTextEditor)focus).getController().getSelectedText(attributes);
    return null;
   }

  /**
   * The controller's answer is cast, so it must be a Rectangle or null.
   */
  public Rectangle getTextLocation(TextHitInfo offset)
  {
    if (focus != null && focus instanceof BTextEditor)
      return (Rectangle)((BTextEditor)focus).getController().getTextLocation(offset);
    return null;
  }

  /**
   * Builds a single trace line. For example, who "process", id CARET_POSITION_CHANGED, char 'a',
   * hit index 3 on the leading edge and count 0 give the manager's string followed by "process
   * CaretChanged[Char=a TextHitInfo=[3,TRUE] CommittedCount=0]".
   */
  void trace(String who, int id, TextHitInfo tthi, AttributedCharacterIterator text,
		  int committedCount, char keyChar)
  {
    
    StringBuffer sb = new StringBuffer(this.toString());
    sb.append(' ');
    sb.append(who);
    sb.append(' ');
    switch (id)
    {
      case InputMethodEvent.CARET_POSITION_CHANGED:
        sb.append("CaretChanged"); break;
      case InputMethodEvent.INPUT_METHOD_TEXT_CHANGED:
        sb.append("IMTextChanged"); break;
      // Any id other than the two known ones gets the generic label.
      default: sb.append("InputMethodEvent"); break;
    }
    sb.append("[Char=").append(keyChar);
    if (tthi != null)
    {
      sb.append(" TextHitInfo=[").append(tthi.getCharIndex()).append(",");
      if (tthi.isLeadingEdge())
        sb.append("TRUE]");
      else
        sb.append("FALSE]");
    }
    if (text != null)
    {
      // Attributes are written only when a text is given and it reports attributes.
      if (text.getAttributes() != null)
        sb.append(" Attributes=").append(text.getAttributes());
    }
    sb.append(" CommittedCount=").append(committedCount);  
    sb.append("]");
    log.trace(sb.toString());
  }

  private AwtShellManager   shellManager;
  /**
   * The widget focused at the last processed event; null until process first runs.
   */
  private BWidget           focus;
}
