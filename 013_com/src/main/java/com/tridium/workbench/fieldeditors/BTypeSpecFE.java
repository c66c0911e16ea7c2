package com.tridium.workbench.fieldeditors;

import java.util.ArrayList;

import javax.baja.registry.ModuleInfo;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.text.BTextEditor;
import javax.baja.util.BTypeSpec;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BTypeSpecFE edits a BTypeSpec as "module:TypeName" in a text field.
 * Saving checks the module is one of getModules() and the type one of
 * getTypes(module) (subclasses narrow both); an empty field saves the
 * null spec.  Saved specs go on a shared history, newest first.
 */
public class BTypeSpecFE
  extends BWbFieldEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeSpecFE.class);

  public BTypeSpecFE()
  {
    field = new BTextField("", 30);
    linkTo(null, field, BTextEditor.textModified, setModified);
    linkTo(null, field, BTextField.actionPerformed, actionPerformed);
    setContent(field);
  }

  protected void doSetReadonly(boolean readonly) { field.setEditable(!readonly); }

  protected void doLoadValue(BObject value, Context cx)
  {
    BTypeSpec spec = (BTypeSpec)value;
    field.setText(spec.isNull() ? "" : spec.toString());
  }

  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException
  {
    String s = field.getText().trim();
    // An empty field saves the null spec, the reverse of doLoadValue showing a null spec as "".
    if (s.length() == 0) return BTypeSpec.NULL;
    // Only the first colon splits, so "a:b:c" gives module "a" and type "b:c".
    int colon = s.indexOf(':');
    // A colon first means no module (":Foo") and a colon last means no type ("baja:"); both are
    // rejected, as is text with no colon.
    if (colon <= 0 || colon == s.length()-1)
      throw new CannotSaveException("Not a type spec (module:Type): \"" + s + "\"");
    String module = s.substring(0, colon);
    String type = s.substring(colon+1);
    // The module is checked first, so an unknown module is reported as such rather than as an
    // unknown type.
    if (!contains(getModules(), module)) throw new CannotSaveException("Unknown module: " + module);
    if (!contains(getTypes(module), type)) throw new CannotSaveException("Unknown type: " + s);
    BTypeSpec spec = BTypeSpec.make(module, type);
    // The spec joins the history only after it passed both checks.
    if (autoSaveHistory) addHistory(spec);
    return spec;
  }

  /**
   * The type the chosen types must be: the targetType facet of the
   * context the value was loaded with, else baja:Object.
   */
  public Type getBaseType()
  {
    Context cx = getCurrentContext();
    // Without a context or a targetType facet the base type is baja:Object.
    BObject t = cx == null ? null : cx.getFacet(javax.baja.sys.BFacets.TARGET_TYPE);
    return t == null ? BObject.TYPE : BTypeSpec.make(t.toString()).getResolvedType();
  }

  /** The names of the modules whose types may be chosen. */
  protected String[] getModules()
  {
    ModuleInfo[] mods = Sys.getRegistry().getModules();
    String[] r = new String[mods.length];
    for(int i=0; i<r.length; ++i) r[i] = mods[i].getModuleName();
    return r;
  }

  /** The names of the module's types which may be chosen. */
  protected String[] getTypes(String module)
  {
    ModuleInfo[] mods = Sys.getRegistry().getModules();
    for(int i=0; i<mods.length; ++i)
    {
      // Module names match exactly, case included.
      if (!mods[i].getModuleName().equals(module)) continue;
      TypeInfo[] types = mods[i].getTypes();
      String[] r = new String[types.length];
      for(int j=0; j<r.length; ++j) r[j] = types[j].getTypeName();
      return r;
    }
    // An unknown module has no types to choose.
    return new String[0];
  }

  static boolean contains(String[] list, String s)
  {
    // The comparison is exact and case sensitive.
    for(int i=0; i<list.length; ++i) if (list[i].equals(s)) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// History
////////////////////////////////////////////////////////////////

  /** Whether saving puts the spec on the history (default true). */
  public void setAutoSaveHistory(boolean b) { autoSaveHistory = b; }

  /** Put the spec in the field (if valid) on the history. */
  public void saveHistory()
  {
    try
    {
      // History is forced on for this one save and restored in the finally, even when the save
      // throws.
      boolean was = autoSaveHistory;
      autoSaveHistory = true;
      try { saveValue(); } finally { autoSaveHistory = was; }
    }
    catch(Exception e)
    {
      // an invalid spec is not remembered
    }
  }

  static synchronized void addHistory(BTypeSpec spec)
  {
    // Removing first means a repeated spec moves to the front instead of appearing twice; the list
    // then keeps the newest 10.
    history.remove(spec.toString());
    history.add(0, spec.toString());
    while(history.size() > 10) history.remove(history.size()-1);
  }

  /** The saved specs, newest first. */
  public static synchronized String[] getHistory()
  {
    // Callers get a copy, so they neither change the history nor need the lock.
    return (String[])history.toArray(new String[history.size()]);
  }

  /**
   * One history is shared by every BTypeSpecFE and is touched only under the class lock.
   */
  static final ArrayList history = new ArrayList();

  BTextField field;
  boolean autoSaveHistory = true;
}
