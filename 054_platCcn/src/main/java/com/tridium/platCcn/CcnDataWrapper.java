package com.tridium.platCcn;

/**
 * Interface defining a method for wrapping ccn data as byte arrays.
 */
public interface CcnDataWrapper
{
   /**
    * Returns the wrapped CCN data as raw bytes.
    */
   public byte[] getData();
}
