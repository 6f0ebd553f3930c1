/*
 * Builds and posts a status-bar notification and, on Android 8.0 and later, manages the channels
 * it posts to. showNotification gets its channel through resolveChannel, which derives IDs with
 * getChannelIdForNotification and sound URIs with getSoundUri. Older devices get sound and
 * defaults set on the builder instead. The private "notifications" preferences map each base
 * channel ID to the ID its channel was last re-created under, so both methods look channels up
 * through that map.
 */
package com.e1c.mobile.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import notificationapi.NotificationApi;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import pro.trushin.climbfest.R;

import channeltype.ChannelType;

public class NotificationUtils {

	/**
	 * notificationId is the posting ID, so a repeated value replaces the notification already
	 * shown; id is only the badge number and is set only when positive.
	 */
	public static void showNotification(Context context, String message, String title, String sound, int id, String module, PendingIntent pendingIntent, int notificationId, String data) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder notificationBuilder = null;

		if (Build.VERSION.SDK_INT >= 26) {
			// Android 8.0 and above devices
			SharedPreferences notificationSettings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			float channelVersion = notificationSettings.getFloat("notificationchannelversion", 0.0f);
			// Runs while the stored marker is below 18: channels for the first three entries of
			// ChannelType.VALUES are resolved with the "default" sound. The marker is then written
			// with commit, so the write finishes synchronously.
			if (channelVersion < 18.0f) {
				for (int type: Arrays.copyOf(ChannelType.VALUES, 3)) {
					resolveChannel(context, notificationManager, type, "default");
				}
				SharedPreferences.Editor editor = notificationSettings.edit();
				editor.putFloat("notificationchannelversion", 18.0f);
				editor.commit();
			}

			String channelID = getChannelIdForNotification(1, sound);
			// An existing channel is used as found, even if its settings differ from the wanted
			// ones; resolveChannel runs only when the mapped ID has no channel.
			NotificationChannel channel = notificationManager.getNotificationChannel(notificationSettings.getString(channelID, channelID));

			if (channel == null) {
				channel = resolveChannel(context, notificationManager, 1, sound);
			}
			notificationBuilder = NotificationApi.newBuilder(context, channel.getId());
		} else {
			// Android 7.1 and below devices
			notificationBuilder = new Notification.Builder(context);
			// Without channels, lights and vibration are always on. "default" turns on every
			// system default, including sound. Any other name plays that file, and high priority
			// is set only when some sound is given.
			int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;

			if ((sound != null) && (sound.isEmpty() == false)) {
				if (sound.compareTo("default") == 0) {
					defaults = Notification.DEFAULT_ALL;
				} else {
					Uri soundUri = getSoundUri(context, 1, sound);
					notificationBuilder.setSound(soundUri);
				}

				notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
			}

			notificationBuilder.setDefaults(defaults);
		}

		Notification.BigTextStyle notificationStyle = new Notification.BigTextStyle();

		// установка иконок пуш-уведомления
		// Здесь значения обязаны совпадать с файлами pushlargeicon.png и pushsmallicon.png из ресурсов первичной сборки приложения
		applyIcons(context, notificationBuilder);

		if (title != null) {
			notificationStyle.setBigContentTitle(title);
			notificationBuilder.setContentTitle(title);
		}

		notificationStyle.bigText(message);
		notificationBuilder.setContentText(message);

		if (pendingIntent != null) {
			notificationBuilder.setContentIntent(pendingIntent);
		}

		if (id > 0) {
			notificationBuilder.setNumber(id);
		}

		notificationBuilder.setStyle(notificationStyle);

		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setTicker(message);
		notificationBuilder.setShowWhen(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Bundle extras = new Bundle();
			if (data != null && !data.isEmpty()) {
				extras.putString("data", data);
			}
			extras.putString("base", module);

			notificationBuilder.setExtras(extras);

			try {
				StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
				// Cancels entries from the front of the returned array until 48 remain, so at most
				// 49 are shown after posting; for example, 50 active entries cancel the first 2.
				// Errors are ignored so that posting still happens.
				for (int i = 0; i < notifications.length - 48; i++) {
					notificationManager.cancel(notifications[i].getTag(), notifications[i].getId());
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		Notification notification = notificationBuilder.build();
		notificationManager.notify(notificationId, notification);

		try {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU awake for up to 5000 ms and is released by its
			// timeout; a failure to get one is ignored.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"MyApp::MyWakelockTag"
			);
			wakeLock.acquire(5000);
		} catch (Exception e) {
			//do nothing
		}
	}

	/**
	 * Icons are looked up by drawable name, and getIdentifier returns 0 when a name is missing.
	 * The large icon is optional. The small icon falls back from "pushsmallicon" to "icon", and
	 * with neither it stays unset.
	 */
	public static void applyIcons(Context context, Notification.Builder notificationBuilder) {
		// установка большой иконки пуш-уведомления
		int largeIcon = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
		if (largeIcon != 0) {
			notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
		}

		// установка маленькой иконки пуш-уведомления
		int smallIcon = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
		if (smallIcon != 0) {
			notificationBuilder.setSmallIcon(smallIcon);
		} else {
			smallIcon = context.getResources().getIdentifier("icon", "drawable", context.getPackageName());
			if (smallIcon != 0) {
				notificationBuilder.setSmallIcon(smallIcon);
			}
		}
	}

	public static Uri getSoundUri(Context context, int type, String sound) {
		Uri soundUri = null;
		if (type == 2) {
			soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + "newMessage.wav.mp3");
		} else if (type == 3) {
			soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/" + "ringin.wav.mp3");
		} else if (sound != null) {
			if (sound.compareTo("default") == 0) {
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			} else {
				soundUri = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
			}
		}
		return soundUri;
	}

	/**
	 * Type 2 gives "1c_mobile_channel_ecsmessages" and type 3 gives "1c_mobile_channel_ecscalls".
	 * Only type 1 uses soundName: null returns "1c_mobile_channel_silent", "default" gives
	 * "1c_mobile_channel_default", and "bell.mp3" gives "1c_mobile_channel_default_bell.mp3". Any
	 * other type throws NullPointerException at the empty-name check.
	 */
	public static String getChannelIdForNotification(int type, String soundName) {

		StringBuilder channelIdBuilder = new StringBuilder();

		channelIdBuilder.append("1c_mobile_channel_");

		String namePart = "";
		switch (type) {
		case 1:
			namePart = "Default";
			break;
		case 2:
			namePart = "EcsMessages";
			break;
		case 3:
			namePart = "EcsCalls";
			break;
		}
		if (namePart.length() == 0) { throw new NullPointerException(); }

		channelIdBuilder.append(namePart.toLowerCase());

		if (type != 2 && type != 3) {
			if (soundName == null) {
				return "1c_mobile_channel_silent";
			} else if (soundName.compareTo("default") != 0) {
				channelIdBuilder.append("_");
				channelIdBuilder.append(soundName);
			}
		}
		return channelIdBuilder.toString();
	}

	/**
	 * Finds the channel for the type and sound through the stored ID map and creates it when
	 * missing. An existing type 1 channel is compared on sound, audio attributes and vibration;
	 * types 2 and 3 are compared on name and vibration. Any difference deletes the channel and
	 * creates it again under a new ID.
	 */
	public static NotificationChannel resolveChannel(Context context, NotificationManager notificationManager, int type, String soundName) {
		SharedPreferences notificationSettings = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		SharedPreferences notificationSettingsForRead = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
		String channelID = getChannelIdForNotification(type, soundName);
		String fallbackChannelID = channelID;
		channelID = notificationSettingsForRead.getString(channelID, channelID);

		boolean recreateChannel = false;
		NotificationChannel channel = notificationManager.getNotificationChannel(channelID);

		String name = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_DEFAULT);
		Uri sound = null;
		AudioAttributes audioAttributes = null;
		long[] vibrationPattern = null;

		if (channel != null) {
			name = channel.getName().toString();
			sound = channel.getSound();
			audioAttributes = channel.getAudioAttributes();
			vibrationPattern = channel.getVibrationPattern();
		}
		// A non-null sound always gets notification-usage audio attributes, while a null sound
		// leaves both null and the channel silent.
		Uri newSoundUri = getSoundUri(context, type, soundName);
		AudioAttributes newAudioAttributes = null;
		if (newSoundUri != null) {
			newAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
		}

		// Type 1 keeps the existing name and vibration, so only its sound can differ. Type 3 wants
		// a fixed pattern of five 500 ms pauses, each followed by 1000 ms of vibration.
		long[] newVibrationPattern = vibrationPattern;
		String newName = name;

		if (type == 2) {
			newName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_MESSAGES);
		} else if (type == 3) {
			newName = context.getString(R.string.NOTIFICATION_CHANNEL_NAME_CALLS);
			newVibrationPattern = new long[] {500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
		}

		if (channel == null) {
			channel = NotificationApi.newChannel(channelID, newName);
			channel.setSound(newSoundUri, (newSoundUri != null && newAudioAttributes == null) ? new AudioAttributes.Builder()
							.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.build() : newAudioAttributes);
			if (newVibrationPattern != null) {
				channel.setVibrationPattern(newVibrationPattern);
			}
			NotificationApi.applyChannelSettings(channel);
			notificationManager.createNotificationChannel(channel);

		} else {
			if ((((type != 2 && type != 3) ? (!Objects.equals(sound, newSoundUri) | !Objects.equals(audioAttributes, newAudioAttributes)) : !Objects.equals(name, newName)) | !Arrays.equals(vibrationPattern, newVibrationPattern))) {
				recreateChannel = true;
			}
			if (recreateChannel) {
				notificationManager.deleteNotificationChannel(channelID);
				String newID = getChannelIdForNotification(type, soundName);
				// A fresh ID is needed because the platform does not let an existing channel's
				// sound or vibration change, and it restores the old settings when a deleted ID is
				// re-created. The suffix is a positive random number from a time-seeded Random.
				// The new ID is saved under the base ID so the lookup at the top finds it next
				// time.
				newID = newID + "_v_" + ((int) (new Random(System.currentTimeMillis()).nextFloat() * Integer.MAX_VALUE) + 1);
				SharedPreferences.Editor editor = notificationSettings.edit();
				editor.putString(fallbackChannelID, newID);
				editor.apply();

				channel = NotificationApi.newChannel(newID, newName);
				channel.setSound(newSoundUri, (newSoundUri != null && newAudioAttributes == null) ? new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build() : newAudioAttributes);
				if (newVibrationPattern != null) {
					channel.setVibrationPattern(newVibrationPattern);
				}
				NotificationApi.applyChannelSettings(channel);
				notificationManager.createNotificationChannel(channel);
			}
		}
		return channel;
	}

	public static native void NativeProcessNotification(String message, String title, String sound, String module, boolean hasIcon, boolean writeToLog);

}
