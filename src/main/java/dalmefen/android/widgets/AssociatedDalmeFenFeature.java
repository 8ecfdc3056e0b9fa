/*
 * Marks which DalmeFenFeature class an AndroidFeature implementation serves; runtime retention
 * lets that link be read by reflection.
 */
package dalmefen.android.widgets;

import dalmefen.DalmeFenFeature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AssociatedDalmeFenFeature
{
	Class<? extends DalmeFenFeature> value();
}
