/*
 * Shows the user's referral code and a grid of apps that accept plain-text ACTION_SEND, with a
 * fixed set of packages sorted first. When the stored code is the placeholder "CODE_NOT_EXIST", an
 * AsyncTask fetches it by HTTP GET with the account email, parses the JSON with Gson and, on a
 * result code of 200, stores it and updates the code view. Tapping an app sends a share intent
 * aimed at that package, carrying the message and the code. Detaching outside a configuration
 * change finishes a hosting SettingsFragmentActivity, so closing the dialog also closes that host.
 */
package com.zenrarex.weatherlocker.ui;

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
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ReferralInfo;
import com.zenrarex.weatherlocker.model.ShareApp;
import com.zenrarex.weatherlocker.util.PrefUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Dialog that lists the apps able to share text and sends the user's referral code with them.
 * The hosting SettingsFragmentActivity is finished when this dialog is detached.
 */
public class ShareFragment extends DialogFragment {
	private static final String TAG = makeLogTag(ShareFragment.class);

	/**
	 * Written twice: when the view is created, and again after the referral fetch succeeds.
	 */
	private TextView mCodeView;
	private GridView mGridView;

	private ShareAppListAdapter mAdapter;

	/**
	 * Captured in onAttach and used by the adapter and by onPostExecute in place of getActivity().
	 */
	private Activity mActivity;

	public static ShareFragment newInstance() {
		ShareFragment fragment = new ShareFragment();

		// Left empty; the fragment reads no arguments.
		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.share_fragment, container, false);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// disable title bar
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestFeature has to be called before the dialog's content is set, so it is done here
		// on the freshly created dialog.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_dialog_fragment);
		return dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mCodeView = (TextView) view.findViewById(R.id.tv_share_code_value);
		// Shows whatever PrefUtils returns, which may be the placeholder until a fetch succeeds.
		mCodeView.setText(PrefUtils.getUserReferralCodeExist(getActivity()));

		// Only the placeholder value triggers a network fetch; a stored code is shown as is.
		if (PrefUtils.getUserReferralCodeExist(getActivity()).equals("CODE_NOT_EXIST")) {
			updateReferralInfo();
		}

		mGridView = (GridView) view.findViewById(R.id.gv_apps);
		// The adapter gets the sorted list as it is at this moment.
		mAdapter = new ShareAppListAdapter(mActivity, getSortedShareApps());
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mItemClickListener);
	}

	@Override
	public void onStart() {
		super.onStart();

		// safety check
		if (getDialog() == null) {
			// getDialog() is null when the fragment is not shown as a dialog, and then there is no
			// window to size.
			return;
		}

		// Resource dimensions come back in pixels as floats and are truncated to int.
		int dialogWidth = (int) getResources().getDimension(R.dimen.share_frg_width);
		int dialogHeight = (int) getResources().getDimension(R.dimen.share_frg_height);

		getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// During a configuration change the activity is recreated and the dialog restored, so
		// finishing then would close it; the type check leaves other hosts running.
		if (getActivity() instanceof SettingsFragmentActivity && !getActivity().isChangingConfigurations()) {
			getActivity().finish();
		}
	}

	private List<ShareApp> getSortedShareApps() {
		List<ShareApp> list = new ArrayList<ShareApp>();
		for (ResolveInfo info : getResolveInfosOfSendables()) {
			int priority = getPriority(info.activityInfo.packageName);
			ShareApp app = new ShareApp(info, priority);
			list.add(app);
		}

		// Sorts by descending priority: for priorities 3 and 0 the comparator returns 0 - 3 = -3,
		// putting the 3 first; Collections.sort is stable, so equal priorities keep the package
		// manager's order.
		Collections.sort(list, new Comparator<ShareApp>() {
			@Override
			public int compare(ShareApp app1, ShareApp app2) {
				return app2.priority - app1.priority;
			}
		});
		return list;
	}

	private List<ResolveInfo> getResolveInfosOfSendables() {
		PackageManager pm = getActivity().getPackageManager();
		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// May return an empty list, leaving the grid empty.
		List<ResolveInfo> sendables = pm.queryIntentActivities(shareIntent, 0);
		return sendables;
	}

	/**
	 * A fixed table from 10 down to 2; every other package gets 0 and sorts after the listed ones.
	 */
	private int getPriority(String packageName) {
		if (packageName.equals("com.facebook.katana")) {
			return 10;
		} else if (packageName.equals("com.kakao.talk")) {
			return 9;
		} else if (packageName.equals("com.android.mms")) {
			return 8;
		} else if (packageName.equals("jp.naver.line.android")) {
			return 7;
		} else if (packageName.equals("com.google.android.talk")) { // Google Talk
			return 6;
		} else if (packageName.equals("com.whatsapp")) {
			return 5;
		} else if (packageName.equals("com.google.android.apps.plus")) {
			return 4;
		} else if (packageName.equals("com.google.android.gm")) {
			return 3;
		} else if (packageName.equals("com.android.email")) {
			return 2;
		} else {
			return 0;
		}
	}

	private void updateReferralInfo() {
		// The account email stored in PrefUtils is the only request parameter.
		ReferralInfoParams params = new ReferralInfoParams(PrefUtils.getUserAccountExist(getActivity()));
		new GetReferralInfoTask().execute(params);
	}

	private class ReferralInfoParams {
		private ReferralInfoParams(String email) {
			this.email = email;
		}

		String email;
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is looked up in a newly built sorted list, built the same way as the
			// adapter's list.
			String packageName = getSortedShareApps().get(position).resolveInfo.activityInfo.packageName;
			try {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.setPackage(packageName);
				shareIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_message_title));
				// Text is the share message, a newline, the code title, " : " and the current
				// referral code.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message) + "\n" + getString(R.string.share_fragment_code_title) + " : " + PrefUtils.getUserReferralCodeExist(getActivity()));
				startActivity(shareIntent);
			} catch (Exception e) {
				// Any failure while building or starting the intent, such as no matching activity,
				// ends in a short toast.
				Toast.makeText(getActivity(), "Error occured", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private class GetReferralInfoTask extends AsyncTask<ReferralInfoParams, Void, ReferralInfo> {
		/**
		 * Shadows the fragment's TAG so this task's log lines carry their own label.
		 */
		String TAG = "HTTP - GetReferralInfoTask";

		@Override
		protected ReferralInfo doInBackground(ReferralInfoParams... params) {
			ReferralInfo info;
			try {
				// The true argument makes the library URL-encode the "email" parameter it appends
				// to the query string.
				HttpRequest request = HttpRequest.get("https://api.sample-app.example/referral/info", true, "email", params[0].email);
				String response = request.body();
				int code = request.code();
				LOGV(TAG, "code => " + code + " // response => " + response);

				Gson gson = new Gson();
				info = gson.fromJson(response, ReferralInfo.class);
				// Gson returns null for an empty body, so a non-200 status and an empty response
				// both end as a null result.
				if (code != 200 || info == null) {
					LOGE(TAG, "Referral Code Request Fail. Code (" + code + "). Response from server:\n" + response);
					info = null;
				}
			} catch (HttpRequest.HttpRequestException e) {
				LOGE(TAG, "Failed to get referral code", e);
				info = null;
			} catch (JsonParseException jpe) {
				LOGE(TAG, "Failed to parse json", jpe);
				info = null;
			}
			return info;
		}

		@Override
		protected void onPostExecute(ReferralInfo info) {
			// A null result changes nothing and the placeholder stays shown; the nested result
			// code is the server's own field inside the JSON, separate from the HTTP status, and
			// only 200 stores a code.
			if (info != null) {
				LOGV(TAG, "code : " + info.result.code);
				if (info.result.code == 200) {
					// The code is stored first and then read back through PrefUtils, so the view
					// shows the same value later openings will.
					PrefUtils.setUserReferralCode(mActivity, info.referral_code);
					mCodeView.setText(PrefUtils.getUserReferralCodeExist(mActivity));
				} else if (info.result.code == 400) {
				}
			}
		}
	}
}
