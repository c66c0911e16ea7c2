/*
 * Stores byte-array values under byte-array keys, where a key is either given directly or produced
 * by encoding a BIEncodable into a ByteBuffer. Every BIEncodable overload encodes first and then
 * calls its byte[] counterpart, so both paths reach the same entry when the encoded bytes match.
 * Keys are wrapped in BBlob and values in ByteBuffer before they go into one raw HashMap, and are
 * unwrapped back to byte arrays on the way out.
 */
package com.tridium.platDataRecovery.collection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.baja.io.BIEncodable;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BBlob;

/**
 *  Map of encoded keys to byte array values.
 */

public final class DataRecoveryHashMap
{
	/**
	 * Two maps are equal only when their internal maps are, so the result rests on how BBlob keys
	 * and ByteBuffer values compare; hashCode below delegates the same way, which keeps the two
	 * consistent.
	 */
	public final boolean equals(Object o) 
  	{
  		if (o instanceof DataRecoveryHashMap)
  		{
  			DataRecoveryHashMap otherMap = (DataRecoveryHashMap)o;  		
  			return internalMap.equals(otherMap.internalMap);
  		}
  		else
  			return false;
  	}
  	
	public final int hashCode()
	{
		return internalMap.hashCode();
	}
	
  	public final int size() { return internalMap.size(); }
  	public final void clear() { internalMap.clear(); }
  	public final boolean isEmpty() { return internalMap.isEmpty(); }
  	
  	public final boolean containsKey(final BIEncodable key) 
  	{ 
  		return containsKey(encodeKey(key));   		
  	}
  	
  	public final boolean containsKey(final byte[] key) 
  	{ 
  		final BBlob wrappedKey = BBlob.make(key);
   		return internalMap.containsKey(wrappedKey);   		
  	}
  	
  	public final boolean containsValue(final byte[] value) 
  	{ 
  		ByteBuffer wrappedValue = new ByteBuffer(value);
  		return internalMap.containsValue(wrappedValue);
  	}
  	
  	public final byte[] get(final BIEncodable key) 
  	{ 
  		return get(encodeKey(key));
  	}
  	
  	/**
  	 * Returns null when no entry exists for the key; otherwise the stored ByteBuffer is converted
  	 * back with toByteArray.
  	 */
  	public final byte[] get(final byte[] key) 
  	{ 
  		final BBlob wrappedKey = BBlob.make(key);
  		ByteBuffer wrappedValue = (ByteBuffer)internalMap.get(wrappedKey);
  		    		
  		if (wrappedValue == null)
  			return null;
  		else
  			return wrappedValue.toByteArray();  		
  	}
  	
  	public final byte[] put(final BIEncodable key, final byte[] value) 
  	{
  		return put(encodeKey(key), value);   		  		
  	}
  	
  	/**
  	 * Replaces any earlier entry for the same key and returns that earlier value as a byte array,
  	 * or null when the key was new.
  	 */
  	public final byte[] put(final byte[] key, final byte[] value) 
  	{
  		final BBlob wrappedKey = BBlob.make(key);
  	    ByteBuffer wrappedValue = new ByteBuffer(value);
  		wrappedValue = (ByteBuffer)internalMap.put(wrappedKey, wrappedValue);
  		
  		if (wrappedValue == null)
  			return null;
  		else
  			return wrappedValue.toByteArray();
  	}
  	  	
  	public final byte[] remove(final BIEncodable key) { return remove(encodeKey(key)); }
  	
  	public final byte[] remove(final byte[] key) 
  	{
  		final BBlob wrappedKey = BBlob.make(key);
  		ByteBuffer wrappedValue = (ByteBuffer)internalMap.remove(wrappedKey);

  		if (wrappedValue == null)
  			return null;
  		else
  			return wrappedValue.toByteArray();
  	}
  	
  	/**
  	 * The returned set is the internal map's key view, so it holds BBlob wrappers rather than raw
  	 * byte arrays, and removing from it removes entries.
  	 */
  	public final Set keySet() { return internalMap.keySet(); }
  	
    /**
     * Builds the key bytes by letting the key write itself into a fresh ByteBuffer; any exception
     * from encode is caught here, so the method still returns whatever the buffer holds at that
     * point.
     */
    private final byte[] encodeKey(final BIEncodable key) 
    {
    	final ByteBuffer buffer = new ByteBuffer();

    	try
    	{
    		key.encode(buffer);    		
    	}
    	catch(Exception e) { }
    	
    	return buffer.toByteArray();
    }
    	
	private HashMap internalMap;
	
	private final void initialize()
	{
		internalMap = null;
	}
	
  	public DataRecoveryHashMap() 
  	{ 
  		initialize();
  		internalMap = new HashMap(); 
  	}
  	
  	public DataRecoveryHashMap(final int initialCapacity) 
  	{ 
  		initialize();
  		internalMap = new HashMap(initialCapacity); 
  	}
  	  	  	
  	public DataRecoveryHashMap(final Map map) 
  	{ 
  		initialize();
  		internalMap = new HashMap(map); 
  	}
  	
  	public DataRecoveryHashMap(final int initialCapacity, final float loadFactor) 
  	{ 
  		initialize();
  		internalMap = new HashMap(initialCapacity, loadFactor); 
  	}
}
