/*
 * Stand-in for khernyo.gson.nullsafe.NullSafeNullable, part of a small Gson add-on that was never
 * published. See NullSafeTypeAdapterFactory for what it asks of the annotated class.
 */
package khernyo.gson.nullsafe;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NullSafeNullable {
}
