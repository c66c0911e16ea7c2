/*
 * Edits an ord value in a Workbench property sheet through a text field and a browse button.
 * Loading writes the ord's string into the field, and saving parses the field text back with
 * BOrd.make, so the text is the only state carried between the two. The browse command finds the
 * station above the active ord target and opens a component chooser rooted at that station's first
 * driver container. The chooser offers only properties holding BIVideoSource values, and the
 * picked ord is written back, relativized to the session when isRelativize allows it. The shell is
 * cleared at construction and set in started, so before started the instance relativize check
 * skips the active-ord comparison.
 */
package com.tridium.videoDriver.ui.alarm;

import com.tridium.videoDriver.videoStream.BIVideoSource;
import com.tridium.workbench.ord.BComponentChooser;
import com.tridium.workbench.ord.RefFilter;

import javax.baja.driver.BDriverContainer;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BVideoCameraChooserFE.
 *
 */
public class BVideoCameraChooserFE
  extends BWbFieldEditor
{

  ///////////////////////////////////////////////////////////////
//Constructor
///////////////////////////////////////////////////////////////

  public BVideoCameraChooserFE()
  {
    initShell();

    field = new BTextField(LEX.getText("ChooseCamera"), 60);
    field.setEditable(true);

    // Pressing Enter in the field fires this editor's actionPerformed, and each text change marks
    // the editor as modified.
    linkTo(field, BTextField.actionPerformed, actionPerformed);
    linkTo(field, BTextField.textModified, setModified);

    browse = new BButton(new InternalBrowseCommand());
    browse.setButtonStyle(BButtonStyle.toolBar);

    BGridPane p = new BGridPane(2);
    p.add("textField", field);
    p.add("browseButton", browse);

    setContent(p);
  }

///////////////////////////////////////////////////////////////
// BWbFieldEditor
///////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public void started()
  {
    shell = getWbShell();
  }

  /**
   * The loaded value must be a BOrd, or the cast fails.
   */
  protected void doLoadValue(BObject o, Context cx)
  {
    // cx unused
    BOrd ord = (BOrd) o;
    field.setText(ord.toString());
  }

  protected BObject doSaveValue(BObject clone, Context cx)
  {
    // cx unused

    BOrd ord = BOrd.make(field.getText());

    return ord;
  }

  protected void doSetReadonly(boolean state)
  {
    // Readonly disables both the field and the browse button, so the chooser cannot write into a
    // locked field.
    field.setEnabled(!state);
    browse.setEnabled(!state);
  }

  public boolean isRelativize(BOrd ord)
  {
    return isRelativize(ord, getCurrentContext(), shell);
  }

  /**
   * A BBoolean ordRelativize facet in the context decides outright. Otherwise, when there is a
   * shell, the ord stays absolute if either of its first two queries differs from the active
   * ord's. Ords with fewer than two queries on either side, or a null shell, fall through to true.
   * Example: a chosen ord whose first two queries match the active ord's gives true.
   */
  public static boolean isRelativize(BOrd ord, Context cx, BWbShell shell)
  {
    if (cx != null)
    {
      BFacets f = cx.getFacets();
      if (f != null)
      {
        BObject value = f.get("ordRelativize");
        if (value instanceof BBoolean) return ((BBoolean) value).getBoolean();
      }
    }

    if (shell != null)
    {
      OrdQuery[] target = shell.getActiveOrd().parse();
      OrdQuery[] b = ord.parse();

      if (target.length > 1 && b.length > 1)
      {
        // only relativize when the first two queries match the active ord
        if (!target[0].toString().equals(b[0].toString()))
        {
          return false;
        }
        else if (!target[1].toString().equals(b[1].toString()))
        {
          return false;
        }
      }
    }

    return true;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  protected BWbShell shell;
  protected BTextField field;
  protected BButton browse;

///////////////////////////////////////////////////////////////
// InternalBrowseCommand
///////////////////////////////////////////////////////////////

  class InternalBrowseCommand
    extends Command
  {
    public InternalBrowseCommand()
    {
      super(BVideoCameraChooserFE.this, LEX, "BrowseCamera");
    }

    public CommandArtifact doInvoke()
    {
      BWbShell shell = owner.getWbShell();
      if (shell == null) return null;
      // The active target is cast to a component, and the walk up its parents stops at the
      // enclosing station, or at null, which raises IllegalStateException.
      BComponent target = (BComponent) shell.getActiveOrdTarget().get();

      BComponent cur = target;
      while (cur != null && !(cur instanceof BStation)) cur = (BComponent) cur.getParent();


      if (cur == null) throw new IllegalStateException("Value not in a station!");
      BStation station = (BStation) cur;
      BDriverContainer c = null;
      // The class lookup is cached in driverContainerClass, and only the station's first
      // BDriverContainer child becomes the chooser root.
      Object[] o = station.getChildren((driverContainerClass == null) ? driverContainerClass = classForName("[Ljavax.baja.driver.BDriverContainer;", false) : driverContainerClass);
      if (o.length > 0) c = (BDriverContainer) o[0];
      else throw new IllegalStateException("Station contains no 'drivers' container.");

      // the ord currently entered in the field
      BOrd cord = BOrd.make(owner.field.getText());

      // now convert this to a slot path
      SlotPath path = null;
      // Resolves the current field text against the active target so the chooser can preselect
      // that component. Any failure, including a result that is not a component, just opens the
      // chooser with no selection.
      try
      {
        Object slot = cord.get(target);
        path = ((BComponent) slot).getSlotPath();
      }
      catch (Exception e)
      {
        path = null;
      } // not available, so that is fine.


      // A cancelled prompt returns null and leaves the field text unchanged.
      BOrd res = BComponentChooser.prompt(owner, LEX.getText("BrowseCamera"), c, path, RefFilter.components, SHOW_ALARM_RECORDERS_ONLY);

      // Result
      if (res != null)
      {
        if (owner.isRelativize(res)) res = res.relativizeToSession();
        owner.field.setText(res.toString());
      }

      return null;
    }

    final BVideoCameraChooserFE owner = BVideoCameraChooserFE.this;
  }

///////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////

  /** Loads the named class, returning its component type when isArray is false. */
  static Class classForName(String classname, boolean isArray)
  {
    try
    {
      // The names passed in are array type descriptors, so with isArray false the element class
      // itself is returned. A missing class is rethrown as NoClassDefFoundError.
      Class c = Class.forName(classname);
      if (!isArray) return c.getComponentType();
      return c;
    }
    catch (ClassNotFoundException e)
    {
      String i = e.getMessage();
      throw new NoClassDefFoundError(i);
    }
  }

  public static final RefFilter SHOW_ALARM_RECORDERS_ONLY = new RefFilter()
  {
    // Rejects null values or slots and any slot that is not a property, then accepts a property
    // only when its current value is a BIVideoSource.
    public final boolean accept(BObject value, Slot slot)
    {
      boolean flag = false;
      if (slot != null && value != null)
        if (slot.isProperty() && value.asComplex().get(slot.asProperty()) instanceof BIVideoSource) flag = true;

      return flag;
    }
  };

  public static final Type TYPE = Sys.loadType(programClass());

  static Class cameraChooserClass;
  /**
   * Loads the class once and caches it, since both TYPE and LEX are built from it.
   */
  static Class programClass() { return (cameraChooserClass == null) ? cameraChooserClass = classForName("[Lcom.tridium.videoDriver.ui.alarm.BVideoCameraChooserFE;", false) : cameraChooserClass; }
  private final void initShell() { shell = null; }
  public static final Lexicon LEX = UiLexicon.make(programClass());

  static Class driverContainerClass;
}
