/*
 * Lets shared code reach a screen's PermissionChecker without knowing its activity class.
 */
package shared.plugin.locale.permission;

/**
 * A screen that asks for permissions through a PermissionChecker.
 */
public interface PermissionHost {
    PermissionChecker getPermissionChecker();
}
