/*
 * Configures the inherited component-name picker to choose a BPdfStyle by name. It gives
 * BComponent as the folder type, BPdfStyle as the target type, no service type, and "Default" as
 * the name for no choice.
 */
package com.tridium.smartTableHx.export;

import com.tridium.smartTableHx.fieldeditors.BSmartComponentNamePickerFE;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Field editor for picking a BPdfStyle by name.
 *
 */
public class BPdfStylePickerFE
      extends BSmartComponentNamePickerFE
{
   public String getNoItemName()
   {
      return "Default";
   }

   public Type getFolderType()
   {
      return BComponent.TYPE;
   }

   public Type getServiceType()
   {
      return null;
   }

   public Type getTargetType()
   {
      return BPdfStyle.TYPE;
   }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BPdfStylePickerFE.class);
}
