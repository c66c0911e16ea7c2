package com.tridium.platDataRecoveryTest;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A station component that records to the data recovery service and keeps what is given back. */
public class BRecordingSource
  extends BComponent
  implements BIDataRecoverySource
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRecordingSource.class);

  public final StringBuffer restored = new StringBuffer();

  /** Keeps the key (a string, as recorded) and data of the record. */
  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws IOException
  {
    BString key = (BString)BString.DEFAULT.decode(new DataInputStream(new ByteArrayInputStream(record.getKey())));
    restored.append(key.getString()).append('=').append(new String(record.getData(), "UTF-8")).append('\n');
    return true;
  }

  public void dataRecoveryRestoreComplete() { restored.append("complete\n"); }

  public void dataRecoverySpy(SpyWriter out, Iterator a) {}
}
