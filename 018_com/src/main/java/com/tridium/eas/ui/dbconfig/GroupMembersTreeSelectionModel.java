package com.tridium.eas.ui.dbconfig;

import com.tridium.eas.api.Meter;
import com.tridium.eas.api.StaticGroup;
import com.tridium.eas.ui.widgets.FilterTreeNode;

import java.util.Enumeration;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Tree selection model that turns a click on a group or meter into a selection of the leaves
 * beneath it, so inner nodes never end up selected themselves.
 */
public class GroupMembersTreeSelectionModel extends DefaultTreeSelectionModel
{
  /**
   * Selects the path directly unless it ends in a group or meter. For a group or meter,
   * deselects all children if they are all selected already, otherwise selects each child.
   */
  public void setSelectionPath( TreePath path )
  {
    FilterTreeNode parentNode = (FilterTreeNode)path.getLastPathComponent();
    if( parentNode.getUserObject() instanceof StaticGroup || parentNode.getUserObject() instanceof Meter )
    {
      // Acts as a toggle: a second click on a fully selected group or meter clears all of its
      // leaves.
      if( allChildrenSelected( path ) )
      {
        /* All children are selected: remove them from the selection. */
        for( Enumeration children = parentNode.children(); children.hasMoreElements(); )
        {
          TreePath childPath = path.pathByAddingChild( children.nextElement() );
          removeSelectionPath( childPath );
        }
      }
      else
      {
        /* Children are not all selected. Set the selection path for each one. */
        for( Enumeration children = parentNode.children(); children.hasMoreElements(); )
        {
          // The first child replaces the old selection through this same override, and later
          // children are added, so the click swaps the selection for this node's leaves. A child
          // that is itself a group or meter recurses through this method.
          if( this.isSelectionEmpty() )
            setSelectionPath( path.pathByAddingChild( children.nextElement() ) );
          else
            addSelectionPath( path.pathByAddingChild( children.nextElement() ) );
        }
      }
    }
    else
    {
      super.setSelectionPath( path );
    }
  }

  /**
   * Removes the path and all paths below it from the selection.
   */
  public void removeSelectionPath( TreePath pathToRemove )
  {
    // Recursion removes every descendant path too, so clearing an inner node also clears the
    // leaves that addSelectionPath put in its place.
    super.removeSelectionPath( pathToRemove );

    FilterTreeNode parentNode = (FilterTreeNode)pathToRemove.getLastPathComponent();
    if( !parentNode.isLeaf() )
    {
      for( Enumeration children = parentNode.children(); children.hasMoreElements(); )
      {
        removeSelectionPath( pathToRemove.pathByAddingChild( children.nextElement() ) );
      }
    }
  }

  /** Returns true if every leaf below the given path is selected. */
  private boolean allChildrenSelected( TreePath parentPath )
  {
    // A node with no children counts as fully selected, so clicking an empty group or meter only
    // goes down the remove branch and changes nothing.
    FilterTreeNode parentNode = (FilterTreeNode)parentPath.getLastPathComponent();
    for( Enumeration children = parentNode.children(); children.hasMoreElements(); )
    {
      FilterTreeNode child = (FilterTreeNode)children.nextElement();
      TreePath childPath = parentPath.pathByAddingChild( child );

      if( child.isLeaf() )
      {
        if( !isPathSelected( childPath ) )
        {
          return( false );
        }
      }
      else
      {
        if( !allChildrenSelected( childPath ) )
        {
          return( false );
        }
      }
    }
    return( true );
  }

  /** Selects leaves directly; for inner nodes, selects all leaves below them instead. */
  public void addSelectionPath( TreePath path )
  {
    // Inner nodes are never added themselves; only their leaves reach the base model, and an empty
    // inner node adds nothing.
    FilterTreeNode pathNode = (FilterTreeNode)path.getLastPathComponent();
    if( pathNode.isLeaf() )
      super.addSelectionPath( path );
    else
    {
      Enumeration childrenEnum = pathNode.children();
      while( childrenEnum.hasMoreElements() )
      {
        addSelectionPath( path.pathByAddingChild( childrenEnum.nextElement() ) );
      }
    }
  }
}
