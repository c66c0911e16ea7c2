/*
 * Keeps a one-byte source identifier together with an encoded key and its data bytes, all set at
 * construction and read through getters that return the stored arrays themselves.
 */
package com.tridium.platDataRecovery.collection;

import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.nre.util.ByteArrayUtil;

public class DataRecoveryRecord implements IDataRecoveryRecord
{
  	public final byte[] getData() { return recoveryData; }
  	public final byte[] getKey() { return encodedKey; }
  	public final byte getDataRecoverySourceIdentifier() { return dataRecoverySourceIdentifier; }
  	  	
  	private byte[] recoveryData;
  	private byte[] encodedKey;
  	private byte dataRecoverySourceIdentifier;
  	      	  		
	private final void initialize()
	{
  		recoveryData = null;
  		encodedKey = null;
  		dataRecoverySourceIdentifier = 0;
	}
	
  	public DataRecoveryRecord()
  	{
  		initialize();
  		
  		dataRecoverySourceIdentifier = 0;
  		recoveryData = null;
  		encodedKey = null;
  	}

  	public DataRecoveryRecord(final byte dataRecoverySourceIdentifier, final byte[] key, final byte[] data)
  	{
  		initialize();
  		
  		// Both arrays are stored only when key and data are non-null; if either is null, both
  		// fields stay null and the identifier keeps the 0 set by initialize, so the given
  		// identifier is dropped.
  		if ((key != null) && (data != null))
  		{
    		this.dataRecoverySourceIdentifier = dataRecoverySourceIdentifier;  			
    		this.encodedKey = ByteArrayUtil.clone(key);  			
      		this.recoveryData = ByteArrayUtil.clone(data);
  		}
  		else
  		{
      		this.encodedKey = null;
      		this.recoveryData = null;
  		}
  	}
}
