/*
 * Finds the first BottomBrowserBar in a depth-first walk of the activity's view tree, fills its
 * address field and fires the Go editor action, the path a keyboard's Go key takes.
 */
package com.selrora.webapp;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

/** Types into the bar's address field and presses Go, as the keyboard does. */
final class BottomBrowserBarProbe {
    static void submit(MainActivity activity, String address) {
        BottomBrowserBar bar = find(activity.getWindow().getDecorView());
        bar.addressInput.setText(address);
        bar.addressInput.onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    /**
     * Checks the view itself before its children, left to right, and returns null when no bar lies
     * below it.
     */
    private static BottomBrowserBar find(View view) {
        if (view instanceof BottomBrowserBar) return (BottomBrowserBar) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BottomBrowserBar found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private BottomBrowserBarProbe() {}
}
