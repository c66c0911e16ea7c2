/*
 * Tree of groups and sites that keeps two GroupEditor panels in step with its selection: a
 * selected static group goes to the static group editor, a selected site goes to the site editor,
 * and the other editor is cleared. As a listener on both editors, it disables itself while an edit
 * runs, re-enables on stop or cancel, and reloads parents of selected nodes on delete. init must
 * store the session before the id-based select methods run, since they look objects up with it.
 */
package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.EasException;
import com.tridium.eas.api.EasSession;
import com.tridium.eas.api.Group;
import com.tridium.eas.api.Site;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.ui.ResourceManager;
import com.tridium.eas.ui.widgets.FilterTree;
import com.tridium.eas.ui.widgets.FilterTreeModel;
import com.tridium.eas.ui.widgets.FilterTreeNode;

import java.awt.Cursor;
import java.util.EventObject;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

public class GroupTree extends FilterTree implements EasEditorListener, TreeSelectionListener
{
  /**
   * Either editor may stay null; valueChanged and editingCancelled check for that before calling
   * it.
   */
  GroupEditor staticGroupEditor = null;
  GroupEditor siteEditor = null;
  EasSession session = null;

  public GroupTree(ResourceManager resources)
  {
    super(resources);

    addTreeSelectionListener(this);
  }

  public void setStaticGroupEditor( GroupEditor staticGroupEditor )
  {
    this.staticGroupEditor = staticGroupEditor;
    this.staticGroupEditor.addEasEditorListener( this );
  }

  public void setSiteEditor( GroupEditor siteEditor )
  {
    this.siteEditor = siteEditor;
    this.siteEditor.addEasEditorListener( this );
  }

  /**
   * Removes nothing from the model itself: for each selected path it reloads the parent node and
   * then tells the model that parent changed, so the tree redraws that parent's subtree.
   */
  public void removeSelectedNode()
  {
    TreePath[] paths = getSelectionPaths();
    FilterTreeNode parent = null;
    for (int i=0;i<paths.length; i++)
    {
      // reload the parent of each removed node
      parent = (FilterTreeNode)paths[i].getParentPath().getLastPathComponent();
      parent.reload();
      getFilterTreeModel().reload( parent );
    }
  }

  public void setSelectedGroup( StaticGroup group )
  {
    setSelectedUserObject( group );
  }

  public void setSelectedGroup( long id )
  {
    try
    {
      setSelectedUserObject( Group.get( id, session ) );
    }
    catch( EasException ex )
    {
      ex.printStackTrace();
    }
  }


  public void setSelectedSite( long id )
  {
    try
    {
      setSelectedUserObject( Site.get( id, session ) );
    }
    catch( EasException ex )
    {
      ex.printStackTrace();
    }
  }


  public void init(EasSession session)
  {
    this.session = session;
    // Only a FilterTreeModel is reloaded; with any other model, just the session is stored.
    if (getModel() instanceof FilterTreeModel)
    {
      //reload the root node's children, then the model
      FilterTreeNode root = (FilterTreeNode)((FilterTreeModel)getModel()).getRoot();
      root.reload();
      ((FilterTreeModel)getModel()).reload();
    }
  }

  /**
   * Pushes the still-selected group or site back into the matching editor and re-enables the tree
   * that editingStarted disabled.
   */
  public void editingCancelled( EventObject e )
  {
    Object theUserObject = this.getSelectedUserObject();
    if( theUserObject instanceof StaticGroup && staticGroupEditor != null )
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      staticGroupEditor.setGroupEditorValue((StaticGroup)theUserObject );
      setCursor(Cursor.getDefaultCursor());
    }
    if( theUserObject instanceof Site && siteEditor != null )
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      siteEditor.setGroupEditorValue( (Site)theUserObject );
      setCursor(Cursor.getDefaultCursor());
    }
    setEnabled( true );
  }

  public void editingDeleted( EventObject e )
  {
    removeSelectedNode();
  }

  public void editingStopped( EventObject e )
  {
    // Selects whatever object the editor now holds, which may differ from the earlier selection,
    // before re-enabling the tree.
    setSelectedUserObject( ((GroupEditor)(e.getSource())).getGroupEditorValue() );
    setEnabled( true );
  }

  public void editingStarted( EventObject e )
  {
    // Compared by reference, so the selection moves only when the editor holds a different object;
    // the tree is then disabled so the selection cannot change mid-edit.
    if( this.getSelectedUserObject() != ((GroupEditor)(e.getSource())).getGroupEditorValue() )
      setSelectedUserObject( ((GroupEditor)(e.getSource())).getGroupEditorValue() );
    setEnabled( false );
  }

  public void valueChanged( TreeSelectionEvent e )
  {
    // One editor receives the selected object and the other is set to null; both are set to null
    // when neither a static group nor a site is selected. Only the editor that loads an object
    // runs under the wait cursor.
    Object theUserObject = this.getSelectedUserObject();
    if( theUserObject instanceof StaticGroup )
    {
      if( staticGroupEditor != null )
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        staticGroupEditor.setGroupEditorValue((StaticGroup)theUserObject );
        setCursor(Cursor.getDefaultCursor());
      }
      if( siteEditor != null )
      {
        siteEditor.setGroupEditorValue( null );
      }
    }
    else if( theUserObject instanceof Site )
    {
      if( staticGroupEditor != null )
      {
        staticGroupEditor.setGroupEditorValue( null );
      }
      if( siteEditor != null )
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        siteEditor.setGroupEditorValue( (Site)theUserObject );
        setCursor(Cursor.getDefaultCursor());
      }
    }
    else
    {
      if( staticGroupEditor != null )
      {
        staticGroupEditor.setGroupEditorValue( null );
      }
      if( siteEditor != null )
      {
        siteEditor.setGroupEditorValue( null );
      }
    }
  }
}
