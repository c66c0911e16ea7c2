/*
 * Adds an import entry to the workbench menu of any schedule that has an import extension.
 * doMakeMenu builds the inherited menu and returns it as is for targets that are not a
 * BAbstractSchedule. Otherwise it asks BScheduleDeviceExt for the schedule's import extension, and
 * when one is found it appends an ImportCommand that calls the extension's execute method. The
 * command text comes from the class lexicon, which the static initializer loads together with the
 * type.
 */
package com.tridium.schedule.driver.ui;

import com.tridium.workbench.nav.BComponentMenuAgent;

import javax.baja.gx.BImage;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;

/**
 * BScheduleMenuAgent is an agent which can add a menu item for 
 * importing schedules from drivers.
 */
public class BScheduleMenuAgent
  extends BComponentMenuAgent
{                                        
               
////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////
                                                     
  public static final BScheduleMenuAgent INSTANCE = new BScheduleMenuAgent();

////////////////////////////////////////////////////////////////
// class BScheduleMenuAgent
////////////////////////////////////////////////////////////////

  public BScheduleMenuAgent() {}
  
  /**
   * Returns the type loaded by the static initializer.
   */
  public Type getType() { return TYPE; }

  protected BMenu doMakeMenu(BWidget browse, BObject target, Context cx)
  {
    BMenu menu = super.doMakeMenu(browse, target, cx);
    if(!(target instanceof BAbstractSchedule)) return menu;
    final BAbstractSchedule schedule = (BAbstractSchedule)target;

    // figure out if this schedule has any import ext
    BScheduleImportExt ext = BScheduleDeviceExt.getExt(schedule);
    // A schedule with no import extension gets no import item, and the inherited menu is returned
    // unchanged.
    if (ext == null) return menu;
    
    // The command acts on the extension, not the schedule: running it calls the extension's
    // execute.
    Command c = new ImportCommand(browse, ext);
    menu.add(null, c);

    return menu;
  }

////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////
          
  public class ImportCommand 
    extends Command 
  {
                
//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////       

    public ImportCommand(BWidget w, BScheduleImportExt ext) 
    { 
      // The label is read from the class lexicon under driver.import, which needs lex to be set by
      // the static initializer first.
      super(w, lex.getText("driver.import"));
      this.ext = ext;
      // The icon shown for the item is built from the extension's icon rather than the schedule's.
      this.icon = BImage.make(ext.getIcon());
    }
     
//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////
           
    public CommandArtifact doInvoke() { ext.execute(); return null; }
        
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////       

    BScheduleImportExt ext;
    
  }             
        
////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
                    
  public static final Type TYPE;

  //////////////////////////////////////////////////////////////////
// Static Initializer
//////////////////////////////////////////////////////////////////
      
  static { 
    Class cls;
    // The class supplies both the type and the lexicon resource.
    TYPE = Sys.loadType(cls = BScheduleMenuAgent.class);
    lex = Lexicon.make(cls);
  } 
  
  /**
   * Has no initializer, so its position after the static block leaves the lexicon assigned there
   * in place.
   */
  private static Lexicon lex;
}
