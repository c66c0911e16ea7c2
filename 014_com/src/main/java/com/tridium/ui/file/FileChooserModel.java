/*
 * Holds the state behind a file chooser: the current space, the current directory within it (null
 * meaning the space's root), a file filter and a list of selected files. Changes are reported
 * through a Support object, whose hooks do nothing until a caller installs its own with setSupport
 * to hear of path changes, selection changes and requests to choose the selection. getChildren
 * lists the current level, and getPath walks parents from the directory to give the chain of
 * folders from top to bottom.
 */
package com.tridium.ui.file;

import java.util.ArrayList;
import java.util.Vector;

import javax.baja.file.BIDirectory;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BModule;
import javax.baja.sys.BModuleSpace;

public class FileChooserModel
{

  public void setSupport(Support support) { this.support = support; }

  public BSpace getSpace() { return space; }

  public void setSpace(BSpace space)
  {
    // Switching to a different space resets the directory to that space's root without notifying
    // support, while setting the same space keeps the current directory.
    if(this.space != space)
    {
      this.space = space;
      this.directory = null;
    }
  }

  public BINavNode getDirectory() { return directory; }

  public void setDirectory(BINavNode directory)
  {
    this.directory = directory;
    // Support is notified on every call, even when the directory is unchanged.
    support.pathModified();
  }

  public BINavNode[] getChildren()
  {
    ArrayList list = new ArrayList();
    BINavNode[] acceptable;
    // With no directory the space's own nav children are listed, under the same filtering as a
    // directory's children.
    if(directory == null)
    {
      acceptable = space.getNavChildren();
      for(int i = 0; i < acceptable.length; i++)
      {
        if(acceptable[i] instanceof BIFile)
        {
          // Directories pass regardless of the filter so navigation stays possible, and nav nodes
          // that are not files are kept unconditionally.
          if((acceptable[i] instanceof BIDirectory) || filter.accept((BIFile)acceptable[i]))
          {
            list.add(acceptable[i]);
          }
        }
        else
          list.add(acceptable[i]);
      }
    }
    else
    {
      acceptable = directory.getNavChildren();
      for(int i = 0; i < acceptable.length; i++)
      {
        if(acceptable[i] instanceof BIFile)
        {
          if((acceptable[i] instanceof BIDirectory) || filter.accept((BIFile)acceptable[i]))
          {
            list.add(acceptable[i]);
          }
        }
        else
          list.add(acceptable[i]);
      }
    }
    BINavNode[] children = new BINavNode[list.size()];
    children = (BINavNode[])list.toArray(children);
    return children;
  }

  /**
   * At the root this does nothing; a file parent becomes the new directory, a missing parent
   * inside a module switches to the module space root, and any other parent returns to the current
   * space's root.
   */
  public void moveUpDirectory()
  {
    if(directory != null)
    {
      BINavNode parent = directory.getNavParent();
      if(parent instanceof BIFile)
        setDirectory((BIFile)parent);
      else
      if(parent == null && (Object)space instanceof BModule)
      {
        setSpace(BModuleSpace.INSTANCE);
        setDirectory(null);
      }
      else
        setDirectory(null);
    }
  }

  public BINavNode[] getPath()
  {
    ArrayList list = new ArrayList();

    BINavNode current = directory;
    // The walk stops at the first parent that is not a BIFile, so only file ancestors appear in
    // the path.
    while(current != null)
    {
      list.add(current);
      BINavNode parent = current.getNavParent();
      if(parent instanceof BIFile)
        current = (BIFile)parent;
      else
        current = null;
    }

    BINavNode[] path = new BINavNode[list.size()];
    // Reverses the collected list so index 0 is the topmost folder; with c inside b inside a,
    // directory c yields [a, b, c].
    for(int i = 0; i < list.size(); i++)
    {
      path[list.size() - 1 - i] = (BINavNode)list.get(i);
    }

    return path;
  }

  public IFileFilter getFilter() { return filter; }

  public void setFilter(IFileFilter filter)
  {
    // A null filter is ignored and the previous filter kept; only a non-null filter triggers a
    // path notification.
    if (filter != null)
    {
      this.filter = filter;
      support.pathModified();
    }
  }

  public boolean isSelected(BIFile file)
  {
    for(int i = 0; i < selection.size(); i++)
    {
      // Files are matched by nav name, not by identity, so two different file objects with the
      // same nav name count as one.
      if(((BIFile)selection.elementAt(i)).getNavName().equals(file.getNavName()))
      {
        return true;
      }
    }
    return false;
  }

  public void select(BIFile file)
  {
    if(!isSelected(file))
    {
      // Duplicates by nav name are not added, but selectionModified fires even when the file was
      // already selected.
      selection.add(file);
    }
    support.selectionModified();
  }

  public void deselect(BIFile file)
  {
    for(int i = 0; i < selection.size(); i++)
    {
      // Only the first entry with a matching nav name is removed, and the notification fires even
      // if nothing matched.
      if(((BIFile)selection.elementAt(i)).getNavName().equals(file.getNavName()))
      {
        selection.remove(i);
        break;
      }
    }
    support.selectionModified();
  }

  public void deselectAll()
  {
    selection.clear();
    support.selectionModified();
  }

  public BIFile[] getSelectedFiles()
  {
    BIFile[] files = new BIFile[selection.size()];
    files = (BIFile[])selection.toArray(files);
    return files;
  }

  public final void chooseSelectedFiles()
  {
    // The selection itself is left as is; acting on it is up to the installed Support.
    support.chooseSelectedFiles();
  }

  Support support;
  private BSpace space;
  private BINavNode directory;
  private IFileFilter filter;
  private Vector selection;

  /**
   * A new model starts at the space's root with the accept-all filter, an empty selection and
   * do-nothing hooks.
   */
  public FileChooserModel(BSpace space)
  {
    init();
    this.space = space;
    setSupport(new Support());
  }

  private final void init()
  {
    filter = IFileFilter.all;
    selection = new Vector();
  }

  ////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  public static class Support
  {

    /**
     * The default hooks are empty; a subclass overrides only the notifications it needs.
     */
    public void pathModified() {}

    public void selectionModified() {}

    public void chooseSelectedFiles() {}

  }

}
