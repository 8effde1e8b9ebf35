// Stand-in for AndroidX's NotificationCompat under its shrunk name (i0_2.m_2 its Builder, i0_2.k_2
// its BigTextStyle), which no reachable registry serves. Only the members that
// MedicationAlarmService calls, each handed on to the platform's Notification.Builder; unlike the
// library it has no fallbacks for devices below API 31.
package l2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class i0_2 {

    public static final class m_2 {

        @NotNull
        private final Notification.Builder builder;

        public m_2(@NotNull Context context, @NotNull String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        @NotNull
        public final m_2 v0(int icon) {
            this.builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        @NotNull
        public final m_2 O(@Nullable CharSequence title) {
            this.builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        @NotNull
        public final m_2 N(@Nullable CharSequence text) {
            this.builder.setContentText(text);
            return this;
        }

        /** Style. */
        @NotNull
        public final m_2 B0(@NotNull k_2 style) {
            this.builder.setStyle(style.style);
            return this;
        }

        /** Priority. */
        @NotNull
        public final m_2 k0(int priority) {
            this.builder.setPriority(priority);
            return this;
        }

        /** Category. */
        @NotNull
        public final m_2 F(@Nullable String category) {
            this.builder.setCategory(category);
            return this;
        }

        /** Lock-screen visibility. */
        @NotNull
        public final m_2 I0(int visibility) {
            this.builder.setVisibility(visibility);
            return this;
        }

        /** Ongoing. */
        @NotNull
        public final m_2 i0(boolean ongoing) {
            this.builder.setOngoing(ongoing);
            return this;
        }

        /** Auto-cancel. */
        @NotNull
        public final m_2 C(boolean autoCancel) {
            this.builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content intent. */
        @NotNull
        public final m_2 M(@Nullable PendingIntent intent) {
            this.builder.setContentIntent(intent);
            return this;
        }

        /** Action. */
        @NotNull
        public final m_2 a(int icon, @Nullable CharSequence title, @Nullable PendingIntent intent) {
            this.builder.addAction(new Notification.Action.Builder(icon, title, intent).build());
            return this;
        }

        /** Foreground-service behaviour. */
        @NotNull
        public final m_2 W(int behavior) {
            this.builder.setForegroundServiceBehavior(behavior);
            return this;
        }

        /** Build. */
        @NotNull
        public final Notification h() {
            return this.builder.build();
        }
    }

    public static final class k_2 {

        @NotNull
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** Big text. */
        @NotNull
        public final k_2 A(@Nullable CharSequence text) {
            this.style.bigText(text);
            return this;
        }
    }
}
