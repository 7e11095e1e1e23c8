// Stand-in for androidx.core's ContextCompat, which can't be had here: only getColor, handed on
// to Context.getColor.
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
