/*
 * Exports the component that holds this tag into a station during a join. doJoin subscribes the
 * source and its parent, finds or creates the matching component under the target parent, and
 * copies each eligible property value onto it. The station-side component is kept in newComp so
 * doPostJoin, which runs afterwards, can invoke its postJoin action and log the text it returns;
 * doPostJoin relies on doJoin having set that field first.
 */
package com.tridium.exporttags.tags;

import com.tridium.exporttags.BNiagaraExportTag;

import javax.baja.category.BCategoryMask;
import javax.baja.job.BJob;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.util.BWsAnnotation;
import javax.baja.nre.util.TextUtil;

/**
 * Export tag for exporting a component to a station.
 */
public final class BComponentTag
  extends BNiagaraExportTag
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BComponentTag.class);

////////////////////////////////////////////////////////////////
// Folder Type
////////////////////////////////////////////////////////////////

  protected Type getFolderType() { return BFolder.TYPE; }

////////////////////////////////////////////////////////////////
// Join
////////////////////////////////////////////////////////////////

  protected void doJoin(BINiagaraStation target, BJob job, Subscriber subscriber, BCategoryMask answer, Context cx) throws Exception
  {
    // The tag sits as a slot on the component it exports, so its parent is the source.
    BComponent source     = getParent().asComponent();

    subscriber.subscribe(source);

// subscribe to the parent as well
    subscriber.subscribe(source.getParent().asComponent());

    // The station-side component is looked up under the target parent by the source's name and
    // type, and the result is kept for doPostJoin.
    newComp = (BComponent) findInstance(getTargetParent(), source.getName(), source.getType());
    Property[] props = source.getPropertiesArray();

    // Links, annotations, nested export tags and hidden or read-only slots are skipped, so only
    // visible, writable values reach the station.
    for (int i = 0 ; i < props.length ; i++)
    {
// ignore LinkSlots
      if (props[i].getType().is(BLink.TYPE))
      {
        continue;
      }
// ignore annotations
      if (props[i].getType().is(BWsAnnotation.TYPE))
      {
        continue;
      }
// ignore NiagaraExportTagProperties
      if (props[i].getType().is(BNiagaraExportTag.TYPE))
      {
        continue;
      }
// if the slot is hidden, ignore
      if (Flags.isHidden(source, props[i]))
      {
        continue;
      }
// if the slot is readonly, ignore
      if (Flags.isReadonly(source, props[i]))
      {
        continue;
      }
// the following insures that the slot needed in the station is there.
      if (props[i].isFrozen())
      {
        // A frozen property exists on every instance of the type, so it can be set directly
        // without a name lookup.
        newComp.set(props[i], source.get(props[i]).newCopy(true), cx);
      }
      else
      {
        // A dynamic property is matched by name on the target: it is added when missing and
        // overwritten when present, so repeated joins update rather than duplicate it.
        Property prop = newComp.getProperty(props[i].getName());
        if (prop == null)
        {
          newComp.add(props[i].getName(), source.get(props[i]).newCopy(true), cx);
        }
        else
        {
          newComp.set(prop, source.get(props[i]).newCopy(true), cx);
        }
      }
    }
    // The display name and target registration both use the source's name, the same key
    // findInstance used.
    updateTargetDisplayName(getTargetParent(), source.getName(), source);
    addTarget(source.getName(), newComp, cx);
  }

////////////////////////////////////////////////////////////////
// Post Join
////////////////////////////////////////////////////////////////

  protected void doPostJoin(BINiagaraStation station, BJob job, Subscriber subscriber, BCategoryMask cm, Context cx) throws Exception
  {
    // Post-join does something only when the station component exposes an action named postJoin;
    // otherwise it returns at once.
    Action postJoinAction = newComp.getAction("postJoin");
    if (postJoinAction == null)
    {
      return;
    }

    BValue result = newComp.invoke(postJoinAction, null, cx);
    if (result == null)
    {
      return;
    }

    // A multi-line result is split on newlines and trimmed, so "ok\nwarn" becomes two job log
    // messages.
    String[] results = TextUtil.splitAndTrim( result.toString(), '\n');
    for (int i=0; i < results.length; i++)
      job.log().message(results[i]);

  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private BComponent newComp;


}
