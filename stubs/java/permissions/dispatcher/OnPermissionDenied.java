/*
 * Stand-in for PermissionsDispatcher 2.x (permissions.dispatcher.OnPermissionDenied), which no registry serves
 * here. No annotation processor runs: the *PermissionsDispatcher classes are written by hand.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method to run when the permissions are denied; it gets the permissions.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnPermissionDenied {
    /** The permissions. */
    String[] value();
}
