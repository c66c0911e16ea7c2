/*
 * Edits a string that may contain the %alarmClass% token by splitting it into an operation, chosen
 * in a frozen enum editor, and the free text around the token. doLoadValue parses the string into
 * an op and its text, doSaveValue joins them back, and doTextOpChanged swaps the text editor when
 * the op changes. The text editor sits in the pane slot formatFE, and link l1 connects the current
 * text editor to setModified. Replace uses a BAlarmClassFE and the other ops use a BStringFE;
 * useExisting shows an empty label instead.
 */
package com.tridium.alarm.ui;

import com.tridium.alarm.BTextOp;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BStringFE;

import javax.baja.sys.Action;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for a device extension's alarm class text, which
 * either uses, replaces, prepends to or appends to %alarmClass%.
 */
public class BDeviceExtAlarmClassFE extends BWbFieldEditor
{       
  public void textOpChanged() { invoke(textOpChanged, null, null); }
  public static final Action textOpChanged = newAction(4, null);

  public Type getType() { return TYPE; }
  
  public BDeviceExtAlarmClassFE()
  {
    opFE = new BFrozenEnumFE();
    formatFE = new BStringFE();
    
    pane.add(null, opFE);
    pane.add("formatFE", formatFE);
    setContent(pane);
    
    linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    linkTo("l2", opFE, BFrozenEnumFE.pluginModified, textOpChanged);    
  }

  protected void doSetReadonly(boolean state)
  {
    opFE.setReadonly(state);
    formatFE.setReadonly(state);
  }
  
  protected void doLoadValue(BObject v, Context cx)
  {
    
    this.cx = cx;

    // A fresh editor is built on each load and then relinked below, so state from an earlier load
    // is not carried over.
    formatFE = new BStringFE();
    
    BTextOp op;
    String text = "";
    String value = v.toString();
    // The token is 12 characters long. "%alarmClass%" gives useExisting, "%alarmClass%-x" gives
    // append with "-x", "x-%alarmClass%" gives prepend with "x-", and anything else gives replace
    // with the whole value.
    if (value.equals("%alarmClass%"))
    {
      op = BTextOp.useExisting;
      text = "";
    }
    else if (value.startsWith("%alarmClass%"))
    {
      op = BTextOp.append;
      text = value.substring(12);
    }
    else if (value.endsWith("%alarmClass%"))
    {
      op = BTextOp.prepend;
      // Takes the text before the first occurrence of the token.
      text = value.substring(0, value.indexOf("%alarmClass%"));
    }
    else
    {
      op = BTextOp.replace;
      text = value;
      
      //Try field editor for an AlarmClass
      formatFE = new BAlarmClassFE();
    }
      
    //Set up the combo and label for EditForm
    if (op == BTextOp.useExisting)
    {
      //This case does not use the formatFE
      pane.set("formatFE", new BLabel(""));
    }
    else
    {
      //The other ops use either formatFE or BAlarmClassFE
      pane.set("formatFE", formatFE);
      // Slot name l1 must be unique, so the link to the previous editor is removed before the new
      // one is linked.
      remove("l1", cx);
      linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    }
     // Applies the current read-only state to the newly created formatFE.
     doSetReadonly(isReadonly());

    opFE.loadValue(op, cx);
    formatFE.loadValue(BString.make(text), cx);
  }

  protected BObject doSaveValue(BObject val, Context cx) throws Exception
  {
    BTextOp op = (BTextOp)opFE.saveValue(cx);
    // Any token the user typed is stripped, so it can't be repeated; for example, prepend with
    // "x-" saves "x-%alarmClass%".
    String text = formatFE.saveValue(val, cx).toString().replace("%alarmClass%", "");
    
    if (op == BTextOp.useExisting)
      return BString.make("%alarmClass%");
    else if (op == BTextOp.replace)
      return BString.make(text);
    else if (op == BTextOp.prepend)
      return BString.make(text + "%alarmClass%");
    else if (op == BTextOp.append)
      return BString.make("%alarmClass%" + text);
    else
      return BString.make("");
  }

  public void doTextOpChanged() throws Exception
  {
    // Uses the context stored by the last doLoadValue.
    BTextOp op = (BTextOp)opFE.saveValue(cx);
    
    String text = "";
    if (formatFE != null && formatFE.saveValue(cx) != null)
      text = formatFE.saveValue(cx).toString();
    
    if (op == BTextOp.replace)
      formatFE = new BAlarmClassFE();
    else
      formatFE = new BStringFE();
    text = text.replace("%alarmClass%", "");
    
    if (op == BTextOp.useExisting)
      pane.set("formatFE", new BLabel(""));
    else
    {
      pane.set("formatFE", formatFE);
      //Relink to the new field editor
      remove("l1", cx);
      linkTo("l1", formatFE, BWbFieldEditor.pluginModified, setModified);
    }
    
    // Replace starts from "defaultAlarmClass" and the other ops start empty, so the earlier text
    // is dropped when the op changes.
    if (op == BTextOp.replace)
      formatFE.loadValue(BString.make("defaultAlarmClass"), cx);
    else
      formatFE.loadValue(BString.make(""), cx);
    
    // Changing the op alone changes the saved value, so the editor is marked modified even when no
    // text was edited.
    setModified();
    repaint();
  }

  public void doToggleUseExisting()
  {
    setModified();
  }
  
  //Members
  protected BAlarmClassFE alarmClassFE;

  BFrozenEnumFE opFE;
  BWbFieldEditor formatFE;
  Context cx;
  BGridPane pane = new BGridPane(2);

  static Class loadClass(String cname)
  {
    try
    {
      return Class.forName(cname);
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public static final Type TYPE = Sys.loadType(BDeviceExtAlarmClassFE.class);
  public static final UiLexicon lexicon = new UiLexicon(loadClass("com.tridium.alarm.ui.BDeviceExtAlarmClassFE"));

}
