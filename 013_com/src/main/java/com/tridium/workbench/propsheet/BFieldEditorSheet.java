/*
 * Shows an object as a tree of entries under a BRootEntry inside a scroll pane, and writes edited
 * values back. The write runs inside a transaction when the value lies within a mounted component.
 * Component event subscriptions are not held here but passed up to the nearest enclosing
 * BWbComponentView. Events coming back from that view reach handleComponentEvent, which finds the
 * matching entry by following "e_"-prefixed slot names from the loaded component's slot path,
 * crossing into a gateway's space where needed. doLoadValue must run before saving or handling
 * events, since both use root.
 */
package com.tridium.workbench.propsheet;

import com.tridium.space.BGateway;
import com.tridium.space.BIGatewaySpace;
import com.tridium.workbench.util.WbViewEventWorker;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.naming.SlotPath;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BSpace;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.workbench.BWbEditor;
import javax.baja.workbench.view.BWbComponentView;

/**
 * BFieldEditorSheet represents a generic editor for reading and writing object values
 * to their respective fields. If the object inspected is a component, this editor
 * forwards component event subscriptions to its parent BWbComponentView.
 */
public class BFieldEditorSheet
  extends BWbEditor
{

  public Type getType() { return TYPE; }

  public BFieldEditorSheet()
  {
    // A depth of 1 is the default subscription depth passed to the parent view.
    this(1);
  }

  public BFieldEditorSheet(int subscribeDepth)
  {
    // Used as the depth for registrations; components added later register with one less, floored
    // at zero.
    this.subscribeDepth = subscribeDepth;
    this.unsubscribeOnCollapse = false;

    // Unit and block increments of 15 and 150 give both scroll bars the same step sizes.
    BScrollPane scroll = new BScrollPane();
    scroll.getHscrollBar().setUnitIncrement(15);
    scroll.getHscrollBar().setBlockIncrement(150);
    scroll.getVscrollBar().setUnitIncrement(15);
    scroll.getVscrollBar().setBlockIncrement(150);

    setContent(scroll);
  }

////////////////////////////////////////////////////////////////
// Property Sheet API
////////////////////////////////////////////////////////////////

  public void doSetReadonly(boolean readonly)
  {
  }

  public void doLoadValue(BObject value, Context cx)
  {
    BScrollPane scroll = (BScrollPane)getContent();

    // Cleared on every load, so a non-component value leaves it null and componentToEntry then
    // returns null for every event, which makes handleComponentEvent ignore them all.
    targetSlotPath = null;
    if (value.isComponent())
      targetSlotPath = value.asComponent().getSlotPath();

    // Each load builds a new entry tree, replacing the previous one.
    this.root = new BRootEntry(this, value);

    BBorderPane content = new BBorderPane(root, 2, 0, 0, 2);
    content.setFill(fill);
    scroll.setContent(content);

    // init runs only after root is placed inside the scroll pane's content.
    root.init();
  }

  public BObject doSaveValue(BObject value, Context cx)
    throws Exception
  {
    // Only a null context proceeds; any non-null context throws.
    if (cx != null)
    {
      throw new IllegalStateException("Don't know if this is supposed to happen?");
    }
    else
    {
      BComponent component = null;
      // Values that are not complex, or whose parent component is null or unmounted, save directly
      // without a transaction.
      if (value.isComplex())
      {
        component = value.asComplex().getParentComponent();
      }
      if (component != null && component.isMounted())
      {
        Context txCx;
        // save and clearDirty run between start and end; if save throws, end is not reached and
        // dirty flags stay set.
        txCx = Transaction.start(component, cx);
        root.save(txCx);
        root.clearDirty();
        Transaction.end(component, txCx);
      }
      else
      {
        root.save(cx);
        root.clearDirty();
      }
    }

    repaint();
    return value;
  }

////////////////////////////////////////////////////////////////
// BWbComponentEventView
////////////////////////////////////////////////////////////////

  public BWbComponentView getParentWbComponentView()
  {
    // Walks up the parent chain and returns the nearest BWbComponentView, or null if there is
    // none.
    for (BComplex c = getParent(); c != null; c = c.getParent())
      if (c instanceof BWbComponentView)
        return (BWbComponentView)c;
    return null;
  }

  public void registerForComponentEvents(BComponent component)
  { registerForComponentEvents(component, subscribeDepth); }

  /**
   * With no enclosing view the registration is silently dropped; the same holds for unregistering.
   */
  public void registerForComponentEvents(BComponent component, int debthAdjustment)
  {
    BWbComponentView parent = getParentWbComponentView();
    if (parent != null)
      parent.registerForComponentEvents(component, debthAdjustment);
  }

  public void unregisterForComponentEvents(BComponent component)
  {
    BWbComponentView parent = getParentWbComponentView();
    if (parent != null)
      parent.unregisterForComponentEvents(component);
  }

  public void handleComponentEvent(BComponentEvent event)
  {
    BPropertyEntry entry = componentToEntry(event.getSourceComponent());

    // ignore if we are not showing this object
    if (entry == null)
      return;

    int type = event.getId();

    // property changed
    if (type == 0)
    {
      // Child entries are stored as slots named "e_" plus the source slot name, so a missing child
      // yields null and only a repaint happens.
      BPropertyEntry changedEntry =
        (BPropertyEntry)entry.get("e_" + event.getSlotName());
      if (changedEntry != null)
      {
        changedEntry.update(event.getValue());
      }
      repaint();
    }
    // property added
    else if (type == 1)
    {
      if (entry instanceof BComplexEntry)
      {
        // New children are added only when this entry's expansion has already been built.
        if (((BComplexEntry)entry).isBuiltExpansion())
        {
          BObject added;
          if (entry.target instanceof BIPropertyContainer)
          {
            BIPropertyContainer c = (BIPropertyContainer)entry.target;
            // For a gateway, the added slot is read from the root component of its gateway space
            // rather than from the gateway itself.
            if (c instanceof BGateway)
            {
              BSpace space = ((BGateway)c).getGatewaySpace();
              if (space instanceof BComponentSpace)
              {
                c = ((BComponentSpace)space).getRootComponent();
              }
            }
            added = c.get(event.getSlotName());
            Property article = c.getProperty(event.getSlotName());

            if (article != null)
            {
              ((BComplexEntry)entry).add(c, article, added);
            }
          }
          else
          {
            BComplex complexTarget = (BComplex)entry.target;
            added = complexTarget.get(event.getSlotName());
            Property article = complexTarget.getProperty(event.getSlotName());
            if (article != null)
            {
              ((BComplexEntry)entry).add(complexTarget, article, added);
            }
          }

          // if it's a component, register on space to see new component events
          if (added != null && added.isComponent())
          {
            BWbComponentView parent = getParentWbComponentView();
            if (parent != null)
              WbViewEventWorker.getInstance().registerForComponentEventsLater(parent, added.asComponent(), Math.max(0, subscribeDepth - 1));
          }

          relayout();
        }
      }
    }
    // property removed
    else if (type == 2)
    {
      Property article = entry.getProperty(("e_" + event.getSlotName()));
      if (article != null)
      {
        entry.remove(article);
      }

      relayout();
    }
    // property renamed
    else if (type == 3)
    {
      // For a rename the event value holds the old slot name, while getSlotName gives the new one.
      String oldname = event.getValue().toString();
      String newname = event.getSlotName();
      Property p = entry.getProperty("e_" + oldname);
      if (p == null)
        return;
      BPropertyEntry p_entry = (BPropertyEntry)entry.get(p);

      entry.rename(p, "e_" + newname);

      // The shown label uses the unescaped form of the new slot name.
      p_entry.displayName = SlotPath.unescape(newname);

      repaint();
    }
    // properties reordered
    else if (type == 4)
    {
      if (entry instanceof BComplexEntry)
      {
        ((BComplexEntry)entry).reorder();
        relayout();
      }
      else
      {
       System.out.println("Error! Received reorder for non-Complex");
      }
    }
  }

  private BPropertyEntry componentToEntry(BComponent component)
  {
    BRootEntry rootEntry = root;

    BPropertyEntry entry;
    //if the component is from a different space
    //AND the root target is not the component, continue one level deeper
    if (component.getSpace() instanceof BIGatewaySpace &&
        root.target.asComponent().getSpace() != component.getSpace())
    {
      BIGatewaySpace server = (BIGatewaySpace)component.getSpace();
      entry = componentToEntry(
        componentToEntry(rootEntry, server.getGateway(), targetSlotPath),
        component,
        component.getComponentSpace().getRootComponent().getSlotPath());
    }
    else
    {
      entry = componentToEntry(rootEntry, component, targetSlotPath);
    }
    return entry;
  }

  private BPropertyEntry componentToEntry(BPropertyEntry v, BComponent component, SlotPath basePath)
  {
    SlotPath targetPath = component.getSlotPath();
    // A null base path, such as when a non-component was loaded, means no entry can be found.
    if (basePath == null || targetPath == null)
    {
      return null;
    }

    // walk from the base path down to the component's entry
    for (int j = basePath.depth(); j < targetPath.depth(); ++j)
    {
      if (v == null) return null;
      v = (BPropertyEntry)v.get("e_" + targetPath.nameAt(j));
    }

    return v;
  }

////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////

  static BBrush fill = BColor.make(0xcccccc).toBrush();
  BRootEntry root;
  SlotPath targetSlotPath;
  int subscribeDepth;
  boolean unsubscribeOnCollapse;

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BFieldEditorSheet.class);
}
