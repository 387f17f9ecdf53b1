// Stand-in for Answers' com.crashlytics.android.answers.Answers: always available, whether or not
// Fabric.with ran, and nothing is sent.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }
}
