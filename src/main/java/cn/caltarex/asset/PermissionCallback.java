/*
 * A callback with one method for a granted outcome and one for a denied outcome of a permission
 * check.
 */
package cn.caltarex.asset;

/**
 * The outcome of a permission check: granted once every permission and Bluetooth are in place,
 * denied otherwise.
 */
public interface PermissionCallback {
    void onPermissionGranted();

    void onPermissionDenied();
}
