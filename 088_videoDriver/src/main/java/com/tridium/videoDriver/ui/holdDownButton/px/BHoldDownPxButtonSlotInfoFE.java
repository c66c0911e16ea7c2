package com.tridium.videoDriver.ui.holdDownButton.px;

import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.Lexicon;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * BHoldDownPxButtonSlotInfoFE is a FieldEditor used to manipulate a BHoldDownPxButtonSlotInfo.
 *
 */
public class BHoldDownPxButtonSlotInfoFE
  extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////
  public static final Action slotChanged = newAction(0,null);

  public static final Type TYPE = Sys.loadType(BHoldDownPxButtonSlotInfoFE.class);

  public static final Lexicon LEX = UiLexicon.make(BHoldDownPxButtonSlotInfoFE.class);

////////////////////////////////////////////////////////////////
//Constants
////////////////////////////////////////////////////////////////

  public static final String SLOT_PROP_NAME = "SLOTFE";
  public static final String VALUE_EDITOR_PROP_NAME = "wbFE";

  public static final String VALUE_EDITOR_LINK_PROP_NAME = "wbFELink";
  public static final String VALUE_EDITOR_ACTION_PERFORMED_LINK = "wbActionLink";
  public static final String VALUE_EDITOR_MODIFIED_LINK = "wbModifiedLink";

////////////////////////////////////////////////////////////////
//Attributes
////////////////////////////////////////////////////////////////

  /** slotChooser **/
  protected BSlotChooserWidget slotChooser;

  /** valueWidget */
  protected BWbFieldEditor valueFE;

  /** valueLabel */
  protected BLabel valueLabel;

  /** contentGrid */
  protected BGridPane contentGrid;

  /** slotInfo being edited */
  protected BHoldDownPxButtonSlotInfo slotInfo;

  /** necessary to indicate whether to update value fe when laid out*/
  protected boolean needsLoadedFromLayout;

///////////////////////////////////////////////////////////////////////
// Event Handlers
///////////////////////////////////////////////////////////////////////

/**
 * Invoke the slotChanged action.
 */
public void slotChanged()
{
  invoke(slotChanged, null, null);
}

/**
 * doSlotChanged
 */
public void doSlotChanged()
{
  try
  {
    // Each step below has its own catch, so a failure in one only falls back to a default instead
    // of skipping the later steps.
    Slot slot = null;
    BValue value = BString.DEFAULT;
    BOrd slotOrd = BOrd.NULL;
    BValue validatedParam = null;

    // try to construct a valid ord from the user input
    try
    {
      slotOrd = constructSlotOrd();
    }
    catch(Exception err)
    {
      slotOrd = BOrd.NULL;
    }

    // grab the stored value on first layout, otherwise the value editor's value;
    // fall back to the stored value if the editor cannot be saved
    try
    {
      // On first layout the value editor is still the placeholder string editor, so the stored
      // value is used instead of what that editor would save.
      if(needsLoadedFromLayout)
        value = slotInfo.getValue();
      else
        value = (BValue)valueFE.saveValue();
    }
    catch(Exception err)
    {
      // If the value editor cannot be saved, the stored value is shown rather than losing it.
      value = slotInfo.getValue();
    }

    // try to resolve this ord to a slot
    try
    {
      slot = resolveSlotOrd(slotOrd);
    }
    catch(Exception err)
    {
      slot = null;
    }

    // A null slot hides the value editor; otherwise the value is matched to the slot's type before
    // it is shown.
    try
    {
      // we could not resolve this ord to a slot, so do not display any value
      if(slot == null)
        updateValueFE(null);
        // else the slot is resolved, so it can be resolved for the new value

      else
      {
        // get a persuasive value
        validatedParam = getResolvedSlotParameter(slot, value);

        // now update the ui with the parameter
        updateValueFE(validatedParam);
      }
    }
    finally
    {
      // relayout on success or failure of a slot resolution
      relayout();
      repaint();
    }
  }
  catch(Exception err)
  {
    // Errors are only printed, so a failed slot change never escapes to the caller; setModified
    // still runs.
    err.printStackTrace();
  }
  finally
  {
    // slot chooser has been modified. set modified accordingly
    setModified();
  }
}

////////////////////////////////////////////////////////////////
//Loading
////////////////////////////////////////////////////////////////
  /**
   * Loads the slot info for editing.
   */
  protected void doLoadValue(BObject o, Context context) throws Exception
  {
    // get the ref to get the target ord and slot info
    slotInfo = (BHoldDownPxButtonSlotInfo)o;

    // retrieve the parent if possible
    BHoldDownPxBinding binding = (BHoldDownPxBinding)slotInfo.getParent();
    // Without a parent binding there is no target ord, so the slot chooser is left unchanged.
    if (binding== null)
      return;

    // get the binding ord to get the source ord
    BOrd targetOrd = binding.getOrd();

    // click the ui as though a change has happened
    if (getShell()== null)
    {
      // doSlotChanged so value get updated by contract
      doSlotChanged();

      // set the flag so that doSlotChanged again when tab is
      // laid out
      needsLoadedFromLayout= true;
    }

    // update the slot chooser
    slotChooser.update(targetOrd, slotInfo.getSlot());
  }

  @Override
  public void doLayout(BWidget[] bwidgets)
  {
    // if we are attempting to relayout a slot chooser after a
    // load from layout, then be sure to doSlotChanged
    // so value get updated by contract
    if (needsLoadedFromLayout)
    {
      // The flag is cleared after doSlotChanged, which reads it, so this pass uses the stored
      // value and later passes use the editor's value.
      doSlotChanged();
      needsLoadedFromLayout= false;
    }

    super.doLayout(bwidgets);
  }

////////////////////////////////////////////////////////////////
//Saving
////////////////////////////////////////////////////////////////

  /**
   * do the editor to model save.
   *
   * model will be a BHoldDownPxButtonSlotInfo object.
   */
  protected BObject doSaveValue(BObject model, Context cx)
    throws CannotSaveException, Exception
  {
    BHoldDownPxButtonSlotInfo pid = (BHoldDownPxButtonSlotInfo)model;

    // save slot
    pid.setSlot(slotChooser.getPathToSlot());

    // save value
    if(valueFE != null)
    {
      // When the slot did not resolve, valueFE still holds its last editor and is only hidden, so
      // its value is saved too.
      pid.setValue((BValue)valueFE.saveValue());
    }

    return pid;
  }

  /**
   * set the read only property.
   */
  protected void doSetReadonly(boolean readonly)
  {
    slotChooser.setReadonly(readonly);
    // valueFE may have been replaced by updateValueFE, so read-only applies to whichever editor is
    // current at the time of the call.
    valueFE.setReadonly(readonly);
  }

////////////////////////////////////////////////////////////////
//Managing
////////////////////////////////////////////////////////////////

  /**
   * updateValueFE
   *
   */
  protected void updateValueFE(BValue v)
  {
    // if parameter is null,
    if(v == null)
    {
      // update the valueFE to show no parameter should be available
      valueFE.setVisible(false);
      // The old editor stays in the grid, only hidden, so doSaveValue still reads a value from it.
      valueLabel.setVisible(false);
    }
    else
    {
      // construct a field editor based on the parameter type
      BWbFieldEditor fe = BWbFieldEditor.makeFor( v );

      // load the parameter into the field editor
      fe.loadValue( v );

      // now set the valueFE
      contentGrid.set(VALUE_EDITOR_PROP_NAME, valueFE = fe);
      valueLabel.setVisible(true);

      // relink the valuefe events
      remove(VALUE_EDITOR_MODIFIED_LINK);
      // The links are removed by name before linking again, because linkTo with a name that is
      // already in use would clash with the links made to the previous editor.
      remove(VALUE_EDITOR_LINK_PROP_NAME);
      remove(VALUE_EDITOR_ACTION_PERFORMED_LINK);
      linkTo(VALUE_EDITOR_MODIFIED_LINK, valueFE, BWbFieldEditor.pluginModified, pluginModified);
      linkTo(VALUE_EDITOR_ACTION_PERFORMED_LINK, valueFE, BWbFieldEditor.actionPerformed, actionPerformed);
      linkTo(VALUE_EDITOR_LINK_PROP_NAME, valueFE, BWbFieldEditor.setModified, setModified);
    }
  }

  /**
   * getTargetOrd
   *
   */
  protected BOrd getTargetOrd()
  {
    // Assumes the parent is a BHoldDownPxBinding; doLoadValue returns early when there is no
    // parent.
    return ((BHoldDownPxBinding)slotInfo.getParent()).getOrd();
  }

  /**
   * constructSlotOrd.
   */
  protected BOrd constructSlotOrd()
  {
    // grab the potential slot
    String pathToSlot = slotChooser.getPathToSlot();

    // return NULL if invalid length
    if(pathToSlot.length() == 0)
      return BOrd.NULL;

    // if we were given something "kinda" like a slot path
    if(!pathToSlot.startsWith("/"))
    {
      // assume this was meant to be a slot path
      pathToSlot = '/' + pathToSlot;
    }

    // now attempt to resolve the slot
    return BOrd.make( getTargetOrd().toString() + pathToSlot );
  }

  /**
   * resolveSlotOrd
   *
   */
  public Slot resolveSlotOrd(BOrd o)
  {
    // Resolves against the shell's active ord target, so this needs a workbench shell; when none
    // is present, the exception is caught in doSlotChanged and the slot is treated as unresolved.
    return o.resolve(getWbShell().getActiveOrdTarget().get()).getSlotInComponent();
  }

  /**
   * getResolvedSlotParameter get a parameter for the resolved slot
   *
   */
  protected BValue getResolvedSlotParameter(Slot slot, BValue parameter )
  {
    // if slot is action,
    if(slot.isAction())
    {
      // get current parameter type
      BValue p = ((Action)slot).getParameterDefault();

      // An action with no parameter default takes no argument, so the value editor is hidden.
      if(p == null)
        return null;

      // is the parameter slot compatible with the new slot
      if(parameter.getType().is(p.getType()))
        return parameter; // ok, sweet

      else // has to be default parameter
        return p;
    }
    else if(slot.isTopic())
    {
      // get current parameter type
      Type t = ((Topic)slot).getEventType();

      // A topic with no event type carries no value, so the value editor is hidden.
      if(t == null)
        return null;

      // is the parameter slot compatible with the new slot
      if(parameter.getType().is(t))
        return parameter; // ok, sweet
      else // has to be default parameter
        return (BValue)t.getInstance();
    }
    else if(slot.isProperty())
    {
      // Only this branch checks parameter for null; the action and topic branches assume it is
      // set.
      Property s = (Property)slot;

      // is the parameter slot compatible with the new slot
      if(parameter != null && parameter.getType().is(s.getType()))
        return parameter; // ok, sweet
      else // has to be default parameter
        return s.getDefaultValue();
    }

    // not provided, use current parameter
    else
      return parameter;
  }


////////////////////////////////////////////////////////////////
//Constructors, etc
////////////////////////////////////////////////////////////////

  public BHoldDownPxButtonSlotInfoFE()
  {
    // grid pane to use
    contentGrid = new BGridPane(2);

    // set the slot label
    contentGrid.add("slotLabel", new BLabel(LEX.getText("Slot")));
    // The widget keeps a reference to this editor so its browse command can call doSlotChanged.
    contentGrid.add(SLOT_PROP_NAME, slotChooser = new BSlotChooserWidget(this));

    // set the value label
    contentGrid.add("valueLabel", valueLabel = new BLabel(LEX.getText("Value")));

    // placeholder value editor, replaced once a slot is resolved
    contentGrid.add(VALUE_EDITOR_PROP_NAME, valueFE = new BStringFE());

    // set some default vals
    valueFE.loadValue(BString.DEFAULT);
    // Both stay hidden until a slot resolves to a value type.
    valueFE.setVisible(false);
    valueLabel.setVisible(false);

    // set some fluff
    for (int i= 0; i < 10; i++)
    {
      // Ten empty labels pad the two-column grid.
      contentGrid.add("Fluff" + i, new BLabel(""));
    }

    // relink the valuefe events
    linkTo(VALUE_EDITOR_MODIFIED_LINK, valueFE, BWbFieldEditor.pluginModified, pluginModified);
    // These links are created under the same names that updateValueFE removes, so a later editor
    // replaces them instead of adding to them.
    linkTo(VALUE_EDITOR_ACTION_PERFORMED_LINK, valueFE, BWbFieldEditor.actionPerformed, actionPerformed);
    linkTo(VALUE_EDITOR_LINK_PROP_NAME, valueFE, BWbFieldEditor.setModified, setModified);

    // fire pluginModified whenever this editor is set modified
    linkTo(this, setModified, pluginModified);

    // Linking setModified to pluginModified makes changes from the slot chooser notify the
    // container as well.
    setContent(contentGrid);
  }

  public Type getType() { return TYPE; }
}
