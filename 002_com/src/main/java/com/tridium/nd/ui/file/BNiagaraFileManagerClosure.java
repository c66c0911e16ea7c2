/*
 * Holds a final reference to one BNiagaraFileManager, set at construction.
 */
package com.tridium.nd.ui.file;

final  class BNiagaraFileManagerClosure
{  
    BNiagaraFileManagerClosure(BNiagaraFileManager outer)
    {
      this.outer = outer;
    }
    final BNiagaraFileManager  outer;
}
