package notificationapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class NotificationApi {

	public static Notification.Builder newBuilder(Context context, String channelId) {
		return new Notification.Builder(context, channelId);
	}

	/**
	 * High importance, the channel counterpart of the high priority that a notification with
	 * sound gets below API 26.
	 */
	public static NotificationChannel newChannel(String id, String name) {
		return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
	}

	/**
	 * Every channel gets lights and vibration, as DEFAULT_LIGHTS and DEFAULT_VIBRATE below API 26.
	 */
	public static void applyChannelSettings(NotificationChannel channel) {
		channel.enableLights(true);
		channel.enableVibration(true);
	}

}
