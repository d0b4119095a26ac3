/*
 * Reports whether a service of the given class is running by matching its class name against the
 * ActivityManager's running-service list.
 */
package com.mitetro.Utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceTools {

	private static String LOG_TAG = ServiceTools.class.getName();

	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    // Integer.MAX_VALUE asks for every running service rather than a capped list.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    	
	    	Utils.log("serviceClass: "+service.service.getClassName());

	        if (serviceClass.getName().equals(service.service.getClassName())) {

	            return true;
	        }
	    }
	    return false;
	}
}
