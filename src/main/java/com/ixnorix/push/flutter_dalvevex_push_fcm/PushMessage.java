/*
 * One push as it travels through the plugin: parsed from the payload by PushMessageHelper, then
 * parcelled under "message" in broadcasts, job extras and notification intents. The push data is a
 * query string or dalvevex:// link; getPushData, getIntentData and getDeepLink all read it.
 */
package com.ixnorix.push.flutter_dalvevex_push_fcm;

import android.os.Parcel;
import android.os.Parcelable;

public class PushMessage implements Parcelable {
    private final String title;
    private final String content;
    private final String pushData;
    private final String extra;
    private String notificationId;

    public PushMessage(String title, String content, String pushData, String extra, String notificationId) {
        this.title = title;
        this.content = content;
        this.pushData = pushData;
        this.extra = extra;
        this.notificationId = notificationId;
    }

    protected PushMessage(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPushData() {
        return pushData;
    }

    public String getIntentData() {
        return pushData;
    }

    public String getDeepLink() {
        return pushData;
    }

    public String getExtra() {
        return extra;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(pushData);
        dest.writeString(extra);
        dest.writeString(notificationId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
