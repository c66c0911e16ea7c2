/*
 * Represents one AK255 I/O point found during discovery, and keeps its description in two child
 * parameter objects, readParameters and writeParameters. decodeInfo fills the read parameters from
 * a point's XML child elements, then copies the node, module and point addresses into the write
 * parameters. The other methods only read the read parameters: getDiscoveryName names the entry,
 * getValidDatabaseTypes chooses from the io type which control point types may be created,
 * getDiscoveryPointFacets builds numeric facets from the units, and toString lists the fields.
 * Until decodeInfo runs, those methods see whatever freshly constructed parameter objects hold.
 */
package com.tridium.ak255.discover;

import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.enums.BUnitsTypeEnum;
import com.tridium.ak255.identify.BAk255ReadParams;
import com.tridium.ak255.identify.BAk255WriteParams;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.discover.BDdfPointDiscoveryLeaf;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

public class BAk255PointDiscoveryLeaf extends BDdfPointDiscoveryLeaf
  implements BIDdfDiscoveryObject {


////////////////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code readParameters} property.
   * @see #getReadParameters
   * @see #setReadParameters
   */
  public static final Property readParameters = newProperty(0, new BAk255ReadParams(), IDdfFacetConst.MGR_INCLUDE);

  /**
   * Get the {@code readParameters} property.
   * @see #readParameters
   */
  public BDdfIdParams getReadParameters() { return (BDdfIdParams)get(readParameters); }

  /**
   * Set the {@code readParameters} property.
   * @see #readParameters
   */
  public void setReadParameters(BDdfIdParams v) { set(readParameters, v, null); }

////////////////////////////////////////////////////////////////////////////
// Property accessors
////////////////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code writeParameters} property.
   * @see #getWriteParameters
   * @see #setWriteParameters
   */
  public static final Property writeParameters = newProperty(0, new BAk255WriteParams(), IDdfFacetConst.MGR_INCLUDE);

  /**
   * Get the {@code writeParameters} property.
   * @see #writeParameters
   */
  public BDdfIdParams getWriteParameters() { return (BDdfIdParams)get(writeParameters); }

  /**
   * Set the {@code writeParameters} property.
   * @see #writeParameters
   */
  public void setWriteParameters(BDdfIdParams v) { set(writeParameters, v, null); }

////////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////

  /** @return type. */
  public Type getType() { return TYPE; }

  /**
   * A null or empty io name falls back to the fixed name "Point", so several unnamed points all
   * get that same discovery name.
   */
  @Override
  public String getDiscoveryName() {

    String pointName = ((BAk255ReadParams)getReadParameters()).getIoName();
    if (pointName==null || pointName.length()==0) pointName = "Point";

    return pointName;
  }

  /**
   * These four arrays are returned as they are, so every caller of getValidDatabaseTypes gets the
   * same shared array instance.
   */
  private static TypeInfo [] BOOLEAN_READ = new TypeInfo [] {
      BBooleanPoint.TYPE.getTypeInfo()
  };

  /** Valid for Boolean I/O. */
  private static TypeInfo [] BOOLEAN_READ_WRITE = new TypeInfo [] {
      BBooleanPoint.TYPE.getTypeInfo(),
      BBooleanWritable.TYPE.getTypeInfo(),
  };

  /** Valid for Analog I/O. */
  private static TypeInfo [] NUMERIC_READ = new TypeInfo [] {
      BNumericPoint.TYPE.getTypeInfo()
  };

  /** Valid for Analog I/O. */
  private static TypeInfo [] NUMERIC_READ_WRITE = new TypeInfo [] {
      BNumericPoint.TYPE.getTypeInfo(),
      BNumericWritable.TYPE.getTypeInfo()
  };

  /**
   * Chooses by exact, case-sensitive comparison of the io type: "input" allows only a boolean
   * point, "relay" a boolean point or writable, and "sensor" only a numeric point. Any other
   * value, such as "Input" or "analog", falls through to a numeric point or writable. The io type
   * must be non-null, since equals is called on it.
   */
  public TypeInfo [] getValidDatabaseTypes() {

    final String type = ((BAk255ReadParams)getReadParameters()).getIoType();

    if (type.equals("input")) {
      return BOOLEAN_READ;
    }
    else if (type.equals("relay")) {
      return BOOLEAN_READ_WRITE;
    }
    else if (type.equals("sensor")) {
      return NUMERIC_READ;
    }

    else {
      return NUMERIC_READ_WRITE;
    }

  }

  /**
   * Reads the point's child elements (name, addr, node, mod, point, units)
   * into the read parameters and copies the addresses to the write parameters.
   */
  @Override
  public void decodeInfo(XElem point) {

    // This is the child property object itself, so the setters below update the leaf's
    // readParameters in place.
    BAk255ReadParams params = (BAk255ReadParams)getReadParameters();

    XElem[] elem = point.elems();
    // Child elements are matched by exact name; unknown names are skipped, and if a name repeats,
    // the last occurrence wins.
    for (int index = 0; index < elem.length; index++) {

      if (elem[index].name().equals("name")) {
        params.setIoName(ParseUtil.getXlmStringContent(elem[index], ""));
      }

      else if (elem[index].name().equals("addr")) {
        params.setIoAddr(ParseUtil.getXlmStringContent(elem[index], ""));
      }

      else if (elem[index].name().equals("node")) {
        params.setIoNodeAddr(ParseUtil.getXlmIntContent(elem[index], 0));
      }

      else if (elem[index].name().equals("mod")) {
        params.setIoModuleAddr(ParseUtil.getXlmIntContent(elem[index], 0));
      }

      else if (elem[index].name().equals("point")) {
        params.setIoPointAddr(ParseUtil.getXlmIntContent(elem[index], 0));
      }

      else if (elem[index].name().equals("units")) {

        params.setIoUnits(ParseUtil.getXlmStringContent(elem[index], ""));

        // The units enum is derived from the string just stored; if that lookup throws, noUnits is
        // stored instead and decoding goes on with the remaining elements.
        try {
          params.setIoUnitsEnum(BUnitsTypeEnum.getUnit(params.getIoUnits()));
        }
        catch (Exception e) {
          params.setIoUnitsEnum(BUnitsTypeEnum.noUnits);
        }
      }

    }

    // apply new write params fields
    BAk255WriteParams writeParams = (BAk255WriteParams)getWriteParameters();
    // Runs after the loop so the write parameters get the final decoded addresses; name, addr and
    // units are not copied. If the XML lacked a node, mod or point element, the read parameter's
    // prior value is copied instead.
    writeParams.setIoNodeAddr(params.getIoNodeAddr());
    writeParams.setIoModuleAddr(params.getIoModuleAddr());
    writeParams.setIoPointAddr(params.getIoPointAddr());
  }


////////////////////////////////////////////////////////////////////////////
// Rest
////////////////////////////////////////////////////////////////////////////

  public BFacets getDiscoveryPointFacets() {

    try {
      // Maps the units enum ordinal to a Niagara unit and makes numeric facets with precision 2;
      // any exception along the way yields null facets.
      BFacets facets = BFacets.makeNumeric(BUnitsTypeEnum.getNigaraUnit(((BAk255ReadParams)getReadParameters()).getIoUnitsEnum().getOrdinal()), 2);
      return facets;
    }
    catch (Exception e) {
      return null;
    }

  }

  @Override
  public String toString(Context context) {

    BAk255ReadParams params = (BAk255ReadParams)getReadParameters();

    // Each field goes on its own line, separated by CRLF; only the raw units string is listed, not
    // the units enum.
    StringBuffer s = new StringBuffer();
    s.append("ioType = "      ).append(params.getIoType()      );
    s.append("\r\nioName = "  ).append(params.getIoName()      );
    s.append("\r\nioAddr = "  ).append(params.getIoAddr()      );
    s.append("\r\nioNodeAddr = ").append(params.getIoNodeAddr()    );
    s.append("\r\nioModuleAddr = "  ).append(params.getIoModuleAddr()      );
    s.append("\r\nioPointAddr = ").append(params.getIoPointAddr()   );
    s.append("\r\nioUnits = "   ).append(params.getIoUnits());
    return s.toString();
  }

///////////////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////////////////

  /**
   * The type info
   */
  public static final Type TYPE = Sys.loadType(BAk255PointDiscoveryLeaf.class);
}
