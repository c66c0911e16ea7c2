package com.tridium.snmp.util;

import com.tridium.snmp.NullVarException;
import com.tridium.snmp.SnmpException;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpCounter;
import com.tridium.snmp.snmptypes.SnmpCounter64;
import com.tridium.snmp.snmptypes.SnmpGauge;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpIpAddress;
import com.tridium.snmp.snmptypes.SnmpNull;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpTimeticks;
import com.tridium.snmp.snmptypes.SnmpUnsignedInt;
import com.tridium.snmp.snmptypes.SnmpVar;

import java.io.File;
import java.util.StringTokenizer;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;

/**
 *  SnmpUtil is a staic class providing a set of utility methods
 *  for performing varios string manipulations
 *
 */
public class SnmpUtil
  implements SnmpConst
{
// Constants ------------------------------------------------------------------
    
    // For getSnmpVar() BObject to SnmpVar conversions    
    public static final int INTEGER_TYPE =          0;
    public static final int STRING_TYPE =           1;
    public static final int COUNTER =               2;
    public static final int GAUGE =                 3;
    public static final int TIMETICKS =             4;
    public static final int COUNTER_64 =            5;        
    public static final int IP_ADDRESS =            6;
    public static final int OID =                   7;
        
// Methods --------------------------------------------------------------------

    /**
     *  Static methos to convert an oid dot seperated string into
     *  an array of java longs
     */    
    public static long[] getLongArray(String oid)
    {  	
    	// Empty tokens are skipped, so ".1.3.6" and "1.3.6" both give {1, 3, 6}; a token that is
    	// not a number throws NumberFormatException.
    	StringTokenizer st = new StringTokenizer(oid, ".");
    	int numElements = st.countTokens();
    	long[] longArray = new long[numElements];
    	for (int n=0; n<numElements; n++)
    	{
            longArray[n] = Long.parseLong(st.nextToken(),10);
    	}

    	return longArray;
    }
    
    /**
     *  Static methos to convert an array of java longs into
     *  a dot seperated string
     */    
    public static String longArrayToString(long[] longArray)
    {  	
    	StringBuffer sb = new StringBuffer();
    	for (int n=0; n<longArray.length; n++)
    	{
    		if (n != 0)
    			sb.append(".");
    		sb.append(longArray[n]);
    	}

    	return sb.toString();
    }

    /**
     *  Static methos to convert an array of bytes into a 
     *  dot seperated string
     */    
    public static String byteArrayToString(byte[] byteArray)
    {
        boolean remainder ;
        int byteValue, remainderBit;

    	StringBuffer sb = new StringBuffer();
    	for (int n=0; n<byteArray.length; n++)
    	{
            if (n != 0)
                sb.append(".");
            remainderBit = 0;
            byteValue    = 0;
            
            // The high bit is masked off and then put back, so every byte comes out as its
            // unsigned value; 0x81 gives 129.
            remainder = ((byteArray[n] & 0x80) != 0);
            if (remainder)
            {
                remainderBit = 1;
                byteValue    = byteArray[n] & 0x7F;
    	    }
            else
                byteValue = byteArray[n];
                
            byteValue |= (remainderBit << 7);
            sb.append(byteValue);    
    	}

    	return sb.toString();
    }

    /**
     *  Routine to convert a string array to a
     *  comma separated string.
     */
    public static String toString(String[] list)
    {
        StringBuffer buf = new StringBuffer();
        for (int n=0; n<list.length;n++)
        {
            if (n >0)
               buf.append(",");
            buf.append(list[n]);
        }
        return buf.toString();
    }
    
    /**
     *  Method to convert an array of bytes into a space
     *  separated string of hex digits.
     */
    public static String toString(byte[] seq)
    {
        StringBuffer buf = new StringBuffer();
        for (int n=0; n<seq.length; n++)
        {
            if (n>0)
                buf.append(' ');
            // Values below 0x10 get a leading zero so each byte shows as two hex digits; {0x0A,
            // 0xFF} gives "0a ff".
            if ((seq[n] & 0xFF) < 0x10)
                buf.append('0');
            buf.append(Integer.toString(seq[n] & 0xFF, 16));
        }
        return buf.toString();
    }
    
    /**
     *  Method to convert a comma-separated string into
     *  an array of Strings.
     */
    public static String[] getStringArray(String str)
    {
        // Empty fields are dropped by StringTokenizer, so "a,,b" gives two elements, not three.
        StringTokenizer st = new StringTokenizer(str, ",");
        String[] strArray = new String[st.countTokens()];
        int rc = 0;
        
        while (st.hasMoreTokens())
        {
            strArray[rc] = st.nextToken();
            rc++;
        }
        
        return strArray;
    }

    
    /**
     *  Method to convert a BOrd into the localOrd
     */
    public static String ordToAbsolutePath(BOrd ord)
    {
        BIFile bFile = (BIFile) ord.resolve().get();
        File file = BFileSystem.INSTANCE.pathToLocalFile(bFile.getFilePath());
        return file.getAbsolutePath();
    }
    
    /**
     *  Method to convert a string path into a BOrd
     */
    public static BOrd absolutePathToOrd(String absolutePath)
    {
        // Backslashes are turned into forward slashes so Windows paths form a valid file ord.
        absolutePath = absolutePath.replace('\\', '/');
        return BOrd.make("local:|file:/" + absolutePath);
    }

    /**
     *  Method to convert a string path, which includes a local 
     *  file, to a directory BOrd. This involves removing the
     *  local file and the trailing forward slash from the 
     *  absolute path.
     */
    public static BOrd absolutePathToDirOrd(String absolutePath)
    {
        absolutePath = absolutePath.replace('\\', '/');
        
        // With no slash there is no directory part, so the host's file system ord is returned
        // instead.
        if (absolutePath.lastIndexOf('/')<0)
        {
            // not a valid filename
            return (BOrd) BFileSystem.INSTANCE.getOrdInHost();
        }
        
        // keep everything up to the last /
        String dirPath = absolutePath.substring(0,absolutePath.lastIndexOf('/'));
        
        return BOrd.make("local:|file:/" + dirPath);
    }    
    
    /**
     *  rowIdFromOid reduces an index String to be used for getting
     *  table returns from an OID array that includes the table and
     *  row oids. 
     *  
     *  oidLongArray - array of longs that includes the full oid of the 
     *                 cell value
     *                 
     *  tableOidDepth - the length of the oid for the current table. This
     *                  is expressed as an integer indicating how many 
     *                  elements of the oidLongArray to remove.
     */
    public static String rowIdFromOid(long[] oidLongArray, int tableOidDepth)
    {
        StringBuffer rowId = new StringBuffer();
        // The element at index tableOidDepth is skipped along with the table prefix; with
        // {1,3,6,1,2,5} and depth 3 the row id is "2.5".
        for (int i = tableOidDepth + 1; i < oidLongArray.length; i++)
        {
            if (i > tableOidDepth + 1)
                rowId.append(".");
            rowId.append(oidLongArray[i]);
        }
        return rowId.toString();
    }
    
    
    
    /**
     *  Get all the properties of the specified BComplex which are of type klass.
     */
    public static Object[] getDecendantsByClass(BComponent container, Class klass)
    {
        Array chart = new Array(klass);
        getDecendantsByClass(chart, container, klass);
        return chart.trim();
    }
    
    /**
     *  Recursively collect the decendants of the given class
     */
    private static void getDecendantsByClass(Array chart, BComponent container, Class klass)
    {
        // can't just getSlots since a complex could be a link, action, topic...
        for(SlotCursor sc = container.getProperties(); sc.next(); )
        {
            BObject slotVal = sc.get();
            
            if(klass.isInstance(slotVal))
                chart.add(slotVal);
            
            if(slotVal instanceof BComponent)
                getDecendantsByClass(chart, (BComponent)slotVal, klass);
        }
    }
    
    public static BComponent getParent(BComponent c, Type type)
    {
        BComplex parent = c.getParent();
        // There is no null check; if no ancestor has the given type, the walk reaches the top and
        // getType is called on null.
        while (!parent.getType().is(type))
            parent = parent.getParent();
        return (BComponent) parent;
    }

    /*
    * Gets index value from SNMP mib point object identifier like ".1.3.6.1.4.1.5850.1.5.1.0"
    * If an index value can not be found a -1 is returned
    */
    public static int getIndex(String oid)
    {
        int lastIndexOf = oid.lastIndexOf('.');
        if( lastIndexOf < 0 )
        {
            return -1;
        }
        
        // Everything after the last dot is parsed, so "1.3.6.1.0" gives 0; a trailing dot or a
        // non-numeric tail throws NumberFormatException.
        String indexString = oid.substring(lastIndexOf + 1);
        return Integer.parseInt(indexString);
    }

    /*
    * Replace index value in SNMP object identifier of SNMP mib point like ".1.3.6.1.4.1.5850.1.5.1.0"
    */
    public static String replaceIndex(String oid, int newIndex)
    {
        String newOid;
        int    lastIndexOf = oid.lastIndexOf('.');
        // With no dot, lastIndexOf is -1, the whole OID is dropped and the result is just the new
        // index.
        newOid = oid.substring(0, lastIndexOf+1);
        newOid = newOid.concat(Integer.toString(newIndex));
        return newOid;
    }

    /*
    * Replace MAC address enterprise number in SNMP object identifier of SNMP point of 
    * MAC address table like ".1.3.7.1.4.1.1991.1.1.2.2.1.1.6.16.24.135.2.130.0"
    */
    public static String replaceEnterprize(String oid, int newEnterprize)
    {
        long  oidAsArray[];
        
        oidAsArray = SnmpUtil.getLongArray(oid);
	    // Element 6 is replaced as it stands; getLongArray drops the leading empty token, so for
	    // ".1.3.6.1.4.1.1991..." this is the 1991.
	    oidAsArray[6] = newEnterprize;
        return SnmpUtil.longArrayToString(oidAsArray);
    }

    /*
    * Find free index (started from 1) in the given set of indexes
    */
    public static int findFreeIndex(int indexes[], int nIndex)
    {
        // The scan restarts after each hit, so the result is the smallest positive value not among
        // the first nIndex entries; {1,2,4} gives 3. The cost is quadratic in nIndex.
        boolean       retry = true;
        int           freeIndex = 1;
        
        while( retry )
        {
            retry = false;
            for( int i = 0; i < nIndex; i++)
            {
                if( indexes[i] == freeIndex )
                {
                    retry = true;
                    freeIndex++;
                    break;
                }
            }
        }
        
        return freeIndex;
    }
        
    /**
     *  Static factory method for creating an SnmpVar from 
     *  BObject properties - numeric
     */
    public static SnmpVar getSnmpVar(double value, BSnmpVariableTypeEnum type)
    {
        // The case labels match the ordinals of BSnmpVariableTypeEnum, so the constants above must
        // keep the enum's order.
        switch(type.getOrdinal())
        {            
            case SnmpUtil.INTEGER_TYPE:
                // The casts truncate toward zero and saturate at the range of int or long; 3.9
                // becomes 3.
                return new SnmpInt((int)value);
            case SnmpUtil.COUNTER_64:
                return new SnmpCounter64((long)value);
            case SnmpUtil.COUNTER:
                return new SnmpCounter((long)value);
            case SnmpUtil.GAUGE:
                return new SnmpGauge((long)value);
            case SnmpUtil.TIMETICKS:
                return new SnmpTimeticks((long)value);
            case SnmpUtil.STRING_TYPE:
                // IP address and OID types fall to the default case and give SnmpNull.
                return new SnmpString(Double.toString(value));
            default:
                return new SnmpNull();
        }  
    }    

    /**
     *  Static factory method for creating an SnmpVar from 
     *  BObject properties - boolean
     */
    public static SnmpVar getSnmpVar(boolean value, BSnmpVariableTypeEnum type, BFacets facets)
    {
        String trueText  = facets.gets("trueText", "true");       
        String falseText = facets.gets("falseText", "false");
        BEnumRange eRange = (BEnumRange) facets.getFacet("range");
        
        int trueInt  = 1;
        int falseInt = 0;
        
        // The range ordinals are used only when both texts are tags of the range; otherwise true
        // is 1 and false is 0.
        if((eRange != null) && eRange.isTag(trueText) && eRange.isTag(falseText))
        {
            trueInt  = eRange.tagToOrdinal(trueText);
            falseInt = eRange.tagToOrdinal(falseText);
        }
        
        int bool = value ? trueInt : falseInt;
        
        switch(type.getOrdinal())
        {            
            case SnmpUtil.INTEGER_TYPE:
                return new SnmpInt(bool);
            case SnmpUtil.COUNTER_64:
                return new SnmpCounter64(bool);
            case SnmpUtil.COUNTER:
                return new SnmpCounter(bool);
            case SnmpUtil.GAUGE:
                return new SnmpGauge(bool);
            // A string target receives the facet text, not a number; TIMETICKS has no case here
            // and gives SnmpNull.
            case SnmpUtil.STRING_TYPE:
                return new SnmpString(value ? trueText : falseText);
            default:
                return new SnmpNull();
        }  
    }    

    /**
     *  Static factory method for creating an SnmpVar from 
     *  string properties
     */
    public static SnmpVar getSnmpVar(String value, BSnmpVariableTypeEnum type)
    {        
        // Any parse or construction failure gives SnmpNull instead of throwing, so callers must
        // check the result type.
        try
        {        
            switch(type.getOrdinal())
            {        
                case SnmpUtil.INTEGER_TYPE:
                    return new SnmpInt(Integer.parseInt(value));
                case SnmpUtil.COUNTER_64:
                    return new SnmpCounter64(Long.parseLong(value));
                case SnmpUtil.COUNTER:
                    // COUNTER, GAUGE and TIMETICKS are parsed as int, so values above
                    // Integer.MAX_VALUE fail and give SnmpNull, while COUNTER_64 is parsed as
                    // long.
                    return new SnmpCounter(Integer.parseInt(value));
                case SnmpUtil.GAUGE:
                    return new SnmpGauge(Integer.parseInt(value));
                case SnmpUtil.TIMETICKS:
                    return new SnmpTimeticks(Integer.parseInt(value));
                case SnmpUtil.STRING_TYPE:
                    return new SnmpString(value);
                case SnmpUtil.IP_ADDRESS:
                    return new SnmpIpAddress(value);
                case SnmpUtil.OID:
                    return new SnmpOID(value);
                default:
                    return new SnmpNull();
            }
        }
        catch(Throwable t)
        {
            return new SnmpNull();
        }
    }    
    
    /**
     *  Static factory method for creating an SnmpVar from 
     *  enum properties
     */
    public static SnmpVar getSnmpVar(BEnum value, BSnmpVariableTypeEnum type)
    {       
        try
        {
            int ord = value.getOrdinal();
            
            switch(type.getOrdinal())
            {        
                case SnmpUtil.INTEGER_TYPE:
                    return new SnmpInt(ord);
                case SnmpUtil.COUNTER_64:
                    return new SnmpCounter64(ord);
                case SnmpUtil.COUNTER:
                    return new SnmpCounter(ord);
                case SnmpUtil.GAUGE:
                    return new SnmpGauge(ord);
                case SnmpUtil.TIMETICKS:
                    return new SnmpTimeticks(ord);           
                case SnmpUtil.STRING_TYPE:
                    return new SnmpString(value.getTag());
                default:
                    return new SnmpNull();
            }
        }
        catch(Throwable t)
        {
            return new SnmpNull();
        }
    }
    
    /**
     *  Static method to convert an SnmpVar into a boolean, using the
     *  true/false text and range of the given facets
     */
    public static boolean getBoolean(SnmpVar variable, BFacets f)
    {
        int out;
        String trueText  =  f.gets("trueText", "true");       
        String falseText =  f.gets("falseText", "false");       
        BEnumRange  eRange = (BEnumRange) f.getFacet("range");
        
        switch(variable.type)
        {
            // String values must match the true or false text, ignoring case; anything else throws
            // with the error text for status 10.
            case 4:     // Yank all "true" strings as true and "false" strings as false 
            {
                String val = (((SnmpString) variable).toStringValue());
                if (val.equalsIgnoreCase(trueText))
                    return true;
                if (val.equalsIgnoreCase(falseText))
                    return false;
                throw new SnmpException(SnmpPDU.translateErrorStatus(10));
            }
            case 2:     // INTEGER
                out = ((SnmpInt) variable).intValue();
                break;
            case 65:    // Counter
                // Wide values are cast to int, so a value above 2^31-1 wraps and may match neither
                // trueInt nor falseInt.
                out = (int) ((SnmpCounter) variable).longValue();
                break;
            case 70:    // Counter64
                out = (int) ((SnmpCounter64) variable).longValue();
                break;
            case 66:    // Gauge
                out = (int) ((SnmpGauge) variable).longValue();
                break;
            case 67:    // TimeTicks
                out = (int) ((SnmpTimeticks) variable).longValue();
                break;
            case 5:     // NULL
                throw new NullVarException();
            default:
                throw new SnmpException(errorTypeToString(variable.type));
        }
        
        int trueInt  = 1;
        int falseInt = 0;
        
        if((eRange != null) && eRange.isTag(trueText) && eRange.isTag(falseText))
        {
            trueInt  = eRange.tagToOrdinal(trueText);
            falseInt = eRange.tagToOrdinal(falseText);
        }
        
        // Any number that is neither the true ordinal nor the false ordinal throws instead of
        // being treated as true.
        if (out == trueInt)
            return true;
        if (out == falseInt)
            return false;
        throw new SnmpException(SnmpPDU.translateErrorStatus(10));
    }
    
    public static double getNumeric(SnmpVar variable)
    {
        switch(variable.type)
        {
            case 2:     // INTEGER
                return (double) ((SnmpInt) variable).intValue();
            case 65:    // Counter
            case 70:    // Counter64
                // Counter and Counter64 are both read through SnmpUnsignedInt, so both variable
                // classes must extend it.
                return (double) ((SnmpUnsignedInt) variable).longValue();
            case 66:    // Gauge
                return (double) ((SnmpGauge) variable).longValue();
            case 67:    // TimeTicks
                return (double) ((SnmpTimeticks) variable).longValue();
            case 4:     // OCTET STRING
                // Octet strings are parsed as numbers; text that does not parse throws
                // NumberFormatException instead of SnmpException.
                return Double.parseDouble((((SnmpString) variable).toNumericStringValue()));
            case 5:     // NULL
                throw new NullVarException();
            default:
                throw new SnmpException(errorTypeToString(variable.type));
        }    
    }

    public static BEnum getEnum(SnmpVar variable, BEnumRange range)
    {
        switch(variable.type)
        {
            case 4:     // OCTET STRING
                return range.get(((SnmpString) variable).toStringValue());
            case 2:     // INTEGER
                return range.get(((SnmpInt) variable).intValue());
            case 65:    // Counter
            case 70:    // Counter64
                // Wide values are cast to int before the range lookup, so large counters wrap.
                return range.get((int) ((SnmpUnsignedInt) variable).longValue());
            case 66:    // Gauge
                return range.get((int) ((SnmpGauge) variable).longValue());
            case 67:    // TimeTicks
                return range.get((int) ((SnmpTimeticks) variable).longValue());
            case 5:     // NULL
                throw new NullVarException();
            default:
                throw new SnmpException(errorTypeToString(variable.type));
        }    
    }
    
    /**
     *  Static method to convert strings to stingValues for
     *  use with string type objects
     */
    public static String getString(SnmpVar variable)
    {
        switch(variable.type)
        {
            case 4:     // OCTET STRING
                    return variable.toStringValue();
            case 64:    // IpAddress
                    return variable.toStringValue();
            case 68:    // Opaque
                    return variable.toStringValue();
            case 2:     // INTEGER
                    return variable.toStringValue();
            case 6:     // OBJECT IDENTIFIER
                    return variable.toStringValue();
            case 67:    // TimeTicks
            case 65:    // Counter
            case 70:    // Counter64
            case 66:    // Gauge
                    return variable.toStringValue();
            case 5:     // NULL
                    throw new NullVarException();
        }
        // Types with no case here, and NULL, never return a value: NULL throws NullVarException
        // and the rest throw SnmpException.
        throw new SnmpException(errorTypeToString(variable.type)); 
    }
    
    /**
     *  String for reporting the SNMP variable type
     */    
    private static String errorTypeToString(int type)
    {
        switch(type)
        {
            // Types 128 to 130 use the PDU's error text; every other type gets the generic
            // unsupported-type message.
            case 128: return SnmpPDU.translateErrorStatus(128);
            case 129: return SnmpPDU.translateErrorStatus(129);
            case 130: return SnmpPDU.translateErrorStatus(130);
        }
        return "Attempted to read an unsupported SNMP variable type"; 
    }
}
