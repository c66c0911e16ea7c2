/*
 * Presents check boxes for 21 slot flag bits so the flags shared by a set of slots on a property
 * container can be viewed and edited. The constructor lays the boxes out in two columns, hooks one
 * key listener to each box, loads the flags common to every slot, and then calls enable to decide
 * which boxes may change. save turns the boxes back into a flag word and compares it with the word
 * given to load, recording which bits must be set and which cleared. A control-key toggle switches
 * a power-user mode that enables every box.
 */
package com.tridium.workbench.util;

import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.Flags;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BKeyEvent;
import javax.baja.ui.event.WidgetSubscriber;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;

/**
 *  User interface(s) for configuring property and action
 *  flag settings using a set of check boxes.
 *
 */
public class BFlagConfig extends BBorderPane {

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BFlagConfig() 
  {
    // The no-argument form always throws, so a panel can only be built from a container and its
    // slots.
    throw new IllegalStateException();
  }

  /**
   * Field initializers have already built the check boxes and the checks array before this body
   * runs, so the layout and listener loop below can use them. A null slots array skips load,
   * leaving orig at 0.
   */
  public BFlagConfig(BIPropertyContainer component, Slot[] slots) 
  {
    this.component = component;
    this.slots     = slots;

    // The left column takes 11 boxes and the right column 10, which together are the 21 boxes held
    // in checks; a new box needs a place here as well as in checks.
    BGridPane left = new BGridPane(1);
    left.setColorRows(true);
    left.add(null, operator);
    left.add(null, readonly);
    left.add(null, confirmRequired);
    left.add(null, executeOnChange);
    left.add(null, transientx);
    left.add(null, summary);
    left.add(null, noRun);
    left.add(null, fanIn);
    left.add(null, hidden);
    left.add(null, defaultOnClone);
    left.add(null, async);
    
    BGridPane right = new BGridPane(1);
    right.setColorRows(true);
    right.add(null, noAudit);
    right.add(null, composite);
    right.add(null, removeOnClone);
    right.add(null, metadata);
    right.add(null, linkTarget);
    right.add(null, nonCritical);
    right.add(null, userDefined1);
    right.add(null, userDefined2);
    right.add(null, userDefined3);
    right.add(null, userDefined4);
    
    BGridPane grid = new BGridPane(3);
    grid.setRowAlign(BValign.top);
    grid.add(null, left);
    grid.add(null, right);
    setContent(grid);
    

    // One listener is shared by every box, so the power-user key works whichever box receives the
    // key event.
    KeyListener keyListener = new KeyListener(this);
    for(int i=0; i<checks.length; ++i)
      keyListener.subscribe(checks[i]);


    if (slots != null)
    {
      // Starting from -1 (all 32 bits set) and AND-ing each slot's flags keeps only the bits every
      // slot shares: flags 0x5 and 0x4 give 0x4, so only hidden is checked. An empty slots array
      // leaves -1, which checks every box.
      int v = -1;
      for(int i=0; i<slots.length; ++i)
        v &= component.getFlags(slots[i]);
      load(v);
    }

    enable();
  }

  public void enable()
  {
    // isProp starts true, while isFrozen and isAction start true only when slots exist; each is
    // then AND-ed across every slot, so it stays true only if all slots qualify. With null slots,
    // isProp stays true and the other two are false; with an empty array, all three are true.
    boolean isProp = true;
    boolean isFrozen = this.slots != null;

    boolean isAction = this.slots != null;
    for(int i=0; this.slots!=null && i<slots.length; ++i)
    {
      Slot slot = slots[i];
      isProp   &= slot.isDynamic();
      isFrozen &= slot.isFrozen();
      isAction &= slot.isAction();
    }

    // Normal configuration enablement
    readonly.setEnabled(isProp);
    // Transient, async, noRun, composite and linkTarget are always disabled here; only the
    // power-user loop below turns them on.
    transientx.setEnabled(false);
    hidden.setEnabled(true);
    summary.setEnabled(true);
    async.setEnabled(false);
    noRun.setEnabled(false);
    fanIn.setEnabled(true);
    // defaultOnClone needs every slot frozen and confirmRequired needs every slot to be an action,
    // so a mixed selection disables both.
    defaultOnClone.setEnabled(isFrozen);
    confirmRequired.setEnabled(isAction);
    operator.setEnabled(true);
    noAudit.setEnabled(true);
    executeOnChange.setEnabled(isProp);
    composite.setEnabled(false);
    removeOnClone.setEnabled(isProp);
    // Enablement of metadata depends only on having a container, not on the slots.
    metadata.setEnabled(component != null);
    nonCritical.setEnabled(true);
    linkTarget.setEnabled(false);
    userDefined1.setEnabled(isProp);
    userDefined2.setEnabled(isProp);
    userDefined3.setEnabled(isProp);
    userDefined4.setEnabled(isProp);

    // If power user, enable everything
    if (powerUser)
      for(int i=0; i<checks.length; ++i)
        checks[i].setEnabled(true);
  }


  /**
   * Maps a flag to its check box by mask, using the same bit table as load and save, and reports
   * whether that box is enabled; a mask matching none of the 21 cases falls to default and gives
   * false.
   */
  public boolean isEnabled(Flags.Flag flag)
  {
    switch(flag.getMask())
    {
      case 0x80000000 :  return userDefined4.isEnabled();
      case 0x1        :  return readonly.isEnabled();
      case 0x2        :  return transientx.isEnabled();
      case 0x4        :  return hidden.isEnabled();
      case 0x8        :  return summary.isEnabled();
      case 0x10       :  return async.isEnabled();
      case 0x20       :  return noRun.isEnabled();
      case 0x40       :  return defaultOnClone.isEnabled();
      case 0x80       :  return confirmRequired.isEnabled();
      case 0x100      :  return operator.isEnabled();
      case 0x200      :  return executeOnChange.isEnabled();
      case 0x400      :  return fanIn.isEnabled();
      case 0x800      :  return noAudit.isEnabled();
      case 0x1000     :  return composite.isEnabled();
      case 0x2000     :  return removeOnClone.isEnabled();
      case 0x4000     :  return metadata.isEnabled();
      case 0x8000     :  return linkTarget.isEnabled();
      case 0x10000    :  return nonCritical.isEnabled();
      case 0x10000000 :  return userDefined1.isEnabled();
      case 0x20000000 :  return userDefined2.isEnabled();
      case 0x40000000 :  return userDefined3.isEnabled();
      default:  return false;
    }
  }

////////////////////////////////////////////////////////////////
// Load/Save
////////////////////////////////////////////////////////////////

  public void load(int v)
  {
    // load records v as orig, the baseline that save compares against, and checks each box whose
    // bit is set; bits outside the 21 mapped ones stay in orig but are shown by no box.
    this.orig = v;
    readonly.setSelected((v & 0x1) != 0);
    transientx.setSelected((v & 0x2) != 0);
    hidden.setSelected((v & 0x4) != 0);
    summary.setSelected((v & 0x8) != 0);
    async.setSelected((v & 0x10) != 0);
    noRun.setSelected((v & 0x20) != 0);
    fanIn.setSelected((v & 0x400) != 0);
    defaultOnClone.setSelected((v & 0x40) != 0);
    confirmRequired.setSelected((v & 0x80) != 0);
    operator.setSelected((v & 0x100) != 0);
    executeOnChange.setSelected((v & 0x200) != 0);
    noAudit.setSelected((v & 0x800) != 0);
    composite.setSelected((v & 0x1000) != 0);
    removeOnClone.setSelected((v & 0x2000) != 0);
    metadata.setSelected((v & 0x4000) != 0);
    linkTarget.setSelected((v & 0x8000) != 0);
    nonCritical.setSelected((v & 0x10000) != 0);
    userDefined1.setSelected((v & 0x10000000) != 0);
    userDefined2.setSelected((v & 0x20000000) != 0);
    userDefined3.setSelected((v & 0x40000000) != 0);
    userDefined4.setSelected((v & 0x80000000) != 0);
  }

  /**
   * Rebuilds the flag word only from the boxes, so any bit that no box maps is 0 in the result.
   */
  public int save()
  { 
    int v = 0;
    if (readonly.isSelected()) v |= 0x1;
    if (transientx.isSelected()) v |= 0x2;
    if (hidden.isSelected()) v |= 0x4;
    if (summary.isSelected()) v |= 0x8;
    if (async.isSelected()) v |= 0x10;
    if (noRun.isSelected()) v |= 0x20;
    if (fanIn.isSelected()) v |= 0x400;
    if (defaultOnClone.isSelected()) v |= 0x40;
    if (confirmRequired.isSelected()) v |= 0x80;
    if (operator.isSelected()) v |= 0x100;
    if (executeOnChange.isSelected()) v |= 0x200;
    if (noAudit.isSelected()) v |= 0x800;
    if (composite.isSelected()) v |= 0x1000;
    if (removeOnClone.isSelected()) v |= 0x2000;
    if (metadata.isSelected()) v |= 0x4000;
    if (linkTarget.isSelected()) v |= 0x8000;
    if (nonCritical.isSelected()) v |= 0x10000;
    if (userDefined1.isSelected()) v |= 0x10000000;
    if (userDefined2.isSelected()) v |= 0x20000000;
    if (userDefined3.isSelected()) v |= 0x40000000;
    if (userDefined4.isSelected()) v |= 0x80000000;

    // toSet and toClear are recomputed on every call: a bit set in v but not in orig goes to
    // toSet, and one set in orig but not in v goes to toClear. For orig 0x5 and v 0x6, toClear is
    // 0x1 and toSet is 0x2. Since v never has unmapped bits, an unmapped bit set in orig lands in
    // toClear.
    this.toSet = this.toClear = 0;
    // mask walks from 0x1 to 0x80000000 over the 32 passes; the last update shifts it to 0 just as
    // i reaches 32 and the loop stops.
    for(int i=0, mask=1; i<32; ++i, mask <<= 1)
    {
      boolean a = (orig & mask) != 0;
      boolean b = (v & mask) != 0;
      if (a != b)
      {
        if (a) toClear |= mask;
        if (b) toSet |= mask;
      }
    }

    return v;
  }

  boolean powerUser;
  /**
   * orig is set by load; toSet and toClear are meaningful only after save and describe changes
   * relative to orig.
   */
  int orig, toSet, toClear;
  BIPropertyContainer component;
  Slot[] slots;
  /**
   * Subscribed to each check box. Pressing control with key code 80 toggles power-user mode and
   * reruns enable; because enable first recomputes the normal enablement, a second press restores
   * it.
   */
  static class KeyListener extends WidgetSubscriber
  {
    KeyListener(BFlagConfig flagConfig)
    { 
      this.flagConfig = flagConfig;
    }

    public void keyPressed(BKeyEvent event)
    {
      // Allow access to all the options if ctrl+p is pressed
      if (event.getKeyCode() == 80 && event.isControlDown())
      {
        // consume event so we don't propagate
        event.consume();
        flagConfig.powerUser = !flagConfig.powerUser;
        System.out.println("FlagConfig.PowerUser " + flagConfig.powerUser);
        flagConfig.enable();
      }
    }
    private final BFlagConfig flagConfig;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
    
  BCheckBox readonly          = new BCheckBox(lex.getText("flag.readonly"));
  /**
   * Every label is looked up in the baja lexicon for the system language under a flag.* key.
   */
  BCheckBox transientx        = new BCheckBox(lex.getText("flag.transient"));
  BCheckBox hidden            = new BCheckBox(lex.getText("flag.hidden"));
  BCheckBox summary           = new BCheckBox(lex.getText("flag.summary"));
  BCheckBox async             = new BCheckBox(lex.getText("flag.async"));
  BCheckBox noRun             = new BCheckBox(lex.getText("flag.noRun"));
  BCheckBox fanIn             = new BCheckBox(lex.getText("flag.fanIn"));
  BCheckBox defaultOnClone    = new BCheckBox(lex.getText("flag.defaultOnClone"));
  BCheckBox confirmRequired   = new BCheckBox(lex.getText("flag.confirmRequired"));
  BCheckBox operator          = new BCheckBox(lex.getText("flag.operator"));
  BCheckBox executeOnChange   = new BCheckBox(lex.getText("flag.executeOnChange"));
  BCheckBox noAudit           = new BCheckBox(lex.getText("flag.noAudit"));
  BCheckBox composite         = new BCheckBox(lex.getText("flag.composite"));
  BCheckBox removeOnClone     = new BCheckBox(lex.getText("flag.removeOnClone"));
  BCheckBox metadata          = new BCheckBox(lex.getText("flag.metadata"));
  BCheckBox linkTarget        = new BCheckBox(lex.getText("flag.linkTarget"));
  BCheckBox nonCritical		  = new BCheckBox(lex.getText("flag.nonCritical"));
  BCheckBox userDefined1      = new BCheckBox(lex.getText("flag.userDefined1"));
  BCheckBox userDefined2      = new BCheckBox(lex.getText("flag.userDefined2"));
  BCheckBox userDefined3      = new BCheckBox(lex.getText("flag.userDefined3"));
  BCheckBox userDefined4      = new BCheckBox(lex.getText("flag.userDefined4"));
  /**
   * Holds the same 21 boxes; the listener loop in the constructor and the power-user loop in
   * enable reach the boxes only through this array.
   */
  BCheckBox[] checks = 
  { 
    readonly, transientx, hidden, summary, async, noRun,
    fanIn, defaultOnClone, confirmRequired, operator, 
    executeOnChange, noAudit, composite, removeOnClone,
    metadata, linkTarget, nonCritical, userDefined1, 
      userDefined2, userDefined3, userDefined4,
  };
  
  
////////////////////////////////////////////////////////////////
// Statics
////////////////////////////////////////////////////////////////

  static final Lexicon lex = Lexicon.make("baja", Sys.getLanguage());
  
  public static final Type TYPE = Sys.loadType(BFlagConfig.class);
  public Type getType() { return TYPE; }  
}
