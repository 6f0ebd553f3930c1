/*
 * Robolectric tests of NotificationUtils.showNotification: each test posts through show() and then
 * checks what the shadow notification manager holds. They cover the extras and channel of a posted
 * notification, moving a default channel with another sound to a new id kept in the
 * "notifications" preferences, cancelling older notifications to make room, and the defaults used
 * below API 26. Each test gets its own context, manager and shadow fields.
 */
package com.e1c.mobile.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = context.getSystemService(NotificationManager.class);
	private final ShadowNotificationManager shadow = shadowOf(manager);

	/**
	 * Each call uses the same title, text, count 3, base "base1", payload and "default" kind; only
	 * the notification id changes.
	 */
	private void show(int notificationId) {
		NotificationUtils.showNotification(context, "Text", "Title", "default", 3, "base1", null, notificationId, "payload");
	}

	@Test
	public void showNotificationPostsIt() {
		show(7);

		Notification notification = shadow.getNotification(7);
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, notification.number);
		assertEquals("payload", notification.extras.getString("data"));
		assertEquals("base1", notification.extras.getString("base"));
		assertNotNull(notification.getSmallIcon());
		// The "default" kind passed to show() is expected to become this channel id.
		assertEquals("1c_mobile_channel_default", notification.getChannelId());
	}

	@Test
	public void channelWithAnotherSoundIsMadeAgainOnceUnderNewId() {
		// A channel left by an earlier version, with another sound than the default one.
		NotificationChannel old = new NotificationChannel("1c_mobile_channel_default", "Old", NotificationManager.IMPORTANCE_HIGH);
		old.setSound(Uri.parse("content://old/sounds/bell.mp3"), old.getAudioAttributes());
		// Creating the old channel first gives it the id that showNotification looks for, so the
		// migration path runs.
		manager.createNotificationChannel(old);

		show(1);

		// The preference key is the old channel id and its value the new id. The empty default
		// fails startsWith if nothing was stored.
		String id = context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getString("1c_mobile_channel_default", "");
		assertTrue(id, id.startsWith("1c_mobile_channel_default_v_"));
		assertEquals(id, shadow.getNotification(1).getChannelId());
		assertNull(manager.getNotificationChannel("1c_mobile_channel_default"));
		assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), manager.getNotificationChannel(id).getSound());
		assertNotNull(manager.getNotificationChannel("1c_mobile_channel_ecsmessages"));
		// Migration is also expected to create the messages and calls channels, the calls channel
		// with a vibration pattern.
		assertNotNull(manager.getNotificationChannel("1c_mobile_channel_ecscalls").getVibrationPattern());

		// The migration runs once: a sound the user then chose is kept on the same channel.
		NotificationChannel channel = manager.getNotificationChannel(id);
		// Clearing the sound marks a user change; the second show() must keep it and not migrate
		// again.
		channel.setSound(null, null);
		// Later, as a new id's random suffix is seeded with the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		show(2);

		assertEquals(id, shadow.getNotification(2).getChannelId());
		assertNull(manager.getNotificationChannel(id).getSound());
	}

	@Test
	public void oldestAreCancelledToLeave48BeforePosting() {
		for (int i = 1; i <= 50; i++) {
			// These 50 use another channel, so none is one that showNotification made.
			manager.notify(i, new Notification.Builder(context, "other").setSmallIcon(android.R.drawable.star_on).build());
		}

		// The platform lists them oldest first.
		StatusBarNotification[] showing = manager.getActiveNotifications();

		show(51);

		// Two of the 50 are cancelled, which leaves 48, and the new one brings the count to 49.
		assertEquals(49, shadow.size());
		assertNull(shadow.getNotification(showing[0].getId()));
		assertNull(shadow.getNotification(showing[1].getId()));
		assertNotNull(shadow.getNotification(showing[2].getId()));
		assertNotNull(shadow.getNotification(51));
	}

	@Test
	public void belowChannelsTheDefaultSoundKeepsAllDefaults() {
		// SDK 25 is below notification channels, so the builder path without channels runs;
		// finally puts 35 back even if show throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		try {
			show(4);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}

		// Without channels the sound is set through defaults, and the default sound leaves all
		// defaults in place.
		assertEquals(Notification.DEFAULT_ALL, shadow.getNotification(4).defaults);
	}
}
