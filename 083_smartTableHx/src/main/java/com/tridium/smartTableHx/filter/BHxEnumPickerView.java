/*
 * Renders the choices of an enum filter as a one-column table of check rows. Each ordinal in the
 * enum's range gets one row, and rows whose value is in the filter's selected set are marked. The
 * selected set comes from the filter unless the form posts a backupSelectionList. In that case the
 * posted values replace it for this render only, and the filter object itself is not written to.
 */
package com.tridium.smartTableHx.filter;

import com.tridium.bql.filter.BEnumFilter;
import com.tridium.smartTableHx.BHxSmartTableView;
import com.tridium.smartTableHx.TableContents;

import javax.baja.hx.HxOp;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.TextUtil;

public class BHxEnumPickerView
  extends BHxSmartTableView
{

  public static final BHxEnumPickerView INSTANCE = new BHxEnumPickerView();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxEnumPickerView.class);

////////////////////////////////////////////////////////////////
// HxView
////////////////////////////////////////////////////////////////

  public void writeTableHeader(HxOp op)
      throws Exception
  {
  }

  public TableContents writeContents(HxOp op)
      throws Exception
  {
    BEnumFilter enumFilter = (BEnumFilter) op.get();
    BEnum e = enumFilter.getEnumType();
    BVector values = enumFilter.getEnumValues();

      // selection posted back from the form replaces the stored values
    String selection = op.getFormValue("backupSelectionList");
    if (selection != null)
    {
      // The posted list is '|'-separated encoded enum strings, each decoded through the range's
      // ordinal-0 value, so "a|b" yields two selected values. Row ids below use the same
      // encodeToString form.
      String[] selectedOrdinals = TextUtil.split(selection, '|');
      values = new BVector();
      for (int i = 0; i < selectedOrdinals.length; i++)
        values.add("e?", 
                   (BEnum)e.getRange().get(0).decodeFromString(selectedOrdinals[i]));
    }

    BEnumRange range = e.getRange();
    BEnum[] children = (BEnum[])values.getChildren(BEnum.class);
    String indent = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    TableContents data = new TableContents(op.scope("records"));
    data.writeSafe = false;
    data.className = "smartTable-check";
    data.addOnload("hx.resizeCurrentDialog();");

    int[] ordinals = range.getOrdinals();
    for (int i = 0; i < ordinals.length; i++)
    {
      boolean add = false;
      BEnum val = range.get(ordinals[i]);
      // This scans the whole selection once for every ordinal, so cost grows with range size times
      // selection size. Duplicates in the selection only set the flag again.
      for (int j = 0; j < children.length; j++)
        if (children[j].equals(val))
        {
          add = true;
        }

      TableContents.Tr row = new TableContents.Tr();

        // Add the result
      row.id = val.encodeToString();
      TableContents.Td cell = new 
        TableContents.Td(indent + val.getDisplayTag(op));
      if (add)
        cell.className = "check-row-selected";
      else
        cell.className = "check-row";
      row.td.add(cell);
      data.tr.add(row);
    }

    return data;
  }
}
