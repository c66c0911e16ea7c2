package com.tridium.workbench.propsheet;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BasicContext;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BFieldEntry is the entry of a property sheet that shows a simple value
 * in the field editor of its type; an edit marks the entry dirty and a
 * save sets the editor's value on the property of the parent's target.
 */
public class BFieldEntry
  extends BPropertyEntry
{
  /**
   * Hidden action invoked from the editor's pluginModified link; it only marks the entry dirty.
   */
  public static final Action editorModified = newAction(Flags.HIDDEN, null);
  public void editorModified() { invoke(editorModified, null, null); }
  public void doEditorModified() { setDirty(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFieldEntry.class);

  public BFieldEntry()
  {
  }

  BFieldEntry(BFieldEditorSheet sheet, BComplexEntry parentEntry, Property property, BObject target)
  {
    super(sheet, parentEntry, property, target);
    // the editor loads the value in the context of the property's slot facets (units, ranges, formats)
    BObject parent = parentEntry == null ? null : parentEntry.target;
    // Outside a BComplex parent the editor gets empty facets.
    context = new BasicContext(parent instanceof BComplex ? ((BComplex)parent).getSlotFacets(property) : BFacets.NULL);
    // A null value gets no editor; the entry shows only its label and saving it does nothing.
    editor = target == null ? null : BWbFieldEditor.makeFor(target, context);
    if (editor != null)
    {
      // The editor takes the entry's read-only state when made.
      editor.setReadonly(readonly);
      add("editor", editor);
      linkTo(editor, BWbEditor.pluginModified, editorModified);
    }
  }

  public void init()
  {
    reloadIcon();
  }

  boolean isExpandable() { return false; }

  void paintExpander(javax.baja.gx.Graphics g) {}

  void doUpdate(BObject target)
  {
    this.target = target;
    // A dirty entry keeps the user's unsaved edit instead of reloading the new value.
    if (editor != null && !dirty) editor.loadValue(target, context);
  }

  void doSave(Context cx)
    throws Exception
  {
    if (editor == null) return;
    // If the editor cannot save, it throws and the property is not set.
    BValue v = (BValue)editor.saveValue(cx);
    BObject parent = parentEntry.target;
    if (parent instanceof BIPropertyContainer)
      ((BIPropertyContainer)parent).set(property, v, cx);
    else
      ((BComplex)parent).set(property, v, cx);
    // The saved value becomes the entry's target.
    target = v;
  }

  public void computePreferredSize()
  {
    computeSizes();
    label.x = EXPANDER_DIM + EXPANDER_ICON_GAP;
    label.y = 2;
    content.x = label.x + label.width + 8;
    // The editor sits 1 pixel below the top.
    content.y = 1;
    double h = label.y + label.height + 2;
    if (editor != null)
    {
      editor.computePreferredSize();
      content.width = editor.getPreferredWidth();
      content.height = editor.getPreferredHeight();
      // The entry is at least as tall as its label line, and taller when the editor needs it.
      h = Math.max(h, content.y + content.height + 1);
    }
    setPreferredSize(content.x + content.width, h);
  }

  public void doLayout(BWidget[] kids)
  {
    if (editor != null) editor.setBounds(content.x, content.y, content.width, content.height);
  }

  /** The content is the editor. */
  void paintContent(javax.baja.gx.Graphics g)
  {
    if (editor != null) paintChild(g, editor);
  }

  BWbFieldEditor editor;
  Context context;
}
