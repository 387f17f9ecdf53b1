package com.zenrarex.weatherlocker.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.util.PrefUtils;

public class AboutFragment extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Argument key for the version line, which already carries the "Version " prefix when stored.
	 */
	private static final String KEY_VERSION_CODE = "versionCode";

	/**
	 * Stores the text ready for display: passing "2.1" stores "Version 2.1", and onCreateView
	 * shows it unchanged.
	 */
	public static AboutFragment newInstance(String versionCode) {
		AboutFragment f = new AboutFragment();

		Bundle args = new Bundle();
		args.putString(KEY_VERSION_CODE, "Version " + versionCode);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);

		// Every direct child of the container gets this fragment as click listener, so a child
		// without its own case in onClick closes the dialog when tapped.
		ViewGroup vg = (ViewGroup) v.findViewById(R.id.rl_about_container);
		final int size = vg.getChildCount();
		for (int i = 0; i < size; i++) {
			View childView = vg.getChildAt(i);
			childView.setOnClickListener(this);
		}

		// Both typefaces are loaded from the app's assets each time the view is created.
		final Typeface futuraTypeface = Typeface.createFromAsset(getActivity().getAssets(), "FuturaEF-Medium.otf");
		final Typeface robotoTypeface = Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf");

		TextView tv = (TextView) v.findViewById(R.id.tv_about_version);
		tv.setTypeface(robotoTypeface);
		tv = (TextView) v.findViewById(R.id.tv_about_author);
		tv.setTypeface(robotoTypeface);
		tv = (TextView) v.findViewById(R.id.tv_about_company);
		tv.setTypeface(robotoTypeface);
		tv = (TextView) v.findViewById(R.id.tv_about_copyright);
		tv.setTypeface(robotoTypeface);

		ImageView iv = (ImageView) v.findViewById(R.id.iv_about_bg);
		iv.setOnClickListener(this);

		// The app name is the only view with a long-click listener, which is what makes the debug
		// toggle in onLongClick reachable.
		tv = (TextView) v.findViewById(R.id.tv_about_app_name);
		tv.setTypeface(futuraTypeface);
		tv.setOnLongClickListener(this);

		tv = (TextView) v.findViewById(R.id.tv_about_version);
		tv.setText(getArguments().getString(KEY_VERSION_CODE));

		tv = (TextView) v.findViewById(R.id.tv_about_copyright);
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(getString(R.string.about_copyright));
		ImageSpan img = new ImageSpan(getActivity(), R.drawable.wunderground_logo);
		stringBuilder.setSpan(img, stringBuilder.length() - 1, stringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		tv.setText(stringBuilder, TextView.BufferType.SPANNABLE);

		// Pixel sizes come from dimension resources and are applied to the dialog window below.
		final int width = getResources().getDimensionPixelSize(R.dimen.about_dialog_width);
		final int height = getResources().getDimensionPixelSize(R.dimen.about_dialog_height);
		Dialog dlg = getDialog();
		dlg.getWindow().setLayout(width, height);
		// The window has no title bar and a transparent background, so only the inflated layout is
		// visible.
		dlg.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dlg.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		return v;
	}

	@Override
	public void onClick(View view) {
		// One view intent is shared by all cases, and each case sets only its own page address.
		final Intent intent = new Intent(Intent.ACTION_VIEW);

		switch (view.getId()) {
		case R.id.tv_about_version:
		case R.id.v_about_white:
		case R.id.v_about_shadow:
		case R.id.tv_about_company:
			intent.setData(Uri.parse("http://www.wunderground.com/?apiref=YOUR_API_REF"));
			startActivity(intent);
			break;

		case R.id.tv_about_author:
			intent.setData(Uri.parse("http://flic.kr/p/example"));
			startActivity(intent);
			break;

		case R.id.tv_about_copyright:
			intent.setData(Uri.parse("http://www.wunderground.com/?apiref=YOUR_API_REF"));
			startActivity(intent);
			break;

		// This also covers the background image, which is registered separately from the
		// container's children.
		default:
			dismiss();
			break;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		// Stays false for any view other than the app name, so the long press is not consumed
		// there.
		boolean handled = false;

		switch (view.getId()) {
		case R.id.tv_about_app_name:
			// The stored value is replaced by its negation. The toast reports the new state: a
			// flag that was true is now off, so "disabled" is shown.
			boolean debugMode = PrefUtils.isDebugMode(getActivity());
			PrefUtils.markDebugMode(getActivity(), !debugMode);
			if (debugMode) {
				Toast.makeText(getActivity(), "Debug mode disabled", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "Debug mode enabled", Toast.LENGTH_SHORT).show();
			}
			handled = true;
			break;
		}

		return handled;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Closing the dialog ends the host activity as well, unless a configuration change
		// recreates it.
		if (!getActivity().isChangingConfigurations())
			getActivity().finish();
	}
}
