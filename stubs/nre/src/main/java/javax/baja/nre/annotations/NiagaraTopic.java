// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Describes a topic of the type it marks (the topic itself is written in the class). */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NiagaraTopic
{
  String name();
  String eventType();
}
