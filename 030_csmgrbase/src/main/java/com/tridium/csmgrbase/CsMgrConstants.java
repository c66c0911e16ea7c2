/*
 * Holds constants shared by the classes of this package: one int code and six marker Context
 * instances. Each marker is an anonymous BasicContext whose equals holds only for that same
 * instance and whose toString returns a fixed "csmgr:" label. Because equality is by identity,
 * code can tell which marker it was handed by comparing against these fields, and any other
 * BasicContext never matches one.
 */
package com.tridium.csmgrbase;

import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;

/**
 * Constants and marker contexts shared by the classes of this package.
 *
 */
public interface CsMgrConstants
{
	public static final int FUEL_MGMT_RETRIEVE = 1; 

	/** Basic context, equal only to itself */
	public static final Context basicContext =
		new BasicContext ()
		{			
			// Returns true only when o is this very instance, so any other BasicContext is
			// unequal, even one whose toString gives the same label.
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}
			
			// The fixed label is the only thing that tells the markers apart when they are
			// printed.
			public final String toString()
			{	
				String foo = "csmgr:basicContext";
				return foo;
			}
		};	

	/** Context denoting that no write should take place */
	public static final Context noWrite = 
		new BasicContext ()
		{
			// Identity-only equality, as in basicContext: noWrite equals nothing but itself.
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}
			
			public final String toString()
			{	
				String foo = "csmgr:noWrite";
				return foo;
			}
		};

	/** Context denoting a name operation */				
	public static final Context nameContext = 
		new BasicContext ()
		{
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}
			
			public final String toString()
			{	
				String foo = "csmgr:nameContext";
				return foo;
			}
		};
	
	/** Context denoting a facet operation */			
	public static final Context facetsContext = 
		new BasicContext ()
		{
			// Same identity test; facetsContext is never equal to nameContext or any other marker.
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}

			public final String toString()
			{	
				String foo = "csmgr:facetsContext";
				return foo;
			}
		};

	/** Context denoting a objectID operation */			
	public static final Context objectIdContext = 
		new BasicContext ()
		{
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}

			public final String toString()
			{	
				String foo = "csmgr:objectIdContext";
				return foo;
			}
		};
	
	/** Context denoting a fallback operation */	
	public static final Context fallback = 
		new BasicContext ()
		{
			// Identity-only equality, as with the other markers.
			public final boolean equals(Object o)
			{
				boolean foo = false;
			
				if (this == o)
				{					
					foo = true;					
				}
										
				return foo;
			}

			// The label here is "fallbackContext", not the field name "fallback".
			public final String toString()
			{	
				String foo = "csmgr:fallbackContext";
				return foo;
			}
		};
}
