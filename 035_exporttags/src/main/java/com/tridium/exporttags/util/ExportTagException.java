/*
 * A checked Baja exception whose message is a lexicon pattern from the export-tag module, looked
 * up by key and filled with zero, one or several arguments, optionally with a cause.
 */
package com.tridium.exporttags.util;

import com.tridium.exporttags.BNiagaraExportTag;

import javax.baja.sys.BajaException;
import javax.baja.util.BFormat;

public final class ExportTagException extends BajaException {
  
  public ExportTagException(String key) {
    super(BFormat.getLexiconPattern(moduleName, key, new String[0]));
  }
  
  public ExportTagException(String key, String arg) {
    super(BFormat.getLexiconPattern(moduleName, key, new String[] { arg }));
  }

  public ExportTagException(String key, String[] arg) {
    super(BFormat.getLexiconPattern(moduleName, key, arg));
  }

  public ExportTagException(String key, Throwable t) {
    super(BFormat.getLexiconPattern(moduleName, key, new String[0]), t);
  }
  
  public ExportTagException(String key, String arg, Throwable t) {
    super(BFormat.getLexiconPattern(moduleName, key, new String[] { arg }), t);
  }

  public ExportTagException(String key, String[] arg, Throwable t) {
    super(BFormat.getLexiconPattern(moduleName, key, arg), t);
  }
  
  /**
   * Resolved once, when the class loads, from BNiagaraExportTag's module, so every key is looked
   * up in that module's lexicon.
   */
  private static final String moduleName = BNiagaraExportTag.TYPE.getModule().getModuleName();
}
