package com.tridium.workbench.fieldeditors;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BImage;
import javax.baja.nre.util.Array;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BScrollBarPolicy;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * <p>This is an abstract class that is used to load and modify a complex that contains
 * multiple rows.
 * 
 * <p>You implement the makeRowValues() and makeSaveValue() methods to translate the necessary
 * information between row objects and your object, which implements the multi-rows.
 * 
 * <p>Adding and removing rows is handled by this class.
 */
public abstract class BMultiRowFE
  extends BWbFieldEditor {

  public Type getType() { return TYPE; }

  public static final Action addRow = newAction(0, new BWidgetEvent(), null);
  public  void addRow(BWidgetEvent event) { invoke(addRow, event, null); }

  public static final Action removeRow = newAction(0, new BWidgetEvent(), null);
  public  void removeRow(BWidgetEvent event) { invoke(removeRow, event, null); }

  public static final Type TYPE = Sys.loadType(BMultiRowFE.class);

  /**
   * Default Constructor.
   */
  public BMultiRowFE() {
    gridPane.setColumnCount(2);
    BGridPane g1 = new BGridPane(2);
    g1.setColumnAlign(BHalign.left);
    g1.setRowAlign(BValign.top);
    addCompButton.setButtonStyle(BButtonStyle.toolBar);
    linkTo(addCompButton, BButton.actionPerformed, addRow);
    g1.add(null, new BBorderPane(addCompButton, 0, 5, 0, 0));
    g1.add(null, gridPane);

    BConstrainedPane cPane = new BConstrainedPane();
    // Heights over 300 scroll vertically, and horizontal scrolling is never shown.
    cPane.setMaxHeight(300);
    // The right inset leaves room for the vertical scroll bar, so it does not cover the content.
    BScrollPane scrollPane = new BScrollPane(new BBorderPane(g1, 3, Theme.scrollBar().getFixedWidth() + 3, 3, 3));
    scrollPane.setHpolicy(BScrollBarPolicy.never);
    scrollPane.setViewportBackground(Theme.widget().getControlBackground());
    scrollPane.setBorderPolicy(BScrollBarPolicy.asNeeded);
    cPane.setContent(scrollPane);
    setContent(cPane);
  }

  /**
   * You need to implement this method to translate a java front-end object to
   * an array of 'row-objects' that should be utilized as field-editors in the
   * new layout.
   */
  protected abstract Object[] makeRowValues(BObject obj, Context cx) throws Exception;

  /**
   * You need to implement this method to merge together the array of widgets
   *
   * The array of widgets passed into this function are any row editors added to the layout (If a row
   * was added, there would be one more than the number that already was in the complex).
   */
  protected abstract BObject makeSaveValue(BWidget[] rowEditors, BObject obj, Context cx) throws CannotSaveException, Exception;

  /**
   * You need to implement this method to add widgets to the layout. You need to return the
   * row widget that has been added to the layout.
   * @param rowObject this is an optional parameter to this routine.
   */
  protected abstract BWidget addRowWidget(BWidget root, Object rowObject, Context cx);

  private void addRowWidget(Object rowObject) {
    Context cx = getCurrentContext();
    BWidget rowWidget = addRowWidget(gridPane, rowObject, cx);

    BButton removeCompButton = new BButton(removeImg);
    removeCompButton.setButtonStyle(BButtonStyle.toolBar);
    linkTo(removeCompButton, BButton.actionPerformed, removeRow);
    // The row widget is stored as this slot's facets pickle so that doSaveValue and doRemoveRow
    // can find the row from its remove button.
    gridPane.add("remove?", new BBorderPane(removeCompButton, 0, 0, 0, 5),
            0, BFacets.makePickle(BFacets.DEFAULT, rowWidget), null);
    // A row added while read-only gets its remove button disabled at once, because doSetReadonly
    // only updates the add button.
    removeCompButton.setEnabled(!isReadonly());
  }

  /**
   * Recursively searches the widget tree below root for a widget with the given name.
   */
  protected static final BWidget findWidget(BWidget root, String name) {
    if (root == null) return null;
    String n = root.getName();
    // An unnamed widget ends the search for its whole subtree, and its children are not visited.
    if (n == null) return null;
    if (n.equals(name)) return root;
    BWidget[] c = root.getChildWidgets();
    for (int i = 0; i < c.length; i++) {
      BWidget rv = findWidget(c[i], name);
      if (rv != null) return rv;
    }
    return null;
  }

  /**
   * Updates enabled for readonly state.
   */
  protected void doSetReadonly(boolean readonly) {
    addCompButton.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject obj, Context cx) throws Exception {
    gridPane.removeAll();
    Object[] rows = makeRowValues(obj, cx);
    // Even an empty value shows one blank row, so the user always has a row to edit.
    if (rows.length == 0)
      addRowWidget(null);
    else
    for (int i = 0; i < rows.length; i++)
      addRowWidget(rows[i]);
    relayout();
  }

  protected BObject doSaveValue(BObject oldValue, Context cx) throws CannotSaveException, Exception {
    Property[] ppp = gridPane.getDynamicPropertiesArray();

    Array<BWidget> ar = new Array<BWidget>(widgetClass == null ? (widgetClass = classForName("javax.baja.ui.BWidget")) : widgetClass);
    for (int i = 0; i < ppp.length; i++)
    {
      // Only the remove buttons' slots are named from "remove?", and each one's facets pickle
      // holds its row widget, so this collects the rows in layout order.
      if (ppp[i].getName().indexOf("remove") > -1)
      {
        ar.add((BWidget)gridPane.getSlotFacets(ppp[i]).getPickle());
      }
    }
    return makeSaveValue(ar.trim(), oldValue, cx);
  }

  public void started() throws Exception
  {
    Object val = getCurrentValue();
    // The value is reloaded once the editor starts, so the rows are built while the widget is in
    // the tree.
    if (val != null) doLoadValue(getCurrentValue(), getCurrentContext());
  }

  private static final BImage addImg = BImage.make(BIcon.std("add.png"));
  private static final BImage removeImg = BImage.make(BIcon.std("close.png"));
  /**
   * Adds an empty row to the end of the list and resizes the enclosing
   * dialog, if any.
   */
  public void doAddRow(BWidgetEvent event)
  {
    addRowWidget(null);
    relayout();
    setModified();

    // The editor may have no dialog ancestor, and in that case only its own layout is updated.
    BDialog dlg = findDialog(this);
    if (dlg != null)
    {
      dlg.relayout();

      // The dialog is grown to its preferred size so that the added row stays visible.
      dlg.setScreenSizeToPreferredSize();                
    } 
  }

  /**
   * Walks up the parent chain and returns the nearest BDialog, or null at the root.
   */
  private BDialog findDialog(BComplex w) {
   if (w == null) return null;
   if (w instanceof BDialog) return (BDialog)w;
   return findDialog(w.getParent());
  }

  /**
   * Removes the row whose remove button fired the event.  If no rows
   * remain, an empty row is added.
   */
  public void doRemoveRow(BWidgetEvent event, Context cx)
  {
    // Delete row from edit form    
    BWidget b = (BWidget)event.getWidget().getParent();
    // The event widget is the button, and its parent is the border pane in gridPane. That pane's
    // slot facets give back the row widget, so both can be removed.
    BWidget pickle = (BWidget)b.getSlotFacets(b.getPropertyInParent()).getPickle();
    gridPane.remove(event.getWidget().getParent());
    gridPane.remove(pickle);

    // make sure there remains a row
    if (gridPane.getChildren(widgetClass == null ? (widgetClass = classForName("javax.baja.ui.BWidget")) : widgetClass).length == 0)
      addRowWidget(null);
    relayout();
    setModified();
  }
                      
  private BButton       addCompButton  = new BButton(addImg);
  private BGridPane     gridPane       = new BGridPane();

  static Class classForName(String name) { try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); } }

  static Class widgetClass;
}
