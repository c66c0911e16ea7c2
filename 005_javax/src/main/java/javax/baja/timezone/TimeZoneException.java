/*
 * Unchecked exception for time zone errors, passing an optional message to its superclass.
 */
package javax.baja.timezone;

import javax.baja.sys.BajaRuntimeException;

public class TimeZoneException extends BajaRuntimeException {
	public TimeZoneException(String s) {
		super(s);
	}

	public TimeZoneException() {
	}
}
