package com.tridium.platDataRecovery.config;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 *  BDataRecoveryConfig is responsible for maintaining user configurable data recovery properties.
 */
public class BDataRecoveryConfig extends BComponent 
{
	/** Get the type of this object. */
	@Override
	public Type getType() { return TYPE; }

	/** Retrieve the dataRecoverySize property of this object. */
	public int getDataRecoverySize() { return getInt(dataRecoverySize); }
	/** Configure the dataRecoverySize property of this object. */
	public void setDataRecoverySize(int val) { setInt(dataRecoverySize, val, null); }
	
	/** Retrieve the numberBlocks property of this object. */
	public int getNumberBlocks() { return getInt(numberBlocks); }
	/** Configure the numberBlocks property of this object. */
	public void setNumberBlocks(int val) { setInt(numberBlocks, val, null); }
	
	/** Retrieve the activeDirectory. */
	public String getActiveDirectory() { return getString(activeDirectory); }
	/** Configure the activeDirectory property of this object. */
	public void setActiveDirectory(String val) { setString(activeDirectory, val, null); }
		
	/** Retrieve the persistentDirectory. */
	public String getPersistentDirectory() { return getString(persistentDirectory); }
	/** Configure the persistentDirectory property of this object. */
	public void setPersistentDirectory(String val) { setString(persistentDirectory, val, null); }
	
	/** Retrieve the activeFullPolicy. */
	public BDataRecoveryFullPolicy getActiveFullPolicy() { return (BDataRecoveryFullPolicy)get(activeFullPolicy); }
	/** Configure the activeFullPolicy property of this object. */
	public void setActiveFullPolicy(BDataRecoveryFullPolicy val) { set(activeFullPolicy, val, null); }
	
	/** Retrieve the persistentStorageCapacity. */
	public BDataRecoveryPersistenceCapacity getPersistentStorageCapacity() { return (BDataRecoveryPersistenceCapacity)get(persistentStorageCapacity); }
	/** Configure the persistentStorageCapacity property of this object. */
	public void setPersistentStorageCapacity(BDataRecoveryPersistenceCapacity val) { set(persistentStorageCapacity, val, null); }
		  	  	
	/** Raise configurationChanged Events. */
	public void fireConfigurationChanged(BDataRecoveryConfig config) { fire(configurationChanged, config, null); }
	/**
	 * Fires the newValue topic with the given value.
	 */
	public void fireNewValue(BValue value) { fire(newValue, value, null); }
	  
	/* Fields */
	
	public static final Property dataRecoverySize = newProperty(3, 200 * 1024, BFacets.make(new String[] { BFacets.UNITS, BFacets.MIN, BFacets.MAX }, new BIDataValue[] { BUnit.make("byte", "B", BDimension.NULL, 1.0), BInteger.make(0), BInteger.MAX }));
	/**
	 * The number of blocks is limited to 2..8, so the divisor in getCritcalDataBlockSize is never
	 * zero for accepted values.
	 */
	public static final Property numberBlocks = newProperty(3, 3, BFacets.make(new String[] { BFacets.MIN, BFacets.MAX }, new BIDataValue[] { BInteger.make(2), BInteger.make(8) }));
	public static final Property activeDirectory = newProperty(3, "", null);
	public static final Property persistentDirectory = newProperty(3, "", null);
	public static final Property activeFullPolicy = newProperty(3, BDataRecoveryFullPolicy.flush, null);
	public static final Property persistentStorageCapacity = newProperty(3, BDataRecoveryPersistenceCapacity.makeUnlimited(), null);
	/**
	 * Fired from changed() with this config as the event argument.
	 */
	public static final Topic configurationChanged = newTopic(0, null);
	public static final Topic newValue = newTopic(0, null);
	/* Types */
	
	public static final Type TYPE = Sys.loadType(BDataRecoveryConfig.class);
	
	/** 
	 * Retrieves the critical data block size as computed from the data recovery size and number of data blocks 
	 */
	public final int getCritcalDataBlockSize() { return (int)Math.floor(((double)getDataRecoverySize()) / ((double)getNumberBlocks())); } 
	
	/** 
	 * Fire configurationChanged when a property changes while running, unless decoding. 
	 */
	public void changed(Property property, Context context) 
	{
		// Listeners are notified only after the base class has handled the change.
		super.changed(property, context);
		
		// Property sets made while decoding a saved station are not reported as configuration
		// changes.
		if (context == Context.decoding)
			return;
		
		// Changes made before the component starts, such as those in the constructor, fire no
		// event.
		if (!isRunning())
			return;

		fireConfigurationChanged(this);
	}

	/* Construction */
		
	/** Public no-arg constructor for serialization. */
	public BDataRecoveryConfig() { }
	public BDataRecoveryConfig
	(
			final int recoverySize,
			final int blocks,
			final String activePath,
			final String persistentPath	
	)
	{
		// Called before the component runs, so these setters raise no configurationChanged.
		setDataRecoverySize(recoverySize);
		setNumberBlocks(blocks);
		setActiveDirectory(activePath);
		setPersistentDirectory(persistentPath);
	}
	
}
