package com.tridium.eas.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;

/**
 *  DataBase eXperimental ...
 *  
 */
public class Dbx {

    
/////////////////////////////////////////////////////////////////////////
// Conversions for Data Base...
/////////////////////////////////////////////////////////////////////////
    /** 
     * Convert DB String from a ResultSet to a character.
     * @return The character in position 1, or 0 if the value is null or empty.
     * @param rs, the ResultSet.
     * @param position, the columnIndex. Must be at least one.
     */
    public static char getChar (ResultSet rs, int position) throws SQLException {
         // A SQL NULL or empty string maps to char 0, which chr2db turns back into null.
         String s = rs.getString(position);
         return (s==null || s.length()==0) ? (char) 0 : s.charAt(0);
    }

    /** 
     * Convert String to DB String with null values being ''.
     */
    public static String no0str (String value) {
        // Unlike str2db, null becomes an empty quoted string, for NOT NULL columns.
        return value == null ? "''" : str2db(value);
    }

    /** 
     * Convert String to DB String.
     * null => "null"
     * The single quote is protected by preceding with another single quote.
     */
    public static String str2db (String value) {
        if (value == null) return "null";
        // Capacity covers the worst case where every character is a quote, plus two quotes.
        StringBuffer     sb = new StringBuffer(value.length()*2 + 3);
        sb.append("'");
         for (int i=0; i<value.length(); i++) {
            char ch = value.charAt(i);
            // Doubles each single quote, so O'Brien becomes 'O''Brien'.
            if (ch == '\'') sb.append('\'');
            sb.append(ch);
        }
        sb.append("'");
        return sb.toString();
    }

    /**
     * Convert to DB String with limit MAX.
     * Columns of a known size should use this method.
     */ 
    public static String str2db (String value, int MAX) {
        if (value == null) return "null";
        StringBuffer     sb = new StringBuffer(value.length()*2 + 3);
        sb.append("'");
         for (int i=0; i<value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\'') {
                // Stops before a doubled quote that would not fit, so no lone quote is left to end
                // the literal early.
                if (sb.length() >= MAX) break;
                sb.append('\'');
            }
            if (sb.length() > MAX) break;
            sb.append(ch);
        }
        sb.append("'");
        return sb.toString();
    }

    /** 
     * Convert character to DB String.
     * Zero value => "null" 
     *  
     */
    public static String chr2db (char ch) {
        // Char 0 is the null marker produced by getChar.
        return (ch == 0) ? "null" : "'" + ch + "'";
    }

    /**
     * Parse month code for a bill cycle from a string.
     */
    public static final int parseBillCycleMonth (String value) {
        // Expects a three-letter English month prefix, case-sensitive, such as Mar2024; shorter
        // input throws StringIndexOutOfBoundsException.
        String month = value.substring(0, 3);
        int ibc = -1;
        if      (month.equals("Jan")) ibc =  Calendar.JANUARY;
        else if (month.equals("Feb")) ibc =  Calendar.FEBRUARY;
        else if (month.equals("Mar")) ibc =  Calendar.MARCH;
        else if (month.equals("Apr")) ibc =  Calendar.APRIL;
        else if (month.equals("May")) ibc =  Calendar.MAY;
        else if (month.equals("Jun")) ibc =  Calendar.JUNE;
        else if (month.equals("Jul")) ibc =  Calendar.JULY;
        else if (month.equals("Aug")) ibc =  Calendar.AUGUST;
        else if (month.equals("Sep")) ibc =  Calendar.SEPTEMBER;
        else if (month.equals("Oct")) ibc =  Calendar.OCTOBER;
        else if (month.equals("Nov")) ibc =  Calendar.NOVEMBER;
        else if (month.equals("Dec")) ibc =  Calendar.DECEMBER;
        
        // -1 when the prefix is not recognised; months are zero-based, so Mar gives 2.
        return ibc;
    }

    /* Parse year for a bill cycle from a string.
     */
    public static final int parseBillCycleYear (String value) {
        // Everything after the month prefix, so Mar2024 gives 2024; a non-number gives -1.
        String year = value.substring(3);
        int iyear = -1;
        try { iyear = Integer.parseInt(year); } catch (Exception ignore) {}
        return iyear;
    }

    
    
}  /* End class Dbx. */
