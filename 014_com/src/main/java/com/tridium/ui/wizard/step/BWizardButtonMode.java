/*
 * Immutable bit set recording which wizard buttons a step enables: back, next, finish and cancel
 * each own one bit, and none is zero. Values are built only through make, combined with merge and
 * remove, and tested with the can methods. Each value is stored as a single BInteger in both its
 * binary and its string form. StepModel asks the current step for one, and StepWizardModel turns
 * it into button states.
 */
package com.tridium.ui.wizard.step;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BWizardButtonMode extends BSimple
{
  public static final BWizardButtonMode none          = make(0x00000000);

  public static final BWizardButtonMode back          = make(0x00000001);

  public static final BWizardButtonMode next          = make(0x00000002);

  public static final BWizardButtonMode finish          = make(0x00000004);

  public static final BWizardButtonMode cancel          = make(0x00000008);
  public static final BWizardButtonMode DEFAULT = none;

    static Class<?> typeClass;

    public static final Type TYPE;

    /**
     * Loads the array class named by the signature and takes its component type, which is this
     * class, then registers that class with Sys to get TYPE.
     */
    static
    {
      Class<?> tmp = typeClass;
      if (tmp == null)
      {
        tmp = classFor("[Lcom.tridium.ui.wizard.step.BWizardButtonMode;", false);
        typeClass = tmp;
      }
      TYPE = Sys.loadType(tmp);
    }

    /**
     * Builds every instance; each new one goes through intern() before it is returned.
     */
    private static final BWizardButtonMode make(int selection)
    {
      return (BWizardButtonMode)new BWizardButtonMode(selection).intern();
    }

    /**
     * ORs the bits together, so back (1) merged with next (2) gives 3.
     */
    public final BWizardButtonMode merge(BWizardButtonMode selection) {
      return make(this.selection | selection.selection);
    }

    /**
     * XOR with all ones inverts the argument's bits, so the AND clears them: 3 with next removed
     * is 3 & ~2 = 1, leaving only back.
     */
    public final BWizardButtonMode remove(BWizardButtonMode selection) {
      return make(this.selection & (selection.selection ^ 0xFFFFFFFF));
    }

    /**
     * True when the back bit is set, as in 3 & 1 == 1; the other can methods test their own bit
     * the same way.
     */
    public final boolean canBack() {
      return (selection & back.selection) == back.selection;
    }

    public final boolean canNext() {
      return (selection & next.selection) == next.selection;
    }

    public final boolean canFinish() {
      return (selection & finish.selection) == finish.selection;
    }

    public final boolean canCancel() {
      return (selection & cancel.selection) == cancel.selection;
    }

    public final int getValue()
    {
      return this.selection;
    }

    /**
     * Returns the raw bits, which matches equals, since equals compares only the bits.
     */
    public final int hashCode()
    {
      return this.selection;
    }

    public final boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof BWizardButtonMode)) {
      return false;
    }
    BWizardButtonMode wbm = (BWizardButtonMode)o;
    return wbm.selection == this.selection;
  }

    public final void encode(DataOutput out) throws IOException
    {
      BInteger.make(this.selection).encode(out); } 
    /**
     * Ignores this instance's value and rebuilds a value through make from the decoded integer.
     */
    public final BObject decode(DataInput in) throws IOException { return make(((BInteger)BInteger.DEFAULT.decode(in)).getInt()); }
  
    public final String encodeToString() throws IOException { return BInteger.make(this.selection).encodeToString(); } 
    public final BObject decodeFromString(String s) throws IOException { return make(((BInteger)BInteger.DEFAULT.decodeFromString(s)).getInt()); }

  
    public final Type getType() { return TYPE; }

    private final void initFields()
    {
      this.selection = 0; } 
    private int selection;

    private BWizardButtonMode(int selection)
    {
      initFields();
      this.selection = selection; } 

      static Class<?> classFor(String typeSig, boolean isTypeClass) { try { Class<?> c = Class.forName(typeSig);
        return isTypeClass ? c : c.getComponentType();
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
