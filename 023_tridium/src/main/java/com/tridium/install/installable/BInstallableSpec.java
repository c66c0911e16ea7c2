package com.tridium.install.installable;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import javax.baja.io.BIEncodable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * BInstallableSpec names an installable without its file's contents: its name, its type
 * (module, distribution...), its version and the ord of its file. It is made from an
 * installable, and makes the installable again from that file.
 */
public class BInstallableSpec
  extends BComponent
  implements BIEncodable
{
  public static final Property installableName = newProperty(0, "", null);
  public String getInstallableName() { return getString(installableName); }
  public void setInstallableName(String v) { setString(installableName, v, null); }

  public static final Property installableType = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getInstallableType() { return (BTypeSpec)get(installableType); }
  public void setInstallableType(BTypeSpec v) { set(installableType, v, null); }

  public static final Property version = newProperty(0, BVersion.DEFAULT, null);
  public BVersion getVersion() { return (BVersion)get(version); }
  public void setVersion(BVersion v) { set(version, v, null); }

  public static final Property installableFileOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getInstallableFileOrd() { return (BOrd)get(installableFileOrd); }
  public void setInstallableFileOrd(BOrd v) { set(installableFileOrd, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInstallableSpec.class);

  /**
   * Default instance, also the receiver on which decoding is called.
   */
  public static final BInstallableSpec DEFAULT = new BInstallableSpec();

  public BInstallableSpec() {}

  public static BInstallableSpec make(BInstallable installable)
  {
    BInstallableSpec spec = new BInstallableSpec();
    spec.setInstallableName(installable.getInstallableName());
    spec.setInstallableType(BTypeSpec.make(installable.getType()));
    spec.setVersion(installable.getVersion());
    BOrd ord = installable.getInstallableFileOrd();
    // A null ord leaves the property at BOrd.NULL, which makeLocalInstance reads as no file.
    if (ord != null) spec.setInstallableFileOrd(ord);
    return spec;
  }

  /** A dependency that this installable's name, version (at least) and type meet. */
  public BDependency asDependency()
  {
    // A null type gives an empty type spec string.
    return new BDependency(getInstallableName(), getVersion(), getInstallableType().isNull() ? "" : getInstallableType().toString());
  }

  /** The installable read from the file that the ord names, or null when there is none. */
  public BInstallable makeLocalInstance()
    throws Exception
  {
    // Unlike BInstallable.makeLocalInstance, an ord that fails to resolve is not caught here.
    if (getInstallableFileOrd().isNull()) return null;
    BInstallable inst = BInstallable.make((javax.baja.file.BIFile)getInstallableFileOrd().get());
    // The new instance keeps the spec's ord rather than its file's own ord.
    if (inst != null) inst.setInstallableFileOrd(getInstallableFileOrd());
    return inst;
  }

  public BIcon getIcon()
  {
    return getInstallableType().isNull() ? super.getIcon() : getInstallableType().getTypeInfo().getIcon(null);
  }

  public String toString(Context cx)
  {
    return BVersion.formatNameVersion(getInstallableName(), getVersion(), cx);
  }

////////////////////////////////////////////////////////////////
// BIEncodable: name, type, version and ord, each as its string
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF limits the encoded string to 65535 bytes.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    // The fields are joined by newlines, so the name must not hold a newline; decodeFromString
    // expects exactly four fields.
    return getInstallableName() + "\n" + getInstallableType().encodeToString() + "\n"
      + getVersion().encodeToString() + "\n" + getInstallableFileOrd().encodeToString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // A limit of -1 keeps trailing empty fields, so an empty last field still gives four parts.
    String[] parts = s.split("\n", -1);
    if (parts.length != 4) throw new IOException("Invalid installable spec: " + s);
    // Decoding returns a new spec and leaves this one unchanged.
    BInstallableSpec spec = new BInstallableSpec();
    spec.setInstallableName(parts[0]);
    spec.setInstallableType((BTypeSpec)BTypeSpec.DEFAULT.decodeFromString(parts[1]));
    spec.setVersion((BVersion)BVersion.DEFAULT.decodeFromString(parts[2]));
    spec.setInstallableFileOrd(BOrd.make(parts[3]));
    return spec;
  }
}
