/*
 * Contract for items whose edit action is started from an Android Context.
 */
package io.dravitra.u470584465854a929095.rest.models;

import android.content.Context;

public interface EditeableWithActivity {
    void onEditWithActivityClick(Context context);
}
