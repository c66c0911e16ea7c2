/*
 * Mirrors the local installable registry as one BInstallableSummary child per installable name,
 * each holding that name's versions. serviceStarted starts an Import thread that removes all
 * children, passes every registry entry through installableRegistered, sets loaded to true and
 * then registers the container as a listener, so later registrations arrive through the same
 * method. installableRegistered creates a summary for the first version of a name and adds later
 * versions to it. getInstallable turns a file into an installable directly for local stores, or
 * through the provisioning channel when the file lives in the container's own fox session.
 */
package com.tridium.provisioning.software;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.ClosableCursor;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.provisioning.BProvisioningChannel;
import com.tridium.provisioning.BProvisioningService;

import java.util.Comparator;

import javax.baja.file.BIFile;
import javax.baja.file.BLocalFileStore;
import javax.baja.log.Log;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 * The BSoftwareContainer houses summaries of the locally registered installables
 * available to the provisioning service.
 */
public class BSoftwareContainer
  extends BComponent
  implements LocalInstallableRegistry.RegistryListener
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  //region Property "loaded"

  /**
   * Slot for the {@code loaded} property.
   * @see #getLoaded
   * @see #setLoaded
   */
  public static final Property loaded = newProperty(7, false, null);

  /**
   * Get the {@code loaded} property.
   * @see #loaded
   */
  public boolean getLoaded() { return getBoolean(loaded); }

  /**
   * Set the {@code loaded} property.
   * @see #loaded
   */
  public void setLoaded(boolean v) { setBoolean(loaded, v, null); }

  //endregion Property "loaded"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSoftwareContainer.class);

  //endregion Type

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // RegistryListener
  ///////////////////////////////////////////////////////////////

  /**
   * Called when the local registry adds a new local installable.
   */
  public synchronized void installableRegistered(BInstallable installable)
  {
    try
    {
      // The method is synchronized, so the Import thread and listener callbacks cannot both see no
      // summary for a new name and both try to add one.
      BInstallableSummary component = getInstallableSummary(installable.getInstallableName());
      if (component == null)
      {
        BInstallableSummary summary;
        // The slot name is the escaped installable name, which is the same key
        // getInstallableSummary looks up.
        add(SlotPath.escape(installable.getInstallableName()), summary = new BInstallableSummary(installable), 3);
      }
      else
      {
        component.addInstallable(installable);
      }
    }
    catch (RuntimeException e)
    {
      // A summary that rejects an installable throws IllegalArgumentException; it is logged and
      // skipped here, so one bad entry does not stop the import loop.
      Log.getLog("provisioning").error("Installable registration failed for " + installable.getLocalInstallableFile(), e);
    }
  }

///////////////////////////////////////////////////////////////
// Public Methods
///////////////////////////////////////////////////////////////

  public BProvisioningService getProvisioningService()
  {
    // The cast relies on the parent being a provisioning service, which isParentLegal requires.
    return (BProvisioningService)getParent();
  }

  public BInstallableSummary getInstallableSummary(String installableName)
  {
    return (BInstallableSummary)get(SlotPath.escape(installableName));
  }

  public BInstallableSpec getInstallableSpec(String installableName, BVersion version)
  {
    BInstallableSummary summary = getInstallableSummary(installableName);
    // Null when no summary exists for the name or that summary has no such version.
    return summary == null ? null : summary.getInstallableSpec(version);
  }

  public BInstallable getInstallable(BIFile fileOrd)
    throws Exception
  {
    // Local-store files are read directly, files in this container's own session go through that
    // session's provisioning channel by file path, and files from any other session give null.
    if (fileOrd == null) return null;
    if (fileOrd.getStore() instanceof BLocalFileStore) return BInstallable.make(fileOrd);
    else if (fileOrd.getFileSpace().getSession().equals(this.getSession()))
    {
      BFoxSession fs = (BFoxSession)this.getSession();
      BProvisioningChannel channel = (BProvisioningChannel)fs.getConnection().getChannels().get(
        "provisioning", BProvisioningChannel.TYPE);
      return channel.getInstallableByPath(fileOrd.getFilePath());
    }
    else
    {
      return null;
    }
  }

///////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BProvisioningService.TYPE);
  }

  @Override
  public boolean isChildLegal(BComponent child)
  {
    return child.getType().is(BInstallableSummary.TYPE);
  }

  public void serviceStarted() 
  {
    // The scan runs on its own thread, so the caller does not wait for it; loaded stays false
    // until the scan finishes.
    new Import(this).start();
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    // Children are sorted by nav name with String.compareTo, so the order is case-sensitive.
    return (BINavNode[])new Array(super.getNavChildren()).sort(new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        BINavNode n1 = (BINavNode)o1;
        BINavNode n2 = (BINavNode)o2;
        return n1.getNavName().compareTo(n2.getNavName());
      }
    }).trim();
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.make("module://provisioning/icons/software.png");

  ///////////////////////////////////////////////////////////////
  // Import Thread
  ///////////////////////////////////////////////////////////////

  private static class Import
    extends Thread
  {
    private Import(BSoftwareContainer container)
    {
      this.container = container;
    }

    // rebuilds the container from the local registry, then listens for new installables
    public void run()
    {
      try
      {
        // Clearing first makes a restart rebuild from the registry instead of merging with
        // summaries left over from an earlier scan.
        container.removeAll();
        ClosableCursor installables = LocalInstallableRegistry.getInstance().getInstallables(false, null);
        try
        {
          while (installables.next())
          {
            container.installableRegistered((BInstallable)installables.get());
          }
        }
        finally
        {
          // Closed in finally so the registry cursor is released even when a registration throws.
          installables.close();
        }
        container.setLoaded(true);
        // If the scan throws, neither loaded nor the listener is set and the failure is only
        // logged.
        LocalInstallableRegistry.getInstance().addListener(container);
      }
      catch (Exception e)
      {
        Log.getLog("provisioning").error("Software registry scan failed", e);
      }
    }

    private final BSoftwareContainer container;
  }

}
