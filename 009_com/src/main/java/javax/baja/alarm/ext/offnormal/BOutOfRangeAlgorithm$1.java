/*
 * Holds one BOutOfRangeAlgorithm reference, fixed when the object is constructed.
 */
package javax.baja.alarm.ext.offnormal;

final class BOutOfRangeAlgorithm$1
{

    BOutOfRangeAlgorithm$1(BOutOfRangeAlgorithm algorithm)
    {
        super();
        this.algorithm = algorithm;
    }

    final BOutOfRangeAlgorithm algorithm;
}
