/*
 * Edits a chart axis bound that is either automatic or a fixed number, using an auto/fixed
 * drop-down and a nested double field editor. doLoadValue stores the bound, sets the drop-down and
 * calls showValue, which loads the nested editor only when fixed is selected. doSaveValue builds a
 * new bound from the selection and, for fixed, from the nested editor's value, and stores it back
 * in the bound field. A drop-down change marks the editor modified and fires updateLayout;
 * doUpdateLayout then reruns showValue with the stored bound, so switching to fixed fills the
 * nested editor with the bound's value, or the default double when it has none.
 */
package com.tridium.chart;

import javax.baja.chart.binding.BAxisBound;
import javax.baja.sys.Action;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BLink;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.list.BList;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * The field editor for an axis bound.
 */
public class BNumericAxisBoundFE extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Pack
////////////////////////////////////////////////////////////////

  public static final Action updateLayout = newAction(4, null);

  public void updateLayout() { invoke(updateLayout, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNumericAxisBoundFE.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BNumericAxisBoundFE()
  {
    initFields();
    typeSelect = new BListDropDown();
    BList list = typeSelect.getList();
    list.addItem(lex.getText("auto"));
    list.addItem(lex.getText("fixed"));
    add("typeSelect", typeSelect);

    // The nested editor is chosen for a double, which is what doSaveValue later casts back to
    // BSimple.
    valueEditor = BWbFieldEditor.makeFor(BDouble.DEFAULT);
    add("valueEditor", valueEditor);

    // link to view Modified events
    add("typeLink", new BLink(typeSelect, BListDropDown.valueModified, BWbFieldEditor.setModified));
    add("layoutLink", new BLink(typeSelect, BListDropDown.valueModified, updateLayout));
    // Edits in the nested editor are forwarded so that the outer editor is also marked modified.
    linkTo("valueEditorModified", valueEditor, BWbFieldEditor.pluginModified, BWbFieldEditor.setModified);
  }

////////////////////////////////////////////////////////////////
// Component overrides
////////////////////////////////////////////////////////////////

  public void doLoadValue(BObject value, Context cx)
  {
    bound = (BAxisBound)value;
    // The selection is set here before showValue runs, so showValue's UNKNOWN branch does not
    // apply on this path.
    typeSelect.setSelectedIndex(bound.isAuto() ? AUTO : FIXED);

    showValue(bound);
    relayout();
  }

  private final void showValue(BAxisBound bound)
  {
    BList list = typeSelect.getList();
    // Each load selects auto or fixed from the bound; type changes made in the drop-down keep
    // the user's choice.
    if (list.getSelectedIndex() == UNKNOWN)
    {
      if (bound.isAuto())
        typeSelect.setSelectedIndex(AUTO);
      else
        typeSelect.setSelectedIndex(FIXED);
    }

    if (list.getSelectedIndex() == FIXED)
    {
      // The facets ask for a 10-character field and are rebuilt each time the nested editor is
      // loaded.
      BFacets facets = BFacets.make("fieldWidth", BInteger.make(10));
      BObject boundValue = bound.getValue();
      if (boundValue == null)
        boundValue = BDouble.DEFAULT;
      valueEditor.loadValue(boundValue, facets);
    }
  }

  public BObject doSaveValue(BObject oldValue, Context cx) throws Exception
  {
    if (typeSelect.getSelectedIndex() == AUTO)
      bound = BAxisBound.makeAuto();
    else
    {
      // The nested editor's value becomes the fixed bound. Any error from saveValue passes out of
      // doSaveValue.
      BObject o = valueEditor.saveValue(cx);
      bound = BAxisBound.make((BSimple)o);
    }

    // The stored bound is replaced, so a later doUpdateLayout shows the value just saved.
    return bound;
  }

  public void doSetReadonly(boolean b)
  {
    // The drop-down is disabled rather than made read-only, while the nested editor gets its own
    // read-only state.
    typeSelect.setEnabled(!b);
    valueEditor.setReadonly(b);
  }

////////////////////////////////////////////////////////////////
// Widget overrides
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    double w = 0;
    double h = 0;
    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();
    // The width always includes the nested editor, even while auto hides it. For example, 60 + 4 +
    // 80 = 144.
    w = typeSelect.getPreferredWidth() + GAP + valueEditor.getPreferredWidth();
    h = Math.max(typeSelect.getPreferredHeight(), valueEditor.getPreferredHeight());
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    double w = getWidth();
    double h = getHeight();

    typeSelect.computePreferredSize();
    valueEditor.computePreferredSize();

    typeSelect.setBounds(0, (h - typeSelect.getPreferredHeight()) / 2, typeSelect.getPreferredWidth(), typeSelect.getPreferredHeight());
    // Only the fixed selection gives the nested editor space; otherwise zero bounds hide it and
    // keep its state.
    if (typeSelect.getSelectedIndex() == FIXED)
      valueEditor.setBounds(typeSelect.getPreferredWidth() + GAP, (h - valueEditor.getPreferredHeight()) / 2, valueEditor.getPreferredWidth(), valueEditor.getPreferredHeight());
    else
      valueEditor.setBounds(0, 0, 0.0, 0.0);
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public void doUpdateLayout()
  {
    showValue(bound);
    relayout();
  }

  private final void initFields()
  {
    valueType = BTypeSpec.NULL;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private BAxisBound bound;
  private BTypeSpec valueType;
  private BListDropDown typeSelect;
  private BWbFieldEditor valueEditor;

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  private static final int UNKNOWN = -1;
  private static final int AUTO = 0;
  private static final int FIXED = 1;

  private static final double GAP = 4;

////////////////////////////////////////////////////////////////
// Lex
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("chart");

////////////////////////////////////////////////////////////////
// generated
////////////////////////////////////////////////////////////////

   static Class classForName(String className, boolean isArray)
   {
      try
      {
         // A false isArray replaces the class by its component type, so a non-array name yields
         // null.
         Class cls = Class.forName(className);
         if(!isArray) cls = cls.getComponentType();
         return cls;
      }
      catch(ClassNotFoundException e)
      {
         String msg = e.getMessage();
         NoClassDefFoundError err = new NoClassDefFoundError(msg);
         // The failure is rethrown as an unchecked error that carries only the message.
         throw err;
      }
   }

   static Class typeClass;

}
