package com.tridium.exporttags.tags;

import com.tridium.nd.history.BNiagaraSystemHistoryImport;

import javax.baja.category.BCategoryMask;
import javax.baja.driver.history.BArchiveFolder;
import javax.baja.job.BJob;
import javax.baja.naming.SlotPath;
import javax.baja.nd.BINiagaraStation;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 Import tag for exporting system histories.

 */
public final class BSystemHistoryImportTag
    extends BHistoryImportTag
{
////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  /**
   * Slot: systemTagPatterns
   * This is the system tag patterns.
   */
  public static final Property systemTagPatterns = newProperty(0, "", null);

  /**
   * Get the System tag patterns.
   */
  public final String getSystemTagPatterns() { return getString(systemTagPatterns); }

  /**
   * Set the System tag patterns.
   */
  public final void setSystemTagPatterns(String v) { setString(systemTagPatterns, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** This method returns this items Type */
  public Type getType() { return TYPE; }

  /** This is the Type instance for {@code com.tridium.exporttags.tags.BSystemHistoryImportTag}. */
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BSystemHistoryImportTag.class); }

  /**
   * Get the folder type for this import tag.
   */
  protected final Type getFolderType()
  {
    // System history imports are placed in archive folders.
    return BArchiveFolder.TYPE;
  }

  /**
   * Perform the work of the join method.
   */
  protected void doJoin(BINiagaraStation station, BJob job, Subscriber subscriber, BCategoryMask exportMask, Context cx)
    throws Exception
  {
    // The name comes from the configured name format, which falls back to this tag's own name by
    // default.
    String targetName = getHistoryImportName().format(this);

    // check validity of target name
    if (!SlotPath.isValidName(targetName))
      targetName = SlotPath.escape(targetName);

    // find existing import history
    BNiagaraSystemHistoryImport targetImport = (BNiagaraSystemHistoryImport)findInstance(getTargetParent(),
                                                                                         targetName,
                                                                                         BNiagaraSystemHistoryImport.TYPE);

    // set system tag patterns
    targetImport.setString(BNiagaraSystemHistoryImport.systemTagPatterns,
                           getSystemTagPatterns(),
                           cx);

    // subscription to config overrides object needed
    subscriber.subscribe(getConfigOverrides());

    // configure target import
    configImport(targetImport, cx);

    // The target is added under the name found above, so a repeated join with the same name reuses
    // the same import.
    addTarget(targetName,
              targetImport,
              cx);

    // The import is run at once after configuration.
    targetImport.invoke(BNiagaraSystemHistoryImport.execute, null, cx);
  }

  /**
   * Return the default history import name.
   */
  public String getDefaultHistoryImportName()
  {
    // The default import name is the tag's own slot name.
    return getName();
  }
}
