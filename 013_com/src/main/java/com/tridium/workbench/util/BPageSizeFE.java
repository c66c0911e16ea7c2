/*
 * Edits a BSize page size through two drop-downs: one lists named paper sizes read from the pdf
 * lexicon, the other picks portrait or landscape. Loading builds both lists and selects the
 * entries that match the given size. Saving turns the current picks back into a BSize, swapping
 * width and height for landscape. Both drop-downs are created in doLoadValue, so readonly changes
 * and saves expect a value to have been loaded first.
 */
package com.tridium.workbench.util;

import javax.baja.gx.BSize;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.pane.BGridPane;
import javax.baja.util.Lexicon;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

public class 
  BPageSizeFE 
extends BWbFieldEditor
{
 /*-
  class BPageSizeFE
  { 
  }
  -*/ 
  
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  static Lexicon pdf = Lexicon.make("pdf"); 
  
  /**
   * Replaced by a new drop-down on every load and null until the first doLoadValue call.
   */
  BListDropDown sizes = null;
  BListDropDown orient = null;
  
  public Type getType() { return TYPE; }
  
  protected void doSetReadonly(boolean b)
  {
    sizes.setEnabled(!b);
    orient.setEnabled(!b);
  }
  
  protected void doLoadValue(BObject o, Context cx)
  {    
    sizes = new BListDropDown();
    orient =  new BListDropDown();
     
    // The lexicon entry holds a semicolon-separated list of size keys. Each key names its own
    // displayName, width and height entries.
    String[] s = TextUtil.split(pdf.getText("pageSize.list"), ';');
    BSize sz = (BSize)o;
    int selectedItem = 0;
    int selectedOrientation = 0;
    
    for (int i = 0; i < s.length; i++)
    {
      String str = "pageSize." + s[i];
      PageSize ps = new PageSize();
      ps.displayName = pdf.getText(str + ".displayName");
      // Width and height text must parse as doubles, otherwise NumberFormatException ends the
      // load.
      ps.width = Double.parseDouble(pdf.getText(str + ".width"));
      ps.height = Double.parseDouble(pdf.getText(str + ".height"));
      sizes.getList().addItem(ps);
      
      // a swapped width/height match means landscape orientation
      if ((Math.abs(sz.height - ps.height) < .1) && (Math.abs(sz.width - ps.width) < .1))
      {
        // A match within 0.1 on both sides selects this entry in portrait. The loop does not stop,
        // so a later matching entry overrides an earlier one.
        selectedItem = i;
      }
      else if ((Math.abs(sz.height - ps.width) < .1) && (Math.abs(sz.width - ps.height) < .1))
      {
        // For example, a value of 11 x 8.5 against an entry of 8.5 x 11 fails the first test,
        // passes this one and selects landscape.
        selectedItem = i;
        selectedOrientation = 1;
      }
    }
    
    // When no entry matches, the first entry stays selected and orientation stays portrait.
    sizes.getList().setSelectedIndex(selectedItem);
    
    
    orient.getList().addItem(pdf.getText("pageSize.orient.portrait"));
    orient.getList().addItem(pdf.getText("pageSize.orient.landscape"));
    
    orient.getList().setSelectedIndex(selectedOrientation == 0 ? 0 : 1);

    BGridPane p = new BGridPane(2);
    p.add(null, sizes);
    p.add(null, orient);

    setContent(p);
    // A change in either list marks the editor as modified.
    linkTo(sizes, BListDropDown.valueModified, setModified);
    linkTo(orient, BListDropDown.valueModified, setModified);
  }
 
  protected BObject doSaveValue(BObject o, Context cx)
    throws Exception
  {
    PageSize ps = (PageSize)sizes.getList().getSelectedItem();
    // Index 0 keeps the entry's width and height; any other index swaps them.
    if (orient.getSelectedIndex() == 0)
      return BSize.make(ps.width, ps.height);
    else
      return BSize.make(ps.height, ps.width);
  }
  
  /**
   * Holds one listed paper size; toString gives the text shown in the drop-down.
   */
  class PageSize
  {
    String displayName;
    
    double width;
    
    double height;
    
    public String toString() { return displayName; }
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BPageSizeFE.class);
}
