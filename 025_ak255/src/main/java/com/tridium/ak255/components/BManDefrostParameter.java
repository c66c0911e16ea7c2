/*
 * Holds a manual-defrost setting: a control mode, a maximum time in minutes (slot facets give 0 to
 * 255) and a yes/no flag for allowing termination. It renders that setting either as the text of
 * an XML element without angle brackets, or as a readable summary. The XML form adds the time and
 * flag attributes only when both the mode ordinal and the maximum time are non-zero.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.enums.BDefrostManControlEnum;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

public class BManDefrostParameter
        extends BStruct {

    /*-
    class BManDefrostParameter
      {
      control             BDefrostManControlEnum default {[BDefrostManControlEnum.auto]}
      maxTime             int default {[0]} slotfacets {[BFacets.makeInt(BUnit.getUnit("minute"), 0, 255)]}
      allowTerm           boolean default {[false]} slotfacets {[BFacets.makeBoolean("yes", "no")]}
      } 
    +*/

    /*@ $com-tridium-ak255-components-BManDefrostParameter.control$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property control = newProperty(0, BDefrostManControlEnum.auto, null);
    public BDefrostManControlEnum getControl() { return (BDefrostManControlEnum)get(control); }
    public void setControl(BDefrostManControlEnum v) { set(control, v, null); }
    /*@ $com-tridium-ak255-components-BManDefrostParameter.control$ @*/

    /*@ $com-tridium-ak255-components-BManDefrostParameter.maxTime$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property maxTime = newProperty(0, 0, BFacets.makeInt(BUnit.getUnit("minute"), 0, 255));
    public int getMaxTime() { return getInt(maxTime); }
    public void setMaxTime(int v) { setInt(maxTime, v, null); }
    /*@ $com-tridium-ak255-components-BManDefrostParameter.maxTime$ @*/

    /*@ $com-tridium-ak255-components-BManDefrostParameter.allowTerm$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Property allowTerm = newProperty(0, false, BFacets.makeBoolean("yes", "no"));
    public boolean getAllowTerm() { return getBoolean(allowTerm); }
    public void setAllowTerm(boolean v) { setBoolean(allowTerm, v, null); }
    /*@ $com-tridium-ak255-components-BManDefrostParameter.allowTerm$ @*/

    /*@ $com-tridium-ak255-components-BManDefrostParameter.TYPE$ @*/
    /* Generated Code - Do Not Modify! */
    public static final Type TYPE = Sys.loadType(ClassLookup.loadClass("[Lcom.tridium.ak255.components.BManDefrostParameter;", false));
    public Type getType() { return TYPE; }
    /*@ $com-tridium-ak255-components-BManDefrostParameter.TYPE$ @*/

    public String toXmlString()
      {
      // The mode goes out as its enum ordinal, not its tag name.
      int defrost = getControl().getOrdinal();
      StringBuffer s = new StringBuffer();

      s.append("man_defrost defrost=\"").append( defrost ).append("\"");

      // Ordinal zero emits only the defrost attribute; the other two settings are dropped whatever
      // their values.
      if(defrost != 0)
        {
          // A maximum time of zero also suppresses both max_time and allow_term. For example,
          // ordinal 2 with 30 minutes and allowTerm true gives: man_defrost defrost="2"
          // max_time="30" allow_term="1".
          if(getMaxTime() > 0)
            {
            s.append(" max_time=\"").append(getMaxTime()).append("\"" )
             .append(" allow_term=\"");

            // The boolean is written as 1 or 0, not as true/false or the yes/no facet labels.
            if(getAllowTerm())
              s.append(1);
            else
              s.append(0);

            s.append("\"");
            }
        }

      return s.toString();
      }

      public String toString(Context context)
      {
      // Here the short form is chosen by equality with the auto tag, not by ordinal zero as in
      // toXmlString.
      if(getControl().equals(BDefrostManControlEnum.auto))
        return("Auto defrost mode");

      return new StringBuffer()
         .append(getControl())
         .append(" maxTime= ") .append(getMaxTime())
         .append(" allowTerm= ") .append(getAllowTerm())
         .toString();
      }

}
