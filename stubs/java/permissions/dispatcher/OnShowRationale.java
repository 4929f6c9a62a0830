/*
 * Stand-in for PermissionsDispatcher 2.x (permissions.dispatcher.OnShowRationale), which no registry serves
 * here. No annotation processor runs: the *PermissionsDispatcher classes are written by hand.
 */
package permissions.dispatcher;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the method that shows why the permissions are needed; it gets a PermissionRequest.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface OnShowRationale {
    /** The permissions. */
    String[] value();
}
