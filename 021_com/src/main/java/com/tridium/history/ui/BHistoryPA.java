package com.tridium.history.ui;

import com.tridium.workbench.pathbar.BPathBarAgent;

import javax.baja.history.BHistoryService;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHistoryPA provides path bar agents for history queries.
 *
 */
public class BHistoryPA
  extends BPathBarAgent
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BHistoryPA.class);

////////////////////////////////////////////////////////////////
// BPathBarAgent overrides
////////////////////////////////////////////////////////////////

public BPathBarAgent[] explode()
{
  // Every agent built below shares this base ord. Only the query string differs between levels.
  BOrd           base   = base();
  HistoryQuery   query  = (HistoryQuery)query();
  // Stays null when the query is none of the four kinds tested below, and null is then returned.
  BPathBarAgent  agents[] = null;

  // If it's a space query then we just return ourself.
  if (query.isSpaceQuery())
  {
    agents = new BPathBarAgent[1];
    
    agents[0] = this;
  }
  else if (query.isHistoryFolderQuery())
  {
    String path[] = query.getHistoryFolderPath();
    
    // For a folder query, the last path entry is the current query itself. It gets no agent of its
    // own; "this" fills that slot.
    int len = path.length;

    // Here we create one for each of the filters including the filter that the query is filting on.

    agents = new BPathBarAgent[len + 1];

    // the root

    agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));
    
    // now the filters

    StringBuffer buf = new StringBuffer();

    // Each prefix starts with "//". For example, path {"a","b","c"} gives queries "//a" and
    // "//a/b", then this.
    buf.append("/");

    // Stops one short of len because the final folder is represented by this agent.
    for (int i=0; i<len-1; i++)
    {
      buf.append("/").append(path[i]);

      agents[i+1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(buf.toString()));
    }
      
    // now the current query

    agents[len] = this;
  }
  else if (query.isDeviceQuery())
  {
    // A device query with no folder path may still sit under the singleton history group.
    String path[] = query.getHistoryFolderPath();

    if ((path == null) || (path.length < 1))
    {
      // With no session on the resolved object, the HistoryService is resolved from the base ord
      // so group names can be read. On any exception the resolved object is used as is.
      BObject ig = resolved();
      
      try
      {
        if (BOrd.toSession(ig) == null)
        {
          Object resolveObj = BOrd.make(base, "service:history:HistoryService").get();
          
          ig = (BObject)resolveObj;
        }
      }
      catch (Exception e) {}

      String names[] = BHistoryService.getHistoryGroupNames(ig);

      if ((names != null) && (names.length > 0))
      {
        String newPath[] = new String[1];

        // "/" stands for the singleton history group. With the "/" prefix from the buffer, it
        // becomes the query "///".
        newPath[0] = "/";

        path = newPath;
      }
    }

    // If it's a query on a device that has history groups then we create as many levels as there are groups
    // and then one for the device

    if (path != null)
    {
      // Slots are the root, one agent per path entry, and this. A device is not a folder, so every
      // entry gets an agent.
      int len = path.length;

      // Here we create one for each of the filters including the filter that the query is filting on.

      agents = new BPathBarAgent[len + 2];

      // the root

      agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));
    
      // now the filters

      StringBuffer buf = new StringBuffer();

      buf.append("/");

      for (int i=0; i<len; i++)
      {
        buf.append("/").append(path[i]);

        agents[i+1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(buf.toString()));
      }
      
      // now the current query

      agents[len+1] = this;
    }
    else
    {
      // Here we get two levels of path bar pane. The first is the root 
      // and the second is the current query.

      agents = new BPathBarAgent[2];

      // the root

      agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));
    
      // now the current query.

      agents[1] = this;
    }
  }
  else if (query.isHistoryQuery())
  {
    String path[] = query.getHistoryFolderPath();

    boolean hasPath = (path != null) && (path.length > 0);

    boolean simpleQuery = hasPath && path[0].equals("/");

    // Group names are only looked up when the query carries no folder path.
    if (!hasPath && !simpleQuery)
    {
      BObject ig = resolved();

      try
      {
        if (BOrd.toSession(ig) == null)
        {
          Object resolveObj = BOrd.make(base, "service:history:HistoryService").get();
          
          ig = (BObject)resolveObj;
        }
      }
      catch (Exception e) {}

      String names[] = BHistoryService.getHistoryGroupNames(ig);

      // This can be true even though hasPath is false. The else branch then adds the "///" group
      // level.
      simpleQuery = (names != null) && (names.length > 0);
    }

    //
    // If there is a path and there is no singleon history group in the path then we create as many path levels as we have
    // path entires
    //
    // A singleton history group is represented by "/"
    //
    
    if (hasPath && !simpleQuery)
    {
      int len = path.length;
      
      agents = new BPathBarAgent[len + 2];

      // the root

      agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));
    
      // now the filters

      StringBuffer buf = new StringBuffer();
      
      buf.append("/");

      for (int i=0; i<len; i++)
      {
        buf.append("/").append(path[i]);

        agents[i+1] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(buf.toString()));
      }
      
      // now the current query

      agents[len+1] = this;
    }
    else
    {
      // The first level is the root, followed by the history groups root when there is a
      // singleton history group, then the device name, and last the current query.
      
      String devName = query.getDeviceName();

      // Names starting with "^" or "@" are kept unchanged; any other name is prefixed with "/".
      // For example, "dev1" becomes "/dev1".
      if (!devName.startsWith("^") && !devName.startsWith("@"))
      {
        devName = new StringBuffer("/").append(devName).toString();
      }
      
      // 4 slots are root, "///", device, this. 3 slots are root, device, this.
      int numAgents = simpleQuery ? 4 : 3;

      agents = new BPathBarAgent[numAgents];

      // the root

      agents[0] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(""));

      // the history groups root

      if (simpleQuery)
      {
        // numAgents is 4 here, so this is slot 1.
        agents[numAgents-3] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery("///"));
      }
      
      // the device

      agents[numAgents-2] = BPathBarAgent.make(new BHistoryPA(), base, new HistoryQuery(devName));

      // the history

      agents[numAgents-1] = this;
    }
  }      

  return agents;
}

}
