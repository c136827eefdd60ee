/*
 * Shows a fullscreen splash, starts device auto-connection on a background thread and checks
 * permissions through SplashActivityPermissionsDispatcher. Whether permissions end up granted,
 * denied or permanently refused, the dispatcher's callback leads to gotoMain. gotoMain opens
 * MainActivity after one second and closes the splash.
 */
package com.view.ppcs.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.view.ppcs.DataCenter.LuPPCSDataCenter;
import com.view.ppcs.R;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionRequest;

public class SplashActivity extends Activity {

	private final int REQUEST_CODE_ASK_PERMISSIONS_CAM = 123;
	private final int REQUEST_CODE_ASK_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 124;
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;
	private static final String TAG = "SplashActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.splash);
			// Marks the connect as started so MainActivity.onCreate does not start a second one.
			MainActivity.g_didFirstConnectDeivces = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "autoConnectDevices....");
					LuPPCSDataCenter.getInstance().autoConnectDevices();

				}
			}).start();
			
			// Starts the permission check last; the dispatcher calls permissionSucceed at once if
			// everything is already granted.
			SplashActivityPermissionsDispatcher.permissionSucceedWithPermissionCheck(this);
	}

	private void requestPermissions() {
		List<String> permissionsNeeded = new ArrayList<String>();
		addPermission(permissionsNeeded, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		addPermission(permissionsNeeded, Manifest.permission.CAMERA);
		addPermission(permissionsNeeded, Manifest.permission.RECORD_AUDIO);

		if (permissionsNeeded.size() > 0) {
			requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
		} else {
			gotoMain();
		}

	}

	private void addPermission(List<String> permissionsList, String permission) {
		if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
		}
	}


	private void gotoMain() {
		// The Handler is created on the main thread here, so the delayed start of MainActivity and
		// the finish run there 1000 ms later.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}

	public void permissionSucceed() {
		Log.d(TAG, "permissionSucceed");
		gotoMain();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d(TAG, "onRequestPermissionsResult");
		// NOTE: delegate the permission handling to the dispatcher
		SplashActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
	}

	public void permissionShowRationable(PermissionRequest request){
		Log.d(TAG, "permissionShowRationable");
		// The rationale step shows nothing to the user and goes straight on to the system request.
		request.proceed();
	}

	public void permissionDenied(){
		Log.d(TAG, "permissionDenied");
		gotoMain();
	}

	public void permissionAskAgain(){
		Log.d(TAG, "permissionAskAgain");
		gotoMain();
	}

}
