/*
 * Stand-in for androidx.core's NotificationCompat (not served here): Builder, Style,
 * MessagingStyle and BigTextStyle with the members called, handing on to the framework's
 * Notification.Builder and its styles.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.core.content.pm.ShortcutInfoCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike androidx's Builder, which also keeps more than 25 messages out of a MessagingStyle, this
 * class keeps no such limit itself; see addMessage.
 */
public class NotificationCompat {
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_MAX = 2;
    public static final String CATEGORY_SERVICE = Notification.CATEGORY_SERVICE;

    public static class Builder {
        private final Notification.Builder builder;
        private Style style;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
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

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setGroup(String groupKey) {
            builder.setGroup(groupKey);
            return this;
        }

        public Builder setGroupSummary(boolean isGroupSummary) {
            builder.setGroupSummary(isGroupSummary);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setNumber(int number) {
            builder.setNumber(number);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setVibrate(long[] pattern) {
            builder.setVibrate(pattern);
            return this;
        }

        /**
         * A null person throws NullPointerException here, whereas androidx's addPerson ignores a
         * null person.
         */
        public Builder addPerson(Person person) {
            builder.addPerson(person.toAndroidPerson());
            return this;
        }

        public Builder setShortcutInfo(ShortcutInfoCompat shortcut) {
            builder.setShortcutId(shortcut.getId());
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Notification build() {
            if (style != null) {
                builder.setStyle(style.toFrameworkStyle());
            }
            return builder.build();
        }
    }

    public abstract static class Style {
        abstract Notification.Style toFrameworkStyle();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) {
            style.bigText(text);
            return this;
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            style.setBigContentTitle(title);
            return this;
        }

        @Override
        Notification.Style toFrameworkStyle() {
            return style;
        }
    }

    public static class MessagingStyle extends Style {
        private final Person user;
        private final List<Message> messages = new ArrayList<>();

        public MessagingStyle(Person user) {
            this.user = user;
        }

        /** A style whose user is only a display name. */
        public MessagingStyle(CharSequence userDisplayName) {
            this(new Person.Builder().setName(userDisplayName).build());
        }

        public MessagingStyle addMessage(CharSequence text, long timestamp, Person sender) {
            // Unlike androidx, which drops the oldest message once more than 25 are held, this
            // list keeps every message added.
            messages.add(new Message(text, timestamp, sender));
            return this;
        }

        public List<Message> getMessages() {
            return messages;
        }

        /** The messaging style a posted notification was built with, or null when it has none. */
        public static MessagingStyle extractMessagingStyleFromNotification(Notification notification) {
            // This uses the typed getParcelable overload, which exists only from API 33, so unlike
            // androidx this stub cannot extract a style on older releases.
            android.app.Person user = notification.extras.getParcelable(
                    Notification.EXTRA_MESSAGING_PERSON, android.app.Person.class);
            if (user == null) {
                return null;
            }
            MessagingStyle style = new MessagingStyle(Person.fromAndroidPerson(user));
            Parcelable[] bundles = notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES);
            if (bundles != null) {
                for (Notification.MessagingStyle.Message m
                        : Notification.MessagingStyle.Message.getMessagesFromBundleArray(bundles)) {
                    style.addMessage(m.getText(), m.getTimestamp(), Person.fromAndroidPerson(m.getSenderPerson()));
                }
            }
            return style;
        }

        @Override
        Notification.Style toFrameworkStyle() {
            Notification.MessagingStyle style = new Notification.MessagingStyle(user.toAndroidPerson());
            for (Message m : messages) {
                style.addMessage(m.text, m.timestamp, m.sender == null ? null : m.sender.toAndroidPerson());
            }
            return style;
        }

        /**
         * Unlike androidx's Message, this one exposes only its text, with no getTimestamp or
         * getPerson.
         */
        public static final class Message {
            private final CharSequence text;
            private final long timestamp;
            private final Person sender;

            Message(CharSequence text, long timestamp, Person sender) {
                this.text = text;
                this.timestamp = timestamp;
                this.sender = sender;
            }

            public CharSequence getText() {
                return text;
            }
        }
    }
}
