package com.tridium.ak255.components;

import java.io.ByteArrayInputStream;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * BAk255RelayInfo holds info returned from 'read_relays' method.
 *  
 *        <resp action=" read_relays " error="0">
 *  		  <relay>
 *  		     <host>0</host>
 *  		     <legacy>0</legacy>
 *  		     <name>Rail Heat 1</name>
 *  		     <addr>01-3.1</addr>
 *  		     <node>1</node>
 *  		     <mod>3</mod>
 *  		     <point>9</point>
 *  		     <units>On/Off</units>
 *  	</relay>
 *  		  <relay>
 *  		    <host>0</host>
 *  		    <legacy>0</legacy>
 *  		    <name>Rail Heat 2</name>
 *  		    <addr>01-3.2</addr>
 *  		    <node>1</node>
 *  		    <mod>3</mod>
 *  		    <point>10</point>
 *  		    <units>On/Off</units>
 *  	</relay>
 *  		  <relay>
 *  		    <host>0</host>
 *  		    <legacy>0</legacy>
 *  		    <name>Misc Relay 1</name>
 *  		    <addr>01-1.2</addr>
 *  		    <node>1</node>
 *  		    <mod>1</mod>
 *  		    <point>10</point>
 *  		    <units>On/Off</units>
 *  	</relay>
 *        <total_count>3</total_count>
 *  	  </resp>
 */

public class BAk255RelayInfo extends BComponent {
   /*-
   class BAk255RelayInfo
   {
       properties 
       {
           unitNumber: int
           isLegacy : boolean
           relayName : String
           relayAddr : String
           nodeAddr : int
           moduleAddr : int
           pointAddr : int
           units : String
       }
 
       actions 
       {
          test()
       }
    
   }
   -*/
   

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // Property "unitNumber"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>unitNumber</code> property.
   * @see com.tridium.ak255.components.BAk255RelayInfo#getUnitNumber
   * @see com.tridium.ak255.components.BAk255RelayInfo#setUnitNumber
   */
  public static final Property unitNumber = newProperty(1, 0, null);
  
  /**
   * Get the <code>unitNumber</code> property.
   * @see com.tridium.ak255.components.BAk255RelayInfo#unitNumber
   */
  public int getUnitNumber() { return getInt(unitNumber); }
  
  /**
   * Set the <code>unitNumber</code> property.
   * @see com.tridium.ak255.components.BAk255RelayInfo#unitNumber
   */
  public void setUnitNumber(int v) { setInt(unitNumber, v, null); }

////////////////////////////////////////////////////////////////
// Property "isLegacy"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>isLegacy</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getIsLegacy
 * @see com.tridium.ak255.components.BAk255RelayInfo#setIsLegacy
 */
public static final Property isLegacy = newProperty(1, false, null);

/**
 * Get the <code>isLegacy</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#isLegacy
 */
public boolean getIsLegacy() { return getBoolean(isLegacy); }

/**
 * Set the <code>isLegacy</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#isLegacy
 */
public void setIsLegacy(boolean v) { setBoolean(isLegacy, v, null); }

////////////////////////////////////////////////////////////////
// Property "relayName"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>relayName</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getRelayName
 * @see com.tridium.ak255.components.BAk255RelayInfo#setRelayName
 */
public static final Property relayName = newProperty(1, "", null);

/**
 * Get the <code>relayName</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#relayName
 */
public String getRelayName() { return getString(relayName); }

/**
 * Set the <code>relayName</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#relayName
 */
public void setRelayName(String v) { setString(relayName, v, null); }

////////////////////////////////////////////////////////////////
// Property "relayAddr"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>relayAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getRelayAddr
 * @see com.tridium.ak255.components.BAk255RelayInfo#setRelayAddr
 */
public static final Property relayAddr = newProperty(1, "", null);

/**
 * Get the <code>relayAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#relayAddr
 */
public String getRelayAddr() { return getString(relayAddr); }

/**
 * Set the <code>relayAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#relayAddr
 */
public void setRelayAddr(String v) { setString(relayAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "nodeAddr"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>nodeAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getNodeAddr
 * @see com.tridium.ak255.components.BAk255RelayInfo#setNodeAddr
 */
public static final Property nodeAddr = newProperty(1, 0, null);

/**
 * Get the <code>nodeAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#nodeAddr
 */
public int getNodeAddr() { return getInt(nodeAddr); }

/**
 * Set the <code>nodeAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#nodeAddr
 */
public void setNodeAddr(int v) { setInt(nodeAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "moduleAddr"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>moduleAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getModuleAddr
 * @see com.tridium.ak255.components.BAk255RelayInfo#setModuleAddr
 */
public static final Property moduleAddr = newProperty(1, 0, null);

/**
 * Get the <code>moduleAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#moduleAddr
 */
public int getModuleAddr() { return getInt(moduleAddr); }

/**
 * Set the <code>moduleAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#moduleAddr
 */
public void setModuleAddr(int v) { setInt(moduleAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "pointAddr"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>pointAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getPointAddr
 * @see com.tridium.ak255.components.BAk255RelayInfo#setPointAddr
 */
public static final Property pointAddr = newProperty(1, 0, null);

/**
 * Get the <code>pointAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#pointAddr
 */
public int getPointAddr() { return getInt(pointAddr); }

/**
 * Set the <code>pointAddr</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#pointAddr
 */
public void setPointAddr(int v) { setInt(pointAddr, v, null); }

////////////////////////////////////////////////////////////////
// Property "units"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>units</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#getUnits
 * @see com.tridium.ak255.components.BAk255RelayInfo#setUnits
 */
public static final Property units = newProperty(1, "", null);

/**
 * Get the <code>units</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#units
 */
public String getUnits() { return getString(units); }

/**
 * Set the <code>units</code> property.
 * @see com.tridium.ak255.components.BAk255RelayInfo#units
 */
public void setUnits(String v) { setString(units, v, null); }

////////////////////////////////////////////////////////////////
// Action "test"
////////////////////////////////////////////////////////////////

/**
 * Slot for the <code>test</code> action.
 * @see com.tridium.ak255.components.BAk255RelayInfo#test()
 */
public static final Action test = newAction(0, null);

/**
 * Invoke the <code>test</code> action.
 * @see com.tridium.ak255.components.BAk255RelayInfo#test
 */
public void test() { invoke(test, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }
/**
 * Type handle the framework uses to find this component's slots. The slot definitions above come
 * from the slot block at the top of the class, so property and action changes go there.
 */
public static final Type TYPE = Sys.loadType(BAk255RelayInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

public static String readRelayResp = 
"<resp action=\" read_relays \" error=\"0\">\r\n " +
"<relay>\r\n " +
" <host>0</host>\r\n " +
" <legacy>0</legacy>\r\n " +
" <name>Rail Heat 1</name>\r\n " +
" <addr>01-3.1</addr>\r\n " +
" <node>1</node>\r\n " +
" <mod>3</mod>\r\n " +
" <point>9</point>\r\n " +
" <units>On/Off</units>\r\n " +
"</relay>\r\n " +
"<relay>\r\n " +
" <host>0</host>\r\n " +
" <legacy>0</legacy>\r\n " +
" <name>Rail Heat 2</name>\r\n " +
" <addr>01-3.2</addr>\r\n " +
" <node>1</node>\r\n " +
" <mod>3</mod>\r\n " +
" <point>10</point>\r\n " +
" <units>On/Off</units>\r\n " +
"</relay>\r\n " +
"<relay>\r\n " +
" <host>0</host>\r\n " +
" <legacy>0</legacy>\r\n " +
" <name>Misc Relay 1</name>\r\n " +
" <addr>01-1.2</addr>\r\n " +
" <node>1</node>\r\n " +
" <mod>1</mod>\r\n " +
" <point>10</point>\r\n " +
" <units>On/Off</units>\r\n " +
"</relay>\r\n" +
"<total_count>3</total_count>\r\n" + 
"</resp>\r\n";

/**
 * Copies one <relay> element's children into this component's properties, matched by tag name.
 * Tags it does not know, such as total_count, are ignored. A tag that appears twice keeps its last
 * value. Properties whose tag is missing keep their earlier values, so reusing one instance for
 * several relays can mix fields from different relays.
 */
public void decodeRelayInfo(XElem relayXElem)
{
    XElem[] elems = relayXElem.elems();
    for (int index = 0; index < elems.length; index++)
    {
        // Each child is expected to hold text at index 0. An empty element such as <host/> makes
        // text(0) fail before any parsing.
        if (elems[index].name().equals("host"))
        {
            // The number inside <host> is stored as unitNumber. A value that is not an integer
            // throws NumberFormatException, and decoding of this relay stops there.
            setUnitNumber(Integer.parseInt(elems[index].text(0).toString()));
        }
        else if (elems[index].name().equals("legacy"))
        {
            // isLegacy is set to false only when <legacy> is 0 and to true for any other number.
            // For the sample reply, where every relay has <legacy>0</legacy>, getIsLegacy()
            // returns false.
            boolean isLegacyNotType = false;
            if (Integer.parseInt(elems[index].text(0).toString()) != 0) isLegacyNotType = true;
            setIsLegacy(isLegacyNotType);
        }
        else if (elems[index].name().equals("name"))
        {
            // Name and address are stored as given, with no trimming. The address keeps its dotted
            // form, for example "01-3.1".
            setRelayName(elems[index].text(0).toString());
        }
        else if (elems[index].name().equals("addr"))
        {
            setRelayAddr(elems[index].text(0).toString());
        }
        else if (elems[index].name().equals("node"))
        {
            // node, mod and point are stored as separate integers. For the sample "01-3.1" relay
            // they are 1, 3 and 9. The address string is not parsed for these numbers.
            setNodeAddr(Integer.parseInt(elems[index].text(0).toString()));
        }
        else if (elems[index].name().equals("mod"))
        {
            setModuleAddr(Integer.parseInt(elems[index].text(0).toString()));
        }
        else if (elems[index].name().equals("point"))
        {
            setPointAddr(Integer.parseInt(elems[index].text(0).toString()));
        }
        else if (elems[index].name().equals("units"))
        {
            // Units text is copied as given, for example "On/Off".
            setUnits(elems[index].text(0).toString());
        }

    }
}

/**
 * Parses readRelayResp and decodes it into this single component. The first loop decodes only
 * element 0, the first relay. The second loop runs only when total_count is above 0 and decodes
 * every child again. Each pass overwrites the one before, so after the sample runs the properties
 * hold the last relay, "Misc Relay 1" with mod 1 and point 10.
 */
public void doTest()
{
    try
    {     
        // getBytes() uses the platform default charset. The sample is plain ASCII, so the charset
        // does not change the result here.
        XElem x = XParser.make(new ByteArrayInputStream(readRelayResp.getBytes())).parse();
        XElem[] elems = x.elems();
        
        for (int i=0; i<elems.length;i++)
        {
          if (i == 0)
          {
              decodeRelayInfo(elems[i]);
          }
        }   
        
        // Returns -1 when total_count is missing or not a number, and in that case the second pass
        // is skipped.
        int total_count = x.geti("total_count",-1);
        if (total_count > 0) 
        {
          elems = x.elems();
          // This loop also reaches the <total_count> element. That element has no child elements,
          // so decodeRelayInfo leaves every property unchanged for it.
          for (int i=0; i<elems.length;i++)
          {
             decodeRelayInfo(elems[i]);
          }
        
        }
        
    }
    catch(Exception e)
    {
       // Any failure in parsing or decoding is only printed. Properties set before the failure
       // stay set.
       e.printStackTrace();
    }
}
/**
 * Gives one "name = value" line per property, each ending in CRLF. The lines follow the slot order
 * and are meant for display or logging.
 */
public String toString(Context context) 
{ 
  StringBuffer sb = new StringBuffer();
  sb.append("unitNumber = ");
  sb.append(getUnitNumber());
  sb.append("\r\n"); 
  sb.append("isLegacy = ");
  sb.append(getIsLegacy());
  sb.append("\r\n");
  sb.append("relayName = ");
  sb.append(getRelayName());
  sb.append("\r\n");
  sb.append("relayAddr = ");
  sb.append(getRelayAddr());
  sb.append("\r\n");
  sb.append("nodeAddr = ");
  sb.append(getNodeAddr());
  sb.append("\r\n");
  sb.append("moduleAddr = ");
  sb.append(getModuleAddr());
  sb.append("\r\n");
  sb.append("pointAddr = ");
  sb.append(getPointAddr());
  sb.append("\r\n");
  sb.append("units = ");
  sb.append(getUnits());
  sb.append("\r\n");
    
  return sb.toString(); 
}
}
