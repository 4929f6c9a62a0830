/*
 * Stand-in for PermissionsDispatcher 2.x (permissions.dispatcher.RuntimePermissions), which no
 * registry serves here. No annotation processor runs: the *PermissionsDispatcher classes are
 * written by hand.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose methods need runtime permissions.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface RuntimePermissions {
}
