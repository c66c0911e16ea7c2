/*
 * Shows a blob in a Workbench text field and turns the edited text back into a blob. The text is
 * hex by default, or one character per byte when the "showAscii" facet is true. Unless the
 * "reverse" facet is true, the byte order is reversed both when loading and when saving, so a
 * value that is saved unchanged comes back in its stored order.
 */
package com.tridium.nrio.ui;

import java.io.ByteArrayOutputStream;

import javax.baja.sys.BBlob;
import javax.baja.sys.BObject;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.util.UiLexicon;
import javax.baja.util.ByteArrayUtil;
import javax.baja.nre.util.TextUtil;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class BFlexBlobFE extends BWbFieldEditor
{
//region Property

  public static final Property content = newProperty(0, new BTextField("",40), null);

////////////////////////////////////////////////////////////////
// Property value accessors
////////////////////////////////////////////////////////////////

  public BWidget getContent() { return (BWidget)get( content ); }
  public void setContent(BWidget v) { set(content, v,null);    }

//endregion Property

//region Type

  public Type getType() { return TYPE; }

  protected void doSetReadonly(boolean readonly)
  {
    ((BTextField)getContent()).setEditable(!readonly);
  }
  protected void doLoadValue(BObject value, Context c)
  {
    // The first copy is the output and the second is read from, so the reversal never reads a slot
    // it has already overwritten; for example, {1,2,3} becomes {3,2,1}.
    byte [] bytes = ((BBlob)value).copyBytes();
    try
    {
      // The default is false, so bytes are reversed unless the facet asks otherwise.
      boolean msbFirst = c.getFacets().getb("reverse",false);
      if(!msbFirst)
      {
        byte[] revInput = ((BBlob)value).copyBytes();
        for(int i=0; i<revInput.length; i++)
        {
          bytes[revInput.length-i-1] = revInput[i];
        }
      }//if
      // The String(byte[], int) constructor with a high byte of 0 maps each byte, taken as 0 to
      // 255, to the character with that code.
      boolean ascii = c.getFacets().getb("showAscii", false);
      if(!ascii)
      {
        ((BTextField)getContent()).setText(ByteArrayUtil.toHexString(bytes) );
      }
      else
      {
        ((BTextField)getContent()).setText(new String(bytes, 0));
      }//if
    }
    catch(Exception ex)
    {
      throw new BajaRuntimeException(ex);
    }
  }
  protected BObject doSaveValue(BObject oldValue, Context c) throws Exception
  {

    String se = ((BTextField)getContent()).getText();
    System.out.println("BFlexBlobFE.doSaveValue with: "+se);
    boolean msbFirst = c.getFacets().getb("reverse",false);
    boolean ascii = c.getFacets().getb("showAscii", false);
    ByteArrayOutputStream baos =new ByteArrayOutputStream();
    int byteNo=0;
    try
    {
      // Parse the text as hex digits, two per byte, or one byte per character when shown as ASCII
      while(byteNo < se.length())
      {
        if(ascii)
        {
          // write keeps only the low 8 bits of the character code.
          baos.write(se.charAt(byteNo++));
          continue;
        }
        // With an odd number of digits, the last digit becomes a byte on its own, so "ABC" parses
        // to 0xAB, 0x0C.
        int val = TextUtil.hexCharToInt(se.charAt(byteNo++))&0xf;
        if(byteNo<se.length())
          val= (val<<4)|(TextUtil.hexCharToInt(se.charAt(byteNo++))&0xf);
        baos.write(val);
      }
      byte[] bytes = baos.toByteArray();
      // Same reversal as loading, applied to the parsed bytes.
      if(!msbFirst)
      {
        byte[] revInput = baos.toByteArray();
        for(int i=0; i<revInput.length; i++)
        {
          bytes[revInput.length-i-1] = revInput[i];
        }
      }//if
      return BBlob.make(bytes);
    }
    catch (Exception e)
    {
      // Any parse or reversal failure is reported with the entered text and the type of the old
      // value.
      Object ob[]={se, oldValue.getType()};
      throw new CannotSaveException(UiLexicon.bajaui.getText("defaultSimplePlugin.error", ob));
    }
  }

//endregion Type

//////////////////////////////////////////////////////////////////
// Factory Methods
//////////////////////////////////////////////////////////////////

  /** Get the NiagaraType for this Object */
  public static final Type TYPE = Sys.loadType(BFlexBlobFE.class);

/**
 * Editing the text marks the editor modified, and pressing Enter in the field fires this editor's
 * actionPerformed.
 */
public BFlexBlobFE()
{
  BTextField tf = (BTextField)this.getContent();
  linkTo("linkA", tf,BTextField.textModified, this.setModified);
  linkTo("linkB", tf,BTextField.actionPerformed, this.actionPerformed);
}
}
