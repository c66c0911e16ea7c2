package javax.baja.ui;

import javax.baja.sys.Action;
import javax.baja.sys.Flags;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;
import javax.baja.ui.text.BTextEditor;

/**
 * A text field with a drop down list of values: the text can be
 * typed (if editable) or picked from the list.  Any change of the
 * text fires valueModified; Enter in the field or picking an item
 * fires actionPerformed.
 */
public class BTextDropDown
  extends BDropDown
{

  public static final Action textAction = newAction(Flags.HIDDEN, new BWidgetEvent(), null);
  public void textAction(BWidgetEvent e) { invoke(textAction, e, null); }

  public static final Action textChanged = newAction(Flags.HIDDEN, new BWidgetEvent(), null);
  public void textChanged(BWidgetEvent e) { invoke(textChanged, e, null); }

  public static final Action listPicked = newAction(Flags.HIDDEN, new BWidgetEvent(), null);
  public void listPicked(BWidgetEvent e) { invoke(listPicked, e, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTextDropDown.class);

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BTextDropDown()
  {
    this("", 20, true);
  }

  public BTextDropDown(boolean editable)
  {
    this("", 20, editable);
  }

  public BTextDropDown(int columns, boolean editable)
  {
    this("", columns, editable);
  }

  public BTextDropDown(String text, int columns, boolean editable)
  {
    // The editor and the list go to BDropDown; getEditor and getList cast them back, so they must
    // stay a BTextField and a BList.
    super(new BTextField(text, columns, editable), new BList());
    linkTo(getEditor(), BTextField.actionPerformed, textAction);
    linkTo(getEditor(), BTextEditor.textModified, textChanged);
    linkTo(getList(), BList.actionPerformed, listPicked);
    // Mouse events of the list reach listPicked too; doListPicked keeps only the release.
    linkTo(getList(), BWidget.mouseEvent, listPicked);
  }

  public BTextDropDown(java.util.List items, int columns, boolean editable)
  {
    // Every item must be a String, or toArray throws ArrayStoreException.
    this((String[])items.toArray(new String[items.size()]), columns, editable);
  }

  public BTextDropDown(String[] items, int columns, boolean editable)
  {
    this("", columns, editable);
    for(int i=0; i<items.length; ++i) getList().addItem(items[i]);
    // The first item becomes the starting text; an empty array leaves the text "".
    if (items.length > 0) setText(items[0]);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BTextField getEditor() { return (BTextField)getDisplayWidget(); }

  public BList getList() { return (BList)getDropDownWidget(); }

  public String getText() { return getEditor().getText(); }

  public void setText(String text)
  {
    // Null is stored as "", so getText never returns null after this call.
    getEditor().setText(text == null ? "" : text);
    repaint();
  }

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  public void doTextAction(BWidgetEvent e)
  {
    fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
  }

  public void doTextChanged(BWidgetEvent e)
  {
    fireValueModified(new BWidgetEvent(BWidgetEvent.MODIFIED, this));
  }

  /**
   * An item of the open list was picked: it becomes the text.
   */
  public void doListPicked(BWidgetEvent e)
  {
    // List events while the drop down is closed are not picks.
    if (!isDropDownOpen()) return;
    // The arrow keys only move the highlight; a click (on its release), a double click or Enter picks.
    if (e instanceof BMouseEvent && e.getId() != BMouseEvent.MOUSE_RELEASED) return;
    Object item = getList().getSelectedItem();
    // With no selected item the text is kept, but the list still closes and both events still
    // fire.
    if (item != null) setText(String.valueOf(item));
    closeDropDown();
    // The text is set before either event fires, and valueModified comes before actionPerformed.
    fireValueModified(new BWidgetEvent(BWidgetEvent.MODIFIED, this));
    fireActionPerformed(new BWidgetEvent(BWidgetEvent.ACTION_PERFORMED, this));
  }
}
