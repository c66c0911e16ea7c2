/*
 * Workbench field editor that shows a single "Calibrate" button in place of editing its value.
 * Pressing the button resolves the display platform service relative to the shell's active ord and
 * asks it to calibrate the touchscreen. A lexicon message follows only when no station runs in
 * this VM. The loaded value is kept and handed back unchanged on save.
 */
package com.tridium.platDisplay.ui;

import com.tridium.platDisplay.BDisplayPlatformServiceJavelina;

import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/* 
 Field editor offering a button that starts touchscreen calibration
 */
public class BCalibrateTouchscreenFE extends BWbFieldEditor
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////	  
	
	public BCalibrateTouchscreenFE()
	{		
        super();
        
        buttonValue = null; 

        // The command is built here, so each editor instance owns its own button bound to itself.
        button = new BButton(new CalibCmd());
        
		setContent(button);
  	}
	
	class CalibCmd extends Command
	{					  	

		public CalibCmd()
		{
			super(BCalibrateTouchscreenFE.this, "Calibrate");	
		}

		
		public CommandArtifact doInvoke()
		{
			// The ord is the shell's active ord with a service query appended; casting to the
			// Javelina service throws ClassCastException if another service type resolves.
			BDisplayPlatformServiceJavelina platService = (BDisplayPlatformServiceJavelina)BOrd.make(getWbShell().getActiveOrd(),"service:"+"platDisplay"+":"+"DisplayPlatformService").get();
			
			platService.calibrateTouchscreen();

			// only show the notification dialog when no station is running
			if( Sys.getStation() == null )
				BDialog.message(BCalibrateTouchscreenFE.this, 
                        BCalibrateTouchscreenFE.this.getLexicon().getText(TOUCH_NOTIFICATION_KEY));

			return null;
		}    	    		
	}

////////////////////////////////////////////////////////////////////////////////////
// private data members
////////////////////////////////////////////////////////////////////////////////////

	///////////////////////////////////////
	// USER INTERFACE
	///////////////////////////////////////

  BButton button;

  // the editor basics
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalibrateTouchscreenFE.class);
  
  BObject buttonValue;

  private static final String TOUCH_NOTIFICATION_KEY = "calib.notification.message";

  protected void doSetReadonly(boolean readonly)
  {
    // A readonly editor still shows the button but cannot start calibration.
    button.setEnabled(!readonly);
  }

  protected void doLoadValue(BObject value, Context cx)
  {    
    buttonValue = value;
  }

  protected BObject doSaveValue(BObject currentValue, Context cx) throws Exception
  {
    // Returns exactly what doLoadValue stored, so saving never changes the edited value.
    return buttonValue;
  }

////////////////////////////////////////////////////////////////////////////////////////////////

}
