/*
 * String resource ids that the notification builders look up directly.
 */
package utils;

import com.ixnorix.push.flutter_dalvevex_push_fcm.R;

public class StringRes {
    /**
     * The label before the message count in a conversation's summary line.
     */
    public static final int messageCountLabel = R.string.message_count_label;
}
