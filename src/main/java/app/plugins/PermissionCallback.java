/*
 * Passes a permission check or request result straight to the Flutter reply as the unchanged
 * integer code.
 */
package app.plugins;

import io.flutter.plugin.common.MethodChannel;

public final class PermissionCallback implements app.permissions.PermissionCallback {
  public final MethodChannel.Result callback;

  public PermissionCallback(MethodChannel.Result callback) {
    this.callback = callback;
  }

  @Override
  public final void onPermissionResult(int result) {
    callback.success(result);
  }
}
