/*
 * Stand-in for PermissionsDispatcher 2.x (permissions.dispatcher.PermissionRequest), which no
 * registry serves here.
 */
package permissions.dispatcher;

/**
 * A pending permission request, handed to the rationale method: proceed() asks the user,
 * cancel() gives up (the denied method runs).
 */
public interface PermissionRequest {
    void proceed();

    void cancel();
}
