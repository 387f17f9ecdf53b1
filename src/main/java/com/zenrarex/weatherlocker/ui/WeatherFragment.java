/*
 * Shows one weather page: current conditions, a strip of daily forecasts, a forecast list that
 * switches between hourly and daily, and a precipitation row, drawn over a background image picked
 * from the application's image list. onViewCreated binds every view from resource ID arrays and
 * then applies fonts, listeners, pixel sizes and the saved forecast mode; the public update
 * methods refill each section from stored preferences and forecast data. Scroll events slide the
 * bottom group up and cross-fade black overlays. Touch events, handled only while the scroll view
 * is at its top, drag the top group to open or close a sliding layer. The fields isScrollOnTop,
 * touchState, wasOpenedAtStart and isSlidingLayerOpened carry the gesture state between these
 * handlers.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.db.OrmLiteFragment;
import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.ui.widget.ObservableScrollView;
import com.zenrarex.weatherlocker.ui.widget.OnScrolledListener;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * Acts as the listener for its own buttons and for both the scroll and the touch events of the
 * weather scroll view.
 */
public class WeatherFragment extends OrmLiteFragment implements
		View.OnClickListener, OnScrolledListener, View.OnTouchListener {

	private static final String TAG = LogUtils.makeLogTag(WeatherFragment.class);

	/**
	 * Drag margin in raw touch pixels. A drag must go this far up to close an open layer, or this
	 * far beyond the layer height down to open a closed one.
	 */
	private static final int THRESHOLD = 60;
	/**
	 * SHOW and HIDE are only passed to setTranslationOfSlidingLayer, while SCROLL and GRAB are
	 * only stored in touchState, so HIDE and SCROLL can share a value without clashing.
	 */
	private static final int SHOW = 1;
	private static final int HIDE = 2;
	private static final int SCROLL = 2;
	private static final int GRAB = 1;

	/**
	 * Mode values that are saved through ForecastUtils and restored in onViewCreated.
	 */
	private static final int FORECAST_HOURLY = 1;
	private static final int FORECAST_DAILY = 2;

	private WLApplication wlApp;
	private View blackViewTop, blackViewBottom, blackViewWhole;
	private ImageView backgroundView;
	private RelativeLayout topLayout, bottomLayout;
	private ImageView dividerTop, dividerBottom;

	// top group views
	private RelativeLayout locationLayout;
	private TextView locationTextView, timeTextView, ampmTextView;
	private ImageView pullAnimView;
	private ImageButton settingBtn;
	private RelativeLayout slidingLayer;
	private TextView[] dateViewsOnTop, tempViewsOnTop;
	private ImageView[] symbolViewsOnTop;

	// bottom group views
	private TextView temperatureTextView, weatherTextView;
	private ImageView weatherIconView;
	private ObservableScrollView weatherScrollView;
	private RelativeLayout emptyLayoutTop, emptyLayoutBottom;

	// forecast views
	private TextView forecastTitleTextView;
	private ImageButton forecastModeHourlyBtn, forecastModeDailyBtn;
	private ImageView presentTag01, presentTag02;
	private int forecastMode;
	private TextView[] dateViewsOnDaily, weekdayViewsOnHourly,
			timeViewsOnHourly, tempHighViewsOnForecast, tempLowViewsOnForecast;
	private ImageView[] dividerViewsOnHourly, symbolViewsOnForecast;
	private TextView[] textViewsOnlyDaily;

	// precipitation views
	private TextView precipitationTitleTextView;
	private TextView[] timeViewsOnPrecipitation, rateViewsOnPrecipitation;
	private ImageView[] beakerViewsOnPrecipitation, waterViewsOnPrecipitation,
			waterTopViewsOnPrecipitation, bubbleViewsOnPrecipitation;

	// animation variables
	// The page starts scrolled to the top, before any scroll event has fired.
	private boolean isScrollOnTop = true;
	/**
	 * Copy of isSlidingLayerOpened taken at ACTION_DOWN, so the whole drag is judged against the
	 * state it started from even if the layer closes partway through.
	 */
	private boolean wasOpenedAtStart;
	private boolean isSlidingLayerOpened;
	/**
	 * Y of the gesture origin. Zero means no origin is set yet, and the next move then adopts its
	 * own Y as the origin.
	 */
	private float touchedPointY;
	private int touchState;
	private boolean isEnoughToShow;
	private boolean isEnoughToHide;

	// date format
	private SimpleDateFormat mTimeDateFormat = new SimpleDateFormat("hh:mm");
	private SimpleDateFormat mAmPmDateFormat = new SimpleDateFormat("a");
	private SimpleDateFormat dateFormatTop = new SimpleDateFormat("M. dd");
	private SimpleDateFormat dateFormatForecast = new SimpleDateFormat(
			"dd   EEEE");
	private SimpleDateFormat weekdayFormatForecast = new SimpleDateFormat(
			"EEEE");
	private SimpleDateFormat timeFormatForecast = new SimpleDateFormat("h a");

	/**
	 * All in pixels, filled by getDisplayMetrics before setViewSize and the gesture code read
	 * them.
	 */
	private int windowHeight;
	private int topGroupHeight;
	private int scrollViewHeight;
	private int emptyBottomHeight;
	private int slidingLayerHeight;
	private int topLayoutMarginTop;
	private int adViewHeight;

	// AD
	private RelativeLayout adContainer;
	private AdView adView;
	private IMBanner imBanner;
	/**
	 * Counts how often the location came back empty. It drives the growing retry delay in
	 * updateLocation and caps retries at five.
	 */
	private int emptyLocationCount = 0;

	/**
	 * Stores the page count in the fragment arguments, so it survives the fragment being
	 * recreated.
	 */
	public static WeatherFragment newInstance(int pageCount) {
		Bundle args = new Bundle();
		args.putInt("pageCount", pageCount);
		WeatherFragment fragment = new WeatherFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.weather_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// bindViews must come first because every later step reads the fields it fills.
		// getDisplayMetrics must precede setViewSize, which uses the heights it computes.
		// setForecastMode must precede updateForecastUI, which reads forecastMode.
		bindViews(view);
		updateAd();
		setFont();
		setListeners();
		getDisplayMetrics();
		setViewSize();
		setTextSize();
		setForecastMode(ForecastUtils.getForecastModeInPref((getActivity())));
		updateForecastUI();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
		// Re-evaluated on every resume, so a change in purchase state takes effect: the banner is
		// removed, or a new ad request is made.
		updateAd();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.LOGI(TAG, "onDestroy()");
		if (adView != null) {
			// The banner is released before the fragment itself tears down.
			adView.destroy();
		}
		super.onDestroy();
	}

	private void bindViews(View view) {
		// The application object is used here for Play Services availability and the shared
		// background image list.
		wlApp = (WLApplication) getActivity().getApplicationContext();

		// top group views
		blackViewTop = view.findViewById(R.id.v_black_top);
		blackViewBottom = view.findViewById(R.id.v_black_bottom);
		blackViewWhole = view.findViewById(R.id.v_black_whole);
		backgroundView = (ImageView) view.findViewById(R.id.iv_background);
		topLayout = (RelativeLayout) view.findViewById(R.id.rl_top_group);
		dividerTop = (ImageView) view.findViewById(R.id.iv_divider_top);
		locationLayout = (RelativeLayout) view.findViewById(R.id.rl_location);
		locationTextView = (TextView) view.findViewById(R.id.tv_location);
		timeTextView = (TextView) view.findViewById(R.id.tv_time);
		ampmTextView = (TextView) view.findViewById(R.id.tv_am_pm);
		settingBtn = (ImageButton) view.findViewById(R.id.ib_setting);
		pullAnimView = (ImageView) view.findViewById(R.id.iv_pull_anim);
		slidingLayer = (RelativeLayout) view.findViewById(R.id.rl_sliding_layer);
		adContainer = (RelativeLayout) view.findViewById(R.id.rl_ad_container);
		// The loop below indexes all three ID arrays by the length of the date array, so the
		// temperature and symbol arrays must be at least that long.
		int[] dateViewsOnTopIDs = ResUtils.getResIdArray(getActivity(), R.array.date_views_on_top_ids);
		int[] tempViewsOnTopIDs = ResUtils.getResIdArray(getActivity(), R.array.temp_views_on_top_ids);
		int[] symbolViewsOnTopIDs = ResUtils.getResIdArray(getActivity(), R.array.symbol_views_on_top_ids);
		dateViewsOnTop = new TextView[dateViewsOnTopIDs.length];
		tempViewsOnTop = new TextView[tempViewsOnTopIDs.length];
		symbolViewsOnTop = new ImageView[symbolViewsOnTopIDs.length];
		for (int i = 0; i < dateViewsOnTopIDs.length; i++) {
			dateViewsOnTop[i] = (TextView) view.findViewById(dateViewsOnTopIDs[i]);
			tempViewsOnTop[i] = (TextView) view.findViewById(tempViewsOnTopIDs[i]);
			symbolViewsOnTop[i] = (ImageView) view.findViewById(symbolViewsOnTopIDs[i]);
		}

		// bottom group views
		bottomLayout = (RelativeLayout) view.findViewById(R.id.rl_bottom_group);
		dividerBottom = (ImageView) view.findViewById(R.id.iv_divider_bottom);
		temperatureTextView = (TextView) view.findViewById(R.id.tv_temperature);
		weatherTextView = (TextView) view.findViewById(R.id.tv_weather);
		weatherIconView = (ImageView) view.findViewById(R.id.iv_weather_icon);
		weatherScrollView = (ObservableScrollView) view.findViewById(R.id.osv_weather_view);
		emptyLayoutTop = (RelativeLayout) view.findViewById(R.id.rl_empty_top);
		emptyLayoutBottom = (RelativeLayout) view.findViewById(R.id.rl_empty_bottom);

		// forecast views
		forecastTitleTextView = (TextView) view.findViewById(R.id.tv_forecast_title);
		forecastModeHourlyBtn = (ImageButton) view.findViewById(R.id.ib_hourly_mode);
		forecastModeDailyBtn = (ImageButton) view.findViewById(R.id.ib_daily_mode);
		presentTag01 = (ImageView) view.findViewById(R.id.iv_present_tag_01);
		presentTag02 = (ImageView) view.findViewById(R.id.iv_present_tag_02);
		int[] dateViewsOnDailyIDs = ResUtils.getResIdArray(getActivity(), R.array.date_views_on_daily_ids);
		int[] weekdayViewsOnHourlyIDs = ResUtils.getResIdArray(getActivity(), R.array.weekday_views_on_hourly_ids);
		int[] dividerViewsOnHourlyIDs = ResUtils.getResIdArray(getActivity(), R.array.divider_views_on_hourly_ids);
		int[] timeViewsOnHourlyIDs = ResUtils.getResIdArray(getActivity(), R.array.time_views_on_hourly_ids);
		int[] symbolViewsOnForecastIDs = ResUtils.getResIdArray(getActivity(), R.array.symbol_views_on_forecast_ids);
		int[] tempLowViewsOnForecastIDs = ResUtils.getResIdArray(getActivity(), R.array.temp_low_views_on_forecast_ids);
		int[] tempHighViewsOnForecastIDs = ResUtils.getResIdArray(getActivity(), R.array.temp_high_views_on_forecast_ids);
		dateViewsOnDaily = new TextView[dateViewsOnDailyIDs.length];
		weekdayViewsOnHourly = new TextView[weekdayViewsOnHourlyIDs.length];
		dividerViewsOnHourly = new ImageView[dividerViewsOnHourlyIDs.length];
		timeViewsOnHourly = new TextView[timeViewsOnHourlyIDs.length];
		symbolViewsOnForecast = new ImageView[symbolViewsOnForecastIDs.length];
		tempLowViewsOnForecast = new TextView[tempLowViewsOnForecastIDs.length];
		tempHighViewsOnForecast = new TextView[tempHighViewsOnForecastIDs.length];
		// All seven forecast ID arrays are indexed by the daily-date length, so they must have the
		// same number of entries.
		for (int i = 0; i < dateViewsOnDailyIDs.length; i++) {
			dateViewsOnDaily[i] = (TextView) view.findViewById(dateViewsOnDailyIDs[i]);
			weekdayViewsOnHourly[i] = (TextView) view.findViewById(weekdayViewsOnHourlyIDs[i]);
			dividerViewsOnHourly[i] = (ImageView) view.findViewById(dividerViewsOnHourlyIDs[i]);
			timeViewsOnHourly[i] = (TextView) view.findViewById(timeViewsOnHourlyIDs[i]);
			symbolViewsOnForecast[i] = (ImageView) view.findViewById(symbolViewsOnForecastIDs[i]);
			tempLowViewsOnForecast[i] = (TextView) view.findViewById(tempLowViewsOnForecastIDs[i]);
			tempHighViewsOnForecast[i] = (TextView) view.findViewById(tempHighViewsOnForecastIDs[i]);
		}
		int[] textViewOnlyDailyIds = ResUtils.getResIdArray(getActivity(), R.array.show_only_daily_ids);
		textViewsOnlyDaily = new TextView[textViewOnlyDailyIds.length];
		for (int i = 0; i < textViewOnlyDailyIds.length; i++) {
			textViewsOnlyDaily[i] = (TextView) view.findViewById(textViewOnlyDailyIds[i]);
		}

		// precipitation views
		precipitationTitleTextView = (TextView) view
				.findViewById(R.id.tv_precipitation_title);
		int[] timeViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.time_views_on_precipitation_ids);
		int[] rateViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.rate_views_on_precipitation_ids);
		int[] beakerViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.beaker_views_on_precipitation_ids);
		int[] waterViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.water_views_on_precipitation_ids);
		int[] waterTopViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.water_top_views_on_precipitation_ids);
		int[] bubbleViewsOnPrecipitationIDs = ResUtils.getResIdArray(getActivity(), R.array.bubble_views_on_precipitation_ids);
		timeViewsOnPrecipitation = new TextView[timeViewsOnPrecipitationIDs.length];
		rateViewsOnPrecipitation = new TextView[rateViewsOnPrecipitationIDs.length];
		beakerViewsOnPrecipitation = new ImageView[beakerViewsOnPrecipitationIDs.length];
		waterViewsOnPrecipitation = new ImageView[waterViewsOnPrecipitationIDs.length];
		waterTopViewsOnPrecipitation = new ImageView[waterTopViewsOnPrecipitationIDs.length];
		bubbleViewsOnPrecipitation = new ImageView[bubbleViewsOnPrecipitationIDs.length];
		// The six precipitation ID arrays are likewise indexed by the time array's length.
		for (int i = 0; i < timeViewsOnPrecipitationIDs.length; i++) {
			timeViewsOnPrecipitation[i] = (TextView) view.findViewById(timeViewsOnPrecipitationIDs[i]);
			rateViewsOnPrecipitation[i] = (TextView) view.findViewById(rateViewsOnPrecipitationIDs[i]);
			beakerViewsOnPrecipitation[i] = (ImageView) view.findViewById(beakerViewsOnPrecipitationIDs[i]);
			waterViewsOnPrecipitation[i] = (ImageView) view.findViewById(waterViewsOnPrecipitationIDs[i]);
			waterTopViewsOnPrecipitation[i] = (ImageView) view.findViewById(waterTopViewsOnPrecipitationIDs[i]);
			bubbleViewsOnPrecipitation[i] = (ImageView) view.findViewById(bubbleViewsOnPrecipitationIDs[i]);
		}
	}

	private void setFont() {
		Typeface futuraEFMedium = Typeface.createFromAsset(getActivity().getAssets(), "FuturaEF-Medium.otf");
		Typeface futuraEFLight = Typeface.createFromAsset(getActivity().getAssets(), "FuturaEF-Light.otf");
		Typeface kopub = futuraEFMedium;
		// With a Korean locale, every view set to kopub gets the Korean font; otherwise those
		// views fall back to the medium Futura face.
		if (WLApplication.isKorean()) {
			kopub = Typeface.createFromAsset(getActivity().getAssets(), "KoPubDotumMedium.ttf");
		}
		// top group views
		locationTextView.setTypeface(kopub);
		timeTextView.setTypeface(futuraEFMedium);
		ampmTextView.setTypeface(kopub);
		// forecast title
		forecastTitleTextView.setTypeface(kopub);
		// bottom group views
		temperatureTextView.setTypeface(futuraEFLight);
		weatherTextView.setTypeface(kopub);
		for (TextView dateView : dateViewsOnTop) {
			dateView.setTypeface(futuraEFMedium);
		}
		for (TextView dateView : tempViewsOnTop) {
			dateView.setTypeface(futuraEFMedium);
		}
		// precipitation views
		precipitationTitleTextView.setTypeface(kopub);
	}

	private void setListeners() {
		settingBtn.setOnClickListener(this);
		weatherScrollView.setOnScrolledListener(this);
		weatherScrollView.setOnTouchListener(this);
		forecastModeHourlyBtn.setOnClickListener(this);
		forecastModeDailyBtn.setOnClickListener(this);
	}

	/**
	 * Converts dp to pixels as dp * densityDpi / 160. At densityDpi 480, the 50 dp banner is 150
	 * px and the 20 dp gap is 60 px. With a 1920 px window and a 400 px top group, the scroll view
	 * is 1920 - 400 - 60 = 1460 px, and the bottom spacer is 36 + 150 = 186 px, or 36 px when ads
	 * are off.
	 */
	public void getDisplayMetrics() {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		windowHeight = dm.heightPixels;
		topGroupHeight = getResources().getDimensionPixelSize(
				R.dimen.top_group_height);
		topLayoutMarginTop = getResources().getDimensionPixelSize(
				R.dimen.top_layout_margin_top);
		adViewHeight = PrefUtils.isAdFree(getActivity())
				|| PrefUtils.isPremium(getActivity()) ? 0 : (int) (50 * dm.densityDpi / 160f);
		scrollViewHeight = windowHeight - topGroupHeight
				- (int) (20 * dm.densityDpi / 160f);
		emptyBottomHeight = (int) (12 * dm.densityDpi / 160f) + adViewHeight;
		slidingLayerHeight = getResources().getDimensionPixelSize(
				R.dimen.sliding_layer_height);
	}

	/**
	 * The scroll view fills the area below the top group. Its first child spacer is as tall as the
	 * scroll view, so the content starts one full view-height down and the bottom group and
	 * background stay visible until the user scrolls. The bottom spacer keeps the last rows clear
	 * of the ad banner.
	 */
	public void setViewSize() {
		RelativeLayout.LayoutParams weatherViewLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, scrollViewHeight);
		weatherViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		weatherScrollView.setLayoutParams(weatherViewLayoutParams);
		emptyLayoutTop.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, scrollViewHeight));
		emptyLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, emptyBottomHeight));
	}

	private void setTextSize() {
		// Sizes are in dip: 15 and 18 for Korean, otherwise 18 and 21.
		int smallTextSizeKorean = WLApplication.isKorean() ? 15 : 18;
		int bigTextSizeKorean = WLApplication.isKorean() ? 18 : 21;
		locationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				smallTextSizeKorean);
		ampmTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				smallTextSizeKorean);
		weatherTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				smallTextSizeKorean);
		forecastTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				bigTextSizeKorean);
		precipitationTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
				bigTextSizeKorean);
	}

	/**
	 * Removes all banner views for ad-free or premium users. Otherwise it loads either a Google
	 * banner or an InMobi banner, depending on Play Services availability.
	 */
	public void updateAd() {
		if (PrefUtils.isAdFree(getActivity())
				|| PrefUtils.isPremium(getActivity())) {

			// Hide ad when user buys AdFree Version
			adContainer.removeAllViews();

		} else {

			// Google Ad is used when Google Play Services is available.
			// Otherwise InMobi Ad is used.
			if (wlApp.isGooglePlayServicesAvailable()) {
				createAdView();
			} else {
				createIMBanner();
			}

		}
	}

	/**
	 * The AdView is created and added to the container only once; each later call just loads a
	 * fresh request into it.
	 */
	private void createAdView() {
		if (adView == null) {
			adView = new AdView(getActivity());
			adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			adContainer.addView(adView);
		}

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}

	/**
	 * The SDK initialisation and banner creation happen once. Later calls only reload the banner.
	 * At density 3.0 the 320 x 50 dp banner becomes 960 x 150 px, where the + 0.5f rounds to the
	 * nearest pixel.
	 */
	private void createIMBanner() {
		if (imBanner == null) {

			InMobi.initialize(getActivity(), "YOUR_INMOBI_APP_ID");

			imBanner = new IMBanner(getActivity(), "YOUR_INMOBI_APP_ID", 15);

			// dp -> px
			Resources r = getResources();
			float density = r.getDisplayMetrics().density;
			int widthInPixels = (int) (320 * density + 0.5f);
			int heightInPixels = (int) (50 * density + 0.5f);
			imBanner.setLayoutParams(new RelativeLayout.LayoutParams(widthInPixels,
					heightInPixels));

			adContainer.addView(imBanner);
		}
		imBanner.loadBanner();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ib_setting:
			// The cast requires the hosting activity to be a WeathersActivity.
			WeathersActivity mainActivity = (WeathersActivity) getActivity();
			mainActivity.showSettingsActivity();
			break;

		case R.id.ib_hourly_mode:
			setForecastMode(FORECAST_HOURLY);
			updateForecastUI();
			break;

		case R.id.ib_daily_mode:
			setForecastMode(FORECAST_DAILY);
			updateForecastUI();
			break;

		}
	}

	/**
	 * Shows the present-time tag that matches the mode and saves the mode, so the next
	 * onViewCreated restores it.
	 */
	private void setForecastMode(int forecastModeFlag) {
		forecastMode = forecastModeFlag;
		presentTag01
				.setVisibility(forecastModeFlag == FORECAST_DAILY ? View.GONE
						: View.VISIBLE);
		presentTag02
				.setVisibility(forecastModeFlag == FORECAST_DAILY ? View.VISIBLE
						: View.GONE);
		ForecastUtils.setForecastModeInPref(getActivity(), forecastModeFlag);
	}

	/**
	 * Repaints the two mode buttons, switches which forecast rows show, and then refills the rows
	 * with the mode's data.
	 */
	private void updateForecastUI() {
		forecastModeDailyBtn
				.setBackgroundResource(forecastMode == FORECAST_DAILY ? R.drawable.weather_forecast_daily_icon_selected
						: R.drawable.weather_forecast_daily_icon_unselected);
		forecastModeHourlyBtn
				.setBackgroundResource(forecastMode == FORECAST_HOURLY ? R.drawable.weather_forecast_hourly_icon_selected
						: R.drawable.weather_forecast_hourly_icon_unselected);
		setForecastItemVisibility();

		updateForecast();
	}

	/**
	 * Hourly-only views are GONE in daily mode, and daily dates are GONE in hourly mode. The
	 * daily-only texts become INVISIBLE rather than GONE, so they keep their space and the row
	 * layout does not shift.
	 */
	private void setForecastItemVisibility() {
		for (View[] views : new View[][] { weekdayViewsOnHourly,
				dividerViewsOnHourly, timeViewsOnHourly })
			for (View view : views)
				view.setVisibility(forecastMode == FORECAST_HOURLY ? View.VISIBLE
						: View.GONE);

		for (View view : dateViewsOnDaily)
			view.setVisibility(forecastMode == FORECAST_DAILY ? View.VISIBLE
					: View.GONE);

		for (View view : textViewsOnlyDaily)
			view.setVisibility(forecastMode == FORECAST_DAILY ? View.VISIBLE
					: View.INVISIBLE);
	}

	@Override
	public void onScrollChanged(ObservableScrollView who, int l, int t,
			int oldl, int oldt) {
		isScrollOnTop = t == 0;
		// difference is the maximum scroll range: the last child's bottom minus the viewport
		// height. With a content bottom of 3000 and a height of 1460, it is 1540, and t = 770
		// gives a progress of 0.5.
		View view = who.getChildAt(who.getChildCount() - 1);
		int difference = (view.getBottom() - (who.getHeight()));

		// Translation of bottom and divider
		float progress = ((float) t / difference);
		// The translation uses the raw scroll offset, while the fades below use the 0 to 1
		// progress.
		setTranslationOfBottomLayout(t);

		// Alpha of black views
		setBlackViewAlpha(progress);

		// Alpha of bottom views
		setBottomAlpha(progress);
	}

	/**
	 * The top and bottom overlays fade out as the full-screen overlay fades in, all finishing at a
	 * progress of 2/3. At progress 0.5, the top and bottom overlays are at 0.25 and the full
	 * overlay is at 0.75.
	 */
	private void setBlackViewAlpha(float progress) {
		ViewHelper.setAlpha(blackViewTop,
				Math.max(0, 1 - (progress * 3 / 2)));
		ViewHelper.setAlpha(blackViewBottom,
				Math.max(0, 1 - (progress * 3 / 2)));
		ViewHelper.setAlpha(blackViewWhole,
				Math.min(1, progress * 3 / 2));
	}

	/**
	 * Moves the bottom group and its divider up by the scroll amount, capped at the scroll view
	 * height. A negative offset puts both back at rest, and the divider visibility is then
	 * refreshed.
	 */
	private void setTranslationOfBottomLayout(int scrollY) {

		// Scroll amount of weather viwe can exceed a height of weather view
		int scroll_amount = Math.min(scrollY, scrollViewHeight);

		// Scroll down : Scroll up
		if (scrollY >= 0) {
			ViewHelper.setTranslationY(bottomLayout, -scroll_amount);
			ViewHelper.setTranslationY(dividerBottom, -scroll_amount);
		} else {
			ViewHelper.setTranslationY(bottomLayout, 0);
			ViewHelper.setTranslationY(dividerBottom, 0);
		}

		setDividerVisibility();
	}

	/**
	 * Works from the bottom group's actual translation, not from the passed progress. The alpha is
	 * 1 when the group has moved 55% of the scroll view height and 0 at 70%. For example, a height
	 * of 1460 and a translation of -949 give 0.65, so the alpha is 1 - 0.1 / 0.15, about 0.33.
	 */
	private void setBottomAlpha(float progress) {
		float progressReversed = -ViewHelper.getTranslationY(bottomLayout)
				/ scrollViewHeight;
		float start_at = 0.55f;
		float end_at = 0.7f;
		float alpha = 1 - (progressReversed - start_at) / (end_at - start_at);
		ViewHelper.setAlpha(temperatureTextView, alpha);
		ViewHelper.setAlpha(weatherTextView, alpha);
		ViewHelper.setAlpha(weatherIconView, alpha);
	}

	/**
	 * Handles the pull gesture only while the scroll view is at its top. Returning true consumes
	 * the event, so the list does not scroll while the top group is being dragged. When the view
	 * is not at its top, the top group snaps back to rest and false lets the scroll view handle
	 * the touch.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean isIgnored = false;

		if (isScrollOnTop) {
			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				touchedPointY = event.getY();
				wasOpenedAtStart = isSlidingLayerOpened;
				break;

			case MotionEvent.ACTION_MOVE:
				// Sets the origin on the first move if no down event was recorded, for example
				// when the gesture began while the list was scrolled. A real press at Y = 0 is
				// treated the same way.
				if (touchedPointY == 0) {
					touchedPointY = event.getY();
				}

				// A positive distance means the finger moved down.
				float dist = event.getY() - touchedPointY;
				refreshTouchState(dist);
				// Returning false here hands upward drags on a closed layer to the scroll view.
				if (touchState == SCROLL)
					return false;

				setTranslationOfTopLayout(dist);
				setPullAnimImage(dist);
				// Dragging an open layer up by the top margin or more closes it at once,
				// mid-gesture.
				if (isCrashed(dist))
					hideSlidingLayer();

				// These flags decide the outcome at ACTION_UP. With a 300 px layer, a closed layer
				// opens after a drag down of at least 360 px, and an open layer closes after a
				// drag up of more than 60 px.
				isEnoughToHide = (wasOpenedAtStart && dist < -THRESHOLD);
				isEnoughToShow = (!wasOpenedAtStart && dist >= (slidingLayerHeight + THRESHOLD));
				break;

			case MotionEvent.ACTION_UP:
				// The origin is cleared, so the next gesture sets a fresh one. On release, the
				// drag either commits the open or close, or snaps back to the resting position of
				// the current state.
				touchedPointY = 0;
				setPullAnimImage(0);
				if (isEnoughToHide) {
					ViewHelper.setTranslationY(topLayout, 0);
					hideSlidingLayer();
				} else if (isEnoughToShow) {
					ViewHelper.setTranslationY(topLayout, slidingLayerHeight);
					showSlidingLayer();
				} else {
					cancelTranslationOfTopLayout();
				}
				break;
			}
		} else {
			cancelTranslationOfTopLayout();
			setDividerVisibility();
			setPullAnimImage(0);
			// A drag that comes back to the top starts from its first move there.
			touchedPointY = 0;
			isIgnored = true;
		}

		setDividerVisibility();

		return !isIgnored;
	}

	/**
	 * Any touch while at the top starts as GRAB. An upward drag that began with the layer closed
	 * is switched to SCROLL, because there is nothing to close.
	 */
	private void refreshTouchState(float dy) {
		touchState = isScrollOnTop ? GRAB : SCROLL;
		if (dy < 0) {
			if (!wasOpenedAtStart)
				touchState = SCROLL;
		}
	}

	/**
	 * The top group follows half the finger distance. When open and dragged up, it moves from the
	 * layer height toward 0 and never below it; 300 with dy -200 gives 200. When closed and
	 * dragged down, dy 400 gives 200. Drags in the other directions leave the translation
	 * unchanged.
	 */
	private void setTranslationOfTopLayout(float dy) {
		float temp_dY = 0.5f * dy;
		if (wasOpenedAtStart && dy <= 0) {
			ViewHelper.setTranslationY(
					topLayout,
					Math.max(0, slidingLayerHeight + temp_dY));
		} else {
			if (!wasOpenedAtStart && dy >= 0) {
				ViewHelper.setTranslationY(topLayout, temp_dY);
			}
		}
	}

	/**
	 * Picks the animation frame in proportion to how far the drag has gone toward the open
	 * threshold, clamped to the valid indexes. With 10 frames and a threshold of 360, dy 180 gives
	 * 9 * 180 / 360 = 4.5, so frame 4. The view is hidden for gestures that started with the layer
	 * open.
	 */
	private void setPullAnimImage(float dy) {
		pullAnimView.setVisibility(wasOpenedAtStart ? View.INVISIBLE
				: View.VISIBLE);
		int[] imageResIDs = ResUtils.getResIdArray(getActivity(), R.array.pull_anim_drawable);
		int imageNumber = (int) ((imageResIDs.length - 1) * dy / (slidingLayerHeight + THRESHOLD));
		if (imageNumber < 0) {
			imageNumber = 0;
		} else if (imageNumber > imageResIDs.length - 1) {
			imageNumber = imageResIDs.length - 1;
		}
		pullAnimView.setBackgroundResource(imageResIDs[imageNumber]);
	}

	/**
	 * The top divider shows only while the top group is moved and the gesture is not scrolling.
	 * The bottom divider shows only while the bottom group is moved and the gesture is not
	 * grabbing.
	 */
	private void setDividerVisibility() {
		int dividerTopVisibility = ((ViewHelper
				.getTranslationY(topLayout) == 0) || (touchState == SCROLL)) ? View.GONE
				: View.VISIBLE;
		int dividerBottomVisibility = ((ViewHelper
				.getTranslationY(bottomLayout) == 0) || (touchState == GRAB)) ? View.GONE
				: View.VISIBLE;

		dividerTop.setVisibility(dividerTopVisibility);
		dividerBottom.setVisibility(dividerBottomVisibility);
	}

	/**
	 * True when a drag that started with the layer open has moved up by at least the top layout
	 * margin.
	 */
	private boolean isCrashed(float dy) {
		return wasOpenedAtStart && (dy <= 0)
				&& (Math.abs(dy) >= topLayoutMarginTop);
	}

	/**
	 * Returns the top group to the resting position for the current layer state: the layer height
	 * when open, 0 when closed.
	 */
	private void cancelTranslationOfTopLayout() {
		if (isSlidingLayerOpened) {
			ViewHelper.setTranslationY(topLayout, slidingLayerHeight);
		} else {
			ViewHelper.setTranslationY(topLayout, 0.0f);
		}
	}

	/**
	 * Moves only the sliding layer and records its state; callers position the top group
	 * themselves.
	 */
	private void showSlidingLayer() {
		setTranslationOfSlidingLayer(SHOW);
		isSlidingLayerOpened = true;
	}

	private void hideSlidingLayer() {
		setTranslationOfSlidingLayer(HIDE);
		isSlidingLayerOpened = false;
	}

	private void setTranslationOfSlidingLayer(int state) {
		if (state == SHOW) {
			ViewHelper.setTranslationY(slidingLayer, slidingLayerHeight);
		} else {
			ViewHelper.setTranslationY(slidingLayer, 0);
		}
	}

	/**
	 * Parallax effect: the background moves half as far as the page offset.
	 */
	public void setTranslationOfBackground(int pageScrolled) {
		ViewHelper.setTranslationX(backgroundView, pageScrolled * 0.5f);
	}

	public void updateBackgroundImage() {
		// getHelper can throw IllegalStateException, for example when the fragment is not
		// attached. In that case the exception is logged and the background is left unchanged.
		DatabaseHelper databaseHelper = null;
		try {
			databaseHelper = getHelper();
		} catch (IllegalStateException e) {
			LogUtils.LOGE(TAG, "Can't get database helper.", e);
		}

		if (databaseHelper != null) {

			// Refreshes the shared image list for the current weather photo type before one is
			// picked.
			if(ForecastUtils.getForecast(getActivity()) != null) {
				int presentWeatherType = ForecastUtils.getForecast(getActivity()).forecast.current.photo_type;
				databaseHelper.updateImageResources(presentWeatherType);
			}

			// Shuffling and taking the first entry shows a random image from the list. When the
			// list is empty, a fixed fallback drawable is used instead.
			if (wlApp.imageResources.size() > 0) {
				Collections.shuffle(wlApp.imageResources, new Random(System.nanoTime()));
				Bitmap bmp = wlApp.imageResources.get(0).loadBitmap();
				backgroundView.setImageBitmap(bmp);
			} else {
				Drawable fit_background = getResources().getDrawable(
						R.drawable.background_fit);
				backgroundView.setImageDrawable(fit_background);
			}
		}
	}

	/**
	 * The location row is hidden when the saved address is empty or "Not available".
	 */
	public void updateLocation() {
		Log.d(TAG + " WLUpdate", "updateLocation");
		String shortAddress = PrefUtils.getCustomLocationAddr(getActivity());
		locationTextView.setText(shortAddress);
		boolean isLocationEmptyText = shortAddress.equals("") || shortAddress.equals("Not available");
		int locationVisibility = isLocationEmptyText ? View.GONE : View.VISIBLE;
		locationLayout.setVisibility(locationVisibility);
		if (isLocationEmptyText) {
			// An empty result schedules a new location request after a delay that grows by a
			// second each time: 1 s, 2 s and so on, up to 5 s. After five empty results, no more
			// retries are scheduled, because this counter is never reset in this class.
			int delay = (emptyLocationCount + 1) * 1000;
			emptyLocationCount++;
			if (emptyLocationCount <= 5) {
				// A Handler made with no arguments posts to the looper of the calling thread.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The fragment may have been detached during the delay.
						if (getActivity() != null) {
							((WeathersActivity) getActivity()).getLocation();
						}
					}
				}, delay);
			}
		}
	}

	/**
	 * The 24-hour setting switches all three patterns together. In 24-hour mode the AM/PM text
	 * becomes empty and hourly labels show only the hour number.
	 */
	private void setTimeFormat() {
		boolean is24Hour = PreferenceManager.getDefaultSharedPreferences(getActivity())
						.getBoolean(getString(R.string.pref_key_24hour_format), false);
		if (is24Hour) {
			mTimeDateFormat.applyPattern("HH:mm");
			mAmPmDateFormat.applyPattern("");
			timeFormatForecast.applyPattern("H");
		} else {
			mTimeDateFormat.applyPattern("hh:mm");
			mAmPmDateFormat.applyPattern("a");
			timeFormatForecast.applyPattern("h a");
		}
	}

	/**
	 * datesInDaily starts one day back (i - 1), so index 1 is today, matching the "today" label
	 * below. Hourly dates run from now to 6 hours ahead.
	 */
	public void updateTime() {
		// The clock texts use the location's time zone from TimeUtils, not the device zone.
		TimeZone timeZone = TimeUtils.getTimeZone(getActivity());
		mTimeDateFormat.setTimeZone(timeZone);
		mAmPmDateFormat.setTimeZone(timeZone);

		Calendar calendar = Calendar.getInstance();
		Date time = calendar.getTime();

		// Seven slots each, so a view array longer than seven would run past these dates.
		Date[] datesInDaily = new Date[7];
		Date[] datesInHourly = new Date[7];
		for (int i = 0; i < datesInDaily.length; i++) {
			datesInDaily[i] = new Date(System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS * (i - 1));
			datesInHourly[i] = new Date(System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * i);
		}

		setTimeFormat();
		timeTextView.setText(mTimeDateFormat.format(time));
		ampmTextView.setText(mAmPmDateFormat.format(time));

		// TimeUtils decides whether the hour has changed since it was last checked; on a change
		// the forecast rows are redrawn.
		if (TimeUtils.isNewHour(mTimeDateFormat.format(time)))
			updateForecast();

		dateFormatTop.setTimeZone(timeZone);
		dateFormatForecast.setTimeZone(timeZone);
		weekdayFormatForecast.setTimeZone(timeZone);
		timeFormatForecast.setTimeZone(timeZone);

		for (int i = 0; i < dateViewsOnTop.length; i++) {
			String today = getResources().getString(R.string.today);
			// Index 1 gets the localised "today" label instead of a date.
			dateViewsOnTop[i].setText((i == 1) ? today : dateFormatTop
					.format(datesInDaily[i]));
		}

		for (int i = 0; i < dateViewsOnDaily.length; i++) {
			dateViewsOnDaily[i].setText(dateFormatForecast
					.format(datesInDaily[i]));
			String weekday = weekdayFormatForecast.format(datesInHourly[i]);
			weekdayViewsOnHourly[i].setText(weekday);
			String time2display = timeFormatForecast.format(datesInHourly[i]);
			// Pads 12-hour labels to the same width: "3 PM" has 4 characters and becomes "03 PM".
			// The 24-hour "H" pattern gives one or two characters, so it is never padded.
			if (time2display.length() == 4)
				time2display = "0" + time2display;
			timeViewsOnHourly[i].setText(time2display);
		}

		for (int i = 0; i < timeViewsOnPrecipitation.length; i++) {
			// Precipitation slots are six hours apart and wrap past midnight: at hour 20, slot 1
			// is hour 2.
			timeViewsOnPrecipitation[i].setText(TimeUtils
					.getTimeQuarter((getCurrentHourOfTimeZone() + 6 * i) % 24));
		}
	}

	/**
	 * Formats the current instant with the "H" pattern in the location's zone, giving an hour from
	 * 0 to 23.
	 */
	private int getCurrentHourOfTimeZone() {
		Calendar current = Calendar.getInstance();
		Date time = current.getTime();

		TimeZone timeZone_Place = TimeUtils.getTimeZone(getActivity());
		SimpleDateFormat hourFormat = new SimpleDateFormat("H");
		hourFormat.setTimeZone(timeZone_Place);

		return Integer.parseInt(hourFormat.format(time));
	}

	/**
	 * When no forecast is stored, nothing changes. Otherwise the daily, hourly and precipitation
	 * arrays are indexed by view count, so the forecast must have at least as many entries as
	 * there are views.
	 */
	public void updateForecast() {
		Log.d(TAG + " WLUpdate", "updateForecast");
		ForecastInfo forecastStored = ForecastUtils.getForecast(getActivity());

		if (forecastStored != null) {

			// Current Temperature, Weather, Weather icon
			int temp = convertedTemperature(forecastStored.forecast.current.temp);
			temperatureTextView.setText(Integer.toString(temp) + '\u00B0');
			weatherTextView.setText(getWeatherDescription(forecastStored.forecast.current.condition));
			// The main icon uses the day or night set for the current local hour.
			weatherIconView.setBackgroundResource(getWeatherIcon(forecastStored.forecast.current.condition, TimeUtils.getDayNight(getCurrentHourOfTimeZone())));

			// Top Forecast
			for (int i = 0; i < tempViewsOnTop.length; i++) {
				int temp_low_each = convertedTemperature(forecastStored.forecast.daily[i].temp_low);
				int temp_high_each = convertedTemperature(forecastStored.forecast.daily[i].temp_high);
				// Shown as high / low, for example "25° / 17°".
				tempViewsOnTop[i].setText(Integer.toString(temp_high_each)
						+ '\u00B0' + " / " + Integer.toString(temp_low_each)
						+ '\u00B0');

				int weatherIconResID_each = getWeatherIconTop(forecastStored.forecast.daily[i].condition);
				symbolViewsOnTop[i].setBackgroundResource(weatherIconResID_each);
			}

			// Daily / Hourly Forecast
			for (int i = 0; i < symbolViewsOnForecast.length; i++) {
				int weather_condition = (forecastMode == FORECAST_DAILY) ? forecastStored.forecast.daily[i].condition : forecastStored.forecast.hourly[i].condition;
				// Daily icons always use the day set. Hourly icons use the current hour offset by
				// the slot index.
				int weatherIconResID = (forecastMode == FORECAST_DAILY) ? getWeatherSmallIcon(weather_condition, "day") : getWeatherSmallIcon(weather_condition, TimeUtils.getDayNight(getCurrentHourOfTimeZone() + i));
				symbolViewsOnForecast[i].setBackgroundResource(weatherIconResID);

				// Hourly entries have a single temperature, so the low and high texts both show
				// it.
				int temp_low_each = (forecastMode == FORECAST_DAILY) ? forecastStored.forecast.daily[i].temp_low : forecastStored.forecast.hourly[i].temp;
				int temp_high_each = (forecastMode == FORECAST_DAILY) ? forecastStored.forecast.daily[i].temp_high : forecastStored.forecast.hourly[i].temp;
				tempLowViewsOnForecast[i].setText(Integer.toString(convertedTemperature(temp_low_each)));
				tempHighViewsOnForecast[i].setText(Integer.toString(convertedTemperature(temp_high_each)));
			}

			// Precipitation
			for (int i = 0; i < rateViewsOnPrecipitation.length; i++) {
				int precipitation_rate = forecastStored.forecast.precip[i].value;
				rateViewsOnPrecipitation[i].setText(precipitation_rate + "%");

				// A zero rate gets its own beaker drawable and hides the water level.
				beakerViewsOnPrecipitation[i].setBackgroundResource(precipitation_rate == 0 ? R.drawable.precipitation_beaker_none : R.drawable.precipitation_beaker_empty);

				RelativeLayout.LayoutParams waterParam = (RelativeLayout.LayoutParams) waterViewsOnPrecipitation[i].getLayoutParams();
				waterParam.height = getWaterHeightPixel(precipitation_rate);
				waterViewsOnPrecipitation[i].setLayoutParams(waterParam);
				waterViewsOnPrecipitation[i].setVisibility(precipitation_rate == 0 ? View.GONE : View.VISIBLE);

				waterTopViewsOnPrecipitation[i].setBackgroundResource(getRandomWaterTop());
				waterTopViewsOnPrecipitation[i].setVisibility(getWaterTopVisibility(precipitation_rate));

				bubbleViewsOnPrecipitation[i].setBackgroundResource(getBubble(precipitation_rate));
			}
		}
	}
    
    /**
     * Converts stored temperatures with TemperatureUtils when the Fahrenheit preference is set;
     * otherwise they are shown as stored.
     */
    private int convertedTemperature(int originalTemperature) {
		boolean isFahrenheit = ForecastUtils.isFahrenheit(getActivity());
		return isFahrenheit ? TemperatureUtils
				.convertToFahrenheit(originalTemperature)
				: originalTemperature;
	}
    
    /**
     * This and the three icon lookups below map any type at or beyond the array length to entry 1.
     */
    private String getWeatherDescription(int type) {
		String[] mWeatherTypeArray = ForecastUtils.getWeatherTypeArray(getActivity());
		if (type >= mWeatherTypeArray.length) type = 1;

		return mWeatherTypeArray[type];
	}

	private int getWeatherIconTop(int type) {
		int[] weatherIconTopResIDArray = ForecastUtils.getWeatherIconTopResIDArray(getActivity());
		if(type >= weatherIconTopResIDArray.length) type=1;
		
		return weatherIconTopResIDArray[type];
	}

	private int getWeatherIcon(int type, String dayNight) {
		int[] weatherIconMainResIDArray = ForecastUtils.getWeatherIconMainResIDArray(getActivity(), dayNight);
		if(type >= weatherIconMainResIDArray.length) type=1;
		
		return weatherIconMainResIDArray[type];
	}

	private int getWeatherSmallIcon(int type, String dayNight) {
		int[] weatherIconSmallResIDArray = ForecastUtils.getWeatherSmallIconResIDArray(getActivity(), dayNight);
		if(type >= weatherIconSmallResIDArray.length) type=1;
		
		return weatherIconSmallResIDArray[type];
	}

	/**
	 * Interpolates linearly from 4 dip at 0% to 35 dip at 100%, minus 2 dip when the water-top
	 * image is drawn. At 60%, 21 + 1.6 truncates to 22, minus 2 gives 20 dip, which is 40 px at
	 * density 2.0.
	 */
	private int getWaterHeightPixel(int rate) {
		int max_height = 35;
		int min_height = 4;
		int water_top_height_dip = isWaterTopVisible(rate) ? 2 : 0;
		int height_dip = (int) (max_height * (rate / 100f) + min_height
				* (1f - (rate / (float) 100))) - water_top_height_dip;

		float scale = getActivity().getResources().getDisplayMetrics().density;
		int height_pixel = (int) (height_dip * scale + 0.5f);

		return height_pixel;
	}

	/**
	 * Uses the same 25% cutoff as getWaterTopVisibility, so the height offset and the visible cap
	 * stay in step.
	 */
	private boolean isWaterTopVisible(int rate) {
		return rate > 25;
	}

	private int getWaterTopVisibility(int rate) {
		return rate > 25 ? View.VISIBLE : View.GONE;
	}

	/**
	 * Chooses one of four water-top images at random on each forecast update.
	 */
	private int getRandomWaterTop() {
		Random rand = new Random();
		int randomNum = rand.nextInt(4);
		int[] waterTopTable = new int[] { R.drawable.precipitation_water_top_01,
				R.drawable.precipitation_water_top_02,
				R.drawable.precipitation_water_top_03,
				R.drawable.precipitation_water_top_04 };
		return waterTopTable[randomNum];
	}

	/**
	 * 50–69% uses bubble 01, 70–89% uses bubble 02, and 90% or more uses bubble 03. Below 50% it
	 * returns 0, and setBackgroundResource with 0 removes the background.
	 */
	private int getBubble(int rate) {
		return (rate >= 50 && rate < 70) ? R.drawable.precipitation_bubble_01
				: (rate >= 70 && rate < 90) ? R.drawable.precipitation_bubble_02
						: (rate >= 90) ? R.drawable.precipitation_bubble_03 : 0;
	}
}
