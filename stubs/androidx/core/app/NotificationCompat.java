// Stand-in for AndroidX's NotificationCompat (its Builder and BigTextStyle), which no reachable
// registry serves. Only the members that MedicationAlarmService calls, each handed on to the
// platform's Notification.Builder; unlike the library it has no fallbacks for devices below API 31.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NotificationCompat {

    public static final int PRIORITY_MAX = 2;

    public static final int VISIBILITY_PUBLIC = 1;

    public static final int FOREGROUND_SERVICE_IMMEDIATE = 1;

    public static final class Builder {

        @NotNull
        private final Notification.Builder builder;

        public Builder(@NotNull Context context, @NotNull String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        @NotNull
        public final Builder setSmallIcon(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        @NotNull
        public final Builder setContentTitle(@Nullable CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        @NotNull
        public final Builder setContentText(@Nullable CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        /**
         * A null style throws a NullPointerException here when its platform style is read; the
         * library's setStyle accepts null and clears the style.
         */
        @NotNull
        public final Builder setStyle(@NotNull BigTextStyle style) {
            this.builder.setStyle(style.style);
            return this;
        }

        @NotNull
        public final Builder setPriority(int priority) {
            this.builder.setPriority(priority);
            return this;
        }

        @NotNull
        public final Builder setCategory(@Nullable String category) {
            this.builder.setCategory(category);
            return this;
        }

        @NotNull
        public final Builder setVisibility(int visibility) {
            this.builder.setVisibility(visibility);
            return this;
        }

        @NotNull
        public final Builder setOngoing(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        @NotNull
        public final Builder setAutoCancel(boolean autoCancel) {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        @NotNull
        public final Builder setContentIntent(@Nullable PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        @NotNull
        public final Builder addAction(int icon, @Nullable CharSequence title, @Nullable PendingIntent intent) {
            this.builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        @NotNull
        public final Builder setForegroundServiceBehavior(int behavior) {
            this.builder.setForegroundServiceBehavior(behavior);
            return this;
        }

        @NotNull
        public final Notification build() {
            return this.builder.build();
        }
    }

    public static final class BigTextStyle {

        @NotNull
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        @NotNull
        public final BigTextStyle bigText(@Nullable CharSequence text) {
            this.style.bigText(text);
            return this;
        }
    }
}
