/*
 * Reads an easGraph XML document back into a tree of XmlSupport objects. decodeDocument checks the
 * root element and version, then parseSlot builds one object per <p> element, and parseSlots walks
 * that element's children until its end tag. newInstance maps each t attribute to a class, first
 * from a fixed list and then from separately deployed rate components, and fills the object from
 * the n and v attributes. Unknown elements and types are reported and skipped, except at the root,
 * where decode turns them into an error.
 */
package com.tridium.eas.xml;

import com.tridium.eas.api.EasPartition;
import com.tridium.eas.api.EasPartitionList;
import com.tridium.eas.cost.datatypes.BillPeriodLengthRateSchedule;
import com.tridium.eas.cost.datatypes.DailyRateSchedule;
import com.tridium.eas.cost.datatypes.DayOfWeekRateSchedule;
import com.tridium.eas.cost.datatypes.IntersectionCompositeRateSchedule;
import com.tridium.eas.cost.datatypes.MonthOfYearRateSchedule;
import com.tridium.eas.cost.datatypes.RateBillingPeriod;
import com.tridium.eas.cost.datatypes.TimePeriods;
import com.tridium.eas.cost.datatypes.TimeRangeRateSchedule;
import com.tridium.eas.cost.datatypes.UnionCompositeRateSchedule;
import com.tridium.eas.cost.rate.Rate;
import com.tridium.eas.cost.rate.RateHistory;
import com.tridium.eas.cost.rate.RateLink;
import com.tridium.eas.cost.rate.components.ChoiceComponent;
import com.tridium.eas.cost.rate.components.ChoiceComponentChild;
import com.tridium.eas.cost.rate.components.CombinationPercentageFee;
import com.tridium.eas.cost.rate.components.DemandCharge;
import com.tridium.eas.cost.rate.components.FixedFee;
import com.tridium.eas.cost.rate.components.FlatFeePerUnit;
import com.tridium.eas.cost.rate.components.HistoricalRatchet;
import com.tridium.eas.cost.rate.components.Ratchet;
import com.tridium.eas.cost.rate.components.ScheduledDemandCharge;
import com.tridium.eas.cost.rate.components.ScheduledFeePerUnit;
import com.tridium.eas.cost.report.AnalyzerAdjustment;
import com.tridium.eas.cost.report.AnalyzerReport;
import com.tridium.eas.cost.report.BillCycleResult;
import com.tridium.eas.cost.report.Budget;
import com.tridium.eas.cost.report.ReconciliationNote;
import com.tridium.eas.cost.report.ReconciliationNotePostInfo;
import com.tridium.eas.cost.report.ReconciliationNotes;
import com.tridium.eas.cost.report.ReconciliationReport;
import com.tridium.eas.cost.report.ReconciliationRow;
import com.tridium.eas.cost.ui.EasCostClient;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/////////////////////////////////////////////////////////////////////////////////////////////////
//  XmlDecoder
/////////////////////////////////////////////////////////////////////////////////////////////////
  
public class XmlDecoder
  extends XParser
{

//////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////
/**
 * Create a decoder reading the given Xml file
 */
  
	public XmlDecoder(File f)
    throws Exception
  {
    this(new BufferedInputStream(new FileInputStream(f)));
	}

/**
 * Create a decoder reading the given Xml stream
 */
  public XmlDecoder(InputStream i)
    throws Exception
  {
    super(i);
  }


//////////////////////////////////////////////////////////////////////////
// Parsing
//////////////////////////////////////////////////////////////////////////

  public XmlSupport decodeDocument() 
    throws Exception
  {
    // This form always closes the parser when parsing ends, whether it succeeds or throws.
    return decodeDocument(true);
  }
  
  
  /**
   * Expects exactly one top-level <p> element directly inside <easGraph version="3.0">. When
   * closeOnTerminate is false the parser is not closed here.
   */
  public XmlSupport decodeDocument(boolean closeOnTerminate)
    throws Exception
  {
    try
    {
      // The first next() moves to the root element's start tag; its name and version are checked
      // before any child is read.
      next();  XElem docElem = elem();
      if (!docElem.name().equals("easGraph")) throw err("Root element must be \"easGraph\"");
      if (!docElem.get("version").equals("3.0")) throw err("Only version 3.0 is supported");
      // The second next() moves to the first child's start tag, which parseSlot requires as the
      // current event.
      next();

      XmlSupport obj = decode();
      // decode has consumed the child up to its own end tag, so the next event must end the same
      // root element; a second top-level child fails here.
      next();
      
      // 2 = element end
      if (type() != 2 || elem() != docElem) throw err("Expected end tag for \"easGraph\"");
      
      return obj;
    }
    finally { if (closeOnTerminate) close(); }
  }


/**
 * Parses the current element as the root object of this graph part.
 */

  public XmlSupport decode()
    throws Exception
  {
    // The root has no parent to attach to. parseSlot returns null when the element or its type is
    // not recognised.
    XmlSupport root = parseSlot(null);
    if (root == null) throw err("Error parsing value");
    return root;
  }
  

  // parses child elements until the parent's end tag
  // (-1 = end of file, 1 = element start, 2 = element end)
  void parseSlots(XmlSupport parent)
    throws Exception
  {
    // Called with the parser on the parent's start tag. Each child subtree is fully consumed by
    // parseSlot, so the 2 event seen here is the parent's own end tag, and the method returns with
    // that tag as the current event.
    while (true)
    {
      int event = next();           
      if (event == -1)              throw new EOFException();
      if (event == 2)               return;
      if (event != 1)               throw err("Expected element start");
      
      // A null result for an unknown child is ignored, and the loop reads the next event.
      parseSlot(parent);
    }
  }
  
    
  XmlSupport parseSlot(XmlSupport parent)
    throws Exception
  {
    if (type() != 1) throw err("Expected element start");
    XElem elem = elem();
    // Interning lets the == test against the literal "p" below work as a string comparison.
    String n = elem.name().intern();
    

    // <p>
    if (n == "p")
    {
      // n is the escaped name, t the type key and v the value string; each is null when the
      // attribute is absent.
      XmlSupport obj = newInstance(elem.get("n", null), elem.get("t", null), elem.get("v", null)); 
      if (obj == null) return null;

      // The child is attached before its own children are read, so addChildObject receives an
      // object whose subtree is still empty.
      if (parent != null) parent.addChildObject(obj);
      // Consumes this element's children and its end tag, even for leaf types whose addChildObject
      // ignores them.
      parseSlots(obj);
      
      return obj;        
    }
    
    // no match in "p" branch above...
    warning("Unknown element <" + n + ">");
    // Any element other than <p> has already been reported and skipped by warning.
    return null;        

  }

  
  /**
   * Matches typeName case-sensitively against each built-in TYPE constant in order. For example,
   * t="EasDouble" yields an XmlDouble, which then parses v. Returns null, after a warning, when
   * the type is missing or unknown.
   */
  XmlSupport newInstance(String name, String typeName, String string)
  {
    // type is required
    if (typeName == null) { warning("Missing type for: " + name); return null; }
    
    XmlSupport newMe = null;
    
    // search for primitive
    if (typeName.equals(XmlSimple.TYPE))                          newMe = new XmlSimple();
    else if (typeName.equals(XmlBlob.TYPE))                       newMe = new XmlBlob();
    else if (typeName.equals(XmlBoolean.TYPE))                    newMe = new XmlBoolean();
    else if (typeName.equals(XmlDouble.TYPE))                     newMe = new XmlDouble();
    else if (typeName.equals(XmlInteger.TYPE))                    newMe = new XmlInteger();
    else if (typeName.equals(XmlLong.TYPE))                       newMe = new XmlLong();
    else if (typeName.equals(XmlMessage.TYPE))                    newMe = new XmlMessage();
    else if (typeName.equals(XmlString.TYPE))                     newMe = new XmlString();
    // rate system
    else if (typeName.equals(RateHistory.TYPE))                   newMe = new RateHistory();
    else if (typeName.equals(RateLink.TYPE))                      newMe = new RateLink();
    else if (typeName.equals(Rate.TYPE))                          newMe = new Rate();
    else if (typeName.equals(ChoiceComponent.TYPE))               newMe = new ChoiceComponent();
    else if (typeName.equals(ChoiceComponentChild.TYPE))          newMe = new ChoiceComponentChild();
    else if (typeName.equals(CombinationPercentageFee.TYPE))      newMe = new CombinationPercentageFee();
    else if (typeName.equals(DemandCharge.TYPE))                  newMe = new DemandCharge();
    else if (typeName.equals(FixedFee.TYPE))                      newMe = new FixedFee();
    else if (typeName.equals(FlatFeePerUnit.TYPE))                newMe = new FlatFeePerUnit();
    else if (typeName.equals(HistoricalRatchet.TYPE))             newMe = new HistoricalRatchet();
    else if (typeName.equals(Ratchet.TYPE))                       newMe = new Ratchet();
    else if (typeName.equals(TimePeriods.TYPE))                   newMe = new TimePeriods();
    else if (typeName.equals(TimeRangeRateSchedule.TYPE))         newMe = new TimeRangeRateSchedule();
    else if (typeName.equals(DailyRateSchedule.TYPE))             newMe = new DailyRateSchedule();
    else if (typeName.equals(DayOfWeekRateSchedule.TYPE))         newMe = new DayOfWeekRateSchedule();
    else if (typeName.equals(MonthOfYearRateSchedule.TYPE))       newMe = new MonthOfYearRateSchedule();
    else if (typeName.equals(UnionCompositeRateSchedule.TYPE))    newMe = new UnionCompositeRateSchedule();
    else if (typeName.equals(IntersectionCompositeRateSchedule.TYPE)) 
                                                                  newMe = new IntersectionCompositeRateSchedule();
    else if (typeName.equals(ReconciliationReport.TYPE))          newMe = new ReconciliationReport();
    else if (typeName.equals(ReconciliationRow.TYPE))             newMe = new ReconciliationRow();
    else if (typeName.equals(RateBillingPeriod.TYPE))             newMe = new RateBillingPeriod();
    else if (typeName.equals(AnalyzerAdjustment.TYPE))            newMe = new AnalyzerAdjustment();
    else if (typeName.equals(AnalyzerReport.TYPE))                newMe = new AnalyzerReport();
    else if (typeName.equals(BillCycleResult.TYPE))               newMe = new BillCycleResult();
    else if (typeName.equals(Budget.TYPE))                        newMe = new Budget();
    // Note Summary
    else if (typeName.equals(ReconciliationNotes.TYPE))           newMe = new ReconciliationNotes();
    else if (typeName.equals(ReconciliationNote.TYPE))            newMe = new ReconciliationNote();
    else if (typeName.equals(ReconciliationNotePostInfo.TYPE))    newMe = new ReconciliationNotePostInfo();
    // Additional New Rate Items
    else if (typeName.equals(BillPeriodLengthRateSchedule.TYPE))  newMe = new BillPeriodLengthRateSchedule();
    else if (typeName.equals(ScheduledFeePerUnit.TYPE))           newMe = new ScheduledFeePerUnit();
    else if (typeName.equals(ScheduledDemandCharge.TYPE))         newMe = new ScheduledDemandCharge();
    // Partition and List
    else if (typeName.equals(EasPartition.TYPE))                  newMe = new EasPartition();
    else if (typeName.equals(EasPartitionList.TYPE))              newMe = new EasPartitionList();
    // look for a type that was deployed separate from this package 
    else {
      // Other types are looked up in the table from loadCustomRateComponents, which maps type
      // names to class names and is fetched again on every such lookup. Unlike the built-ins, keys
      // are compared ignoring case.
      boolean foundComponent = false;
      Hashtable deployed = EasCostClient.loadCustomRateComponents(getClass());
      for (Enumeration keys = deployed.keys(); keys.hasMoreElements(); ) 
      {
        // A failure for one entry, such as a class that cannot be loaded or a failed cast, is
        // printed, and the search goes on with the remaining keys.
        try {
          String name2 = (String)keys.nextElement();
          if (typeName.equalsIgnoreCase(name2)) {
            // The class is created through its no-argument constructor and must implement
            // XmlSupport.
            newMe = (XmlSupport)Class.forName((String)deployed.get(name2)).newInstance();
            foundComponent = true;
            break;
          }
        } catch (Exception e) { e.printStackTrace(); }
      }
      if (!foundComponent)
      {
        warning("Type \"" + typeName + "\" not found: " + name);
        return null;
      }
    }
    
    // XmlEncoder stores names through encodeXmlString, so they are unescaped here; the encoded
    // empty name "%00" becomes "". The value is passed as read.
    newMe.setName(XmlEncoder.decodeXmlString(name));
    newMe.decodeFromString(string);

    return newMe;
  }

//////////////////////////////////////////////////////////////////////////
// Utils
//////////////////////////////////////////////////////////////////////////

  XException err(String m, Throwable cause) { return new XException(m, this, cause); }
  XException err(String m) { return new XException(m, this); }
  
  /**
   * Prints the message with the current line and column, then calls skip() so parsing continues
   * past the offending element. Any failure from skip is rethrown as an XException.
   */
  void warning(String m) throws XException
  {
    System.out.println(m + " [" + line() + ':' + column() + "]");
    try { skip(); } 
    catch (XException e) { throw e; } 
    catch (Exception e) { throw new XException(e); }
  }

  /**
   * Reverses XmlEncoder.encodeUrl. Each '%' and the two hex digits after it become one character,
   * so "a%20b" gives "a b". Unlike decodeXmlString, a bad digit is not tolerated, because fromHex
   * throws IllegalArgumentException.
   */
  public static String decodeUrl(String str)
  {
    StringBuffer s = new StringBuffer(str.length() + 10);
    char[] arry = str.toCharArray();

    for (int i = 0; i < arry.length; ++i)
    {
      // The two ++i steps consume both hex digits, so the loop resumes after them.
      if (arry[i] == '%') 
        s.append((char)((fromHex(arry[++i]) * 16) | fromHex(arry[++i])));
      else s.append(arry[i]);
    }
    return s.toString();
  }

  /**
   * Only digits and uppercase A to F are accepted; lowercase hex such as 'a' throws.
   */
  private static int fromHex(char c)
  {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    throw new IllegalArgumentException("Invalid hex character: " + c);
  }

}
