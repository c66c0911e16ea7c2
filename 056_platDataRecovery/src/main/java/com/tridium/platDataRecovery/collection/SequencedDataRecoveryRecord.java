/*
 * Adds a fixed int sequence number to a data recovery record and supplies a comparator that orders
 * records by that number in ascending order.
 */
package com.tridium.platDataRecovery.collection;

import java.util.Comparator;

public final class SequencedDataRecoveryRecord extends DataRecoveryRecord 
{
	 public final static Comparator SEQUENCED_DATA_RECOVERY_RECORD_COMPARATOR = new Comparator()
	 {
		 public final int compare(final Object o1, final Object o2)
		 {
			 final SequencedDataRecoveryRecord record1 = (SequencedDataRecoveryRecord)o1;
			 final SequencedDataRecoveryRecord record2 = (SequencedDataRecoveryRecord)o2;
			 
			 // Explicit comparisons avoid subtracting the numbers, which could overflow: comparing
			 // Integer.MIN_VALUE with 1 still yields -1. An argument that is not a
			 // SequencedDataRecoveryRecord makes the cast throw ClassCastException.
			 if (record1.getSequenceNumber() < record2.getSequenceNumber())
				 return -1;
			 else if (record1.getSequenceNumber() > record2.getSequenceNumber())
				 return 1;
			 else
				 return 0;			 	 
		 }
	 };
	 	 
	 public final int getSequenceNumber() { return sequenceNumber; }
	 
	 private final int sequenceNumber;
	 
	 public SequencedDataRecoveryRecord() { sequenceNumber = 0; }
	 
	 public SequencedDataRecoveryRecord(final int sequenceNumber, final byte dataRecoverySourceIdentifier, final byte[] key, final byte[] data)
	 {
		 super(dataRecoverySourceIdentifier, key, data);
		 this.sequenceNumber = sequenceNumber;		 
	 }

}
