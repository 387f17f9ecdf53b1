/*
 * Drives the feedback screen through its checks before anything is sent. An empty description is
 * refused with a toast, then a filled one is refused as an invalid address, and the activity stays
 * open. Only once et_email holds a full address does a send finish the activity. After some device
 * time, the single request Standin recorded is parsed as JSON and its desc, email and uuid fields
 * are compared with what was entered. Standin's cleartext log must not contain "/feedback".
 */
package com.zenrarex.weatherlocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrarex.weatherlocker.ui.activity.UserFeedbackActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.Standin;

/** J46: sending feedback (the way from the settings hub is in SettingsAccountTest). */
public class FeedbackTest extends ServerBacked {

    @Test
    public void feedbackNeedsTextAndAValidAddress() throws Exception {
        // The stored account has no top-level domain, and the second send below is still refused
        // as an invalid address until et_email is set.
        PrefUtils.setUserAccount(Host.app(), "user@example");
        Activity feedback = Host.start(new Intent(Host.app(), UserFeedbackActivity.class));
        TextView desc = feedback.findViewById(R.id.description);

        // With the description empty, the toast shown is the empty-text one, not the address one.
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.send_feedback_empty_msg), ShadowToast.getTextOfLatestToast());
        desc.setText("Shortcut #2 opens the camera & not my notes");
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.invalid_email_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((TextView) feedback.findViewById(R.id.et_email)).setText("user@example.com");
        feedback.findViewById(R.id.send).performClick();
        assertTrue(feedback.isFinishing());
        // The accepted send finishes the activity at once, but the request goes out afterwards, so
        // 1500 ms of device time pass (looper and background threads stepping) before Standin is
        // read.
        Host.run(feedback, 1500);

        assertEquals(1, Standin.feedback().size());
        JsonObject sent = JsonParser.parseString(Standin.feedback().get(0)).getAsJsonObject();
        assertEquals("Shortcut #2 opens the camera & not my notes", sent.get("desc").getAsString());
        assertEquals("user@example.com", sent.get("email").getAsString());
        assertEquals(PrefUtils.getUID(feedback), sent.get("uuid").getAsString());
        assertFalse(Standin.cleartext().contains("/feedback")); // the address went over https
    }
}
