/*
 * Supplies the app-name string resource as the fallback text and resolves any string resource id
 * to its text.
 */
package com.obtano.akkisingh;

import android.content.Context;

/**
 * What a screen says it is listening to when no track is known: the app's name.
 */
final class ListeningText {
    private ListeningText() {
    }

    static int getDefaultResource(Context context) {
        return R.string.app_name;
    }

    static String getText(Context context, int textResId) {
        return context.getString(textResId);
    }
}
