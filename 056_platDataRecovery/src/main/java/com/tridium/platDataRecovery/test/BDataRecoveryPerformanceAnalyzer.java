package com.tridium.platDataRecovery.test;

import com.tridium.platDataRecovery.block.DataRecoveryBlock;
import com.tridium.platDataRecovery.config.BDataRecoveryConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.data.BIDataValue;
import javax.baja.dataRecovery.BIDataRecoveryService;
import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.DataRecoveryException;
import javax.baja.dataRecovery.DataRecoveryInvalidKeyException;
import javax.baja.io.BIEncodable;
import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * The BDataRecoveryPerformanceAnalyer is used to gather data on the number of records sent to the
 * data recovery Service, as well as the total number of bytes sent to data recovery.  Metrics are also stored about
 * what data sources are generating the most data recovery records, as well as the average size of those records.
 */
public class BDataRecoveryPerformanceAnalyzer
        extends BAbstractService
        implements BIDataRecoveryService
{
/**
 * The value is in kilobytes, must be zero or more, and has no upper bound.
 */
public static final Property  persistentStorageSize      = newProperty(3,
		0.0,
		BFacets.make(new String[] {"units", "min", "max"},
				new BIDataValue[] {
						BUnit.make("kilobyte", "KB", BDimension.NULL, 1024.0),
						BDouble.make(0.0),
						BDouble.POSITIVE_INFINITY}));

//
// The data recovery configuration object
//
public static final Property  dataRecoveryConfiguration        = newProperty(1,
		new BDataRecoveryConfig(),
		null);


//
// Property Getters
//
/**
 * Get the value of the persistent storage size
 */
public double getPersistentStorageSize() { return getDouble(persistentStorageSize); }
/**
 * Set the value of the persistent storage size
 */
public void setPersistentStorageSize( double v) { setDouble(persistentStorageSize, v, null); }
/**
 * Get the value of the data recovery configuration
 */
public BDataRecoveryConfig getDataRecoveryConfiguration()
{return (BDataRecoveryConfig) get(dataRecoveryConfiguration);}
/**
 * Set the value of the data recovery configuration
 */
public void setDataRecoveryConfiguration(BDataRecoveryConfig config)
{set(dataRecoveryConfiguration, config, null);}

/*
 * Type
 */
public static final Type TYPE = Sys.loadType(BDataRecoveryPerformanceAnalyzer.class);

/*
 * Type internal implementation
 */
public Type getType() { return TYPE; }

/*-------------------------------------------------------------------------*
 * Run Time Properties
 *-------------------------------------------------------------------------*/
// The active flag
public boolean isEnabled()
{return true;}



//
// BIDataRecoveryService record entry points.  Records are only measured here,
// never stored.
//
public final boolean append(BIDataRecoverySource source, BIEncodable key, byte[] value)
		throws BajaRuntimeException { return append(source, key, value, 0, value.length); }

/**
 * The record is only measured here, never stored. Checks run in order, so a null source is
 * reported before a null key. Offset 0 with an empty array is allowed, and a length past the end
 * is clamped rather than rejected: for 10 bytes at offset 4 with length 20, only 6 bytes are
 * counted.
 */
public boolean append(BIDataRecoverySource source, BIEncodable key, byte[] value, int offset, int length)
		throws BajaRuntimeException {
	// Check for errors
	if(source == null)
		throw new NullPointerException("Provided source can not be null");
	else if(key == null)
		throw new DataRecoveryInvalidKeyException("Provided key can not be null");
	else if(value == null)
		throw new NullPointerException("Provided data can not be null");
	else if(offset < 0)
		throw new DataRecoveryException("Invalid data offset, offset < 0");
	else if(offset >= value.length && value.length != 0)
		throw new DataRecoveryException("Invalid data offset, offset >= non-zero data.length");
	else if(length < 0)
		throw new DataRecoveryException("Invalid data length, length < 0");
	else if(length > (value.length - offset))
		// Clamp the length to the data available after the offset
		length = value.length - offset;

    // Buffers used for byte array manip
    byte[] encodedKey  = null;
    byte[] encodedData = null;

    // Encode the provided parameters
    synchronized(bufferUtilMonitor) {
        // The buffer is shared by every caller, so it is reset and read while holding its monitor.
        // Any encode failure returns false without touching the metrics.
        try {
            // Encode the key
            bufferUtil.reset();
            key.encode(bufferUtil);
            encodedKey = bufferUtil.toByteArray();

            // Encode the value
            bufferUtil.reset();
            bufferUtil.write(value, offset, length);
            encodedData = bufferUtil.toByteArray();
        } catch(Exception ex) {
            // Returning early means a failed encode never counts toward the source or total
            // metrics.
            return false;
        }
    }

    // Attempt to get the user's OID
    BOrd dataSource = null;
    // The source ord is the map key, so a failure here also returns false before anything is
    // counted.
    try { dataSource = source.getOrdInSession(); }
    catch(Exception ex) {
        log.error("Could not obtain source ord: ", ex);
        return false;
    }

    // See if this is a known user
    synchronized(applicationMonitor) {
        ApplicationEntry userEntry = (ApplicationEntry) knownApplications.get(dataSource);

        // See if a new entry should be made
        if(userEntry == null) {
            if(log.isTraceOn())
                log.trace(new StringBuffer("Encountered new data recovery source: ")
                        .append(dataSource).toString());

            // Check for errors
            externalApplicationsEncountered++;
            // Each new source needs an id that fits in one byte. Past 127 the cast no longer
            // equals the counter, so the source is refused. The counter has already been
            // incremented, so every later new source is refused too.
            if(externalApplicationsEncountered != (byte) externalApplicationsEncountered)
                throw new DataRecoveryException(new StringBuffer("Data recovery Service can not ")
                        .append("respond to request from source: ")
                        .append(dataSource)
                        .append(", byte overflow detected.")
                        .toString());

            // Add a new entry
            knownApplications.put(
                    dataSource,
                    new ApplicationEntry(
                            dataSource.encodeToString(),
                            (byte) externalApplicationsEncountered,
                            (encodedKey.length + encodedData.length)));
        } else // Simply update the metric
            userEntry.updateMetrics((encodedKey.length + encodedData.length));
    }

    // Update the KPIs
    synchronized(receivedMonitor)
    {
        // Update the received metrics
        numberOfRecordsReceivedSinceStart++;
        // Each record is counted with the fixed used-block header size added. For a 5-byte key, 20
        // bytes of data and a header size h, the total grows by 25 + h.
        totalBytesReceivedSinceStart += (encodedKey.length + encodedData.length
                + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);

        // Update the averages
        averageBytesReceivedPerSecondSinceStart =
                (((double) totalBytesReceivedSinceStart)
                        / (System.currentTimeMillis() - serviceStartTimeMilliseconds))
                        * ((double) 1000);
        // The count was just incremented, so this division never divides by zero. The per-second
        // rate can divide by zero when called in the same millisecond the service started.
        averageRecordSize = (((double) totalBytesReceivedSinceStart) / numberOfRecordsReceivedSinceStart);
    }

    // Inform the user that there was no error
    return true;
}

/**
 * Unlike append, this overload is not final and the five-argument form is final; the metrics work
 * the same way.
 */
public boolean update(BIDataRecoverySource source, BIEncodable key, byte[] value) throws BajaRuntimeException { return update(source, key, value, 0, value.length); }

/**
 * Same checks and metrics as append; updates are not counted separately from appends.
 */
public final boolean update(BIDataRecoverySource source, BIEncodable key, byte[] value, int offset, int length)
		throws BajaRuntimeException {
	// Check for errors
	if(source == null)
		throw new NullPointerException("Provided source can not be null");
	else if(key == null)
		throw new DataRecoveryInvalidKeyException("Provided key can not be null");
	else if(value == null)
		throw new NullPointerException("Provided data can not be null");
	else if(offset < 0)
		throw new DataRecoveryException("Invalid data offset, offset < 0");
	else if(offset >= value.length && value.length != 0)
		throw new DataRecoveryException("Invalid data offset, offset >= non-zero data.length");
	else if(length < 0)
		throw new DataRecoveryException("Invalid data length, length < 0");
	else if(length > (value.length - offset))
		// Clamp the length to the data available after the offset
		length = value.length - offset;

    // Buffers used for byte array manip
    byte[] encodedKey  = null;
    byte[] encodedData = null;

    // Encode the provided parameters
    synchronized(bufferUtilMonitor) {
        try {
            // Encode the key
            bufferUtil.reset();
            key.encode(bufferUtil);
            encodedKey = bufferUtil.toByteArray();

            // Encode the value
            bufferUtil.reset();
            bufferUtil.write(value, offset, length);
            encodedData = bufferUtil.toByteArray();
        } catch(Exception ex) {
            return false;
        }
    }

    // Attempt to get the user's OID
    BOrd dataSource = null;
    try { dataSource = source.getOrdInSession(); }
    catch(Exception ex) {
        log.error("Could not obtain source ord: ", ex);
        return false;
    }

    // See if this is a known user
    synchronized(applicationMonitor) {
        ApplicationEntry userEntry = (ApplicationEntry) knownApplications.get(dataSource);

        // See if a new entry should be made
        if(userEntry == null) {
            if(log.isTraceOn())
                log.trace(new StringBuffer("Encountered new data recovery source: ")
                        .append(dataSource).toString());

            // Check for errors
            externalApplicationsEncountered++;
            if(externalApplicationsEncountered != (byte) externalApplicationsEncountered)
                throw new DataRecoveryException(new StringBuffer("Data recovery Service can not ")
                        .append("respond to request from source: ")
                        .append(dataSource)
                        .append(", byte overflow detected.")
                        .toString());

            // Add a new entry
            knownApplications.put(
                    dataSource,
                    new ApplicationEntry(
                            dataSource.encodeToString(),
                            (byte) externalApplicationsEncountered,
                            (encodedKey.length + encodedData.length)));
        } else // Simply update the metric
            userEntry.updateMetrics((encodedKey.length + encodedData.length));
    }

    // Update the KPIs
    synchronized(receivedMonitor)
    {
        // Update the received metrics
        numberOfRecordsReceivedSinceStart++;
        totalBytesReceivedSinceStart += (encodedKey.length + encodedData.length
                + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);

        // Update the averages
        averageBytesReceivedPerSecondSinceStart =
                (((double) totalBytesReceivedSinceStart)
                        / (System.currentTimeMillis() - serviceStartTimeMilliseconds))
                        * ((double) 1000);
        averageRecordSize = (((double) totalBytesReceivedSinceStart) / numberOfRecordsReceivedSinceStart);
    }

    // Inform the user that there was no error
    return true;
}

/**
 * This service holds no data, so it never has recovery data to offer.
 */
public final boolean hasRecoveryData() throws BajaRuntimeException {return false;}



//
// Lifecycle methods
//

public final void saveFailed(Throwable errorThatCausedFailure) {}

public final void saveFinished() throws BajaRuntimeException {}

public final void saveStarted() throws BajaRuntimeException {}

//
// Service notifications
//
public final void shutdownStarted() {}

/**
 * Returning null means this service never reports a station fault.
 */
public String checkForStationFault() {return null;}

public final Type[] getServiceTypes() {
	// Registers under the generic data recovery service type so callers of the service receive
	// this analyzer.
	return new Type[] {
			BIDataRecoveryService.TYPE,
			BDataRecoveryPerformanceAnalyzer.TYPE};}

/**
 * Each start resets the start time and creates an empty source map. The totals and the id counter
 * are not reset.
 */
public final void serviceStarted()
{
	// Record the start time used for the per second averages
	serviceStartTimeMilliseconds = System.currentTimeMillis();

    //
    // Initialize the known sources map
    //
    knownApplications = new HashMap();
}

//
// Property Initializers
//
public BDataRecoveryPerformanceAnalyzer() { initFields(); }
private final void initFields() {
    // Init synch objects
    applicationMonitor = new Object();
    // The map stays null until the service starts; spy checks for this.
    knownApplications  = null;
    externalApplicationsEncountered = 0;
    bufferUtilMonitor  = new Object();
    bufferUtil         = new ByteBuffer();

    receivedMonitor    = new Object();
    // This monitor and the flushed metrics are set only here; nothing in this class updates them.
    flushedMonitor     = new Object();

    // KPI initializers
    totalBytesReceivedSinceStart    = totalBytesFlushedSinceStart              = 0;
    serviceStartTimeMilliseconds    = 0;
    averageBytesFlushedPerSecondSinceStart      = averageBytesReceivedPerSecondSinceStart  = 0;
    numberOfRecordsReceivedSinceStart = 0;
    averageRecordSize = 0;
}
//
// Meta data variables
//
private static final BIcon icon     = BIcon.make(BIcon.std("save.png"), BIcon.std("badges/warning.png"));
private static final Log   log      = Log.getLog("platDataRecovery.analyzer");
private Object             applicationMonitor;
private HashMap            knownApplications;
private int                externalApplicationsEncountered;
private Object             bufferUtilMonitor;
private ByteBuffer         bufferUtil;

//
// Monitor objects used for the following nvs/vars
//
Object  receivedMonitor;
Object  flushedMonitor;

//
// KPIs
//
long    totalBytesReceivedSinceStart;

long    totalBytesFlushedSinceStart;

long    serviceStartTimeMilliseconds;

double  averageBytesFlushedPerSecondSinceStart;

double  averageBytesReceivedPerSecondSinceStart;

long    numberOfRecordsReceivedSinceStart;

double averageRecordSize;

public final BIcon getIcon() {return icon;}

public void spy(SpyWriter out) throws Exception {
    // Let super do a spy
    super.spy(out);

    // Output data recovery metrics
    out.startProps("Data recovery Performance Metrics");
    // Before the service starts the start time is 0, so this shows seconds since the epoch.
    out.prop("Seconds Since Service Started", new Long((System.currentTimeMillis() - serviceStartTimeMilliseconds) / 1000));
    out.prop("Total Number Of Records Received", new Long(numberOfRecordsReceivedSinceStart));
    out.prop("Average Size of Record Received", new Double(averageRecordSize));
    out.prop("Total Bytes Received Since Start", new Long(totalBytesReceivedSinceStart));
    out.prop("Average Bytes Received/Second", new Double(averageBytesReceivedPerSecondSinceStart));
    out.prop("Total Bytes Flushed Since Start", new Long(totalBytesFlushedSinceStart));
    out.prop("Average Bytes Flushed/Second", new Double(averageBytesFlushedPerSecondSinceStart));
    out.endProps();

    // Output internally encountered data recovery users
    out.startProps("Data recovery Sources");
    synchronized(applicationMonitor) {
        if(knownApplications != null) {
            Collection users = knownApplications.values();
            ApplicationEntry currentApplication = null;

            for(Iterator i = users.iterator(); i.hasNext();)
                if(!(currentApplication = (ApplicationEntry) i.next()).getEncodedOrd().equals(getOrdInSession().encodeToString())) {
                    out.prop("Source Ord", currentApplication.getEncodedOrd());
                    // The source ord is resolved on every spy call, so a source that no longer
                    // resolves can make the spy output fail.
                    out.prop("Source Type", ((BOrd) BOrd.make(currentApplication.getEncodedOrd())).resolve().get().getType());
                    out.prop("Source Byte", currentApplication.getId());
                    out.prop("Records Generated", currentApplication.getRecordsGenerated());
                    out.prop("Data Generated", new Long(currentApplication.getDataGenerated()));
                    out.prop("Average Record Size", new Double(currentApplication.getAverageRecordSize()));
                    // The empty property separates one source's block from the next.
                    out.prop("", "");
                }
        }
    }
    out.endProps();
}

/**
 * Per-source metrics, guarded by applicationMonitor in the outer class.
 */
private static final class ApplicationEntry {
    private String encodedOrd;        // The Ord used to register the designated data source
    private byte   id;                // The 1 byte identifier assigned to the data source
    private int    recordsSinceStart; // The total number of records generated by this user
    private long   dataGenerated;     // The amount of data generated by the designated source

    public final String  getEncodedOrd() {return encodedOrd;}
    public final byte    getId()         {return id;}

    public final void updateMetrics(int dataRecoveryRecordLength) {
        recordsSinceStart++;
        // The header size is added again here even though the callers already pass the key plus
        // data length. The constructor does not add it, so a source's first record is counted
        // without the header.
        dataGenerated += (dataRecoveryRecordLength + DataRecoveryBlock.fixedFieldsOfUsedBlockHeaderSize);
    }

    /**
     * This never divides by zero, because every entry starts with a count of one.
     */
    public final double  getAverageRecordSize() { return (((double) dataGenerated) / recordsSinceStart); }
    public final long    getDataGenerated()     { return dataGenerated; }
    public final int     getRecordsGenerated()  { return recordsSinceStart; }

    public ApplicationEntry(String encodedOrd, byte id, long dataRecoveryRecordLength) {
        this.encodedOrd      = encodedOrd;
        this.id               = id;
        this.dataGenerated    = dataRecoveryRecordLength;
        this.recordsSinceStart = 1;
    }
}
}
