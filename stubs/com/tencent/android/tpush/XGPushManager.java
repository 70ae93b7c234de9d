// Stand-in for the Tencent XG push SDK's manager, which no registry serves: there is no push
// service here to hand the builder to or to leave, so both calls only let SetAty run.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	public static void setPushNotificationBuilder(Context context, int id,
			XGBasicPushNotificationBuilder builder) {
	}

	public static void unregisterPush(Context context) {
	}
}
