package com.tridium.snmp.ui;

import javax.baja.gx.BImage;
import javax.baja.sys.BIcon;

/**
 * SnmpIcons are the images the SNMP managers show for MIB entries, points and traps.
 */
public interface SnmpIcons
{
  public static final BImage snmpNotAccessibleIcon = BImage.make(BIcon.std("folder.png"));
  public static final BImage snmpSequenceElementIcon = BImage.make(BIcon.std("table.png"));
  public static final BImage snmpBooleanObjectIcon = BImage.make(BIcon.std("control/booleanPoint.png"));
  public static final BImage snmpEnumObjectIcon = BImage.make(BIcon.std("control/enumPoint.png"));
  public static final BImage snmpNumericObjectIcon = BImage.make(BIcon.std("control/numericPoint.png"));
  public static final BImage snmpStringObjectIcon = BImage.make(BIcon.std("control/stringPoint.png"));
  public static final BImage snmpNumericPointIcon = BImage.make(BIcon.std("control/numericPoint.png"));
  public static final BImage snmpStringPointIcon = BImage.make(BIcon.std("control/stringPoint.png"));
}
