/*
 * Stand-in for androidx.core's ShortcutInfoCompat (not served here), handing on to the framework's
 * ShortcutInfo.
 */
package androidx.core.content.pm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import androidx.core.app.Person;

public class ShortcutInfoCompat {
    private final ShortcutInfo info;

    private ShortcutInfoCompat(ShortcutInfo info) {
        this.info = info;
    }

    public String getId() {
        return info.getId();
    }

    public ShortcutInfo toShortcutInfo() {
        return info;
    }

    public static class Builder {
        private final ShortcutInfo.Builder builder;

        public Builder(Context context, String id) {
            builder = new ShortcutInfo.Builder(context, id);
        }

        public Builder setPerson(Person person) {
            builder.setPerson(person.toAndroidPerson());
            return this;
        }

        public Builder setShortLabel(CharSequence label) {
            builder.setShortLabel(label);
            return this;
        }

        public Builder setLongLabel(CharSequence label) {
            builder.setLongLabel(label);
            return this;
        }

        public Builder setIntent(Intent intent) {
            builder.setIntent(intent);
            return this;
        }

        public Builder setLongLived(boolean longLived) {
            builder.setLongLived(longLived);
            return this;
        }

        /**
         * androidx throws IllegalArgumentException here for an empty short label or no intent;
         * this build makes no such check itself.
         */
        public ShortcutInfoCompat build() {
            return new ShortcutInfoCompat(builder.build());
        }
    }
}
