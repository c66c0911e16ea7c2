/*
 * Holds a final reference to one BFileOrdsFE, set at construction.
 */
package com.tridium.nd.ui.file;

final  class BFileOrdsFEClosure
{  
    BFileOrdsFEClosure(BFileOrdsFE outer)
    {
      this.outer = outer;
    }
    final BFileOrdsFE  outer;
}
