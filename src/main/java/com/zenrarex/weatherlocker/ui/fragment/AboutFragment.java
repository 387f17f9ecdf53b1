package com.zenrarex.weatherlocker.ui.fragment;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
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

/**
 * About dialog
 */
public class AboutFragment extends DialogFragment implements
        View.OnClickListener, View.OnLongClickListener {

    /**
     * The argument key for the version label, which is stored already prefixed.
     */
    private static final String KEY_VERSION_CODE = "versionCode";

    /**
     * Constructor
     */
    public AboutFragment() {
    }

    /**
     * Factory method
     */
    public static AboutFragment newInstance(String versionCode) {
        AboutFragment aboutFragment = new AboutFragment();
        Bundle args = new Bundle();
        // A code of "3" is stored as "Version 3", and onCreateView shows that text unchanged.
        args.putString(KEY_VERSION_CODE, "Version " + versionCode);
        aboutFragment.setArguments(args);

        return aboutFragment;
    }

    @Override
    public void onClick(View v) {
        // One ACTION_VIEW intent is shared by the link branches; only its data differs per case.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        switch (v.getId()) {

            case R.id.tv_about_author:
                intent.setData(Uri.parse("http://photographer.example/p/sample"));
                startActivity(intent);
                break;

            // These views all open the same link. If no activity can handle it, the stack trace is
            // printed and the dialog stays open.
            case R.id.v_about_shadow:
            case R.id.v_about_white:
            case R.id.tv_about_version:
            case R.id.tv_about_company:
            case R.id.tv_about_copyright:
                try {
                    intent.setData(Uri.parse("http://www.wunderground.com/?apiref=YOUR_API_REF"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                break;

            // The background image and any other tapped view dismiss the dialog. That leads to
            // onDetach, which finishes the activity.
            case R.id.iv_about_bg: // Fall through
            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.about, container, false);

        // Set OnClickListener for finishing this activity
        ViewGroup rootLayout = (ViewGroup) root.findViewById(R.id.rl_about_container);
        // Every direct child of the container gets this listener. Any child that onClick does not
        // match falls to default and dismisses.
        for (int i = 0; i < rootLayout.getChildCount(); i ++) {
            rootLayout.getChildAt(i).setOnClickListener(this);
        }

        // Preparing typefaces for each views
        Typeface appNameTypeface =
                Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        Typeface latoRegularTypeface =
                Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        // Set typefaces
        TextView tvVersion = (TextView) root.findViewById(R.id.tv_about_version);
        tvVersion.setTypeface(latoRegularTypeface);

        TextView tvAuthor = (TextView) root.findViewById(R.id.tv_about_author);
        tvAuthor.setTypeface(latoRegularTypeface);

        TextView tvCompany = (TextView) root.findViewById(R.id.tv_about_company);
        tvCompany.setTypeface(latoRegularTypeface);

        TextView tvCopyright = (TextView) root.findViewById(R.id.tv_about_copyright);
        tvCopyright.setTypeface(latoRegularTypeface);

        // Set OnClickListener for finishing this activity
        ImageView ivBg = (ImageView) root.findViewById(R.id.iv_about_bg);
        // The background image is handled by the dismissing default branch of onClick.
        ivBg.setOnClickListener(this);

        TextView tvAppName = (TextView) root.findViewById(R.id.tv_about_app_name);
        tvAppName.setTypeface(appNameTypeface);
        // See onLongClick: a long press toggles debug mode.
        tvAppName.setOnLongClickListener(this);

        // Set texts for some of the TextViews
        tvVersion.setText(getArguments().getString(KEY_VERSION_CODE));

        // Add weather underground logo near "wunderground.com"
        SpannableStringBuilder builder =
                new SpannableStringBuilder(getString(R.string.about_copyright));
        // The span covers only the last character, so the logo image replaces it. For a
        // 20-character string the range is [19, 20). The string must be non-empty.
        builder.setSpan(
                new ImageSpan(getActivity(), R.drawable.wunderground_logo),
                builder.length() - 1, builder.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        tvCopyright.setText(builder, TextView.BufferType.SPANNABLE);

        // Set dialog size as dimen resource values.
        int width =
                getResources().getDimensionPixelSize(R.dimen.about_dialog_width);
        int height =
                getResources().getDimensionPixelSize(R.dimen.about_dialog_height);

        // requestFeature must run before the dialog gets its content, which DialogFragment sets
        // after onCreateView returns.
        Dialog d = getDialog();
        d.getWindow().setLayout(width, height);
        d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        d.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The transparent window background removes the default dialog fill, so only the layout's
        // own views show.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host activity ends whenever this fragment is detached, including after a plain
        // dismiss, unless a configuration change recreates it.
        if (!getActivity().isChangingConfigurations())
            getActivity().finish();
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the app name consumes the long press; other views return false.
        boolean handled = true;

        switch (v.getId()) {
            case R.id.tv_about_app_name:
                // Reads the current flag and writes its opposite. The toast names the new state,
                // so "enabled" appears when the flag was false.
                boolean isDebugModeNow = PrefUtils.isDebugMode(getActivity());
                PrefUtils.markDebugMode(getActivity(), !isDebugModeNow);

                if (isDebugModeNow) {
                    Toast.makeText(getActivity(), "Debug mode disabled", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "Debug mode enabled", Toast.LENGTH_SHORT).show();
                }

                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }
}
