/*
 * Collects a feedback message and reply address and posts them, with app and update details, to a
 * feedback endpoint. Send checks that the description is not empty, then that the address passes
 * isValidEmailAddress. On failure it shows a toast and the screen stays open. On success it fills
 * FeedbackData, starts SendFeedbackTask and closes without waiting. The task serializes the data
 * to JSON with Gson and only logs the server's reply or the failure, so the user is not told the
 * outcome.
 */
package com.zenrarex.weatherlocker.ui.activity;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserFeedbackActivity extends AppCompatActivity implements
        View.OnClickListener {
    private static final String TAG = LogUtils.makeLogTag(UserFeedbackActivity.class);

    private EditText mDescView;
    private EditText mEmailView;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.send:
                // The description is checked first, so an empty description is reported even when
                // the address is also invalid.
                if(mDescView.getText().length() == 0) {
                    Toast.makeText(UserFeedbackActivity.this, getString(R.string.send_feedback_empty_msg), Toast.LENGTH_SHORT).show();
                } else if(!isValidEmailAddress(mEmailView.getText().toString())) {
                    Toast.makeText(UserFeedbackActivity.this, getString(R.string.invalid_email_msg), Toast.LENGTH_SHORT).show();
                } else {
                    FeedbackData feedback = new FeedbackData();

                    WLApplication application = (WLApplication)getApplicationContext();
                    feedback.uuid = application.getUID();
                    feedback.version = application.getVersionCode();
                    feedback.desc = mDescView.getText().toString();
                    feedback.email = mEmailView.getText().toString();
                    // Locale string in the form en_US, taken from the current configuration.
                    feedback.locale = getResources().getConfiguration().locale.toString();

                    PreferenceManager.getDefaultSharedPreferences(this);
                    feedback.lastWeatherUpdated = PrefUtils.getWeatherTempLastUpdated(this);
                    feedback.lastImageUpdated = PrefUtils.getWeatherImageLastUpdated(this);

                    new SendFeedbackTask().execute(feedback);
                    // The activity closes right after execute. The task keeps running, and its
                    // toast was already shown because onPreExecute runs before execute returns.
                    finish();
                }

                break;
            case R.id.cancel:
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_feedback);

        findViewById(R.id.send).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        mDescView = (EditText)findViewById(R.id.description);

        mEmailView = (EditText)findViewById(R.id.et_email);
        // Pre-fills the address from the stored account value; the user can still edit it before
        // sending.
        mEmailView.setText(PrefUtils.getUserAccountExist(this));
    }

    /**
     * Gson writes these field names as the JSON keys, so renaming one changes what the server
     * receives.
     */
    private static class FeedbackData {
        public String uuid;
        public int version;
        public String desc;
        public String email;
        public String locale;
        public String lastWeatherUpdated;
        public String lastImageUpdated;
    }

    private class SendFeedbackTask extends AsyncTask<FeedbackData, Void, Void> {
        @Override
        protected Void doInBackground(FeedbackData... params) {
            try {
                HttpRequest request = HttpRequest.post("https://api.forecast-service.example/feedback", false,
                        "data", Uri.encode(new Gson().toJson(params[0]))); // escaped whole: '#' and '&' stay in the text
                String response = request.body();
                LogUtils.LOGV(TAG, "response of sending user feedback => " + response);
            } catch (HttpRequest.HttpRequestException e) {
                LogUtils.LOGE(TAG, "Sending feedback is failed", e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            Toast.makeText(UserFeedbackActivity.this, getString(R.string.send_feedback_msg), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isValidEmailAddress(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(email);
        return m.matches();
    }
}
