/*
 * Shared constants for the update checker: server and web base URLs, chosen once by a static block
 * when the class loads, plus type codes and key strings.
 */
package com.fenteria.dance.dancedetector.utils.update;

import com.fenteria.dance.dancedetector.app.MyApplication;

/**
 * Constant.
 */
public class Constants {
	public static String UPDATE_URL 				=  "https://svc-one.example/";
	public static String WEB_URL 					= "https://site-one.example/";

	static {
		// Value 2 selects the local address pair, 1 the second host pair, anything else the
		// defaults; fails if no application instance exists yet.
		int appEnv = MyApplication.getInstance().getMetaAppVersion();
		if( appEnv == 2 ){
			UPDATE_URL = "http://10.0.0.157:30090/";
			WEB_URL = "http://10.0.0.157:60000/";
		} else if( appEnv == 1 ){
			UPDATE_URL = "https://svc-two.example/";
			WEB_URL = "https://site-two.example/";
		} else {
			UPDATE_URL =  "https://svc-one.example/";
			WEB_URL = "https://site-one.example/";
		}
	}
    static final String TAG = "UpdateChecker";

    static final int TYPE_DIALOG = 1;

    static final int TYPE_NOTIFICATION = 2;

    static final String APK_FORCE_UPDATE = "forceUpdate";

    static final String APK_DOWNLOAD_URL = "file_name";

    static final String APK_VERSION_CODE = "version_code";

    static final String APK_UPDATE_CONTENT = "version_note";

    static final String adImageUrl = "";

}
