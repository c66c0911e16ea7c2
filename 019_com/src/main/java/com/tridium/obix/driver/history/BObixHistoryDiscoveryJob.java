/*
 * Crawls oBIX objects read through the device extension's client and turns them into a tree of
 * BObixHistoryDiscoveryResult nodes. doDiscover reads the href held in args, which the device
 * extension sets to the client's lobby, and stores the tree in the "result" slot, while fetch
 * reads further hrefs on demand. read resolves one uri, and result walks its children recursively,
 * recording a history's query, start, end and count, keeping references as href strings and
 * pruning branches that hold neither histories nor references.
 */
package com.tridium.obix.driver.history;

import com.tridium.obix.driver.util.BObixDiscoveryJob;

import javax.baja.naming.SlotPath;
import javax.baja.obix.driver.BObixClient;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import obix.Obj;
import obix.Uri;

/**
 * This is responsible for crawling down the oBIX
 * tree and finding all oBIX histories.
 */
public class BObixHistoryDiscoveryJob extends BObixDiscoveryJob
{

  /**
   * The no-argument form leaves ext and args null, and read and doDiscover both dereference them.
   */
  public BObixHistoryDiscoveryJob() {}

  public BObixHistoryDiscoveryJob( BObixHistoryDeviceExt ext, BValue args )
  {
    super( ext.getObixNetwork() );

    this.ext = ext;
    this.args = args;
  }

  ////////////////////////////////////////////////////////////
  // Job plumbing
  ////////////////////////////////////////////////////////////

  public BObixHistoryDiscoveryResult fetch(BString href)
  {
    // invoke runs the fetch action, which dispatches to doFetch with the same href.
    return (BObixHistoryDiscoveryResult)invoke(fetch, href, null);
  }

  public BObixHistoryDiscoveryResult doFetch(BString href)
  {
    try
    {
      // On any error the trace is printed and the job is marked failed, and null is returned to
      // the caller.
      return read(href.getString(), Context.decoding );
    }
    catch( Throwable t )
    {
      t.printStackTrace();
      failed( t );
    }
    return null;
  }

  public BObixHistoryDiscoveryResult getResult() { return (BObixHistoryDiscoveryResult)get( "result" ); }

  public void doDiscover()
  {
    try
    {
      // Progress moves to 25 before the read and 75 after it; success is reached only if both the
      // read and addResult complete without throwing.
      progress(25);
      BObixHistoryDiscoveryResult result = read(args.toString(null), Context.decoding);
      progress(75);
      addResult("result", result);
      success();
    }
    catch( Throwable t )
    {
      failed( t );
    }
  }

  ///////////////////////////////////////////////////////////////
  // Utils
  ///////////////////////////////////////////////////////////////

  /**
   * Read the oBIX object at the given uri and convert it to a History discovery result.
   */
  protected BObixHistoryDiscoveryResult read( String strUri, Context cx ) throws Exception
  {
    Uri uri = new Uri(strUri);
    Obj obj = ext.getObixClient().obixRead(uri);
    return result(obj);
  }

  /**
   * Recursively build up  a oBIX History discovery result object.
   */
  private final BObixHistoryDiscoveryResult result( Obj obj ) throws Exception
  {
    BObixClient client = ext.getObixClient();
    BObixHistoryDiscoveryResult result = new BObixHistoryDiscoveryResult();

    boolean hasChildren = false;

    // The href is stored relative to the client, taken from the object's normalized href.
    result.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());
    // An unnamed lobby object gets the name "lobby"; any other unnamed object leaves obixName
    // unset.
    if ( obj.getName() != null )
      result.setObixName( obj.getName() );
    else if(obj.is(lobby))
      result.setObixName("lobby");

    // Only objects whose contract list includes obix:History get query, start, end and count; a
    // query with an href also keeps the node even if it ends up with no kids.
    if ( obj.getIs() != null && obj.getIs().contains(historyQuery) )
    {
      Obj query = obj.get("query");
      if ( query != null && query.getHref() != null )
      {
        result.setQuery( client.getRelativeUri( query.getNormalizedHref()).get());
        hasChildren = true;
      }
      Obj start = obj.get("start");
      if ( start != null && !start.isNull() )
        result.setStart( start.toDisplayString() );
      Obj end = obj.get("end");
      if ( end != null && !end.isNull() )
        result.setEnd( end.toDisplayString() );
      Obj count = obj.get("count");
      if ( count != null && !count.isNull() )
        result.setCount( count.toDisplayString() );
    }

    Obj[] kids = obj.list();
    
    BComponent disKids = result.getKids();
    int kidCount = 0;

    for( int i=0; i < kids.length; i++ )
    {
      // Operations and feeds are skipped; they are not history data.
      if( kids[i].isOp() || kids[i].isFeed() ) continue;
      // The name falls back from name to display name to element name, is escaped for use as a
      // slot name, and gets a trailing "?" so add picks a unique slot name when siblings share
      // one.
      String kidName = kids[i].getName();
      if( kidName == null || kidName.equals("") )
        kidName = kids[i].getDisplayName();
      if( kidName == null || kidName.equals("") )
        kidName = kids[i].getElement();

      kidName = SlotPath.escape( kidName );
      String bajaName = kidName + "?";          

      // A reference is not read; its normalized href is stored as a string for a later fetch, and
      // a failure to normalize only logs a trace and drops that child.
      if( kids[i].isRef() )
      {
        try
        {
          Uri uri = kids[i].getNormalizedHref();
          if (uri != null)
          {
            disKids.add(bajaName, BString.make(uri.get()) );
            kidCount++;
          }
        }
        catch( Exception e )
        {
          ext.getLog().trace("could not normalize href for " + kids[i] + ':' + e);
        }
      }
      else if( kids[i].getHref() != null )
      {
        // Non-reference children with an href are walked from the listing already read, without a
        // new request; children with neither ref nor href are dropped.
        BObixHistoryDiscoveryResult kid = result( kids[i] );
        if (kid != null)
        {
          disKids.add(bajaName, kid);
          kidCount++;
        }
      }
    }

    // Prunes a node with no kept kids and no history query, so the parent leaves it out; for the
    // top object this makes the job's result null.
    if ( kidCount == 0 && !hasChildren )
      return null;

    return result;
  }

  //region Action "fetch"

  /**
   * Slot for the {@code fetch} action.
   * @see #doFetch
   */
  public static final Action fetch = newAction(0, BString.make(""), null);

  //endregion Action "fetch"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BObixHistoryDiscoveryJob.class);

  //endregion Type
  
  protected BObixHistoryDeviceExt ext;
  protected BValue args;

  /**
   * Contract uris compared against each object's "is" list to spot the lobby and history objects.
   */
  private static Uri lobby; 
  private static Uri historyQuery;
  
  static
  {
    lobby = new Uri("obix:Lobby");
    historyQuery = new Uri("obix:History");
  }
}
