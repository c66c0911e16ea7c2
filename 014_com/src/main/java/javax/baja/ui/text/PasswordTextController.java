/*
 * Makes double and triple clicks in a password field select all of the text instead of a word or a
 * line, and clears any find-match highlight after each typed key.
 */
package javax.baja.ui.text;

import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.BMouseEvent;

/**
 * PasswordTextController controls editing of password text;
 * double and triple clicks select the whole text.
 *
 */
public class PasswordTextController
  extends TextController
{

////////////////////////////////////////////////////////////////
// Mouse
////////////////////////////////////////////////////////////////

  public void mousePressed(BMouseEvent e)
  {
    // Any click count divisible by 2 or 3 (2, 3, 4, 6 and so on) selects everything; counts such
    // as 1 or 5 fall through to normal handling.
    if (e.getClickCount() % 3 == 0 || e.getClickCount() % 2 == 0)
    {
      Position a = getModel().getStartPosition();
      Position b = getModel().getEndPosition();
      getSelection().select(a, b);
      // The caret goes to the end of the text, after the selection.
      getEditor().moveCaretPosition(b);
      return;
    }
    else
      super.mousePressed(e);
  }

////////////////////////////////////////////////////////////////
// Key
////////////////////////////////////////////////////////////////

  @Override
  public void keyTyped(BKeyEvent e)
  {
    super.keyTyped(e);
    clearMatchHighlight();
  }

}
