/*
 * A widget that pairs a check box with an editor so that the editor's value counts only while the
 * box is ticked. The constructor adds both as children and sets up two links. One link runs from
 * the check box's selected property to updateState. The other runs from the editor's
 * pluginModified topic to filterModified. doUpdateState copies the check box into the active
 * property, makes the editor read-only when inactive, and fires both topics; pluginChanged pushes
 * changes of active and text back onto the check box. The editor sits just after the check box
 * unless setEditorLocation fixes its x, which lets a parent line several editors up.
 */
package com.tridium.workbench.filter;

import javax.baja.sys.Action;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.BWbPlugin;
import javax.baja.workbench.CannotSaveException;

/**
 * BWbFilter wraps an editor together with a BCheckBox that
 * determines whether the filter is active or not.
 */
public class BWbFilter
  extends BWidget
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "active"
////////////////////////////////////////////////////////////////
  
  public static final Property active = newProperty(0, false,null);
  
  public boolean getActive() { return getBoolean(active); }
  
  public void setActive(boolean v) { setBoolean(active,v,null); }
  

////////////////////////////////////////////////////////////////
// Property "text"
////////////////////////////////////////////////////////////////
  
  public static final Property text = newProperty(0, "",null);
  
  public String getText() { return getString(text); }
  
  public void setText(String v) { setString(text,v,null); }
  

////////////////////////////////////////////////////////////////
// Action "toggleActive"
////////////////////////////////////////////////////////////////
  
  public static final Action toggleActive = newAction(0,null);
  
  public void toggleActive() { invoke(toggleActive,null,null); }
  

////////////////////////////////////////////////////////////////
// Action "updateState"
////////////////////////////////////////////////////////////////
  
  public static final Action updateState = newAction(0,null);
  
  public void updateState() { invoke(updateState,null,null); }
  

////////////////////////////////////////////////////////////////
// Topic "filterModified"
////////////////////////////////////////////////////////////////
  
  public static final Topic filterModified = newTopic(0,null);
  
  public void fireFilterModified(BWidgetEvent event) { fire(filterModified, event, null); }
  

////////////////////////////////////////////////////////////////
// Topic "activeModified"
////////////////////////////////////////////////////////////////
  
  public static final Topic activeModified = newTopic(0,null);
  
  public void fireActiveModified(BWidgetEvent event) { fire(activeModified, event, null); }
  

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbFilter.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  private BCheckBox activeCheck;
  private BLabel label;
  private BWbEditor editor;
  private BObject def;
  /**
   * Kept apart from def so that a default of null still counts as set: after setDefault(null),
   * saveValue returns null instead of throwing.
   */
  private boolean defSet = false;
  /**
   * -1 means no fixed location, so the editor goes 6 past the check box's preferred width; any
   * other value is used directly as the editor's x.
   */
  private double editorLoc = -1;

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public BWbFilter() { throw new IllegalStateException(); }

  public BWbFilter(BWbEditor editor) 
  { 
    // The null text becomes an empty check box label in the two-argument constructor.
    this(null, editor);
  }

  public BWbFilter(String text, BWbEditor editor) 
  {
    if (text == null) text = "";
    activeCheck = new BCheckBox(text);
    setText(text);
    this.editor = editor;
    // Matches active's default of false; the editor becomes editable only when doUpdateState sees
    // the box selected.
    this.editor.setReadonly(true);
    add("check", activeCheck);
    add("editor", editor);

    // set up links so that widgets update each other
    add("activeLink", new BLink(activeCheck, BCheckBox.selected, updateState));
    // Any edit in the editor is fired again as this widget's filterModified.
    add("editorModified", new BLink(editor, BWbPlugin.pluginModified, filterModified));
  }

////////////////////////////////////////////////////////////////
// BWidget Virtuals
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    activeCheck.computePreferredSize();
    editor.computePreferredSize();
    double w = 0;
    double h = 0;
    
    if (editorLoc == -1)
    {
      // With a check box 80 wide and an editor 120 wide, the preferred width is 80 + 6 + 120 =
      // 206.
      w = activeCheck.getPreferredWidth() + editor.getPreferredWidth() + 6;
    }
    else
    {
      // A fixed location of 90 with a 120-wide editor gives 210; the check box width no longer
      // enters the sum.
      w = editorLoc + editor.getPreferredWidth();
    }

    setPreferredSize(w, Math.max(activeCheck.getPreferredHeight(), editor.getPreferredHeight()));
  }

  
  /**
   * Gives the x the editor would take with no fixed location: the check box's freshly computed
   * width plus the 6 gap.
   */
  public double getPreferredEditorPosition()
  {
    activeCheck.computePreferredSize();
    return activeCheck.getPreferredWidth() + 6;
  }
  
  /**
   * Sets the relative location of the editor
   */
  public void setEditorLocation(double location)
  {
    editorLoc = location;
  }
  
  public void doLayout(BWidget[] kids)
  {
    double pw = getWidth();
    double ph = getHeight();

    activeCheck.computePreferredSize();
    // The check box sits at x 0 and is centred vertically, so a 20-high box in a 30-high widget
    // gets y 5.
    activeCheck.setBounds(0, (ph - activeCheck.getPreferredHeight()) / 2,
                          activeCheck.getPreferredWidth(), activeCheck.getPreferredHeight());
    editor.computePreferredSize();

    
    if (editorLoc == -1)
    {
      editor.setBounds(activeCheck.getPreferredWidth() + 6, 
                       (ph - editor.getPreferredHeight()) / 2, 
                       editor.getPreferredWidth(), editor.getPreferredHeight());
    }
    else
    {
      editor.setBounds(editorLoc,  (ph - editor.getPreferredHeight()) / 2, 
                       editor.getPreferredWidth(), editor.getPreferredHeight());
    }
  }

  /**
   * Sets the read-only state of the check box and editor
   */
  public void doSetReadonly(boolean readonly)
  {
    // don't do anything if nothing has changed
    if (activeCheck.getEnabled() == !readonly) return;
    
    // The check box's enabled flag doubles as the record of the current read-only state, which the
    // early return above compares against.
    activeCheck.setEnabled(!readonly);
    editor.setReadonly(readonly);
    relayout();
  }

/////////////////////////////////////////////////////////////////
// Value Load / Save
/////////////////////////////////////////////////////////////////
  public void loadValue(BObject object, Context cx)
    throws Exception
  {
    editor.loadValue(object, cx);
  }
  
  public BObject saveValue(Context cx) throws CannotSaveException, Exception
  {
    // Order matters: an active filter always saves the editor's value, even when a default has
    // been set.
    if (getActive()) return editor.saveValue(cx);
    if (defSet)      return def;
    throw new BajaRuntimeException("Cannot save value when filter is inactive.");
  }
  
/////////////////////////////////////////////////////////////////
// Callbacks
/////////////////////////////////////////////////////////////////
  public void pluginChanged(Property prop, Context context)
  {
    // Changes applied while decoding are ignored, so the check box is not touched at that time.
    if (context == Context.decoding) return;
    if (prop == active)
    {
      boolean d = getActive();
      // The check box is set only when it differs; that change then goes through activeLink to
      // updateState, which updates the editor and fires both topics.
      if (d && !activeCheck.isSelected()) activeCheck.setSelected(true);
      if (!d && activeCheck.isSelected()) activeCheck.setSelected(false);
    }
    if (prop == text)
    {
      activeCheck.setText(getText());
      // The text changes the check box's width, and with it the editor's default position, so a
      // new layout is needed.
      activeCheck.relayout();
    }
  }
  
  public void setDefault(BObject def)
  {
    this.def = def;
    defSet = true;
  }
  
  public void doUpdateState()
  {
    boolean a = activeCheck.isSelected();
    setActive(a);
    editor.setReadonly(!a);
    editor.repaint();
    fireFilterModified(new BWidgetEvent(1, this));
    fireActiveModified(new BWidgetEvent(1, this));
  }
   
  public void doToggleActive()
  {
    // Only the property changes here; the check box, the editor and the topics follow through
    // pluginChanged and then activeLink.
    setActive(!getActive());
  }
}
