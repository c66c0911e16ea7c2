package com.tridium.workbench.shell;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.PasswordRenderer;
import javax.baja.ui.text.PasswordTextController;

/**
 * <code>BPasswordField</code> is a widget for editing
 * a BPassword.  It supports all the capabilities
 * of <code>BTextField</code> except with a custom
 * renderer which paints as an escaped password
 * See <code>PasswordRenderer</code> for more INFO.
 *
 */
public class BPasswordField extends BTextField
{

  public static final Type TYPE = Sys.loadType(BPasswordField.class);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public BPasswordField(String text, int minChars, boolean greedy)
  {
    super(text, minChars, greedy);
    // Every constructor ends here, so no construction path can leave the field rendering plain
    // text.
    initPasswordField();
  }
  public BPasswordField(String text, int minChars)
  {
    super(text, minChars);
    initPasswordField();
  }
  public BPasswordField(String text)
  {
    super(text);
    initPasswordField();
  }
  public BPasswordField()
  {
    initPasswordField();
  }

  @Override
  public Type getType()
      { return TYPE; }

////////////////////////////////////////////////////////////////
// Password Editor
////////////////////////////////////////////////////////////////

    public BPassword getPassword()
    {
        // Wraps the current text in a new BPassword on each call.
        return BPassword.make(getText());
    }

////////////////////////////////////////////////////////////////
// Init Methods
////////////////////////////////////////////////////////////////

  private void initPasswordField()
  {
      setRenderer(new PasswordRenderer());
      setController(new PasswordTextController());
      // Blocks copying the field's contents out through the clipboard.
      setAllowCopying(false);
  }

}
