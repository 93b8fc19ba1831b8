/*
 * Walks the feedback flow end to end. MainActivity's openFeedback intent starts FeedbackActivity,
 * and a send with the subject left empty is refused. A send with no server listening fails and
 * leaves the form usable, and a send after a local MusicServer starts on port 8765 is checked
 * field by field on the server side.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

import server.MusicServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void emptyFieldIsRefusedFailureIsShownAndFilledFeedbackReachesServer() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openFeedback();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.feedback_email)).setText("ann@example.com");
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("The second page loads well.");
        ((Spinner) activity.findViewById(R.id.feedback_type)).setSelection(1);
        activity.findViewById(R.id.feedback_send).performClick();
        // The subject is still empty here, so the refusal toast appears at once, with no looper
        // wait.
        assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.feedback_subject)).setText("Paging");
        activity.findViewById(R.id.feedback_send).performClick();
        String failed = activity.getString(R.string.feedback_failed);
        // No server listens on port 8765 yet, so the request fails; the activity must stay open
        // and re-enable the send button.
        waitFor(failed);
        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.feedback_send).isEnabled());

        MusicServer server = MusicServer.start(8765);
        try {
            activity.findViewById(R.id.feedback_send).performClick();
            waitFor(activity.getString(R.string.feedback_sent));
            assertTrue(activity.isFinishing());
            assertEquals(1, server.feedback.size());
            Map<String, String> form = server.feedback.get(0);
            assertEquals("Paging", form.get("subject"));
            assertEquals("ann@example.com", form.get("email"));
            // The spinner's position 1 is sent as its label, not as the index.
            assertEquals("Bug report", form.get("type"));
            assertEquals("The second page loads well.", form.get("content"));
            assertEquals(activity.getPackageName(), form.get("package_name"));
        } finally {
            server.stop();
        }
    }

    private static void waitFor(String toast) throws InterruptedException {
        // Polls up to 250 times, each time advancing the looper 20 ms and sleeping 10 ms of real
        // time for the network thread, then fails if the toast never appeared.
        for (int i = 0; i < 250 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }
}
