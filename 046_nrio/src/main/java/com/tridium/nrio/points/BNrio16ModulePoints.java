package com.tridium.nrio.points;

import com.tridium.nrio.components.BUIPointEntry;
import com.tridium.nrio.enums.BNrioIoTypeEnum;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Component holding one BUIPointEntry slot per physical I/O channel on the module. There are
 * sixteen slots in all: eight universal inputs (ui1 to ui8), four relay outputs (ro1 to ro4) and
 * four analog outputs (ao1 to ao4). Each slot's default entry is built from an I/O type and a
 * channel number. The number starts again at 1 for each type, so ro1 and ao1 both carry 1. A
 * channel is therefore identified by its type and number together, never by the number alone. When
 * adding or renaming a slot, keep the slot name, the type passed in, and the number in step. If
 * they drift apart, the entry describes a different channel than its name suggests. Every slot is
 * created with flags 0, so none carries special slot flags. The setters pass a null context, so a
 * change made through them is an ordinary, non-decoding change. Slot order follows declaration
 * order: inputs, then relays, then analog outputs. Moving a declaration changes the order in which
 * the slots appear.
 */
public class BNrio16ModulePoints
        extends BComponent
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

    /**
     * Slot for the {@code ui1} property.
     * @see #getUi1
     * @see #setUi1
     */
    public static final Property ui1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 1), null);

    /**
     * Get the {@code ui1} property.
     * @see #ui1
     */
    public BUIPointEntry getUi1() { return (BUIPointEntry)get(ui1); }

    /**
     * Set the {@code ui1} property.
     * @see #ui1
     */
    public void setUi1(BUIPointEntry v) { set(ui1, v, null); }

    /**
     * Slot for the {@code ui2} property.
     * @see #getUi2
     * @see #setUi2
     */
    public static final Property ui2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 2), null);

    /**
     * Get the {@code ui2} property.
     * @see #ui2
     */
    public BUIPointEntry getUi2() { return (BUIPointEntry)get(ui2); }

    /**
     * Set the {@code ui2} property.
     * @see #ui2
     */
    public void setUi2(BUIPointEntry v) { set(ui2, v, null); }

    /**
     * Slot for the {@code ui3} property.
     * @see #getUi3
     * @see #setUi3
     */
    public static final Property ui3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 3), null);

    /**
     * Get the {@code ui3} property.
     * @see #ui3
     */
    public BUIPointEntry getUi3() { return (BUIPointEntry)get(ui3); }

    /**
     * Set the {@code ui3} property.
     * @see #ui3
     */
    public void setUi3(BUIPointEntry v) { set(ui3, v, null); }

    /**
     * Slot for the {@code ui4} property.
     * @see #getUi4
     * @see #setUi4
     */
    public static final Property ui4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 4), null);

    /**
     * Get the {@code ui4} property.
     * @see #ui4
     */
    public BUIPointEntry getUi4() { return (BUIPointEntry)get(ui4); }

    /**
     * Set the {@code ui4} property.
     * @see #ui4
     */
    public void setUi4(BUIPointEntry v) { set(ui4, v, null); }

    /**
     * Slot for the {@code ui5} property.
     * @see #getUi5
     * @see #setUi5
     */
    public static final Property ui5 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 5), null);

    /**
     * Get the {@code ui5} property.
     * @see #ui5
     */
    public BUIPointEntry getUi5() { return (BUIPointEntry)get(ui5); }

    /**
     * Set the {@code ui5} property.
     * @see #ui5
     */
    public void setUi5(BUIPointEntry v) { set(ui5, v, null); }

    /**
     * Slot for the {@code ui6} property.
     * @see #getUi6
     * @see #setUi6
     */
    public static final Property ui6 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 6), null);

    /**
     * Get the {@code ui6} property.
     * @see #ui6
     */
    public BUIPointEntry getUi6() { return (BUIPointEntry)get(ui6); }

    /**
     * Set the {@code ui6} property.
     * @see #ui6
     */
    public void setUi6(BUIPointEntry v) { set(ui6, v, null); }

    /**
     * Slot for the {@code ui7} property.
     * @see #getUi7
     * @see #setUi7
     */
    public static final Property ui7 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 7), null);

    /**
     * Get the {@code ui7} property.
     * @see #ui7
     */
    public BUIPointEntry getUi7() { return (BUIPointEntry)get(ui7); }

    /**
     * Set the {@code ui7} property.
     * @see #ui7
     */
    public void setUi7(BUIPointEntry v) { set(ui7, v, null); }

    /**
     * Slot for the {@code ui8} property.
     * @see #getUi8
     * @see #setUi8
     */
    public static final Property ui8 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.universalInput, 8), null);

    /**
     * Get the {@code ui8} property.
     * @see #ui8
     */
    public BUIPointEntry getUi8() { return (BUIPointEntry)get(ui8); }

    /**
     * Set the {@code ui8} property.
     * @see #ui8
     */
    public void setUi8(BUIPointEntry v) { set(ui8, v, null); }

    /**
     * Slot for the {@code ro1} property.
     * @see #getRo1
     * @see #setRo1
     */
    public static final Property ro1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 1), null);

    /**
     * Get the {@code ro1} property.
     * @see #ro1
     */
    public BUIPointEntry getRo1() { return (BUIPointEntry)get(ro1); }

    /**
     * Set the {@code ro1} property.
     * @see #ro1
     */
    public void setRo1(BUIPointEntry v) { set(ro1, v, null); }

    /**
     * Slot for the {@code ro2} property.
     * @see #getRo2
     * @see #setRo2
     */
    public static final Property ro2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 2), null);

    /**
     * Get the {@code ro2} property.
     * @see #ro2
     */
    public BUIPointEntry getRo2() { return (BUIPointEntry)get(ro2); }

    /**
     * Set the {@code ro2} property.
     * @see #ro2
     */
    public void setRo2(BUIPointEntry v) { set(ro2, v, null); }

    /**
     * Slot for the {@code ro3} property.
     * @see #getRo3
     * @see #setRo3
     */
    public static final Property ro3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 3), null);

    /**
     * Get the {@code ro3} property.
     * @see #ro3
     */
    public BUIPointEntry getRo3() { return (BUIPointEntry)get(ro3); }

    /**
     * Set the {@code ro3} property.
     * @see #ro3
     */
    public void setRo3(BUIPointEntry v) { set(ro3, v, null); }

    /**
     * Slot for the {@code ro4} property.
     * @see #getRo4
     * @see #setRo4
     */
    public static final Property ro4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.relayOutput, 4), null);

    /**
     * Get the {@code ro4} property.
     * @see #ro4
     */
    public BUIPointEntry getRo4() { return (BUIPointEntry)get(ro4); }

    /**
     * Set the {@code ro4} property.
     * @see #ro4
     */
    public void setRo4(BUIPointEntry v) { set(ro4, v, null); }

    /**
     * Slot for the {@code ao1} property.
     * @see #getAo1
     * @see #setAo1
     */
    public static final Property ao1 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 1), null);

    /**
     * Get the {@code ao1} property.
     * @see #ao1
     */
    public BUIPointEntry getAo1() { return (BUIPointEntry)get(ao1); }

    /**
     * Set the {@code ao1} property.
     * @see #ao1
     */
    public void setAo1(BUIPointEntry v) { set(ao1, v, null); }

    /**
     * Slot for the {@code ao2} property.
     * @see #getAo2
     * @see #setAo2
     */
    public static final Property ao2 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 2), null);

    /**
     * Get the {@code ao2} property.
     * @see #ao2
     */
    public BUIPointEntry getAo2() { return (BUIPointEntry)get(ao2); }

    /**
     * Set the {@code ao2} property.
     * @see #ao2
     */
    public void setAo2(BUIPointEntry v) { set(ao2, v, null); }

    /**
     * Slot for the {@code ao3} property.
     * @see #getAo3
     * @see #setAo3
     */
    public static final Property ao3 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 3), null);

    /**
     * Get the {@code ao3} property.
     * @see #ao3
     */
    public BUIPointEntry getAo3() { return (BUIPointEntry)get(ao3); }

    /**
     * Set the {@code ao3} property.
     * @see #ao3
     */
    public void setAo3(BUIPointEntry v) { set(ao3, v, null); }

    /**
     * Slot for the {@code ao4} property.
     * @see #getAo4
     * @see #setAo4
     */
    public static final Property ao4 = newProperty(0, new BUIPointEntry(BNrioIoTypeEnum.analogOutput, 4), null);

    /**
     * Get the {@code ao4} property.
     * @see #ao4
     */
    public BUIPointEntry getAo4() { return (BUIPointEntry)get(ao4); }

    /**
     * Set the {@code ao4} property.
     * @see #ao4
     */
    public void setAo4(BUIPointEntry v) { set(ao4, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    /**
     * Registers this class with the type system. Every Baja component needs this so that getType
     * can return it.
     */
    public static final Type TYPE = Sys.loadType(BNrio16ModulePoints.class);
}
