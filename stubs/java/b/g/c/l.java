// Stand-in for the support library's notification builder (outside code that can't be had):
// hands on to android.app.Notification.Builder.
package b.g.c;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class l {

    public static class e_2 extends Notification.Builder {

        public e_2(Context context) {
            super(context);
        }

        public e_2 a0(int icon) {
            setSmallIcon(icon);
            return this;
        }

        public e_2 C(CharSequence title) {
            setContentTitle(title);
            return this;
        }

        public e_2 B(CharSequence text) {
            setContentText(text);
            return this;
        }

        public e_2 A(PendingIntent intent) {
            setContentIntent(intent);
            return this;
        }

        public Notification g() {
            return build();
        }
    }
}
