package javax.baja.units;

import com.tridium.sys.Nre;

import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
  * UnitDifferentialConverter exposes a one to one mapping between
  * certain absolute and differential units.
  * 
  * Used to get a differential unit from an absolute unit and vice versa.
  * 
  */
public final class UnitDifferentialConverter
{
   
   /**
    *  Return the differential unit mapped to the given absolute unit,
    *  or the unit itself if no mapping exists.
    */
   public final BUnit getDifferential(BUnit abs)
   {
      // The lookup is by unit name, so an equal name maps even when the BUnit instance differs.
      BUnit differentialUnit = (BUnit)byAbsolute.get(abs.getUnitName());
      if (differentialUnit!=null)
         return differentialUnit;
      // Unmapped units pass through unchanged, so callers cannot tell "no mapping" from "maps to
      // itself".
      return abs;
   }

   /** 
    *  Return the absolute unit mapped to the given differential unit,
    *  or the unit itself if no mapping exists.
    */
   public final BUnit getAbsolute(BUnit differentialUnit)
   {
      BUnit absoluteUnit = (BUnit)byDifferential.get(differentialUnit.getUnitName());
      if (absoluteUnit!=null)
         return absoluteUnit;
      return differentialUnit;
   }

   public static final UnitDifferentialConverter getInstance()
   {
      return INSTANCE;
   }

   private UnitDifferentialConverter()
   {
      Log log = Log.getLog("sys.unitConversion");
      try
      {                       
         // load conversions file
         XParser p = XParser.make(Nre.bootEnv.read("/lib/unitDifferentialConversion.xml"));
         XElem[] convertElems = p.parse().elems();

         for(int i=0; i<convertElems.length; ++i)
         {                                 
            try 
            {
               XElem convertElem = convertElems[i];
               // If a name is unknown, getUnit may give null and the dereference throws; that
               // entry is then skipped with a warning.
               BUnit differential = UnitDatabase.getUnit(convertElem.get("differential"));
               BUnit absolute = UnitDatabase.getUnit(convertElem.get("absolute"));
               // A unit name listed twice overwrites the earlier mapping, so the last entry wins.
               byDifferential.put(differential.getUnitName(), absolute);
               byAbsolute.put(absolute.getUnitName(), differential);
            }
            catch(Exception ex)
            {
               log.warning("Parsing convert [line " + convertElems[i].line() + ']', ex);         
            }
         }
         
      }
      catch(Exception ex){ log.error("Error parsing unitDifferentialConversion.xml", ex); }                                                                                                  
   }


   /**
    * Both maps are declared above INSTANCE, so they already exist when the constructor fills them
    * during class initialization.
    */
   static HashMap byDifferential = new HashMap();
   
   static HashMap byAbsolute = new HashMap();
   
   private static UnitDifferentialConverter INSTANCE = new UnitDifferentialConverter();
}
