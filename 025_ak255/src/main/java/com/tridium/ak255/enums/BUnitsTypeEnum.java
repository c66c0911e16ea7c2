/*
 * Defines a fixed set of unit codes numbered 0 to 24 and translates between them, text tags and
 * Niagara BUnit objects. The ordinal constants serve both as enum ordinals and as the unit numbers
 * that getNigaraUnit(int) switches on. getNigaraUnit(String) parses its text into a number and
 * delegates to the int version, which looks up a BUnit by its name. getUnit(String) maps a few
 * symbol tags directly and passes any other tag to make(String).
 */
package com.tridium.ak255.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public final class BUnitsTypeEnum
    extends BFrozenEnum
{
    /**
     * These values are contiguous from 0 to 24 and are also the switch labels in
     * getNigaraUnit(int), so renumbering one changes both the enum ordinal and the unit it
     * resolves to.
     */
    public static final int NO_UNITS        = 0;
    public static final int PSI             = 1;
    public static final int BAR             = 2;
    public static final int DEGF            = 3;
    public static final int DEGC            = 4;
    public static final int PERCENT         = 5;
    public static final int PPM             = 6;
    public static final int VOLTS           = 7;
    public static final int AMP             = 8;
    public static final int KW              = 9;
    public static final int KWH             = 10;
    public static final int HZ              = 11;
    public static final int GPM             = 12;
    public static final int FPS             = 13;
    public static final int PH              = 14;
    public static final int DEGFD           = 15;
    public static final int DEGCD           = 16;
    public static final int MIN             = 17;
    public static final int HR              = 18;
    public static final int SEC             = 19;
    public static final int FC              = 20;
    public static final int LPM             = 21;
    public static final int LPS             = 22;
    public static final int HP              = 23;
    public static final int RPM             = 24;
        
    /**
     * Each singleton is built with its matching ordinal constant during static initialization, and
     * together they form the range that both make methods search.
     */
    public static final BUnitsTypeEnum noUnits = new BUnitsTypeEnum(NO_UNITS);
    public static final BUnitsTypeEnum psi = new BUnitsTypeEnum(PSI);
    public static final BUnitsTypeEnum bar = new BUnitsTypeEnum(BAR);
    public static final BUnitsTypeEnum degf = new BUnitsTypeEnum(DEGF);
    public static final BUnitsTypeEnum degc = new BUnitsTypeEnum(DEGC);
    public static final BUnitsTypeEnum percent = new BUnitsTypeEnum(PERCENT);
    public static final BUnitsTypeEnum ppm = new BUnitsTypeEnum(PPM);
    public static final BUnitsTypeEnum volts = new BUnitsTypeEnum(VOLTS);
    public static final BUnitsTypeEnum amp = new BUnitsTypeEnum(AMP);
    public static final BUnitsTypeEnum kw = new BUnitsTypeEnum(KW);
    public static final BUnitsTypeEnum kwh = new BUnitsTypeEnum(KWH);
    public static final BUnitsTypeEnum hz = new BUnitsTypeEnum(HZ);
    public static final BUnitsTypeEnum gpm = new BUnitsTypeEnum(GPM);
    public static final BUnitsTypeEnum fps = new BUnitsTypeEnum(FPS);
    public static final BUnitsTypeEnum ph = new BUnitsTypeEnum(PH);
    public static final BUnitsTypeEnum degfd = new BUnitsTypeEnum(DEGFD);
    public static final BUnitsTypeEnum degcd = new BUnitsTypeEnum(DEGCD);
    public static final BUnitsTypeEnum min = new BUnitsTypeEnum(MIN);
    public static final BUnitsTypeEnum hr = new BUnitsTypeEnum(HR);
    public static final BUnitsTypeEnum sec = new BUnitsTypeEnum(SEC);
    public static final BUnitsTypeEnum fc = new BUnitsTypeEnum(FC);
    public static final BUnitsTypeEnum lpm = new BUnitsTypeEnum(LPM);
    public static final BUnitsTypeEnum lps = new BUnitsTypeEnum(LPS);
    public static final BUnitsTypeEnum hp = new BUnitsTypeEnum(HP);
    public static final BUnitsTypeEnum rpm = new BUnitsTypeEnum(RPM);

    public final Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BUnitsTypeEnum.class);
    
    /**
     * Get the singleton instance based on ordinal value.
     * @param ordinal used to identify the desired instance.
     */
    public final static BUnitsTypeEnum make(int ordinal)
    {
        // Every instance shares one range, so noUnits is used only as a convenient handle to reach
        // it; the result is cast back to this class.
        return (BUnitsTypeEnum)noUnits.getRange().get(ordinal, false);
    }

    /**
     * Get the singleton instance based on tag.
     * @param tag used to identify the desired instance.
     */
    public final static BUnitsTypeEnum make(String tag)    
    {
        // Tag lookup goes through the same shared range; getUnit(String) relies on this for every
        // tag it does not special-case.
        return (BUnitsTypeEnum)noUnits.getRange().get(tag);
    }
    
    /**
     * Returns the niagara unit associated with the specified unit number tag.
     */
    public static final BUnit getNigaraUnit(String unitNo)
    {
        // u starts at 0 so that null, empty or non-numeric text such as "abc" or "5 " leaves it at
        // 0; parseInt throws for all of these, the catch swallows the exception, and 0 then
        // reaches the default branch of the int overload.
        int u = 0;
        try {
            u = Integer.parseInt(unitNo);            
        }
        catch(Exception e) {}
        
        // For example, "5" parses to 5, which matches PERCENT and yields the unit named "percent".
        return BUnitsTypeEnum.getNigaraUnit(u);
    }

    /**
     * Returns the enum value associated with the specified unit tag.
     */
    public static final BUnitsTypeEnum getUnit(String unitTag)
    {
        // unitTag must not be null, because equals is called on it directly. The three symbol tags
        // "-F", "-C" and "%" are checked first and mapped straight to degf, degc and percent.
        if (unitTag.equals("-F"))
        {
            return BUnitsTypeEnum.degf;
        }
        else if (unitTag.equals("-C"))
        {
            return BUnitsTypeEnum.degc;
        }
        else if (unitTag.equals("%"))
        {
            return BUnitsTypeEnum.percent;
        }
        else
        {
            // Any other tag is resolved against the enum range, so what happens with an unknown
            // tag depends on that range lookup.
            return BUnitsTypeEnum.make(unitTag);
        }
    }

    /**
     * Returns the niagara unit associated with the specified unit number.
     */
    public static final BUnit getNigaraUnit(int unitNo)
    {
        // The case labels are the ordinal constants, so each code from 1 to 24 maps to exactly one
        // BUnit name.
        switch(unitNo)
        {
            case PSI: return BUnit.getUnit("pounds per square inch");
            case BAR: return BUnit.getUnit("bar");
            case DEGF: return BUnit.getUnit("fahrenheit");
            case DEGC: return BUnit.getUnit("celsius");
            case PERCENT: return BUnit.getUnit("percent");
            case PPM: return BUnit.getUnit("parts per million");
            case VOLTS: return BUnit.getUnit("volt");
            case AMP: return BUnit.getUnit("ampere");
            case KW: return BUnit.getUnit("kilowatt");
            case KWH: return BUnit.getUnit("kilowatt hour");
            case HZ: return BUnit.getUnit("hertz");
            case GPM: return BUnit.getUnit("gallons per minute");
            case FPS: return BUnit.getUnit("feet per second");
            case PH: return BUnit.getUnit("pH");
            case DEGFD: return BUnit.getUnit("fahrenheit degrees");
            case DEGCD: return BUnit.getUnit("celsius degrees");
            case MIN: return BUnit.getUnit("minute");
            case HR: return BUnit.getUnit("hour");
            case SEC: return BUnit.getUnit("second");
            case FC: return BUnit.getUnit("footcandles");
            case LPM: return BUnit.getUnit("liters per minute");
            case LPS: return BUnit.getUnit("liters per second");
            // Code 23 looks up horsepower.
            case HP: return BUnit.getUnit("horsepower");
            case RPM: return BUnit.getUnit("revolutions per minute");
            // NO_UNITS (0), negative numbers and anything above 24 all land here. The lookup uses
            // the literal name "null", which is a string and not a Java null reference.
            default: return BUnit.getUnit("null");
        }
    }
    
    /**
     * Private constructor; instances are created only when the
     * class itself is static initializing.
     */
    private BUnitsTypeEnum(int ordinal) { super(ordinal); }
}
