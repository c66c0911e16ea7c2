/*
 * Holds a command request as a component: a string request code, such as one of the RC_ strings,
 * plus a child component carrying any parameters. The constructors set the code alone, the code
 * with a given component, or the code with a new component holding one BString child named
 * componentStr. encodeToString joins the code and the component's string form with a colon.
 */
package com.tridium.csmgrbase.datatypes;

import com.tridium.csmgrbase.CsMgrConstants;

import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A generic requested command with a required request code param and an
 * optional request component param.
 *
 */
public class BCsReqCmd
	extends BComponent
	implements CsMgrConstants
{
	/**
	 * Defaults to the empty string, so a command built with the no-arg constructor has an empty
	 * request code until setReqCode is called.
	 */
	public static final Property reqCode = newProperty ( 0, "", null);
	public String getReqCode () { return ( getString ( reqCode ) ); }
	public void setReqCode   ( String code ) { setString ( reqCode, code, null ); }
	
	/**
	 * Defaults to an empty BComponent, created once when the class loads, for commands that carry
	 * no parameters.
	 */
	public static final Property reqComp = newProperty ( 0, new BComponent (), null );
	public BComponent getReqComp () { return ( ( BComponent ) get ( reqComp ) ); }	
	public void setReqComp ( BComponent box ) { set ( reqComp, box, null ); }
	
	public  static final Type TYPE =
		Sys.loadType ( BCsReqCmd.class );
	public Type getType () { return ( TYPE ); }
	
	
// Available Request Command Strings
	public static final String RC_CCCS = "CC_CONFIG_SELF_CMD";
	public static final String RC_DLOR = "DOWNLOAD_OVEN_RECIPES";
	public static final String RC_ORDLS = "OVEN_RECIPES_DL_STATUS";
	public static final String RC_SOST = "SEND_OVEN_SHUTDOWN_TIME";
	public static final String RC_TLSCS = "TLS_CONFIG_SELF_CMD";
	public static final String RC_PAHS = "PRI_ALM_HIS_STATUS";
	public static final String RC_BADS = "BIR_ADJ_DEL_STATUS";
	public static final String RC_ITIS = "IN_TANK_INV_STATUS";
	public static final String RC_ITSS = "IN_TANK_STA_STATUS";
	public static final String RC_DLS = "DOWNLOAD_SCALES";
	public static final String RC_SCS = "SCALES_CMD_STATUS";
	public static final String RC_ULS = "UPLOAD_SCALES";
	public static final String RC_SDX = "SCALE_DATA_XFER";
					
	public String encodeToString()
    {
    	// Concatenates the code, a colon and the component's toString; for code DOWNLOAD_SCALES
    	// this gives "DOWNLOAD_SCALES:" followed by the component's string form.
    	return ( getReqCode () + ":" + getReqComp () );
    }			
		
	/**
	 * Loads a class by name; with wantClass false it returns the array's element type, so
	 * "[Ljavax.baja.sys.BString;" yields BString. A missing class is rethrown as
	 * NoClassDefFoundError with the same message.
	 */
	static Class classForName ( String className, boolean wantClass )
	{
		try
		{		
			Class classObject =
					Class.forName ( className );
			if ( ! wantClass )
				classObject = classObject.getComponentType ();
	 		return classObject;		
		}
		
		catch ( ClassNotFoundException e )
		{
			String message = e.getMessage ();
			throw new NoClassDefFoundError ( message );
		}
	}
	
	public BCsReqCmd ()
	{
	}

	public BCsReqCmd ( String reqCode )
	{ 
		setReqCode   ( reqCode );
	}	

	public BCsReqCmd ( String reqCode, BComponent reqComp )
	{
		setReqCode   ( reqCode );
		setReqComp   ( reqComp );
	}

	/**
	 * insertMsg is wrapped as a BString child named componentStr in a new component, so the
	 * message travels as the component's only child.
	 */
	public BCsReqCmd ( String reqCode, String insertMsg )
	{
		setReqCode   ( reqCode );
		BComponent reqCompStr = new BComponent ();
		reqCompStr.add ( "componentStr", BString.make ( insertMsg ) );
		setReqComp   ( reqCompStr );
	}
			
}
