package javax.baja.ui.options;

import javax.baja.nre.util.IFilter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.list.BList;

/**
 * BMruTextDropDown is a text field whose drop down lists the entries
 * of a most recently used list. Choosing an entry puts it in the field;
 * getTextAndSave puts the field's text first in the list.
 */
public class BMruTextDropDown
  extends BDropDown
  implements BIMruWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMruTextDropDown.class);

  /**
   * The default name "mru" is the same one BMruButton uses by default, so the two share one
   * history.
   */
  public BMruTextDropDown() { this("mru", "", 20, true); }

  public BMruTextDropDown(String mruOptionsName) { this(mruOptionsName, "", 20, true); }

  public BMruTextDropDown(String mruOptionsName, int visibleColumns) { this(mruOptionsName, "", visibleColumns, true); }

  public BMruTextDropDown(String mruOptionsName, String text, int visibleColumns, boolean editable)
  {
    this.mruOptionsName = mruOptionsName;
    field = new Field(this, text, visibleColumns, editable);
    list = new HistoryList(this);
    setDisplayWidget(field);
    setDropDownWidget(list);
  }

  public String getMruOptionsName() { return mruOptionsName; }
  public void setMruOptionsName(String v) { mruOptionsName = v; }
  public BMruOptions getMruOptions() { return BMruOptions.make(mruOptionsName); }
  public IFilter getFilter() { return filter; }
  public void setFilter(IFilter v) { filter = v; }

  public BTextField getTextField() { return field; }

  public BTextField getEditor() { return field; }

  public String getText() { return field.getText(); }

  public void setText(String text) { field.setText(text); }

  /**
   * Put the newest entry of the MRU list in the field, if there is one.
   */
  public void setTextFromMruOptions()
  {
    String last = getMruOptions().getLast();
    // With an empty history the field keeps its current text.
    if (last != null) setText(last);
  }

  /**
   * Get the text and save it first in the MRU list.
   */
  public String getTextAndSave()
  {
    String text = getText();
    // The text is saved as typed; BMruOptions.save ignores null and empty text.
    getMruOptions().save(text);
    return text;
  }

  /**
   * Fill the drop down with the entries that pass the filter.
   */
  public void doOpenDropDown()
  {
    // The list is rebuilt on every open, so it follows the saved history and the current filter.
    list.removeAllItems();
    String[] h = getMruOptions().getHistory();
    for (int i=0; i<h.length; ++i)
      if (filter == null || filter.accept(h[i])) list.addItem(h[i]);
    // The base class is called only after the list is filled, so the drop down opens with its
    // items.
    super.doOpenDropDown();
  }

  // a widget class must declare its own type (the module names it), so these are static
  static class Field
    extends BTextField
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(Field.class);
    Field(BMruTextDropDown owner, String text, int cols, boolean editable) { super(text, cols, editable); this.owner = owner; }

    public void fireTextModified(BWidgetEvent event)
    {
      super.fireTextModified(event);
      // Every text change in the field is reported as a change of the drop down's value.
      if (owner != null) owner.fireValueModified(event);  // null: while the field is made
    }
    final BMruTextDropDown owner;
  }

  static class HistoryList
    extends BList
  {
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(HistoryList.class);
    HistoryList(BMruTextDropDown owner) { this.owner = owner; }

    public void mouseReleased(BMouseEvent e)
    {
      super.mouseReleased(e);
      // super.mouseReleased runs first, so the press has already updated the selection; a release
      // with nothing selected leaves the drop down open.
      Object item = getSelectedItem();
      if (item != null)
      {
        owner.setText(item.toString());
        // The chosen entry replaces the field's text, and the drop down closes.
        owner.closeDropDown();
      }
    }
    final BMruTextDropDown owner;
  }

  private String mruOptionsName;
  private IFilter filter;
  private Field field;
  private BList list;
}
