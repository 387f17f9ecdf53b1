/*
 * Shows a dialog that lists the installed apps able to receive a plain-text ACTION_SEND, highest
 * fixed package priority first, and sends the tapped app a message that ends with the user's
 * stored referral code. When the view is created, the stored code is shown. If the stored value is
 * the "CODE_NOT_EXIST" marker, a background request fetches the referral info by account email,
 * saves the returned code and rewrites the code view. The click listener rebuilds the sorted list
 * to map a tapped position, so it depends on that list keeping the same order as the one handed to
 * the adapter. Closing the dialog also ends a hosting SettingsFragmentActivity, unless the
 * activity is only being recreated.
 */
package com.zenrarex.weatherlocker.ui.fragment;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ReferralInfo;
import com.zenrarex.weatherlocker.model.ShareApp;
import com.zenrarex.weatherlocker.ui.ShareAppListAdapter;
import com.zenrarex.weatherlocker.ui.activity.SettingsFragmentActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ShareFragment extends DialogFragment {
    private static final String TAG = makeLogTag(ShareFragment.class);

    /**
     * Captured in onAttach; the referral task's result handler uses it instead of getActivity().
     */
    private Activity mActivity;
    private TextView mCodeView;
    private GridView mGridView;
    private ShareAppListAdapter mAdapter;
    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position is resolved against a freshly queried and sorted list, not the
            // adapter's copy, so both lists must come out in the same order for the tap to pick
            // the app shown.
            final ShareApp selectedApp = getSortedShareApps().get(position);
            String appPackage = selectedApp.resolveInfo.activityInfo.packageName;
            try {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Setting the package sends the intent straight to the chosen app instead of
                // opening the system chooser.
                shareIntent.setPackage(appPackage);
                shareIntent.putExtra(android.content.Intent.EXTRA_TITLE, getString(R.string.share_message_title));
                // The text is the share message, a newline, then the code title, " : " and the
                // stored referral code, which may still be the not-exist marker if no code was
                // fetched.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.share_message) + "\n" + getString(R.string.share_fragment_code_title) + " : " + PrefUtils.getUserReferralCodeExist(getActivity()));
                startActivity(shareIntent);
            } catch (Exception e) {
                // Any failure to build or start the intent is reduced to a short toast; the dialog
                // stays open.
                Toast.makeText(getActivity(), "Error occured", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Nine fixed package names get priorities 10 down to 2 in the order tested; every other
     * package gets 0.
     */
    private int getPriority(String packageName) {
        int p = 0;
        if (packageName.equals("com.facebook.katana"))
            p = 10;
        else if (packageName.equals("com.kakao.talk"))
            p = 9;
        else if (packageName.equals("com.android.mms"))
            p = 8;
        else if (packageName.equals("jp.naver.line.android"))
            p = 7;
        else if (packageName.equals("com.google.android.talk"))
            p = 6;
        else if (packageName.equals("com.whatsapp"))
            p = 5;
        else if (packageName.equals("com.google.android.apps.plus"))
            p = 4;
        else if (packageName.equals("com.google.android.gm"))
            p = 3;
        else if (packageName.equals("com.android.email"))
            p = 2;
        return p;
    }

    private List<ResolveInfo> getResolveInfosOfSendables() {
        PackageManager pm = getActivity().getPackageManager();
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // Flags 0 means no filtering, so every activity that accepts a plain-text send is
        // returned, possibly several from one package.
        return pm.queryIntentActivities(shareIntent, 0);
    }

    /**
     * Each match is wrapped with its priority, then sorted in descending priority.
     * Collections.sort is stable, so apps with equal priority, including all the 0s, keep the
     * package manager's order.
     */
    private List<ShareApp> getSortedShareApps() {
        List<ResolveInfo> resolveInfos = getResolveInfosOfSendables();
        List<ShareApp> apps = new ArrayList<ShareApp>();
        for (ResolveInfo info : resolveInfos) {
            apps.add(new ShareApp(info, getPriority(info.activityInfo.packageName)));
        }
        Collections.sort(apps, new Comparator<ShareApp>() {
            @Override
            public int compare(ShareApp lhs, ShareApp rhs) {
                // Descending order: with lhs priority 10 and rhs priority 2, this returns 2 - 10 =
                // -8, so the priority-10 app comes first. The values stay between 0 and 10, so the
                // subtraction cannot overflow.
                return rhs.priority - lhs.priority;
            }
        });
        return apps;
    }

    /**
     * The arguments bundle is empty; the fragment reads no arguments.
     */
    public static ShareFragment newInstance() {
        ShareFragment fragment = new ShareFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Looks up the stored account email and fetches the referral info for it off the main thread.
     */
    private void updateReferralInfo() {
        ReferralInfoParams params = new ReferralInfoParams(PrefUtils.getUserAccountExist(getActivity()));
        new GetReferralInfoTask().execute(params);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the dialog's content is created, which is
        // why it is set here rather than later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_fragment);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        return view;
    }

    /**
     * Leaving the dialog also finishes a SettingsFragmentActivity host, but not during a
     * configuration change, where the fragment is detached and recreated.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof SettingsFragmentActivity && !getActivity().isChangingConfigurations())
            getActivity().finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window size is forced to fixed dimension resources; getDialog() is null when the
        // fragment is shown embedded instead of as a dialog.
        if (getDialog() != null) {
            int width = (int) getResources().getDimension(R.dimen.share_frg_width);
            int height = (int) getResources().getDimension(R.dimen.share_frg_height);
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCodeView = (TextView) view.findViewById(R.id.tv_share_code_value);
        mCodeView.setText(PrefUtils.getUserReferralCodeExist(getActivity()));
        // Only the not-exist marker triggers a network fetch; once a real code is stored, the
        // dialog makes no request.
        if (PrefUtils.getUserReferralCodeExist(getActivity()).equals("CODE_NOT_EXIST"))
            updateReferralInfo();

        mGridView = (GridView) view.findViewById(R.id.gv_apps);
        // The adapter receives its own sorted list, which the click listener relies on matching.
        mAdapter = new ShareAppListAdapter(mActivity, getSortedShareApps());
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mItemClickListener);
    }

    /**
     * Fetches the referral info for one email in the background and stores the code on the main
     * thread.
     */
    private class GetReferralInfoTask extends AsyncTask<ReferralInfoParams, Void, ReferralInfo> {
        String TAG = "HTTP - GetReferralInfoTask";

        @Override
        protected ReferralInfo doInBackground(ReferralInfoParams... params) {
            ReferralInfo info = null;
            try {
                // A GET with the email appended as an encoded query parameter.
                HttpRequest request = HttpRequest.get("https://referral-api.example/referral/info", true, "email", params[0].email);
                String response = request.body();
                int code = request.code();
                LOGV(TAG, "code => " + code + " // response => " + response);
                Gson gson = new Gson();
                info = gson.fromJson(response, ReferralInfo.class);
                // A result is returned only for HTTP 200 with a parsed body. Other statuses,
                // transport errors and malformed JSON all yield null, which onPostExecute ignores.
                if (code == 200 && info != null)
                    return info;
                else {
                    LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). " + "Response from server:\n" + response);
                    info = null;
                }
            } catch (HttpRequest.HttpRequestException e) {
                LOGE(TAG, "Failed to get referral code", e);
                info = null;
            } catch (JsonParseException e) {
                LOGE(TAG, "Failed to parse json", e);
                info = null;
            }
            return info;
        }

        @Override
        protected void onPostExecute(ReferralInfo result) {
            if (result != null) {
                LOGV(TAG, "code : " + result.result.code);
                // The body's own result code is checked separately from the HTTP status. Only 200
                // saves the code and redraws it from preferences, while 400 and other codes leave
                // the view unchanged.
                if (result.result.code == 200f) {
                    PrefUtils.setUserReferralCode(mActivity, result.referral_code);
                    mCodeView.setText(PrefUtils.getUserReferralCodeExist(mActivity));
                } else if (result.result.code == 400f) {
                }
            }
        }
    }

    /**
     * Carries the account email into the background task.
     */
    private class ReferralInfoParams {
        String email;

        private ReferralInfoParams(String email) {
            this.email = email;
        }
    }
}
