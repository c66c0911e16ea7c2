/*
 * Workbench view of a BIpChannel's members: MemberModel supplies the table and MemberController
 * the commands, including a Browse command. On load it subscribes to the channel's component
 * events, so a change to the channel's statusResponse slot pops up a dialog with the status
 * strings. Added members go into the channel's member table, and Browse opens the first selected
 * member's unicast IP address as an http URL.
 */
package com.tridium.lonIp.ui;

import com.tridium.lonIp.datatypes.BChannelMember;
import com.tridium.lonIp.datatypes.BIpChannel;
import com.tridium.lonworks.util.LonStringUtil;

import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.nre.util.Array;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderController;

public class BMemberManager
  extends BFolderManager
{

    /////////////////////////////////////////////////////////////////
    // Type
    /////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    /**
     * Filled in while TYPE is initialised; lex is declared after TYPE and reads this field, so
     * that order must be kept.
     */
    static Class managerClass;

    public static final Type TYPE = Sys.loadType(
                               (managerClass != null ? managerClass : (managerClass = loadClass("[Lcom.tridium.lonIp.ui.BMemberManager;", false))));

    /////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////

    static final UiLexicon lex = new UiLexicon(managerClass);

    /////////////////////////////////////////////////////////////////
    // Overrides
    /////////////////////////////////////////////////////////////////

    protected MgrModel makeModel()
    {
      return new MemberModel(this);
    }

    protected MgrController makeController()
    { 
      return new MemberController(this); 
    }

    protected void init()
    {
      // Inherited setup runs first; the allDescendants toggle stays selected even though
      // MemberController hides that command.
      super.init();

      // select all descendants by default
      ((FolderController)getController()).allDescendants.setSelected(true);
    }

    /////////////////////////////////////////////////////////////////
    // Methods
    /////////////////////////////////////////////////////////////////

    public void doLoadValue(BObject value, Context cx)
    {
        try
        {
            // A failure in the inherited load is only printed, so the event registration below
            // still runs; the value must be a BIpChannel or the cast there throws.
            super.doLoadValue(value, cx);
        }
        catch (Throwable e)
        {
            System.out.println(e);
        }
        // register for events on the BIpChannel to detect returned status responses
        this.registerForComponentEvents((BIpChannel)value, 1);
    }

    public CommandArtifact doBrowse()
    {
      CommandArtifact ret = null;
      // Only the first selected row is browsed; with no selection the method does nothing and
      // returns null.
      BComponent[] selected = getModel().getTable().getSelectedComponents();

      if (selected.length == 0)
        return ret;

      BChannelMember mem = (BChannelMember) selected[0];
      try {
          String url = new StringBuffer("http://")
              .append(mem.getIpUcAddress()).toString();
          Runtime.getRuntime().exec(new String[]
              { "rundll32", "url.dll,FileProtocolHandler", url });
      } catch (Throwable e) {
          System.out.println(e);
      }
      return ret;
    }

    public void handleComponentEvent(BComponentEvent event)
    {
        BComponent source = event.getSourceComponent();

        // Only events with id 5 that come from the channel currently loaded are handled here, and
        // only when they concern its statusResponse slot; every event still reaches the superclass
        // below.
        if ((event.getId() == 5) && (source == this.getCurrentValue()))
        {
            if (event.getSlot() == BIpChannel.statusResponse)
            {
                String sValue = ((BString)event.getValue()).getString();

                // The first string becomes the dialog title and the rest become labels laid out
                // two per row, so five strings give a title and two rows of two labels.
                String[] stat = LonStringUtil.getStringArray(sValue);

                Array children = new Array(BWidget.class);
                for (int i = 1; i < stat.length; i++)
                {
                    children.add(new BLabel(stat[i]));
                }

                BGridPane grid = new BGridPane(2, (BWidget[])children.trim());
                String title = "Status for " + stat[0];
                BDialog.open(this, title, grid, 1, BDialog.INFO_ICON);
            }
        }

        super.handleComponentEvent(event);
    }

    /////////////////////////////////////////////////////////////////
    // Controller
    /////////////////////////////////////////////////////////////////

    public class MemberController
      extends FolderController
    {
    
        protected IMgrCommand[] makeCommands()
        {
          // no cut/copy/paste
          return new MgrController.IMgrCommand[] 
          {
            newCommand, edit, cancel, add, browse
          };
        }
        
        public MgrEdit makeEdit(String tableUri)
        {
          // New members are created in the loaded channel's member table rather than in whichever
          // folder is being viewed.
          return new MgrEdit(getManager(), tableUri)
          {
            public final BComponent getAddContainer()
            { 
              return ((BIpChannel) getManager().getCurrentValue()).getMemberTable(); 
            }
          };
        }
        
        public void updateCommands()
        {
          super.updateCommands();
          // Browse is enabled only while at least one row is selected, which matches doBrowse's
          // use of the first selected component.
          browse.setEnabled(getSelectedRows().length > 0);
        }
    
        public final MgrController.MgrCommand browse;

        public MemberController(BFolderManager m)
        {
          super(m);
          
          // hide these commands
          newFolder.setFlags(0);
          allDescendants.setFlags(0);
          
          browse = new Browse(m);
          browse.setFlags(7);
        }
    }

    /////////////////////////////////////////////////////////////////
    // Commands
    /////////////////////////////////////////////////////////////////
    
    class Browse
      extends MgrController.MgrCommand
    {
      public CommandArtifact doInvoke()
        throws Exception
      {
        // Delegates to the enclosing manager so the command acts on its current selection.
        return BMemberManager.this.doBrowse();
      }
      
      Browse(BWidget owner)
      {
        super(owner, lex(), "commands.browse");
      }
    }

    /////////////////////////////////////////////////////////////////
    // Access
    /////////////////////////////////////////////////////////////////

    public static UiLexicon lex()
    {
      // Shared with MemberModel, which reads its column titles from the same lexicon.
      return lex;
    }
    static Class loadClass(String s, boolean flag)
    {
      try
      {
        // With flag false, an array class name of the form [Lpkg.Cls; yields its element class; a
        // missing class surfaces as NoClassDefFoundError.
        Class c = Class.forName(s);
        return flag ? c : c.getComponentType();
      }
      catch(ClassNotFoundException classnotfoundexception)
      {
        throw new NoClassDefFoundError(classnotfoundexception.getMessage());
      }
    }
}
