// Stand-in for Answers' com.crashlytics.android.answers.CustomEvent.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String eventName) {
    }
}
