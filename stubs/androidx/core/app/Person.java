/*
 * Stand-in for androidx.core's Person (not served here), handing on to android.app.Person.
 */
package androidx.core.app;

import androidx.core.graphics.drawable.IconCompat;

/**
 * Exposes only name and key, unlike androidx's Person, which also offers getUri, getIcon, isBot
 * and isImportant.
 */
public class Person {
    private final android.app.Person person;

    private Person(android.app.Person person) {
        this.person = person;
    }

    static Person fromAndroidPerson(android.app.Person person) {
        return person == null ? null : new Person(person);
    }

    public android.app.Person toAndroidPerson() {
        return person;
    }

    public CharSequence getName() {
        return person.getName();
    }

    public String getKey() {
        return person.getKey();
    }

    public static class Builder {
        private final android.app.Person.Builder builder = new android.app.Person.Builder();

        public Builder setName(CharSequence name) {
            builder.setName(name);
            return this;
        }

        public Builder setKey(String key) {
            builder.setKey(key);
            return this;
        }

        public Builder setUri(String uri) {
            builder.setUri(uri);
            return this;
        }

        public Builder setIcon(IconCompat icon) {
            builder.setIcon(icon == null ? null : icon.toIcon());
            return this;
        }

        public Person build() {
            return new Person(builder.build());
        }
    }
}
