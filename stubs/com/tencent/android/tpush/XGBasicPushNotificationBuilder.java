// Stand-in for the Tencent XG push SDK's notification builder, which no registry serves:
// it only holds the sound and vibration that SetAty sets; there is no push service behind it.
package com.tencent.android.tpush;

import android.net.Uri;

public class XGBasicPushNotificationBuilder {

	private Uri sound;
	private long[] vibrate;

	public XGBasicPushNotificationBuilder setSound(Uri sound) {
		this.sound = sound;
		return this;
	}

	public XGBasicPushNotificationBuilder setVibrate(long[] vibrate) {
		this.vibrate = vibrate;
		return this;
	}
}
