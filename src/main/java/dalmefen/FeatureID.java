/*
 * Type annotation retained at run time, so reflection can read the identifier string given to each
 * annotated class.
 */
package dalmefen;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
/**
 * Specifies a feature's SALT identifier.
 */
public @interface FeatureID {
	String value();
}
