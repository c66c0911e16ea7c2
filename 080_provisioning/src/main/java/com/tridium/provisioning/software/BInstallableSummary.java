/*
 * Groups the registered versions of one installable, identified by a name and a type spec, as
 * child BInstallableSpec properties keyed by the escaped vendor version string. addInstallable
 * checks an installable's name and type against the summary's own, then adds a spec only when no
 * slot exists yet for that version, so registering the same version again changes nothing.
 * getVersions and getInstallableSpec read those slots back, and getNavChildren wraps each spec in
 * a BInstallableNavNode sorted by version. isParentLegal accepts only a BSoftwareContainer as
 * parent.
 */
package com.tridium.provisioning.software;

import com.tridium.install.BVersion;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;

import java.util.Comparator;

import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.BTypeSpec;

/**
 * A summary-level group of one or more versions of a given installable.
 */
public class BInstallableSummary
  extends BComponent
{

  ///////////////////////////////////////////////////////////////
  // Properties
  ///////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off

  //region Property "installableName"

  /**
   * Slot for the {@code installableName} property.
   * @see #getInstallableName
   * @see #setInstallableName
   */
  public static final Property installableName = newProperty(7, "", null);

  /**
   * Get the {@code installableName} property.
   * @see #installableName
   */
  public String getInstallableName() { return getString(installableName); }

  /**
   * Set the {@code installableName} property.
   * @see #installableName
   */
  public void setInstallableName(String v) { setString(installableName, v, null); }

  //endregion Property "installableName"

  //region Property "installableType"

  /**
   * Slot for the {@code installableType} property.
   * @see #getInstallableType
   * @see #setInstallableType
   */
  public static final Property installableType = newProperty(7, BTypeSpec.DEFAULT, null);

  /**
   * Get the {@code installableType} property.
   * @see #installableType
   */
  public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); }

  /**
   * Set the {@code installableType} property.
   * @see #installableType
   */
  public void setInstallableType(BTypeSpec v) { set(installableType, v, null); }

  //endregion Property "installableType"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableSummary.class);

  //endregion Type

//@formatter:on
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  ///////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////

  public BInstallableSummary()
  {
  }

  /**
   * Name and type must be set before addInstallable runs, because it compares the installable
   * against these two properties and would otherwise reject it.
   */
  public BInstallableSummary(BInstallable i)
  {
    this.setInstallableName(i.getInstallableName());
    this.setInstallableType(i.getType().getTypeSpec());
    this.addInstallable(i);
  }

  ///////////////////////////////////////////////////////////////
  // Public Methods
  ///////////////////////////////////////////////////////////////

  public void addInstallable(BInstallable i)
  {
    // A mismatched name or type throws rather than mixing unrelated installables in one group; the
    // name is checked first, so an installable wrong on both reports only the name.
    if (!i.getInstallableName().equals(getInstallableName()))
    {
      throw new IllegalArgumentException("Illegal name " + i.getInstallableName() + " != " + getInstallableName());
    }
    else if (!i.getType().getTypeSpec().equals(getInstallableType()))
    {
      throw new IllegalArgumentException("Illegal type " + i.getType().getTypeSpec() + " != " + getInstallableType());
    }
    // The vendor version string is escaped into a legal slot name; getInstallableSpec applies the
    // same escape, so a lookup by version finds the slot written here.
    String versionSlot = SlotPath.escape(i.getVersion().getVendorVersionString());
    BInstallableSpec dupe = (BInstallableSpec)get(versionSlot);
    // When a slot already exists for that version the call does nothing, so the first spec
    // registered for a version is the one kept.
    if (dupe == null)
    {
      add(versionSlot, BInstallableSpec.make(i));
    }
  }

  public BVersion[] getVersions()
  {
    // Only BInstallableSpec properties are collected, which skips the name and type properties;
    // the result follows slot order, not version order.
    Array versions = new Array(BVersion.class);
    SlotCursor c = getProperties();
    while (c.next(BInstallableSpec.class))
    {
      versions.add(((BInstallableSpec)c.get()).getVersion());
    }
    return (BVersion[])versions.trim();
  }

  public BInstallableSpec getInstallableSpec(BVersion version)
  {
    // Null when no installable with this vendor version string was added.
    return (BInstallableSpec)get(SlotPath.escape(version.getVendorVersionString()));
  }

///////////////////////////////////////////////////////////////
// BComponent
///////////////////////////////////////////////////////////////

  @Override
  public boolean isParentLegal(BComponent parent)
  {
    return parent.getType().is(BSoftwareContainer.TYPE);
  }

  @Override
  public BIcon getIcon()
  {
    // lease() runs before the type property is read, so that a component mirroring a remote one
    // has its properties loaded first.
    lease();
    return getInstallableType().getTypeInfo().getIcon(null);
  }

  @Override
  public String toString(Context cx)
  {
    lease();
    // An installable named foo whose type displays as Module gives "foo (Module)".
    return getInstallableName() + " (" + getInstallableType().getTypeInfo().getDisplayName(cx) + ")";
  }

  @Override
  public BINavNode[] getNavChildren()
  {
    Array installables = new Array(BINavNode.class);
    SlotCursor c = getProperties();
    while (c.next(BInstallableSpec.class))
    {
      installables.add(new BInstallableNavNode((BInstallableSpec)c.get()));
    }
    // The nodes are ordered by BVersion.compareTo on their specs, so the tree lists versions by
    // that comparison rather than by slot order.
    installables.sort(new Comparator()
    {
      public int compare(Object o1, Object o2)
      {
        BInstallableNavNode n1 = (BInstallableNavNode)o1;
        BInstallableNavNode n2 = (BInstallableNavNode)o2;
        return n1.getInstallableSpec().getVersion().compareTo(n2.getInstallableSpec().getVersion());
      }
    });
    // The Array was created for BINavNode, which is what makes the array cast valid.
    return (BINavNode[])installables.trim();
  }
}
