package com.tridium.csmgrbase.util;

import com.tridium.csmgrbase.CsMgrConstants;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Utility class containing static methods
 *
 */
public final class CsMgrBaseUtil 
	implements CsMgrConstants
{
		
	/**
	 * Split a string delimited by commas or line breaks into its names.
	 *
	 * @return An array of strings containing all names, or null if there
	 *         are none
	 */
	public static final String[] createStringArrayOfAllNames (
		String hostNamesAll)
	{		
		if ((hostNamesAll == null) || (hostNamesAll.length () < 1))
			return (null);
	
		Vector stringVector = new Vector ();
	
		StringTokenizer strTok = 
			new StringTokenizer (hostNamesAll, ",\n\r", false);
	
		for ( ; strTok.hasMoreTokens (); )
			stringVector.addElement (strTok.nextToken ());
		
		// Input made only of delimiters leaves the vector empty, and null is returned, matching
		// the null or empty input case.
		if ((stringVector == null) || (stringVector.size () < 1))
			return (null);
			
		String[] returnStrings = new String[stringVector.size ()];
		stringVector.copyInto (returnStrings);
				
		return (returnStrings);
	}
	
	/**
	 * Join the non-empty names into a single comma delimited string.
	 *
	 * @param hostNames array of names.
	 * 
	 * @return string containing all non-empty names separated by commas
	 */
	public static final String createNewNamesCommaDelimitedString (
		String[] hostNames)
	{
		String retString = "";
	
		if ((hostNames == null) || (hostNames.length <= 0))
			return (retString);		
	
		String comma = "";
		
		for (int i = 0; i < hostNames.length; i++)
		{
			// Empty names are skipped and no leading comma is added, so ["a","","b"] gives "a,b".
			// A null element throws NullPointerException.
			if (hostNames[i].length () > 0)
			{
				retString += 
					comma +
					hostNames [i];
				comma = ",";
			}
	
		}
		return (retString);		
	}
}
