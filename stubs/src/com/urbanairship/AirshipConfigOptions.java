/*
 * Stand-in for Urban Airship's settings (Urban Airship push is not rebuilt here).
 */
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {

	public String gcmSender;
	public String developmentAppKey;
	public String developmentAppSecret;
	public boolean inProduction;
	public String[] additionalGCMSenderIds;

	/**
	 * Fields stay unset here; Urban Airship reads airshipconfig.properties.
	 */
	public static AirshipConfigOptions loadDefaultOptions(Context c) {
		return new AirshipConfigOptions();
	}
}
