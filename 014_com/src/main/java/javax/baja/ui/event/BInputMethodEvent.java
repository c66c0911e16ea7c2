package javax.baja.ui.event;

import java.awt.font.TextHitInfo;
import java.text.AttributedCharacterIterator;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Committed and composed text from an input method.
 */
public class BInputMethodEvent
  extends BInputEvent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputMethodEvent.class);

  /**
   * The same ids as java.awt.event.InputMethodEvent, 1100 and 1101.
   */
  public static final int INPUT_METHOD_TEXT_CHANGED = 1100;
  public static final int CARET_POSITION_CHANGED    = 1101;

  public BInputMethodEvent(int id, BWidget widget, AttributedCharacterIterator text,
                           TextHitInfo caret, TextHitInfo visiblePosition, int committedCharacterCount)
  {
    // Input method events carry no modifiers, so zero is passed.
    super(id, widget, 0);
    this.text = text;
    this.caret = caret;
    this.visiblePosition = visiblePosition;
    this.committedCharacterCount = committedCharacterCount;
  }

  /**
   * Leaves every field null or zero.
   */
  public BInputMethodEvent() {}

  public AttributedCharacterIterator getText() { return text; }

  public TextHitInfo getCaret() { return caret; }

  public TextHitInfo getVisiblePosition() { return visiblePosition; }

  public int getCommittedCharacterCount() { return committedCharacterCount; }

  private AttributedCharacterIterator text;
  private TextHitInfo caret;
  private TextHitInfo visiblePosition;
  private int committedCharacterCount;
}
