/*
 * Holds a reference to an enclosing BTimeZone instance, set once when constructed.
 */
package javax.baja.timezone;

final class BTimeZone$1 {
	final BTimeZone outer;

	BTimeZone$1(BTimeZone p_BTimeZone) {
		outer = p_BTimeZone;
	}
}
