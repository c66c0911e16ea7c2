package com.tridium.smartTableHx.fieldeditors;

import com.tridium.hx.fieldeditors.BHxEnumFE;
import com.tridium.smartTableHx.SmartCommand;
import com.tridium.workbench.fieldeditors.BComponentNamePickerFE;

import javax.baja.hx.BHxFieldEditor;
import javax.baja.hx.HxOp;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.list.BList;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;

/**
 * The BHxComponentNamePickerFE class renders the choices of a
 * BComponentNamePickerFE as an enum field editor.
 */

public abstract class BHxComponentNamePickerFE extends BHxFieldEditor
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxComponentNamePickerFE.class);

  /**
   * Returns the field editor to use for this field editor.
   */
  public abstract BComponentNamePickerFE getPicker();

  /**
   * Write the picker's choices as an enum field editor.
   *
   * @param op HxOp
   */
  public void write(HxOp op) throws Exception
  {
    BString orig = (BString)op.get();

    // Load the value into the picker
    BComponentNamePickerFE picke = getPicker();
    // The picker is loaded with the current value so that its drop-down holds both the choices and
    // the current text.
    picke.loadValue(orig, op);

    BTextDropDown textDrop = (BTextDropDown)picke.getContent();
    BList choices = textDrop.getList();

    int defaultIndex = -1;
    // Tags are slot-escaped so that any choice text can serve as an enum tag.
    String inputString = SlotPath.escape(textDrop.getText());
    Array validSelection = new Array(String.class);

    // Force a valid enum
    for (int i = 0; i < choices.getItemCount(); i++)
    {
      // All of the enumeration tags must be unique
      String e = SlotPath.escape(choices.getItem(i).toString());
      if (!validSelection.contains(e))
      {
        validSelection.add(e);
        if (e.equals(inputString))
        {
          // The default index counts only unique tags; if no choice matches, the index stays -1.
          defaultIndex = validSelection.size()-1;
        }
      }
      else
      {
        // A duplicate gets i escaped spaces appended so that its tag is unique. For example, a
        // second "a" at i=2 becomes "a" followed by two escaped spaces.
        validSelection.add(new StringBuffer().append(e).append(SlotPath.escape(TextUtil.getSpaces(i))).toString());
      }
    }

    // Rebuilt exactly as in write(), so that the posted enum tag resolves against the same range.
    BEnumRange range = BEnumRange.make((String[])validSelection.trim());

    BFacets facets = BFacets.make("range", range);
    BDynamicEnum enu = BDynamicEnum.make(defaultIndex, range);
    HxOp editorOp = op.make("range", enu, facets);
    SmartCommand.matchReadonly(editorOp, op);

    BHxEnumFE.INSTANCE.write(editorOp);
  }

  /**
   * Save the chosen enum tag as the picker's name.
   *
   * @param op HxOp
   * @return the saved name as a BString.
   */
  public BObject save(HxOp op) throws Exception
  {
    BString orig = (BString)op.get();

    // Load the value into the picker
    BComponentNamePickerFE picke = getPicker();
    picke.loadValue(orig, op);

    BTextDropDown textDrop = (BTextDropDown)picke.getContent();
    BList choices = textDrop.getList();

    int defaultIndex = -1;
    String inputString = SlotPath.escape(textDrop.getText());
    Array validSelection = new Array(String.class);

    // Force a valid enum
    for (int i = 0; i < choices.getItemCount(); i++)
    {
      // All of the enumeration tags must be unique
      String e = SlotPath.escape(choices.getItem(i).toString());
      if (!validSelection.contains(e))
      {
        validSelection.add(e);
        if (e.equals(inputString))
        {
          defaultIndex = validSelection.size()-1;
        }
      }
      else
      {
        validSelection.add(new StringBuffer().append(e).append(SlotPath.escape(TextUtil.getSpaces(i))).toString());
      }
    }

    BEnumRange range = BEnumRange.make((String[])validSelection.trim());

    BFacets facets = BFacets.make("range", range);
    BDynamicEnum enu = BDynamicEnum.make(defaultIndex, range);
    HxOp editorOp = op.make("range", enu, facets);
    SmartCommand.matchReadonly(editorOp, op);

    BDynamicEnum out = (BDynamicEnum)BHxEnumFE.INSTANCE.save(editorOp);

    // The chosen tag is unescaped back into the picker's text before the picker computes the name
    // to save.
    textDrop.setText(SlotPath.unescape(out.getTag()));

    return BString.make(picke.saveName());
  }

}
