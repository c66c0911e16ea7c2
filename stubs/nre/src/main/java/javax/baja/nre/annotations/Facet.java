// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A facet of a property described by NiagaraProperty: the expression that makes it. */
@Retention(RetentionPolicy.SOURCE)
public @interface Facet
{
  String value();
}
