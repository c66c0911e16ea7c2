package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * A key press, release or typed character delivered to a widget.
 * The ids and key codes are those of java.awt.event.KeyEvent.
 */
public class BKeyEvent
  extends BInputEvent
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeyEvent.class);

  public static final int KEY_TYPED    = 400;
  public static final int KEY_PRESSED  = 401;
  public static final int KEY_RELEASED = 402;

  /** The key code of the Enter key (as the AWT key codes). */
  public static final int VK_ENTER = 10;

  /**
   * 0xFFFF, as in java.awt.event.KeyEvent: no character for this key.
   */
  public static final char CHAR_UNDEFINED = 0xFFFF;

  public BKeyEvent(int id, BWidget widget, int modifiers, int keyCode, char keyChar)
  {
    super(id, widget, modifiers);
    this.keyCode = keyCode;
    this.keyChar = keyChar;
  }

  public BKeyEvent(int id, BWidget widget, long when, int modifiers, int keyCode, char keyChar)
  {
    super(id, widget, when, modifiers);
    this.keyCode = keyCode;
    this.keyChar = keyChar;
  }

  public BKeyEvent() {}

  public int getKeyCode() { return keyCode; }

  public char getKeyChar() { return keyChar; }

  /**
   * Key code in the low 16 bits and the modifiers above: one
   * number for a key stroke, as accelerators compare them.
   */
  public int getModifiersAndKeyCode()
  {
    // For example, modifiers 2 and Enter (10) give (2 << 16) | 10 = 131082. A key code above
    // 0xFFFF would spill into the modifier bits.
    return (getModifiers() << 16) | keyCode;
  }

  public boolean isPressed() { return getId() == KEY_PRESSED; }

  public boolean isReleased() { return getId() == KEY_RELEASED; }

  public boolean isTyped() { return getId() == KEY_TYPED; }

  public String toString(javax.baja.sys.Context cx)
  {
    String s;
    switch(getId())
    {
      case KEY_PRESSED:  s = "KEY_PRESSED"; break;
      case KEY_RELEASED: s = "KEY_RELEASED"; break;
      case KEY_TYPED:    s = "KEY_TYPED"; break;
      default:           s = "KEY_" + getId();
    }
    // The char is printed as a number, so control characters stay readable.
    return s + " code=" + keyCode + " char=" + (int)keyChar + " " + modifiersToString();
  }

  private int keyCode;
  private char keyChar;
}
