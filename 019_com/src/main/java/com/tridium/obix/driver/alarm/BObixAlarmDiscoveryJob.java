/*
 * Runs a discovery job that reads an oBIX object through the alarm extension's client and turns it
 * into a tree of BObixAlarmDiscoveryResult components. doDiscover reads the starting uri given at
 * construction, reports progress and stores the tree in a "result" slot, while the fetch action
 * reads any other href on request. result() walks the object's children that have an href, keeps
 * refs as string slots and drops any branch that has neither an alarm feed nor links, so a result
 * can be null.
 */
package com.tridium.obix.driver.alarm;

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
 * BObixAlarmDiscoveryJob
 */
public class BObixAlarmDiscoveryJob
  extends BObixDiscoveryJob
{


////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

  /** Slot for the {@code fetch} action. */
  public static final Action fetch = newAction(0, BString.make(""), null);

  /**
   * @see #fetch
   */
  public BObixAlarmDiscoveryResult fetch(BString href)
  {
    // Reads one more href through doFetch; on error this gives null and marks the job failed.
    return (BObixAlarmDiscoveryResult)invoke(fetch, href, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BObixAlarmDiscoveryJob.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Constructor.
   */
  public BObixAlarmDiscoveryJob()
  {
  }

  /**
   * Constructor.
   */
  public BObixAlarmDiscoveryJob(BObixAlarmDeviceExt ext, BValue uri)
  {
    // Discovery runs against the extension's network, while every read goes through the
    // extension's client.
    super(ext.getObixNetwork());
    this.ext = ext;
    this.uri = uri;
  }

  public void doDiscover()
  {
    try
    {
      progress(25);

      // The start value is used by its string form, for example the lobby href that
      // doSubmitAlarmDiscoveryJob passes in.
      BObixAlarmDiscoveryResult result = read(uri.toString(null), Context.decoding);

      progress(75);

      addResult("result", result);

      // Reached only when the read did not throw; the result may still be null when nothing below
      // the start held alarm data.
      success();
    }
    catch (Throwable t)
    {
      // Any throwable, errors included, ends the job through failed instead of escaping.
      failed(t);
    }
  }

  public BObixAlarmDiscoveryResult doFetch(BString href)
  {
    try
    {
      return read(href.getString(), Context.decoding);
    }
    catch (Throwable t)
    {
      // Besides returning null, a failed fetch also marks the whole job failed.
      t.printStackTrace();
      failed(t);
      return null;
    }
  }

  public BObixAlarmDiscoveryResult getResult()
  {
    return (BObixAlarmDiscoveryResult)get("result");
  }

  protected BObixAlarmDiscoveryResult read(String href, Context cx)
    throws Exception
  {
    Obj result = ext.getObixClient().obixRead(new Uri(href));
    // The raw object is turned into a result tree before it is returned.
    return result(result);
  }




  private final BObixAlarmDiscoveryResult result(Obj obj)
      throws Exception
  {
    BObixClient client = ext.getObixClient();

    boolean hasFeed = false, hasLinks = false;

    BObixAlarmDiscoveryResult objResult = new BObixAlarmDiscoveryResult();
    // The href is normalized and then made relative to the client, so results store
    // client-relative paths.
    objResult.setHref(client.getRelativeUri(obj.getNormalizedHref()).get());
    if (obj.getName() != null)
    {
      objResult.setObixName(obj.getName());
    }
    else if (obj.is(lobby))
    {
      // The lobby object, which has no name, is labeled "lobby"; any other unnamed object keeps no
      // oBIX name.
      objResult.setObixName("lobby");
    }

    // 1st check if we have an alarmSubject element and get feed if so
    //
    if (obj.getIs() != null && obj.getIs().contains(alarmSubject))
    {
      Obj feed = obj.get("feed");
      // Only an AlarmSubject with a feed child that has an href counts as having a feed.
      if (feed != null && feed.getHref() != null)
      {
        objResult.setFeed(client.getRelativeUri(feed.getNormalizedHref()).get());
        hasFeed = true;
      }
    }

    // add refs and nested results for the children, skipping ops and feeds
    Obj[] kids = obj.list();
    BComponent children = objResult.getKids();
    Obj child = null;
    String id = null;
    for (int i = 0; i < kids.length; i++)
    {
      // Operations and feeds are skipped, so only data children and refs become slots.
      if (kids[i].isOp() || kids[i].isFeed()) continue;

      child = kids[i];
      id = child.getName();
      if (id == null || id.equals("")) id = child.getDisplayName();
      if (id == null || id.equals("")) id = child.getElement();
      id = SlotPath.escape(id);
      // The id falls back from name to display name to element name and is escaped into a legal
      // slot name; the '?' is then added, so a child named "ahu1" becomes slot "ahu1?".
      id = id + '?';

      if (child.isRef())
      {
        Uri adjusted = child.getNormalizedHref();
        // Refs are not read here; their normalized href is kept as a string to be fetched later.
        if (adjusted != null)
        {
          children.add(id, BString.make(adjusted.get()));
          hasLinks = true;
        }
      }
      else if (child.getHref() != null)
      {
        // Children with an href are read in full right away, so discovery goes as deep as the tree
        // that was read.
        BObixAlarmDiscoveryResult childResult = result(child);
        if (childResult != null)
        {
          children.add(id, childResult);
          hasLinks = true;
        }
      }
    }

    // A node with no feed and no kept children is dropped, so a lobby that holds only empty
    // folders gives null.
    if (!hasLinks && !hasFeed)
    {
      objResult = null;
    }

    return objResult;
  } 

///////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected BObixAlarmDeviceExt ext;

  /**
   * Start of discovery, kept as the value given at construction.
   */
  protected BValue uri;

  private static Uri lobby = new Uri("obix:Lobby");

  /**
   * An object that lists this contract is checked for a feed child.
   */
  private static Uri alarmSubject = new Uri("obix:AlarmSubject");

}
