/*
 * Runs the permission flow for SplashActivity. It checks INTERNET, CAMERA and RECORD_AUDIO
 * together and turns the result into a call to permissionSucceed, permissionShowRationable,
 * permissionDenied or permissionAskAgain on the activity. The activity must forward
 * onRequestPermissionsResult here for a request made with code 0 to finish.
 */
package com.view.ppcs.activity;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class SplashActivityPermissionsDispatcher {
  private static final int REQUEST_PERMISSIONSUCCEED = 0;

  private static final String[] PERMISSION_PERMISSIONSUCCEED = new String[] {"android.permission.INTERNET", "android.permission.CAMERA", "android.permission.RECORD_AUDIO"};

  private SplashActivityPermissionsDispatcher() {
  }

  static void permissionSucceedWithPermissionCheck(SplashActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PERMISSIONSUCCEED)) {
      target.permissionSucceed();
    } else {
      // Not everything is granted. If the system asks for a rationale, the activity gets a request
      // object that can resume the flow; otherwise the system dialog is shown directly.
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
        target.permissionShowRationable(new SplashActivityPermissionSucceedPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
      }
    }
  }

  static void onRequestPermissionsResult(SplashActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_PERMISSIONSUCCEED:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.permissionSucceed();
        } else {
          // After a refusal, no rationale means the user chose not to be asked again, which goes
          // to permissionAskAgain; otherwise it is a plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PERMISSIONSUCCEED)) {
            target.permissionAskAgain();
          } else {
            target.permissionDenied();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class SplashActivityPermissionSucceedPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending request does not keep a finished activity alive; once the activity
     * is collected, proceed and cancel do nothing.
     */
    private final WeakReference<SplashActivity> weakTarget;

    private SplashActivityPermissionSucceedPermissionRequest(SplashActivity target) {
      this.weakTarget = new WeakReference<>(target);
    }

    @Override
    public void proceed() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_PERMISSIONSUCCEED, REQUEST_PERMISSIONSUCCEED);
    }

    @Override
    public void cancel() {
      SplashActivity target = weakTarget.get();
      if (target == null) return;
      target.permissionDenied();
    }
  }
}
