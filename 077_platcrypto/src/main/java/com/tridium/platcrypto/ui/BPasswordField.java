/*
 * A text field that hides what is typed. Each constructor installs a password renderer and a
 * password text controller, and turns off copying. `getPassword` wraps the current text as a
 * `BPassword` each time it is called.
 */
package com.tridium.platcrypto.ui;

import javax.baja.security.BPassword;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.PasswordRenderer;
import javax.baja.ui.text.PasswordTextController;

/**
 * A text field that displays and allows
 * editing of a password.
 *
 */
public class BPasswordField extends BTextField
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

   /**
    * Constructor with initial value.
    */
   public BPasswordField(String text, int columns, boolean editable)
   {
      super(text, columns, editable);
      initPasswordField();
   }

   /**
    * Constructor with initial value.
    */
   public BPasswordField(String text, int columns)
   {
      super(text, columns);
      initPasswordField();
   }

   /**
    * Constructor with initial value.
    */
   public BPasswordField(String text)
   {
      super(text);
      initPasswordField();
   }

   /**
    * Default Constructor.
    */
   public BPasswordField()
   {
      // The superclass's default constructor runs implicitly before the password setup.
      initPasswordField();
   }

   private void initPasswordField()
   {
      setRenderer(new PasswordRenderer());
      setController(new PasswordTextController());
      // Copying is disabled so the typed password cannot be taken out through the clipboard.
      setAllowCopying(false);
   }

   public static final Type TYPE = Sys.loadType(BPasswordField.class);

   public Type getType() { return TYPE; }

   public BPassword getPassword()
   {
      return BPassword.make(getText());
   }
}
