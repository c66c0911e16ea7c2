/*
 * Builds an on-screen keyboard from a KeyboardLayout: one column of rows, each row a grid of
 * buttons. Button presses become BKeyEvents fired on the given text editor. Shift and alt are
 * toggle buttons that set flags shared by the whole keyboard, and regular keys read those flags
 * both for their labels and for the character they send. Toggling a modifier reapplies every
 * button's command so the labels can follow the new state. The no-argument constructor always
 * throws, so an editor must be supplied.
 */
package com.tridium.ui;

import com.tridium.ui.theme.Theme;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.gx.BInsets;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BFrame;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BToggleButton;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;

/**
 * Virtual on screen keyboard
 */
public class BKeyboard
    extends BGridPane
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Returns the Type for this object.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BKeyboard.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // Holds every key button in layout order; the shift and alt toggles walk this list to refresh
    // the buttons.
    buttons  = new ArrayList();
    shift    = false;
    alt      = false;
  }

  public BKeyboard()
  {
    initFields();
    // Construction without an editor is refused, since KeyCommand.doInvoke fires its events on
    // that editor.
    throw new IllegalStateException();
  }

  public BKeyboard(BTextEditor editor)
  {
    this(editor, null);
  }

  public BKeyboard(BTextEditor editor, KeyboardLayout layout)
  {
    initFields();

    try
    {
      this.editor = editor;
      setColumnCount(1);
      setColumnAlign(BHalign.center);
      // Negative row and column gaps make neighbouring buttons overlap by one unit.
      setRowGap(-1d);

      KeyboardLayout actualLayout = layout;
      if (layout == null)
        actualLayout = KeyboardLayout.make();
      for(int i=0; i<actualLayout.getRowCount(); ++i)
      {
        int length = actualLayout.getKeyCount(i);
        BGridPane row = new BGridPane(length);
        row.setColumnGap(-1d);
        // An empty row gets a blank label so it still takes up a row in the column.
        if (length == 0) row.add(null, new BLabel(""));
        for(int j=0; j<length; ++j)
        {
          KeyboardLayout.Key key = actualLayout.getKey(i, j);
          BAbstractButton btn;
          if (key.code == KeyEvent.VK_SHIFT)
            btn = new BToggleButton(new ShiftCommand(key));
          else if (key.code == KeyEvent.VK_ALT)
            btn = new BToggleButton(new AltCommand(key));
          else if (key.code >= KeyEvent.VK_LEFT && key.code <= KeyEvent.VK_DOWN)
          {
            // An empty but non-null label keeps KeyCommand.getLabel from showing a character and
            // makes doInvoke send KEY_PRESSED. The icon set below takes the place of text.
            key.label = "";
            btn = new BButton(new KeyCommand(key));
            switch(key.code)
            {
              case KeyEvent.VK_LEFT: btn.setImage(BImage.make("module://icons/x16/arrowLeft.png")); break;
              case KeyEvent.VK_UP: btn.setImage(BImage.make("module://icons/x16/arrowUp.png")); break;
              case KeyEvent.VK_RIGHT: btn.setImage(BImage.make("module://icons/x16/arrowRight.png")); break;
              case KeyEvent.VK_DOWN: btn.setImage(BImage.make("module://icons/x16/arrowDown.png")); break;
            }
          }
          else
            btn = new BButton(new KeyCommand(key));
          // Every key gets the same padding and a fixed-width bold font, so buttons with
          // single-character labels come out at similar widths.
          btn.setPadding(BInsets.make(12d, 17d, 12d, 17d));
          btn.setFont(Theme.button().getFixedWidthBoldFont());
          row.add(null, btn);
          buttons.add(btn);
        }
        add(null, row);
      }
    }
    catch(Exception e)
    {
      // Any failure while building the rows is rethrown as a BajaRuntimeException wrapping the
      // cause.
      throw new BajaRuntimeException(e);
    }
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    super.computePreferredSize();
    // Adds 15 to the width computed by the grid and leaves the height unchanged.
    setPreferredSize(getPreferredWidth()+15.0, getPreferredHeight());
  }

////////////////////////////////////////////////////////////////
// Keys
////////////////////////////////////////////////////////////////

  class ShiftCommand
          extends ToggleCommand
  {
    ShiftCommand(KeyboardLayout.Key key)
    {
      super(BKeyboard.this, key.label);
      this.key = key;
    }

    public CommandArtifact doInvoke()
    {
      // The shared flag is set before the loop, so each KeyCommand.getLabel sees the new state
      // when its button takes the command again.
      shift = isSelected();
      for(int i=0; i<buttons.size(); ++i)
      {
        BAbstractButton btn = (BAbstractButton)buttons.get(i);
        btn.setCommand(btn.getCommand(), true, false);
      }
      return null;
    }

    KeyboardLayout.Key key;
  }

  class AltCommand
          extends ToggleCommand
  {
    AltCommand(KeyboardLayout.Key key)
    {
      super(BKeyboard.this, key.label);
      this.key = key;
    }

    public CommandArtifact doInvoke()
    {
      // Works like the shift toggle; both flags can be on at the same time.
      alt = isSelected();
      for(int i=0; i<buttons.size(); ++i)
      {
        BAbstractButton btn = (BAbstractButton)buttons.get(i);
        btn.setCommand(btn.getCommand(), true, false);
      }
      return null;
    }

    KeyboardLayout.Key key;
  }

  class KeyCommand
          extends Command
  {
    KeyCommand(KeyboardLayout.Key key)
    {
      super(BKeyboard.this, "");
      this.key = key;
    }

    public String getLabel() // label follows the shift/alt state
    {
      // A fixed label wins. Otherwise the label is the character for the first active modifier,
      // checking shift before alt, or else the normal character.
      if (key.label != null) return key.label;
      if (shift) return key.shift + "";
      if (alt) return key.alt + "";
      return key.normal + "";
    }

    public CommandArtifact doInvoke()
    {
      BWidget src  = getOwner();
      int id       = KeyEvent.KEY_TYPED;
      char ch      = key.normal;
      int modifier = 0;
      // Example: a key with normal 'a' and shift 'A', with shift on, sends KEY_TYPED with
      // SHIFT_MASK and 'A'. If alt is also on, the character becomes the alt one but SHIFT_MASK
      // stays.
      if (shift)
      {
        ch       = key.shift;
        modifier = KeyEvent.SHIFT_MASK;
      }
      if (alt)
        ch       = key.alt;
      // Keys with a fixed label, such as the arrows, are sent as KEY_PRESSED. Space and enter stay
      // KEY_TYPED even when labelled.
      if (key.label != null && key.code != KeyEvent.VK_SPACE && key.code != KeyEvent.VK_ENTER)
        id = KeyEvent.KEY_PRESSED;
      // Backspace is always sent without modifiers, whatever the shift state.
      if (key.code == KeyEvent.VK_BACK_SPACE)
        modifier = 0;
      BKeyEvent event  = new BKeyEvent(id, src, modifier, key.code, ch);
      // Events go to the editor passed to the constructor, not to whichever widget has focus. The
      // event source is the command's owner.
      editor.fireKeyEvent(event);
      return null;
    }

    KeyboardLayout.Key key;
  }

////////////////////////////////////////////////////////////////
// Main
////////////////////////////////////////////////////////////////

  public static void main(String[] args)
  {
    // Stand-alone demo that puts a text field above a keyboard in a framed window.
    BTextField fd = new BTextField();

    BEdgePane pane = new BEdgePane();
    pane.setTop(fd);
    pane.setCenter(new BKeyboard(fd));

    BFrame frame = new BFrame();
    frame.setContent(pane);
    frame.setScreenBounds(100, 200, 600, 250);
    frame.open();
  }

  /**
   * An untyped list of BAbstractButton, cast back when the toggles iterate it.
   */
  ArrayList  buttons;
  boolean    shift;
  boolean    alt;
  BTextEditor editor;

}
