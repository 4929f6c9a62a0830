/*
 * Stand-in for PermissionsDispatcher 2.x (permissions.dispatcher.NeedsPermission), which no registry serves
 * here. No annotation processor runs: the *PermissionsDispatcher classes are written by hand.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method to run once the permissions are granted.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface NeedsPermission {
    /** The permissions. */
    String[] value();
}
