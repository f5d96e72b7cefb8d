// Stand-in for the maker's shared library (components.*), which is not to be had here.
package components.common.objectchanges;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// marks a property whose changes are tracked by ObjectChangesList
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ObjectPropertyChange {
}
