/*
 * Presents the multistream layout choices as an icon-only drop-down list whose item index equals
 * the enum ordinal. The constructor fills the list from getLayoutIcons in array order, then links
 * the drop-down's modified and action events to this editor's own events. Loading selects the item
 * matching the value's ordinal, and saving builds the enum from the selected index.
 */
package com.tridium.videoDriver.ui.multistream;

import com.tridium.videoDriver.enums.BVideoMultistreamLayoutTypesEnum;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BListDropDown;
import javax.baja.workbench.CannotSaveException;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * Field editor for selecting a multi-stream layout type.
 */
public class BVideoMultistreamLayoutTypesEnumFE
  extends BWbFieldEditor
{
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////

  @Override
  public Type getType() {return TYPE;}

  public static final Type TYPE = Sys.loadType(BVideoMultistreamLayoutTypesEnumFE.class);

  ///////////////////////////////////////////////////////////////
  // Load / Save
  ///////////////////////////////////////////////////////////////

  @Override
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    BVideoMultistreamLayoutTypesEnum layoutType = (BVideoMultistreamLayoutTypesEnum)value;
    // The index is the ordinal directly, so LIST_ICONS must stay in the same order as the enum
    // ordinals; ordinal 3, for example, selects the fourth icon.
    listDropDown.setSelectedIndex(layoutType.getOrdinal());
    super.doLoadValue(value, cx);
  }

  @Override
  protected BObject doSaveValue(BObject value, Context cx)
    throws CannotSaveException, Exception
  {
    // The incoming value is ignored, and a new enum is made from the current selection; a
    // selection of 1 returns make(1).
    return BVideoMultistreamLayoutTypesEnum.make(listDropDown.getSelectedIndex());
  }

////////////////////////////////////////////////////////////////
// Protected Methods
//////////////////////////////////////////////////////////////// 

protected BImage[] getLayoutIcons()
{
  return LIST_ICONS;
}

  // One icon per layout, in ordinal order
  public static final BImage[] LIST_ICONS =
  {
    BImage.make("module://videoDriver/icons/oneVideoPlayer.png"),
    BImage.make("module://videoDriver/icons/pictureInPictureLowerLeft.png"),
    BImage.make("module://videoDriver/icons/twoSmallOneLarge.png"),
    BImage.make("module://videoDriver/icons/grid2x2.png"),
    BImage.make("module://videoDriver/icons/grid3x3.png")
  };

  protected BListDropDown listDropDown = new BListDropDown();
   
  public BVideoMultistreamLayoutTypesEnumFE()
  {
    // This runs inside the constructor, so a subclass override of getLayoutIcons executes before
    // that subclass's own field initializers have run.
    BImage[] icons = getLayoutIcons();
    
    for (int i = 0; i < icons.length; i++)
      listDropDown.getList().addItem(icons[i], "");
    
    // Forwarding the drop-down's modification marks this editor as modified, so a changed
    // selection can be saved.
    linkTo(listDropDown, BListDropDown.valueModified, setModified);
    linkTo(listDropDown, BListDropDown.actionPerformed, actionPerformed);
    setContent(listDropDown);
  }
}
