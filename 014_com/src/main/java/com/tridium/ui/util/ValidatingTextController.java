/*
 * Filters edits in a text editor by building the text an edit would produce and passing it to
 * valid(); the event reaches the superclass only when that returns true. Key presses cover delete
 * and backspace, key typing covers single characters, and input-method changes cover composed
 * text. Caret and selection positions are used by column only, so the offsets match text indices
 * only for single-line text.
 */
package com.tridium.ui.util;

import javax.baja.ui.event.BInputMethodEvent;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.text.TextController;

/**
 * ValidatingTextController is a subclass of TextController
 * which allows you to filter out chars which are not allowed.
 */
public abstract class ValidatingTextController
  extends TextController
{

  public void keyPressed(BKeyEvent event)
  {
    int keyCode = event.getKeyCode();

    int start = getEditor().getCaretPosition().column;
    int end = start;
    if (!getEditor().getSelection().isEmpty())
    {
      start = getEditor().getSelection().getStart().column;
      end = getEditor().getSelection().getEnd().column;
    }

    String text = getEditor().getModel().getText();
    StringBuffer sb = new StringBuffer();
    // Example: text "abc", caret at 1, no selection; end becomes 2, giving "a" + "c" = "ac".
    if (keyCode == 127) // delete
    {
      if (start == end)
      {
        if (end == text.length())
        {
          return;
        }
        end++;
      }
      if (start > 0)
      {
        sb.append(text.substring(0, start));
      }
      if (end < text.length())
      {
        sb.append(text.substring(end));
      }
    }
    else if (keyCode == 8) // backspace
    {
      // Example: text "abc", caret at 1; start becomes 0, giving "bc".
      if (start == end)
      {
        if (start == 0)
        {
          return;
        }
        start--;
      }
      if (start > 0)
      {
        sb.append(text.substring(0, start));
      }
      if (end < text.length())
      {
        sb.append(text.substring(end));
      }
    }

    // An empty candidate skips validation, so removing the last character always passes; other
    // keys leave sb empty and go straight to the superclass.
    if (sb.length() > 0)
    {
      if (!valid(sb.toString()))
      {
        return;
      }
    }

    super.keyPressed(event);
  }

  public void keyTyped(BKeyEvent event)
  {
    // The typed character replaces any selection. Example: "abc" with selection 1..2 and 'x' typed
    // gives "axc".
    int start = getEditor().getCaretPosition().column;
    int len = 0;

    if (!getEditor().getSelection().isEmpty())
    {
      start = getEditor().getSelection().getStart().column;
      len = getEditor().getSelection().getEnd().column - start;
    }

    char c = event.getKeyChar();
    String text = getEditor().getModel().getText();
    StringBuffer sb = new StringBuffer();
    if (start > 0)
    {
      sb.append(text.substring(0, start));
    }
    sb.append(c);
    sb.append(text.substring(start + len));

    if (valid(sb.toString()))
    {
      super.keyTyped(event);
    }
  }

  public void imTextChanged(BInputMethodEvent event)
  {
    // The composition text is appended at the end of the model text, whatever the caret position.
    String compositionStr = getText(event.getText());
    String str = getModel().getText();

    str += compositionStr;

    if (!valid(str))
    {
      return;
    }

    super.imTextChanged(event);
  }

  protected abstract boolean valid(String s);

}
