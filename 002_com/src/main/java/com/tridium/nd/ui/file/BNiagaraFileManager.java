/*
 * A workbench manager view lists the file descriptors under a file device extension and discovers
 * files on the remote station by browsing its file space over a Fox session. The Model limits the
 * table to file descriptors, and new rows are file imports. The Controller builds the session
 * helper when the view loads and adds the execute command. The Learn pane walks remote directories
 * lazily through openFoxSession, which reuses, reconnects or replaces the one shared session
 * field. State saves and restores the discovered roots across navigation and drops them when the
 * station connection id changes.
 */
package com.tridium.nd.ui.file;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nd.file.BNiagaraFileDescriptor;
import com.tridium.nd.file.BNiagaraFileDeviceExt;
import com.tridium.nd.file.BNiagaraFileImport;
import com.tridium.nd.ui.FoxSessionSupport;
import com.tridium.nd.util.BSimpleMap;

import java.util.LinkedHashMap;

import javax.baja.control.trigger.BTimeTrigger;
import javax.baja.driver.util.BDescriptor;
import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.util.Lexicon;
import javax.baja.workbench.mgr.BAbstractManager;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrEdit;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;

/**
 * Manager for importing and viewing file descriptors
 */
public final class BNiagaraFileManager
        extends BAbstractManager
{
    /**
     * The columns are built here, so cols is filled before Model.makeColumns returns it.
     */
    public BNiagaraFileManager()
    {
        initColumns();
    }

////////////////////////////////////////////////////////////////
// Control
////////////////////////////////////////////////////////////////
    
    protected final MgrModel makeModel()
    {
        return new Model(this);
    }
    
    protected final MgrController makeController()
    {
        return new Controller(this);
    }
    
    protected final MgrLearn makeLearn()
    {
        return new Learn(this);
    }
    
    protected final MgrState makeState()
    {
        return new State();
    }
    
////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////
    
    /**
     * Close session if stopped
     */
    public final void stopped()
            throws Exception
    {
        // Any Throwable is swallowed so that super.stopped() still runs, and the session field is
        // cleared.
        try
        {
            // The session is only disconnected when getFwConnectionType returns something other
            // than -1.
            if (FoxSessionSupport.getFwConnectionType(session) != -1)
                session.disconnect();
            session = null;
        }
        catch (Throwable t)
        {
        }
        super.stopped();
    }

    /**
     * Close session if view is deactivated
     */
    public final void deactivated()
    {
        // This has the same teardown as stopped(), so the next discovery after reactivation opens
        // a fresh session.
        try
        {
            if (FoxSessionSupport.getFwConnectionType(session) != -1)
                session.disconnect();
            session = null;
        }
        catch (Throwable t)
        {
        }
        super.deactivated();
    }
    
    // Open fox session
    private BFoxSession openFoxSession()
    {
      // If current session is not null, then return existing session or 
      // close existing session before making new one
      if (session != null)
      {
        // A connected session is shared by every directory listing; a disconnected one is closed
        // before a new one replaces it.
        if (session.isConnected())
          return session;
        else
          session.disconnect();  
      }

      // This relies on Controller.load having set sessionSupport, and on the current value being a
      // file device extension under a BNiagaraStation.
      Controller controller = (Controller)getController();
      BNiagaraStation device = (BNiagaraStation)getDeviceExt().getDevice();
      
      try 
      {
        // fwConnect is tried first. If it throws, the field is reset and connect is used; if
        // connect also throws, the exception reaches the caller and session stays null.
        session = controller.sessionSupport.fwConnect(device);
      }
      catch (Exception e)
      {
        session = null; 
        session = controller.sessionSupport.connect(device);            
      }
     
      return session;  
    }      

    
    // Get device extension for current file manager
    private BNiagaraFileDeviceExt getDeviceExt()
    {
        return (BNiagaraFileDeviceExt)getCurrentValue();
    }
    
 
////////////////////////////////////////////////////////////////
// Inner classes
////////////////////////////////////////////////////////////////
    
    private class Model
            extends MgrModel
    {
        /**
         * Passing the view to the base class is all this constructor does.
         */
        public Model(BNiagaraFileManager view)
        {
            super(view);
        }

        /**
         * Only BNiagaraFileDescriptor components below the device extension appear as table rows.
         */
        public javax.baja.sys.Type[] getIncludeTypes()
        {
            return new javax.baja.sys.Type[]{BNiagaraFileDescriptor.TYPE};
        }
        
        /**
         * The New command offers only file import descriptors.
         */
        public MgrTypeInfo[] getNewTypes()
        {
            return new MgrTypeInfo[]{
                MgrTypeInfo.make(BNiagaraFileImport.TYPE),
            };
        }
        
        protected MgrColumn[] makeColumns()
        {
            return cols;
        }

    }
    
    private class Controller
            extends MgrController
    {
        /**
         * The execute command is created with the controller so that makeCommands and
         * updateCommands share the same instance.
         */
        public Controller(BNiagaraFileManager view)
        {
            super(view);
            executeCmd = new ExecuteCmd(view);
            executeCmd.setFlags(7);
        }
        
        protected MgrController.IMgrCommand[] makeCommands()
        {
            // The execute command is appended after the base manager commands.
            return append(super.makeCommands(),
                    new MgrController.IMgrCommand[]{
                        executeCmd,
                    });
        }
        
        public void updateCommands()
        {
            super.updateCommands();
            // Execute is enabled only while at least one table row is selected.
            executeCmd.setEnabled(getSelectedComponents().length > 0);
        }
        
        public void load(BComponent root)
        {
            super.load(root);
            // Whether a FoxSessionSupport gets a session depends on the root's session: it gets
            // the root's BFoxSession when there is one, and null otherwise.
            BISession session = root.getSession();
            if (session instanceof BFoxSession)
                sessionSupport = new FoxSessionSupport(getManager(), (BFoxSession) session);
            else
                sessionSupport = new FoxSessionSupport(getManager(), null);
        }
        
        public CommandArtifact doDiscover(Context cx)
                throws Exception
        {
            // The learn roots are replaced with the children of the remote root "file:^" before
            // the default discovery runs, so each Discover lists the top level again.
            Learn learn = (Learn) getLearn();
            learn.updateRoots(learn.getFileKids(BOrd.make("file:^")));
            return super.doDiscover(cx);
        }
        
        protected CommandArtifact doAdd(Object[] payload, Context cx)
                throws Exception
        {
            // One edit row is made from the whole payload, using the file import type.
            MgrTypeInfo[] newTypes = getModel().getNewTypes();
            MgrEdit te = makeEdit(add.getLabel());
            MgrEditRow row = te.addRow(payload, newTypes);
            
            // Set file names
            LinkedHashMap map = new LinkedHashMap();
            
            // Each selected remote file's path becomes both the local and the remote ord, so a
            // file maps to the same path by default. Duplicate paths collapse into one entry, and
            // insertion order is kept.
            for (int i = 0; i < payload.length; i++)
            {
                BOrd ord = (BOrd) BOrd.make(((BIFile) payload[i]).getFilePath());
                map.put(ord, ord);
            }
            
            // The map is written into the files column cell, which is the property edited by
            // BFileOrdsFE.
            row.setCell(colFiles, BSimpleMap.make(map));
            
            // Invoking the edit opens the add dialog with the prefilled row.
            return te.invoke(cx);
        }
        
        private FoxSessionSupport sessionSupport;
        private ExecuteCmd executeCmd;
        
    }
    
  
    private class Learn
            extends MgrLearn
    {
        public Learn(BNiagaraFileManager view)
        {
            super(view);
        }

        /**
         * The discovery table shows a single column with each file's nav name.
         */
        protected MgrColumn[] makeColumns()
        {
            return new MgrColumn[]{
                new MgrColumn.Name()
                {
                    public Object get(Object row)
                    {
                        return ((BIFile) row).getNavName();
                    }
                }
            };
        }
        
        public void toRow(Object row, MgrEditRow edit)
                throws Exception
        {
        }
        
        /**
         * Directories may be expanded at any depth.
         */
        public boolean isDepthExpandable(int depth)
        {
            return true;
        }
        
        public boolean hasChildren(Object obj)
        {
            // Only directories report children, so plain files show no expander.
            return ((BIFile) obj).isDirectory();
        }
        
        public Object[] getChildren(Object obj)
        {
            // Children are listed from the remote station on each expansion, through the shared
            // session.
            return getFileKids(BOrd.make(((BIFile) obj).getFilePath()));
        }
        
        public MgrTypeInfo[] toTypes(Object root)
                throws Exception
        {
            
            return null;
        }
        
        public BImage getIcon(Object obj)
        {
            // Each row shows the file's own nav icon.
            return BImage.make(((BIFile) obj).getNavIcon());
        }
        
        public String makeTableTitle()
        {
            return lex.getText("fileDiscover.remoteDiscovered");
        }
        
        private Object[] getFileKids(BOrd ord)
        {
            // The ord is resolved against the current or a newly opened Fox session, and the
            // result must be a directory for the cast to succeed.
            return ((BIDirectory) ord.get(openFoxSession())).listFiles();
        }
        
        
    }
    
    private class State
            extends MgrState
    {
        State()
        {
            // -1 marks that no connection id has been saved yet.
            resetSessionId();
        }
        
        protected void saveForOrd(BAbstractManager view)
        {
            super.saveForOrd(view);
            // The discovered roots are kept so that returning to this view can show them again
            // without rediscovering.
            roots = ((Learn) view.getLearn()).getRoots();
            BFoxSession fox = (BFoxSession) view.getCurrentValue().asComponent().getSession();
            // The connection session id is recorded so that restoreForOrd can detect a reconnect.
            // This assumes the current value lives in a Fox session.
            lastSessionId = fox.getConnection().session().getId();
        }
        
        protected void restoreForOrd(BAbstractManager view)
        {
            super.restoreForOrd(view);
            
            // clear cached roots if connection has changed
            BFoxSession fox = (BFoxSession) view.getCurrentValue().asComponent().getSession();
            int newSessionId = fox.getConnection().session().getId();
            
            // Cached roots are dropped only when an earlier id exists and differs. For example,
            // saved 5 and now 7 clears them, while saved -1 keeps them.
            if (lastSessionId > -1 && lastSessionId != newSessionId)
                roots = null;
            
            // The current id is stored so that later comparisons use the latest connection.
            lastSessionId = newSessionId;
            
            // The remaining roots are pushed back into the learn pane.
            if (roots != null)
                ((Learn) view.getLearn()).updateRoots(roots);
        }
        
        private void resetSessionId()
        {
            lastSessionId = -1;
        }
        
        Object[] roots;
        int lastSessionId;
    }
    
    private static class FileCol
            extends MgrColumn.Prop
    {
        private FileCol()
        {
            // The column shows the descriptor's files property.
            super(BNiagaraFileDescriptor.files, 1);
        }
        
        // Truncate long file lists in the table cell
        public String toDisplayString(Object c, Object row, Context cx)
        {
            String str = super.toDisplayString(c, row, cx);
            // Any string longer than 50 characters is cut to its first 49 plus "...". For example,
            // a 60-character list is shown as 52 characters.
            if (str.length() > 50)
                return str.substring(0, 49) + "...";
            else
                return str;
        }
    }
    
///////////////////////////////////////////////////////////////
// Commands
///////////////////////////////////////////////////////////////

    private class ExecuteCmd
            extends MgrController.MgrCommand
    {
        ExecuteCmd(BWidget owner)
        {
            super(owner, lex, "commands.execute");
        }
        
        public CommandArtifact doInvoke()
                throws Exception
        {
            // Every selected component must be a BNiagaraFileDescriptor, because each one is cast
            // and executed in turn.
            BComponent[] comps = getController().getSelectedComponents();
            
            for (int i = 0; i < comps.length; i++)
                ((BNiagaraFileDescriptor) comps[i]).execute();
            
            // No command artifact is returned.
            return null;
        }
    }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////
    
    public final javax.baja.sys.Type getType() { return TYPE; }
    public static final javax.baja.sys.Type TYPE = Sys.loadType(BNiagaraFileManager.class);
    
///////////////////////////////////////////////////////////////
// Columns
///////////////////////////////////////////////////////////////
    
    // Column flags are passed as raw values
    private void initColumns()
    {
        // This column follows the path executionTime then triggerMode, and it is labelled with
        // executionTime's default display name.
        timeCol = new MgrColumn.PropPath(BDescriptor.executionTime.getDefaultDisplayName(null), timePath, 3);
        // The files column is kept in a field so that Controller.doAdd can prefill its cell.
        colFiles = new FileCol();
        // The order of this array is the column order shown in the table.
        cols = new MgrColumn[]{
            new MgrColumn.Name(1),
            new MgrColumn.Type(4),
            timeCol,
            new MgrColumn.Prop(BDescriptor.enabled, 3),
            new MgrColumn.Prop(BNiagaraFileDescriptor.fileOverwritePolicy, 1),
            new MgrColumn.Prop(BDescriptor.status, 0),
            new MgrColumn.Prop(BDescriptor.state),
            new MgrColumn.Prop(BDescriptor.lastAttempt, 2),
            new MgrColumn.Prop(BDescriptor.lastSuccess),
            colFiles,
            new MgrColumn.Prop(BDescriptor.lastFailure, 2),
            new MgrColumn.Prop(BDescriptor.faultCause, 2),
        };
    }
    
    private MgrColumn timeCol;
    private MgrColumn colFiles;
    private MgrColumn[] cols;
    /**
     * This one Fox session is shared by all learn directory listings; it is opened lazily and
     * cleared on stop or deactivation.
     */
    private BFoxSession session;
    
    /**
     * This property path is read by timeCol, from the descriptor's execution time to its trigger
     * mode.
     */
    private static Property[] timePath =
            new Property[]{BDescriptor.executionTime, BTimeTrigger.triggerMode};
    
    private static final Lexicon lex = Lexicon.make(BNiagaraFileManager.class);
    
}
