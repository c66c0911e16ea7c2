/*
 * Holds a response as a component: a string response code such as RC_OK, RC_OK_DR or RC_NOK_DE,
 * and a child component with the returned data. getSimpleResponseData reads the first BString
 * child of that component, resolving the BString class lazily through classForName and caching it
 * in a static field. The two-string constructor stores its text as a BString child named error, so
 * getSimpleResponseData then returns that text.
 */
package com.tridium.csmgrbase.datatypes;

import com.tridium.csmgrbase.CsMgrConstants;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A generic return response value with a required response code param and an
 * optional response component param.
 * 
 */
public class BCsRspValue
   extends 	BComponent
   implements	CsMgrConstants 
{
// Present status param datatypes in following properties.  	
	public static final Property rspCode = newProperty ( 0, "", null );
	public String getRspCode        () { return ( getString ( rspCode ) ); }
	public void   setRspCode        (String tmp ) { setString ( rspCode, tmp, null ); }

	public static final Property rspComp = newProperty ( 0, new BComponent (), null ); 
	public BComponent getRspComp ()  { return ( ( BComponent ) get ( rspComp ) ); }
	public void       setRspComp ( BComponent comp ) 
	{ set ( rspComp, comp, null ); }
	
	public  static final Type   TYPE = Sys.loadType ( BCsRspValue.class );	  
	public  Type getType    () { return ( TYPE );   }
	

// Available Response Value Code Strings
	public  static final String RC_OK      = "OK";
	public  static final String RC_OK_DR   = "OK_DATA_RETURNED";
	public  static final String RC_NOK_DE  = "NOT_OK_DATA_ERROR";

	
	/**
	 * Cached element class for the BString child lookup; null until the first
	 * getSimpleResponseData call.
	 */
	static Class bStringClass;
	public String getSimpleResponseData ()
	{
		BComponent rspData = getRspComp (); 
		// Resolves the element type of "[Ljavax.baja.sys.BString;", that is BString, on first use
		// only; later calls reuse the cached value.
		if(bStringClass == null)
			bStringClass = classForName ( "[Ljavax.baja.sys.BString;", false);
		// Collects only the children of the BString type; for a response built by the error
		// constructor this is the single error string.
		BString[] rspStr = (BString[]) rspData.getChildren (bStringClass);

		// With no BString child a fixed message is returned instead of null, so callers always
		// receive a string.
		if (rspStr == null || rspStr.length == 0)
			return "no response data received";

		else
			return rspStr[0].getString ();	
	}
	
	public String encodeToString()
	{
		return ( getRspCode () + ":" + getRspComp () );
	}			

	/**
	 * Works like BCsReqCmd.classForName with the flag reversed: singleD true returns the named
	 * class itself, false returns its component type.
	 */
	static Class classForName(String classname, boolean singleD)
	{
		try 
		{
			Class c = Class.forName(classname);
			if(singleD)
				return c;
			else
				return c.getComponentType();
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	public BCsRspValue()
	{
	}
	

	public BCsRspValue(String rspCode)
	{
		setRspCode(rspCode);
	}

	public BCsRspValue(String rspCode, BComponent rspComp)
	{
		setRspCode(rspCode);
		setRspComp(rspComp);

	}	
	/**
	 * For example, ("NOT_OK_DATA_ERROR", "timeout") yields a response whose getSimpleResponseData
	 * returns "timeout".
	 */
	public BCsRspValue(String rspCode, String Error)
	{
		setRspCode(rspCode);
		BComponent b = new BComponent();
		b.add("error", BString.make(Error));
		setRspComp(b);
	}
}
