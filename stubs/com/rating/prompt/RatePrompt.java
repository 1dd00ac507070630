// Stand-in: replaces the app-store rate prompt library's RatePrompt (com.rating.prompt).
// No app store can be reached, so it never prompts.
package com.rating.prompt;

import android.app.Activity;

/**
 * Would ask the user to rate the app; does nothing here.
 */
public class RatePrompt {

    private RatePrompt() {
    }

    public static void show(Activity activity) {
    }
}
