/*
 * Builds path bar segments for a file path and offers a Find command on directory segments.
 * explode turns the agent's FilePath query into one agent per path prefix, all under the same base
 * ord. A leading segment stands for the home root that the path is anchored to. getCommands
 * exposes Find only when the query has a body and the resolved object is a directory, and Find
 * passes the query text to the file search tool.
 */
package com.tridium.workbench.pathbar;

import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.util.BFileSearch;

import javax.baja.file.BIDirectory;
import javax.baja.file.FilePath;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.BWbShell;

public class BFilePA
  extends BPathBarAgent
{
    
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilePA.class);
  
  @Override
  public Command[] getCommands(BWbShell shell)
  {
    // check if resolved is a directory
    String body = query().getBody();
    // An empty body gets no Find, even if it resolves to a directory.
    if (body.length()>0)
    {
      if (resolved() instanceof BIDirectory)
      {
        return new Command[] { new Find(this, shell) };
      }
    }
    // Null means the segment's menu has no commands.
    return null;
  }

  @Override
  public BPathBarAgent[] explode()
  {
    BOrd base = base();
    FilePath fp = (FilePath)query();
    String[] names = fp.getNames();
    BPathBarAgent[] list;
    String buf = "";
    int start = 1;
    // A sys-home path gets two leading entries, the empty path and "!", so names start at index 2.
    // With names {"a","b"} the loop yields "!a" then "!a/b", because no slash is added before the
    // first name.
    if (fp.isSysHomeAbsolute())
    {
      list = new BPathBarAgent[names.length+2];
      list[0] = BPathBarAgent.make(new BFilePA(), base, new FilePath(""));
      list[1] = BPathBarAgent.make(new BFilePA(), base, new FilePath("!"));
      start++;
      buf = "!";
    }
    else if (fp.isStationHomeAbsolute())
    {
      // A station-home path gets one leading empty-path entry, and the prefixes are built on "^",
      // for example "^a" and "^a/b".
      list = new BPathBarAgent[names.length+1];
      list[0] = BPathBarAgent.make(new BFilePA(), base, new FilePath(""));
      buf = "^";
    }
    else
    {
      // Otherwise the first entry is the absolute base itself, and each name is appended to it.
      list = new BPathBarAgent[names.length+1];
      buf = fp.getAbsoluteBase();
      list[0] = BPathBarAgent.make(new BFilePA(), base, new FilePath(buf));
    }
    for (int i=0; i<names.length; ++i)
    {
      // A slash goes before every name except the first, so consecutive prefixes nest.
      if (i>0) buf = buf + "/";
      buf = buf + names[i];
      list[i+start] = BPathBarAgent.make(new BFilePA(), base, new FilePath(buf));
    }
    return list;
  }

////////////////////////////////////////////////////////////////
// Find
////////////////////////////////////////////////////////////////

  static final BImage findIcon = (BImage)BImage.make("module://icons/x16/find.png");

  static class Find
    extends Command
  {
    public Find(BFilePA pa, BWidget owner)
    {
      super(owner, "Find");
      this.pa = pa;
      this.icon = findIcon;
    }

    public CommandArtifact doInvoke()
    {
      BNiagaraWbShell shell = (BNiagaraWbShell)getOwner();
      // The owner given in getCommands must be a BNiagaraWbShell, or this cast throws
      // ClassCastException.
      BFileSearch.findFiles(shell, pa.query().toString());
      return null;
    }

    private final BFilePA pa;
  }
  
}
