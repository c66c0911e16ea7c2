// Stands in for a part this project does not ship (the boot library beneath the core).
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The actions of a type that has several (NiagaraAction repeated). */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface NiagaraActions
{
  NiagaraAction[] value();
}
