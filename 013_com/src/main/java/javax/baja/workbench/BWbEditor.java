package javax.baja.workbench;

import javax.baja.agent.BIAgent;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;

/**
 * BWbEditor is the base of the widgets which load a value, let the
 * user change it and save it back: views, side bars and field editors.
 * Views and field editors are agents on the types they edit.
 * It shows one content widget, tracks whether the user modified it
 * since the last load or save, and whether it is readonly.
 */
public abstract class BWbEditor
  extends BWidget
  implements BIAgent
{
  /** The widget shown by the editor. */
  public static final Property content = newProperty(Flags.TRANSIENT, new BNullWidget(), null);
  public BWidget getContent() { return (BWidget)get(content); }
  /**
   * Null becomes a BNullWidget, so the layout code can call getContent without a null check.
   */
  public void setContent(BWidget v) { set(content, v == null ? new BNullWidget() : v, null); }

  /** Marks the editor modified; link a child's change topic to it. */
  public static final Action setModified = newAction(Flags.HIDDEN, null);
  public void setModified() { invoke(setModified, null, null); }

  /** Fired when the editor first becomes modified. */
  public static final Topic pluginModified = newTopic(0, null);
  public void firePluginModified(BWidgetEvent event) { fire(pluginModified, event, null); }
  /** Fired when the user commits the editor (e.g. enter in a text field). */
  public static final Topic actionPerformed = newTopic(0, null);
  public void actionPerformed() { fireActionPerformed(null); }
  public void fireActionPerformed(BWidgetEvent event) { fire(actionPerformed, event, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbEditor.class);

////////////////////////////////////////////////////////////////
// Modified / readonly
////////////////////////////////////////////////////////////////

  public void doSetModified()
  {
    // changes the widgets make while a value loads are not the user's
    if (loading || lockCount > 0) return;
    boolean was = modified;
    modified = true;
    // Fired only on the change from unmodified to modified, not on every change.
    if (!was) firePluginModified(null);
  }

  public boolean isModified() { return modified; }

  /**
   * Until unlockModifiedState, changes do not mark the editor modified
   * (the modified state stays as it is).
   */
  public void lockModifiedState() { lockCount++; }

  /**
   * Locks nest, and each one needs its own unlock; extra unlocks stop at zero.
   */
  public void unlockModifiedState() { if (lockCount > 0) lockCount--; }

  public boolean isModifiedStateLocked() { return lockCount > 0; }

  /** Forget the modified state without saving. */
  public void clearModified() { modified = false; }

  public final boolean isReadonly() { return readonly; }

  public final void setReadonly(boolean readonly)
  {
    this.readonly = readonly;
    // The hook runs after the field is set, so isReadonly already returns the new state.
    doSetReadonly(readonly);
  }

  protected void doSetReadonly(boolean readonly) {}

////////////////////////////////////////////////////////////////
// Load / save
////////////////////////////////////////////////////////////////

  public final void loadValue(BObject value) { loadValue(value, null); }

  /**
   * Load the value into the editor; afterwards the editor is not modified.
   * A failure is kept (see getLoadError) and rethrown unchecked.
   */
  public final void loadValue(BObject value, Context cx)
  {
    // Set before doLoadValue so that the widget changes made while filling in the value do not
    // count as user edits. The finally block clears it even when loading fails.
    loading = true;
    loadError = null;
    try
    {
      // Value and context are kept before doLoadValue runs, so they hold even if loading fails.
      currentValue = value;
      currentContext = cx;
      doLoadValue(value, cx);
      // a component view follows the events of the component it shows
      if (this instanceof javax.baja.workbench.view.BWbComponentView && value instanceof BComponent)
      {
        javax.baja.workbench.view.BWbComponentView v = (javax.baja.workbench.view.BWbComponentView)this;
        if (v.isAutoRegisterForComponentEvents()) v.registerForComponentEvents((BComponent)value);
      }
    }
    catch(RuntimeException e) { loadError = e; throw e; }
    catch(Exception e) { loadError = e; throw new javax.baja.sys.BajaRuntimeException(e.toString(), e); }
    finally
    {
      loading = false;
    }
    // Reached only after a load that succeeds; a failed load leaves the modified state as it was.
    modified = false;
  }

  /**
   * Saves with the context of the last load.
   */
  public final BObject saveValue() throws CannotSaveException, Exception { return saveValue(currentContext); }

  /**
   * Save the editor's value: returns the value made of the user's input
   * (or the edited value in place); afterwards the editor is not modified.
   */
  public final BObject saveValue(Context cx) throws CannotSaveException, Exception
  {
    BObject v = doSaveValue(currentValue, cx);
    // A null result keeps the previous current value.
    if (v != null) currentValue = v;
    // Cleared only if doSaveValue returns; a CannotSaveException leaves the editor modified.
    modified = false;
    return v;
  }

  /**
   * Save the editor's value into the given value (rather than the
   * loaded one); afterwards the editor is not modified.
   */
  public final BObject saveValue(BObject value, Context cx) throws CannotSaveException, Exception
  {
    BObject v = doSaveValue(value, cx);
    if (v != null) currentValue = v;
    modified = false;
    return v;
  }

  protected void doLoadValue(BObject value, Context cx) throws Exception {}

  protected BObject doSaveValue(BObject value, Context cx) throws CannotSaveException, Exception { return value; }

  public BObject getCurrentValue() { return currentValue; }

  public Context getCurrentContext() { return currentContext; }

  public Throwable getLoadError() { return loadError; }

  /**
   * The session of the loaded value (through its space), or null.
   */
  public javax.baja.naming.BISession getCurrentValueSession()
  {
    javax.baja.space.BSpace space = getCurrentValueSpace();
    return space == null ? null : space.getSession();
  }

  /**
   * The space of the loaded value: its ord target's space, else the
   * value's own component space, else null.
   */
  public javax.baja.space.BSpace getCurrentValueSpace()
  {
    try
    {
      // An ord target context knows the space the value was resolved in, and that comes first.
      if (currentContext instanceof javax.baja.naming.OrdTarget)
      {
        javax.baja.space.BSpace space = ((javax.baja.naming.OrdTarget)currentContext).getSpace();
        if (space != null) return space;
      }
      if (currentValue instanceof BComponent)
        return ((BComponent)currentValue).getComponentSpace();
    }
    catch(RuntimeException e)
    {
      // no space
    }
    // A value that is not a component, or a lookup that threw, has no space.
    return null;
  }

////////////////////////////////////////////////////////////////
// Transfer
////////////////////////////////////////////////////////////////

  /** The widget the shell's cut/copy/paste commands go to, or null. */
  public javax.baja.ui.transfer.BTransferWidget getTransferWidget() { return transferWidget; }

  public void setTransferWidget(javax.baja.ui.transfer.BTransferWidget w) { transferWidget = w; }

////////////////////////////////////////////////////////////////
// Shell
////////////////////////////////////////////////////////////////

  /** The workbench shell holding this editor, or null. */
  public BWbShell getWbShell() { return BWbShell.getWbShell(this); }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    BWidget c = getContent();
    c.computePreferredSize();
    // The editor asks for exactly its content's preferred size.
    setPreferredSize(c.getPreferredWidth(), c.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    // The content fills the whole editor.
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }

  boolean loading;
  int lockCount;
  boolean modified;
  boolean readonly;
  BObject currentValue;
  Context currentContext;
  Throwable loadError;
  javax.baja.ui.transfer.BTransferWidget transferWidget;
}
