/*
 * Bridges Unity to Android runtime permission checks and reports each outcome back to a fixed
 * Unity game object as a string message. A caller passes an activity and a small integer code.
 * PermissionCheck maps the code to a permission and replies granted at once below Android M or
 * when the permission is already held. Otherwise it shows a non-cancelable explanation dialog
 * whose button starts GrantPermission. That method adds a headless fragment that issues the system
 * request when it starts, relays the result, then removes itself.
 */
package com.fenmevel.androidnative;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

@TargetApi(Build.VERSION_CODES.M)
public class AndroidNativeClass {

	
	/**
	 * Only code 0 is mapped. Any other code logs and throws, and the callers catch it.
	 */
	public static String GetPermissionStringFromEnumInt(int permissionEnum) throws Exception{
		switch(permissionEnum) {
			case 0:
				return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
				
			default:
				Log.v(TAG, "Error. Unknown permissionEnum " + permissionEnum );
				throw new Exception(String.format("Error. Unknown permissionEnum %d", permissionEnum));
		}
	}

	public static void PermissionCheck(final Activity currentActivity, final int permissionEnum, final String message, final String okText){
		// Before Android M, permissions are granted at install, so success is reported without
		// checking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
					UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
		} else {
            try {
				String permissionString = GetPermissionStringFromEnumInt(permissionEnum);
                int checkResult = currentActivity.checkCallingOrSelfPermission(permissionString);
                if(checkResult == PackageManager.PERMISSION_GRANTED){

					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
							UNITY_CALLBACK_METHOD_NAME, PERMISSION_GRANTED);
				}else{

					ShowAlertDialog(currentActivity, permissionEnum, message, okText);
				}
			} catch (Exception e) {
				// A failure here, such as an unknown code, is only logged and no callback reaches
				// Unity.
				Log.v(TAG, String.format("Unable to request permission: %s", e.getMessage()));
			}
		}
	}

	public static void ShowAlertDialog(final Activity currentActivity, final int permissionEnum, final String message, final String okText){
		AlertDialog.Builder alert = new AlertDialog.Builder(currentActivity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		// Because the dialog cannot be cancelled, the button is the only way out, and it always
		// leads to the system request.
		alert.setCancelable(false);
        alert.setPositiveButton(okText, new DialogInterface.OnClickListener()
        {
        	 public void onClick(DialogInterface dialog ,int id)
        	 {       
        		 dialog.dismiss();
        		 GrantPermission(currentActivity, permissionEnum);
        	 } 

        });
        alert.setMessage(message);
        alert.show();
	}
	
	public static void GrantPermission(Activity currentActivity, final int permissionEnum){
		Log.i(TAG, "grantPermission " + permissionEnum);
		// The permission code doubles as the request code, so code 0 requests with request code 0.
		int PERMISSIONS_REQUEST_CODE = permissionEnum;
		
		
		try {
			final String permissionFromEnumInt = GetPermissionStringFromEnumInt(permissionEnum);
			final FragmentManager fragmentManager = currentActivity.getFragmentManager();
			// Headless fragment that requests the permission and removes itself once the result arrives
			Fragment myFragment = new Fragment() {
			    @Override
			    public void onStart() {
					super.onStart();
					Log.i(TAG, "fragment start");
					
					String[] params = { permissionFromEnumInt };
					
					Log.i(TAG, "fragment start " + params[0]);
					
					// The request is issued from onStart, once the fragment is attached, so the
					// result is delivered back to this fragment.
					requestPermissions(params, PERMISSIONS_REQUEST_CODE);
				}

				@Override
		        public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		        	String grantResponse = "";
		
		        	// An empty result array, as when the request is interrupted, is treated as
		        	// denied.
		        	if(grantResults.length > 0
		        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        		Log.i(TAG, "PERMISSION_GRANTED");
		        		grantResponse = PERMISSION_GRANTED;
			            
		        	} else {
		            	Log.i(TAG, "PERMISSION_DENIED");
		            	grantResponse = PERMISSION_DENIED;
		            }
		
		        	UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
		        			UNITY_CALLBACK_METHOD_NAME,
		        			grantResponse);
		
					// The fragment removes itself after reporting, so repeated requests do not
					// accumulate headless fragments.
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.remove(this);
					fragmentTransaction.commit();
		        }
			};
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Container id 0 attaches the fragment without placing it in any view.
			fragmentTransaction.add(0, myFragment);
			fragmentTransaction.commit();
		} catch (Exception e) {
			Log.w(TAG, String.format("Unable to request permission: %s", e.getMessage()));
			// Unlike PermissionCheck, a failure here still reports denied, so the Unity side gets
			// an answer.
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME,
	        			UNITY_CALLBACK_METHOD_NAME,
	        			PERMISSION_DENIED);
		}
	}
    private static final String TAG = "android_native";

    private static final String PERMISSION_GRANTED = "PERMISSION_GRANTED";
    private static final String PERMISSION_DENIED = "PERMISSION_DENIED";

    /**
     * Unity routes the message by these names, so they must match the scene object and its method.
     */
    private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "AndroidNativeManager";
    private static final String UNITY_CALLBACK_METHOD_NAME = "PermissionRequestCallbackInternal";
}
