/*
 * Adds an export entry to the workbench menu of a schedule export component. doMakeMenu first
 * builds the inherited menu. Only when the target is a BScheduleExport does it append an
 * ExportCommand holding that export, and invoking the command calls the export's execute method.
 * The command's label comes from the class lexicon, which the static initializer loads together
 * with the type.
 */
package com.tridium.schedule.driver.ui;

import com.tridium.workbench.nav.BComponentMenuAgent;

import javax.baja.gx.BImage;
import javax.baja.schedule.driver.BScheduleExport;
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
 * BScheduleExportMenuAgent is an agent which can export schedule info back to 
 * a schedule in another device.
 *
 */
public class BScheduleExportMenuAgent
  extends BComponentMenuAgent
{                                        
               
////////////////////////////////////////////////////////////////
// Defaults
////////////////////////////////////////////////////////////////
                                                     
  public static final BScheduleExportMenuAgent INSTANCE = new BScheduleExportMenuAgent();

////////////////////////////////////////////////////////////////
// class BScheduleExportMenuAgent
////////////////////////////////////////////////////////////////

  public BScheduleExportMenuAgent() {}
  
  /**
   * Returns the type registered in the static initializer, shared by every instance.
   */
  public Type getType() { return TYPE; }

  protected BMenu doMakeMenu(BWidget browse, BObject target, Context cx)
  {
    BMenu menu = super.doMakeMenu(browse, target, cx);
    // Targets of any other type get the inherited menu back unchanged, with no export item.
    if(!(target instanceof BScheduleExport)) return menu;
    BScheduleExport ex = (BScheduleExport)target;
    // The command keeps the widget the menu was built for and the export it will run.
    Command c = new ExportCommand(browse, ex);
    menu.add(null, c);

    return menu;
  }                            
            
////////////////////////////////////////////////////////////////
// Command
////////////////////////////////////////////////////////////////
          
  public class ExportCommand 
    extends Command 
  {
                
//////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////       

    public ExportCommand(BWidget w, BScheduleExport ex) 
    { 
      // The label is looked up under the key driver.export in the class lexicon, so lex must
      // already be set by the static initializer.
      super(w, lex.getText("driver.export"));
      this.ex = ex;
      // The command's icon is made from the export component's own icon.
      this.icon = BImage.make(ex.getIcon());
    }
     
//////////////////////////////////////////////////////////////////
// Invoke
//////////////////////////////////////////////////////////////////
           
    public CommandArtifact doInvoke() { ex.execute(); return null; }
        
//////////////////////////////////////////////////////////////////
// Attributes
//////////////////////////////////////////////////////////////////       

    BScheduleExport ex;
    
  }             
        
////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////
                    
  public static final Type TYPE;

  //////////////////////////////////////////////////////////////////
// Static Initializer
//////////////////////////////////////////////////////////////////
      
  static 
  { 
    Class cls;
    // The same class is reused to build the lexicon on the next line.
    TYPE = Sys.loadType(cls = BScheduleExportMenuAgent.class);
    lex = Lexicon.make(cls);
  } 
  
  /**
   * Declared with no initializer, so placing it after the static block does not reset the lexicon
   * assigned there.
   */
  private static Lexicon lex;
}
