/*
 * Stand-in for the later support library's NotificationCompat (support-v4 r7's lacks setStyle,
 * addAction and build): only what the app calls, handed on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context) {
			// Calls go straight to the platform Notification.Builder, unlike the support library's
			// builder, which also runs on older Android versions and skips features they lack.
			builder = new Notification.Builder(context);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setDefaults(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		public Builder setStyle(BigPictureStyle style) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(style.picture));
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
			builder.addAction(icon, title, intent);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}

	public static class BigPictureStyle {
		Bitmap picture;

		public BigPictureStyle bigPicture(Bitmap picture) {
			this.picture = picture;
			return this;
		}
	}
}
