/*
 * Holds one field of a dynamic group query: a name, either a string value or a numeric one, a
 * comparison, an operator, a sequence number, and flags for grouping, where-clause use and sort
 * direction. The numeric flag decides whether val or nval is the value, and getComp and getOrder
 * turn the flags into a comparison and a sort sign.
 */
package com.tridium.eas.api;

/**
 * Class the takes instances and creates strings to be used in the SQL query
 */
public class DynGroupFld
{
   private boolean group;
   private boolean where;
   /**
    * Ascending and descending are kept as two flags. The full constructor sets at most one of
    * them, and getOrder reads them back as 1, -1 or 0.
    */
   private boolean asc;
   private boolean desc;


   public char orig;
   public String name;
   public String val;
   public double nval;
   public String comp;
   public String oper;
   public int seq;
   private boolean numeric;

   /**
    * Builds a string-valued field. In this field, oper stays null, neither sort flag is set and
    * the comparison defaults to =.
    */
   public DynGroupFld(String name, String value, char orig, boolean group, boolean where, int sequence)
   {
      this.name = name;
      this.val = value;
      this.numeric = false;
      this.orig = orig;
      this.group = group;
      this.where = where;
      this.seq = sequence;
      this.comp = "=";
   }

   public DynGroupFld(String name, double value, char orig, boolean group, boolean where, int sequence)
   {
      this.name = name;
      this.nval = value;
      this.numeric = true;
      this.orig = orig;
      this.group = group;
      this.where = where;
      this.seq = sequence;
      this.comp = "=";
   }

   public DynGroupFld(DynGroupFld other)
   {
      this.group = other.group;
      this.where = other.where;
      this.asc = other.asc;
      this.desc = other.desc;
      this.orig = other.orig;
      this.name = other.name;
      this.val = other.val;
      this.nval = other.nval;
      this.numeric = other.numeric;
      this.comp = other.comp;
      this.oper = other.oper;
      this.seq = other.seq;
   }

   /**
    * An order of -1 sets descending and 1 sets ascending; any other value, such as 0, leaves the
    * field unsorted.
    */
   public DynGroupFld(boolean group, boolean where, int order, char orig, String name,
                      String value, double dvalue, boolean isNumber, String comp,
                      String oper, int sequence)
   {
      this.group = group;
      this.where = where;
      this.desc = false;
      this.asc = false;
      if (order == -1) this.desc = true;
      else if (order ==1) this.asc = true;
      this.orig = orig;
      this.name = name;
      this.val = value;
      this.nval = dvalue;
      this.numeric = isNumber;
      this.comp = comp;
      this.oper = oper;
      this.seq = sequence;
   }

   /**
    * Ascending is checked first, so any sort flag still set after that must be descending; an
    * unsorted field gives 0.
    */
   public int getOrder()
   {
      if (isAsc()) return 1;
      if (isOrder()) return -1;
      return 0;
   }

   public boolean isGroup() { return group; }

   public boolean isWhere() { return where; }

   public boolean isOrder() { return desc || asc; }

   public boolean isAsc() { return asc; }

   public boolean isNumeric() { return numeric; }

   /**
    * A numeric field always counts as having a value, since nval cannot be null; a string field
    * needs val to be set.
    */
   public boolean hasValue() { return isNumeric() || val != null; }

   public String getComp()
   {
      if (!isWhere())
         return "=";
      return comp;
   }
}
