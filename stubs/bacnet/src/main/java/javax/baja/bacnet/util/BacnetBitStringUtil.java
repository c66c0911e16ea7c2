// Stands in for a part this project does not ship (javax.baja.bacnet.util).
package javax.baja.bacnet.util;

import java.util.Arrays;

import javax.baja.sys.BFacets;

/**
 * BacnetBitStringUtil knows the names of the bits of the BACnet bit strings that name
 * services and object types (ASHRAE 135: BACnetServicesSupported, BACnetObjectTypesSupported).
 * The facets of a bit string property name its bit string ("bitStringName").
 */
public final class BacnetBitStringUtil
{
  public static final String SERVICES_SUPPORTED = "BacnetServicesSupported";
  public static final String OBJECT_TYPES_SUPPORTED = "BacnetObjectTypesSupported";

  public static final BFacets BACNET_SERVICES_SUPPORTED_FACETS = BFacets.make("bitStringName", SERVICES_SUPPORTED);
  public static final BFacets BACNET_OBJECT_TYPES_SUPPORTED_FACETS = BFacets.make("bitStringName", OBJECT_TYPES_SUPPORTED);

  private static final String[] SERVICES = {
    "acknowledgeAlarm", "confirmedCOVNotification", "confirmedEventNotification", "getAlarmSummary",
    "getEnrollmentSummary", "subscribeCOV", "atomicReadFile", "atomicWriteFile", "addListElement",
    "removeListElement", "createObject", "deleteObject", "readProperty", "readPropertyConditional",
    "readPropertyMultiple", "writeProperty", "writePropertyMultiple", "deviceCommunicationControl",
    "confirmedPrivateTransfer", "confirmedTextMessage", "reinitializeDevice", "vtOpen", "vtClose", "vtData",
    "authenticate", "requestKey", "iAm", "iHave", "unconfirmedCOVNotification", "unconfirmedEventNotification",
    "unconfirmedPrivateTransfer", "unconfirmedTextMessage", "timeSynchronization", "whoHas", "whoIs",
    "readRange", "utcTimeSynchronization", "lifeSafetyOperation", "subscribeCOVProperty", "getEventInformation" };

  private static final String[] OBJECT_TYPES = {
    "analogInput", "analogOutput", "analogValue", "binaryInput", "binaryOutput", "binaryValue", "calendar",
    "command", "device", "eventEnrollment", "file", "group", "loop", "multiStateInput", "multiStateOutput",
    "notificationClass", "program", "schedule", "averaging", "multiStateValue", "trendLog", "lifeSafetyPoint",
    "lifeSafetyZone", "accumulator", "pulseConverter", "eventLog", "globalGroup", "trendLogMultiple",
    "loadControl", "structuredView", "accessDoor" };

  /** The names of the bits of the bit string. */
  public static String[] getBitNames(String bitStringName)
  {
    if (SERVICES_SUPPORTED.equals(bitStringName)) return SERVICES.clone();
    if (OBJECT_TYPES_SUPPORTED.equals(bitStringName)) return OBJECT_TYPES.clone();
    throw new IllegalArgumentException("Unknown bit string " + bitStringName);
  }

  /** The index of the named bit in the bit string, -1 when it has none of the name. */
  public static int getBitIndex(String bitStringName, String bitName)
  {
    return Arrays.asList(getBitNames(bitStringName)).indexOf(bitName);
  }

  private BacnetBitStringUtil() {}
}
