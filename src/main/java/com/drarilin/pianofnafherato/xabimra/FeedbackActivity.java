/*
 * Feedback form that sends a subject, an email address, a type from the spinner and the message
 * text to the comment service. Sending needs all three text fields to hold more than whitespace.
 * The send button stays disabled while a request is in flight: a success closes the screen, and a
 * failure enables the button again for another try.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.drarilin.pianofnafherato.xabimra.network.ServiceFactory;
import com.drarilin.pianofnafherato.xabimra.playback.RandomHelper;
import com.drarilin.pianofnafherato.xabimra.playback.ToastHelper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends ToolbarActivity {

    private EditText subjectInput, emailInput, contentInput;
    private Spinner typeSpinner;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback, R.string.feedback_title);

        subjectInput = (EditText) findViewById(R.id.feedback_subject);
        emailInput = (EditText) findViewById(R.id.feedback_email);
        contentInput = (EditText) findViewById(R.id.feedback_content);
        typeSpinner = (Spinner) findViewById(R.id.feedback_type);
        sendButton = (Button) findViewById(R.id.feedback_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /**
     * Values are trimmed first, so fields of spaces only count as empty and are not sent.
     */
    private void send() {
        String subject = subjectInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String content = contentInput.getText().toString().trim();
        if (subject.isEmpty() || email.isEmpty() || content.isEmpty()) {
            ToastHelper.getInstance(this).show(getString(R.string.feedback_empty));
            return;
        }
        RandomHelper.hideKeyboard(this, sendButton);
        // Disabled so repeated taps cannot send duplicates while the request runs. Only the
        // failure callback turns it back on.
        sendButton.setEnabled(false);
        // The spinner's selected item is sent as text; String.valueOf gives "null" when nothing is
        // selected. The app's package name goes with the report.
        ServiceFactory.getCommentServices(false).comment("", subject, email, String.valueOf(typeSpinner.getSelectedItem()),
                content, getPackageName(), new Callback<Object>() {
                    @Override
                    public void success(Object o, Response response) {
                        ToastHelper.getInstance(FeedbackActivity.this).show(getString(R.string.feedback_sent));
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        sendButton.setEnabled(true);
                        ToastHelper.getInstance(FeedbackActivity.this).show(getString(R.string.feedback_failed));
                    }
                });
    }

}
