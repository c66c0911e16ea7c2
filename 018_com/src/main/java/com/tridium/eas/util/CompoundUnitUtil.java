package com.tridium.eas.util;

import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * Util for compound units.
 */
public class CompoundUnitUtil
{
  /**
   * Makes a compound unit from two units.
   */
  public static BUnit make( BUnit num, BUnit den )
  {
    // With no denominator the numerator unit comes back unchanged.
    if( den == null || den.equivalent( BUnit.NULL ) )
    {
      return num;
    }
    BDimension nd = num.getDimension();
    BDimension dd = den.getDimension();
    // Each base exponent is the numerator's minus the denominator's: m over s gives m^1 s^-1.
    BDimension dim = BDimension.make( nd.getMeter()   -  dd.getMeter(),
                                      nd.getKilogram() - dd.getKilogram(),
                                      nd.getSecond()   - dd.getSecond(),
                                      nd.getAmpere()   - dd.getAmpere(),
                                      nd.getKelvin()   - dd.getKelvin(),
                                      nd.getMole()     - dd.getMole(),
                                      nd.getCandela()  - dd.getCandela(),
                                      nd.getDollar()   - dd.getDollar() );
    // Scale is the numerator's divided by the denominator's; offset comes only from the numerator.
    return BUnit.make( num.getUnitName() + " per " + den.getUnitName(),
                       num.getSymbol() + " / " + den.getSymbol(),
                       dim, num.getScale() / den.getScale(), num.getOffset() );
  }
}
