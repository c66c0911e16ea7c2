package com.tridium.nrio.components;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioDevice;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.util.DualModuleUtils;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOutputDefaultValues are the values that the outputs of a 16 point module
 * take on at startup and when its communication is lost (each when enabled),
 * and the network's failsafe timeouts they apply after.
 */
public class BOutputDefaultValues
  extends BComponent
  implements BIOutputDefaultValues
{
  public static final Property enableCommLossDefaults = newProperty(0, false, null);
  public boolean getEnableCommLossDefaults() { return getBoolean(enableCommLossDefaults); }
  public void setEnableCommLossDefaults(boolean v) { setBoolean(enableCommLossDefaults, v, null); }

  public static final Property enableStartupDefaults = newProperty(0, false, null);
  public boolean getEnableStartupDefaults() { return getBoolean(enableStartupDefaults); }
  public void setEnableStartupDefaults(boolean v) { setBoolean(enableStartupDefaults, v, null); }

  public static final Property commLossTimeout = newProperty(3, 0, null);
  public int getCommLossTimeout() { return getInt(commLossTimeout); }
  public void setCommLossTimeout(int v) { setInt(commLossTimeout, v, null); }

  public static final Property startupTimeout = newProperty(3, 0, null);
  public int getStartupTimeout() { return getInt(startupTimeout); }
  public void setStartupTimeout(int v) { setInt(startupTimeout, v, null); }

  public static final Property do1 = newProperty(0, false, null);
  public boolean getDo1() { return getBoolean(do1); }
  public void setDo1(boolean v) { setBoolean(do1, v, null); }

  public static final Property do2 = newProperty(0, false, null);
  public boolean getDo2() { return getBoolean(do2); }
  public void setDo2(boolean v) { setBoolean(do2, v, null); }

  public static final Property do3 = newProperty(0, false, null);
  public boolean getDo3() { return getBoolean(do3); }
  public void setDo3(boolean v) { setBoolean(do3, v, null); }

  public static final Property do4 = newProperty(0, false, null);
  public boolean getDo4() { return getBoolean(do4); }
  public void setDo4(boolean v) { setBoolean(do4, v, null); }

  public static final Property do5 = newProperty(0, false, null);
  public boolean getDo5() { return getBoolean(do5); }
  public void setDo5(boolean v) { setBoolean(do5, v, null); }

  public static final Property ao1 = newProperty(0, 0f, null);
  public float getAo1() { return getFloat(ao1); }
  public void setAo1(float v) { setFloat(ao1, v, null); }

  public static final Property ao2 = newProperty(0, 0f, null);
  public float getAo2() { return getFloat(ao2); }
  public void setAo2(float v) { setFloat(ao2, v, null); }

  public static final Property ao3 = newProperty(0, 0f, null);
  public float getAo3() { return getFloat(ao3); }
  public void setAo3(float v) { setFloat(ao3, v, null); }

  public static final Property ao4 = newProperty(0, 0f, null);
  public float getAo4() { return getFloat(ao4); }
  public void setAo4(float v) { setFloat(ao4, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputDefaultValues.class);

  public boolean isDualModule() { return false; }

  /**
   * do1 comes first: toMessageBytes and makeFromBytes give element i bit i.
   */
  public Property[] getDoProperties() { return new Property[] { do1, do2, do3, do4, do5 }; }

  /**
   * toMessageBytes packs these in pairs, so the array needs an even length.
   */
  public Property[] getAoProperties() { return new Property[] { ao1, ao2, ao3, ao4 }; }

  /** 0 to 10 (volts) as 0 to 4095. */
  public int getRawValue(float val)
  {
    // Values above 10 or below 0 are clamped first; NaN fails both tests and ends up as 0 after
    // the int cast.
    float v = val > 10f ? 10f : val < 0f ? 0f : val;
    // 10 gives 4095 and 5.0 gives 2047.5, cut to 2047 (0x7ff). After clamping, the mask changes
    // nothing.
    return (int)(v / 10f * 4095f) & 0xfff;
  }

  /** The DO bits (do1 the lowest) and the four 12 bit AO values, two in three bytes. */
  public byte[] toMessageBytes(boolean enable)
  {
    Property[] dos = getDoProperties(), aos = getAoProperties();
    byte[] b = new byte[ARRAY_SIZE];
    // do1 is bit 0 and do5 bit 4, so all five bits fit in byte 0.
    for (int i = 0; i < dos.length; ++i) if (getBoolean(dos[i])) b[0] |= 1 << i;
    // Each pass packs two 12 bit values into three bytes, so aos[i + 1] must exist.
    for (int i = 0; i < aos.length; i += 2)
    {
      int a = getRawValue(getFloat(aos[i])), c = getRawValue(getFloat(aos[i + 1]));
      // ao1 and ao2 go to bytes 1 to 3, ao3 and ao4 to bytes 4 to 6.
      int pos = 1 + i / 2 * 3;
      // For a = 0xABC and c = 0x123, the bytes are 0xAB, 0xC1, 0x23: the high 8 bits of a, then
      // a's low nibble with c's high nibble, then c's low 8 bits.
      b[pos] = (byte)(a >> 4);
      b[pos + 1] = (byte)(((a & 0xf) << 4) | (c >> 8));
      b[pos + 2] = (byte)c;
    }
    return b;
  }

  /**
   * The defaults that a module answered: its startup and comm loss timeouts
   * (0: disabled), the DO bits and the AO values.
   */
  public static BOutputDefaultValues makeFromBytes(byte[] data)
  {
    BOutputDefaultValues v = new BOutputDefaultValues();
    NrioInputStream in = new NrioInputStream(data);
    // The startup timeout comes before the comm loss timeout, each 16 bits with the most
    // significant byte first.
    v.setStartupTimeout(in.readInt());
    v.setCommLossTimeout(in.readInt());
    // A timeout of 0 means its defaults are off, so the enable flags follow from the timeouts.
    v.setEnableStartupDefaults(v.getStartupTimeout() != 0);
    v.setEnableCommLossDefaults(v.getCommLossTimeout() != 0);
    // One byte of DO bits, do1 in bit 0.
    int bits = in.read();
    Property[] dos = v.getDoProperties(), aos = v.getAoProperties();
    for (int i = 0; i < dos.length; ++i) v.setBoolean(dos[i], (bits & (1 << i)) != 0, null);
    // This must give at least as many values as there are AO properties.
    float[] ao = DualModuleUtils.bytesToValues(in);
    for (int i = 0; i < aos.length; ++i) v.setFloat(aos[i], ao[i], null);
    return v;
  }

  /** The timeouts are the network's. */
  public void started()
    throws Exception
  {
    super.started();
    BComplex parent = getParent();
    // Only defaults held directly by a device take the network's timeouts. The device's network
    // must be a BNrioNetwork, or the cast throws.
    if (parent instanceof BNrioDevice)
    {
      BOutputFailsafeConfig c = ((BNrioNetwork)((BNrioDevice)parent).getNetwork()).getOutputFailsafeConfig();
      // The network's values replace local ones at every start.
      setCommLossTimeout(c.getCommLossTimeout());
      setStartupTimeout(c.getStartupTimeout());
    }
  }

  /** A change of a default (not of the timeouts) is written to the module. */
  public void changed(Property prop, Context cx)
  {
    super.changed(prop, cx);
    // Only declared properties count. The timeouts are declared with flags 3, which include the
    // bit 2, so changing them is never written to the module. Changes before the component runs
    // are not written, and the write is posted only for a BNrio16Module parent.
    if (isRunning() && prop.isFrozen() && (getFlags(prop) & 2) == 0 && getParent() instanceof BNrio16Module)
      ((BNrio16Module)getParent()).postWriteOutputDefaults();
  }

  public BFacets getSlotFacets(Slot slot)
  {
    // Only ao1 to ao4 have BFloat defaults, so only they get aoFacets.
    if (slot.isProperty() && slot.asProperty().getDefaultValue() instanceof BFloat) return aoFacets;
    return super.getSlotFacets(slot);
  }

  /**
   * 1 byte of DO bits plus 2 times 3 bytes for the four AO values.
   */
  private static final int ARRAY_SIZE = 7;
}
