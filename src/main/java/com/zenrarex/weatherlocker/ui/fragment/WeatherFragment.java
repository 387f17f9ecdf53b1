package com.zenrarex.weatherlocker.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.db.OrmLiteFragment;
import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.service.WeatherUpdateService;
import com.zenrarex.weatherlocker.ui.ForecastListAdapter;
import com.zenrarex.weatherlocker.ui.activity.WeathersActivity;
import com.zenrarex.weatherlocker.ui.background.ImageResource;
import com.zenrarex.weatherlocker.ui.widget.ObservableScrollView;
import com.zenrarex.weatherlocker.ui.widget.OnScrolledListener;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

/**
 * The main fragment that shows weather images and information. It also handles
 * the main user interaction of the application.
 */
public class WeatherFragment extends OrmLiteFragment implements
        View.OnClickListener, OnScrolledListener, View.OnTouchListener {

    private static final String TAG = LogUtils.makeLogTag(WeatherFragment.class);
    /**
     * Drags, pull distances and background shifts move at half the finger or scroll distance.
     */
    private static final float SCROLL_SCALE = 0.5f;

    /**
     * HIDE/SHOW and GRAB/SCROLL share the values 1 and 2. touchState holds only GRAB or SCROLL.
     */
    private static final int HIDE = 2;
    private static final int SHOW = 1;
    private static final int GRAB = 1;
    private static final int SCROLL = 2;

    /**
     * This is extra pull needed beyond the sliding layer height. At 0 the layer height alone
     * decides.
     */
    private static final int THRESHOLD = 0;
    private static final long REFRESH_MIN_TIME = 2000;

    private WLApplication wlApp;

    // Layouts
    private RelativeLayout topLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout emptyLayoutTop;
    private RelativeLayout emptyLayoutBottom;
    private RelativeLayout locationLayout;
    private LinearLayout slidingLayer;
    private RelativeLayout adContainer;

    // TextViews
    private TextView timeTextView;
    private TextView ampmTextView;
    private TextView locationTextView;
    private TextView temperatureTextView;
    private TextView refreshDateView;
    private TextView refreshUpdatedView;
    private TextView weatherTextView;
    private TextView authorView;
    private TextView forecastTitleTextView;

    // Multiple TextViews
    private TextView[] dateViewsOnTop;              // list of date views
    private TextView[] tempViewsOnTop;              // list of temperature views
    private ImageView[] symbolViewsOnTop;           // list of weather-icon views
    private TextView[] timeViewsOnPrecipitation;    // list of time views
    private TextView[] rateViewsOnPrecipitation;    // list of rate views
    private ImageView[] beakerViewsOnPrecipitation; // list of empty-beaker views
    private ImageView[] waterViewsOnPrecipitation;  // list of water in the beaker views
    private ImageView[] waterTopViewsOnPrecipitation;   // list of wave shape at top of water views
    private ImageView[] bubbleViewsOnPrecipitation; // list of bubble views on 50~100% rate

    private ImageView pullAnimView;
    private ImageView weatherIconView;
    private ImageView backgroundView;
    private ImageView dividerTop;
    private ImageView dividerBottom;
    private View blackViewTop;
    private View blackViewBottom;
    private View blackViewWhole;

    private ListView forecastListView;
    private ObservableScrollView weatherScrollView;
    private AdView adView;
    private ForecastInfo forecastInfo;
    private ForecastListAdapter forecastListAdapter;
    private String flickrURL;

    // ImageButtons
    private ImageButton forecastModeHourlyBtn;
    private ImageButton forecastModeDailyBtn;
    private ImageButton settingBtn;

    private int slidingLayerHeight;
    private int windowHeight;
    private int scrollViewHeight;
    private int topGroupHeight;
    private int adViewHeight;
    private int emptyBottomHeight;
    private int emptyBottomPadding;
    private int topLayoutMarginTop;

    private long lastTimeUpdatedBackground;
    private boolean isScrollOnTop = true;
    private int emptyLocationCount = 0;
    private boolean isRefreshing = false;
    private boolean isEnoughToHide;
    private boolean isEnoughToShow;
    private boolean wasOpenedAtStart;
    private boolean isSlidingLayerOpened;
    private int touchState;
    private float touchedPointY;

    private int forecastMode;

    // Time
    // real-time clock
    private SimpleDateFormat mTimeDateFormat = new SimpleDateFormat("hh:mm");
    private SimpleDateFormat mAmPmDateFormat = new SimpleDateFormat("a");
    private SimpleDateFormat dateFormatTop = new SimpleDateFormat("M. dd");
    private SimpleDateFormat dateFormatForecast = new SimpleDateFormat("dd   EEEE");   // Format: day, day of week
    private SimpleDateFormat weekdayFormatForecast = new SimpleDateFormat("EEEE");     // Format: day of week
    private SimpleDateFormat timeFormatForecast = new SimpleDateFormat("h a");         // Format: hour am/pm


    /**
     * Creates a new fragment for the given page.
     * @param pageCount    page number stored in the arguments
     * @return             the new fragment
     */
    public static WeatherFragment newInstance(int pageCount) {
        WeatherFragment fragment = new WeatherFragment();
        Bundle args = new Bundle();
        // The page count goes into the arguments so it survives when the fragment is recreated.
        args.putInt("pageCount", pageCount);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * This method gets called when the fragment first created
     * @param container
     * @param savedInstanceState
     * @return
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.weather_fragment, container , false);
    }


    /**
     * This method gets called after onCreateView() and before onResume()
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogUtils.LOGI(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        // Order matters. bindViews sets wlApp and the views that the later calls use.
        // getDisplayMetrics must run before setViewSize, which reads the heights it computes.
        bindViews(view);
        updateAd();
        setFont();
        setListeners();
        getDisplayMetrics();
        setViewSize();
        setTextSize();

        // init setting
        setForecastMode(ForecastUtils.getForecastModeInPref(getActivity()));
        updateForecastUI();
    }


    /**
     * This method binds all views(TextView, ImageView, ...) in weather fragment.
     * @param view    it is the super-view of all views
     */
    private void bindViews(View view) {
        // updateAd and updateBackgroundImage depend on this field.
        wlApp = (WLApplication)getActivity().getApplicationContext();

        // Black Views
        blackViewTop = view.findViewById(R.id.v_black_top);
        blackViewBottom = view.findViewById(R.id.v_black_bottom);
        blackViewWhole = view.findViewById(R.id.v_black_whole);
        backgroundView = (ImageView) view.findViewById(R.id.iv_background);

        // Top
        topLayout = (RelativeLayout) view.findViewById(R.id.rl_top_group);
        dividerTop = (ImageView) view.findViewById(R.id.iv_divider_top);
        locationLayout = (RelativeLayout) view.findViewById(R.id.rl_location);
        locationTextView = (TextView) view.findViewById(R.id.tv_location);
        timeTextView = (TextView) view.findViewById(R.id.tv_time);
        ampmTextView = (TextView) view.findViewById(R.id.tv_am_pm);
        settingBtn = (ImageButton) view.findViewById(R.id.ib_setting);
        pullAnimView = (ImageView) view.findViewById(R.id.iv_pull_anim);
        refreshDateView = (TextView) view.findViewById(R.id.tv_refresh_date);
        refreshUpdatedView = (TextView) view.findViewById(R.id.tv_refresh_updated);
        slidingLayer = (LinearLayout) view.findViewById(R.id.rl_sliding_layer);

        // AdView
        adContainer = (RelativeLayout) view.findViewById(R.id.rl_ad_container);

        // date, temperature and symbol views on top
        int[] dateViewIds = ResUtils.getResIdArray(getActivity(), R.array.date_views_on_top_ids);
        int[] tempViewIds = ResUtils.getResIdArray(getActivity(), R.array.temp_views_on_top_ids);
        int[] symbolViewIds = ResUtils.getResIdArray(getActivity(), R.array.symbol_views_on_top_ids);
        dateViewsOnTop = new TextView[dateViewIds.length];
        tempViewsOnTop = new TextView[tempViewIds.length];
        symbolViewsOnTop = new ImageView[symbolViewIds.length];
        // The loop uses the date id count. The temperature and symbol id arrays must be at least
        // that long.
        for (int i = 0; i < dateViewIds.length; i++) {
            dateViewsOnTop[i] = (TextView) view.findViewById(dateViewIds[i]);
            tempViewsOnTop[i] = (TextView) view.findViewById(tempViewIds[i]);
            symbolViewsOnTop[i] = (ImageView) view.findViewById(symbolViewIds[i]);
        }

        // Bottom
        bottomLayout = (RelativeLayout) view.findViewById(R.id.rl_bottom_group);
        dividerBottom = (ImageView) view.findViewById(R.id.iv_divider_bottom);
        temperatureTextView = (TextView) view.findViewById(R.id.tv_temperature);
        weatherTextView = (TextView) view.findViewById(R.id.tv_weather);
        weatherIconView = (ImageView) view.findViewById(R.id.iv_weather_icon);

        // Scroll
        weatherScrollView = (ObservableScrollView) view.findViewById(R.id.osv_weather_view);
        emptyLayoutTop = (RelativeLayout) view.findViewById(R.id.rl_empty_top);
        emptyLayoutBottom = (RelativeLayout) view.findViewById(R.id.rl_empty_bottom);
        authorView = (TextView) view.findViewById(R.id.tv_author);
        forecastTitleTextView = (TextView) view.findViewById(R.id.tv_forecast_title);
        forecastModeHourlyBtn = (ImageButton) view.findViewById(R.id.ib_hourly_mode);
        forecastModeDailyBtn = (ImageButton) view.findViewById(R.id.ib_daily_mode);

        // precipitation views
        int[] timeViewIds = ResUtils.getResIdArray(getActivity(), R.array.time_views_on_precipitation_ids);
        int[] rateViewIds = ResUtils.getResIdArray(getActivity(), R.array.rate_views_on_precipitation_ids);
        int[] beakerViewIds = ResUtils.getResIdArray(getActivity(), R.array.beaker_views_on_precipitation_ids);
        int[] waterViewIds = ResUtils.getResIdArray(getActivity(), R.array.water_views_on_precipitation_ids);
        int[] waterTopViewIds = ResUtils.getResIdArray(getActivity(), R.array.water_top_views_on_precipitation_ids);
        int[] bubbleViewIds = ResUtils.getResIdArray(getActivity(), R.array.bubble_views_on_precipitation_ids);
        timeViewsOnPrecipitation = new TextView[timeViewIds.length];
        rateViewsOnPrecipitation = new TextView[rateViewIds.length];
        beakerViewsOnPrecipitation = new ImageView[beakerViewIds.length];
        waterViewsOnPrecipitation = new ImageView[waterViewIds.length];
        waterTopViewsOnPrecipitation = new ImageView[waterTopViewIds.length];
        bubbleViewsOnPrecipitation = new ImageView[bubbleViewIds.length];
        // The loop uses the time id count. The other five precipitation id arrays must be at least
        // that long.
        for (int i = 0; i < timeViewIds.length; i++) {
            timeViewsOnPrecipitation[i] = (TextView) view.findViewById(timeViewIds[i]);
            rateViewsOnPrecipitation[i] = (TextView) view.findViewById(rateViewIds[i]);
            beakerViewsOnPrecipitation[i] = (ImageView) view.findViewById(beakerViewIds[i]);
            waterViewsOnPrecipitation[i] = (ImageView) view.findViewById(waterViewIds[i]);
            waterTopViewsOnPrecipitation[i] = (ImageView) view.findViewById(waterTopViewIds[i]);
            bubbleViewsOnPrecipitation[i] = (ImageView) view.findViewById(bubbleViewIds[i]);
        }

        // ListView
        forecastListView = (ListView) view.findViewById(R.id.lv_forecast);
        forecastInfo = ForecastUtils.getForecast(getActivity());
        forecastListAdapter = new ForecastListAdapter(getActivity(), forecastInfo);
        forecastListView.setAdapter(forecastListAdapter);
        setListViewHeightBasedOnChildren(forecastListView);
    }

    /**
     * Called when a touch arrives while the view is not scrolled to the top.
     * Currently does nothing.
     */
    private void cancelTranslationOfTopLayout() {
    }


    /**
     * This method moves the background image horizontally
     * proportional to the given position.
     * @param position
     */
    public void setTranslationOfBackground(int position) {
        // The background moves half as far as the given position.
        ViewHelper.setTranslationX(backgroundView, (position * SCROLL_SCALE));
    }


    /**
     * This method is for registering all view's listeners.
     */
    private void setListeners() {
        settingBtn.setOnClickListener(this);
        authorView.setOnClickListener(this);
        weatherScrollView.setOnScrolledListener(this); // ScrollView
        weatherScrollView.setOnTouchListener(this);
        forecastModeHourlyBtn.setOnClickListener(this);
        forecastModeDailyBtn.setOnClickListener(this);
    }


    private void setTranslationOfSlidingLayer(int position) {

    }


    /**
     * This method sets Y-Position of top layout while translating.
     * @param position           height scrolled down
     */
    private void setTranslationOfTopLayout(float position) {
        // When the layer was open at the start, an upward or zero drag holds the layout at the
        // open height. When it was closed, a downward drag moves it at half speed, so a 200 px
        // drag gives 100 px.
        if(wasOpenedAtStart && position <= 0) {
            ViewHelper.setTranslationY(topLayout, Math.max(0, slidingLayerHeight + 0.25f));
        } else if(!wasOpenedAtStart && position >= 0) {
            ViewHelper.setTranslationY(topLayout, position * SCROLL_SCALE);
        }
    }


    /**
     * This method sets Y-Position of bottom layout when sliding up(show),
     * which is correspond to vertical scroll.
     * @param position    height scrolled
     */
    private void setTranslationOfBottomLayout(int position) {
        // The upward shift is capped at the scroll view height. Negative scroll positions reset
        // both views to 0.
        int heightTranslated = Math.min(position, scrollViewHeight);

        // if sliding up(show)
        if(position >= 0) {
            float alpha;
            if (adViewHeight != 0) {
                alpha = Math.min(1, (position / adViewHeight));
            }

            // set Y translation of bottom layer
            ViewHelper.setTranslationY(bottomLayout, -heightTranslated);
            ViewHelper.setTranslationY(dividerBottom, -heightTranslated);
        // if not sliding up(show)
        } else {
            ViewHelper.setTranslationY(bottomLayout, 0);
            ViewHelper.setTranslationY(dividerBottom, 0);
        }
        setDividerVisibility();
    }


    /**
     * This method sets lines between top and bottom
     * group while scrolling.
     */
    private void setDividerVisibility() {
        // The top divider shows only while the top layout is shifted and not scrolling. The bottom
        // one shows only while the bottom layout is shifted and not grabbed.
        float alphaTop = (ViewHelper.getTranslationY(topLayout) != 0
                && touchState != SCROLL) ? 1: 0;
        float alphaBottom = (ViewHelper.getTranslationY(bottomLayout) != 0
                && touchState != GRAB) ? 1: 0;
        dividerTop.setAlpha(alphaTop);
        dividerBottom.setAlpha(alphaBottom);
    }


    /**
     * This method sets all views' font.
     */
    private void setFont() {
        Typeface latoRegular = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");
        Typeface latoLight = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Light.ttf");
        Typeface latoFont = WLApplication.isKorean() ? Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf") : latoRegular;
        Typeface latoDateFont = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        locationTextView.setTypeface(latoFont);
        timeTextView.setTypeface(latoRegular);
        ampmTextView.setTypeface(latoFont);
        forecastTitleTextView.setTypeface(latoFont);
        temperatureTextView.setTypeface(latoLight);
        weatherTextView.setTypeface(latoFont);
        refreshDateView.setTypeface(latoDateFont);
        refreshUpdatedView.setTypeface(latoDateFont);
    }


    /**
     * This method controls relative size of each view when setting text.
     */
    private void setTextSize() {
        // Korean text is drawn 3 dp smaller than other languages.
        int locationTextSize = WLApplication.isKorean() ? 15 : 18;
        int ampmTextSize = WLApplication.isKorean() ? 15 : 18;
        float weatherTextSize = WLApplication.isKorean() ? 15 : 18;
        float forecastTitleTextSize = WLApplication.isKorean() ? 18 : 21;

        locationTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, locationTextSize);
        ampmTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ampmTextSize);
        weatherTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, weatherTextSize);
        forecastTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, forecastTitleTextSize);
    }


    /**
     * This method sets time format.
     * 12-hour or 24-hour mode using mTimeDateFormat setting.
     */
    private void setTimeFormat() {
        // The 24-hour setting defaults to off. It switches the clock, am/pm and forecast hour
        // patterns together.
        boolean timeFormat24 = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean(getString(R.string.pref_key_24hour_format), false);
        if(timeFormat24) {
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
     * This function sets display metrics.
     * It can be executed when size of views are changed.
     */
    public void getDisplayMetrics() {
        if(getActivity() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            windowHeight = displayMetrics.heightPixels;
            if (PrefUtils.isStatusBarVisible(getActivity())) {
                // The status bar is taken as 20 dp, converted with densityDpi / 160. At 480 dpi
                // that is 60 px.
                windowHeight -= (int) (displayMetrics.densityDpi * 20 / 160.0f);
            }
            topGroupHeight = getResources().getDimensionPixelSize(R.dimen.top_group_height);
            topLayoutMarginTop = getResources().getDimensionPixelSize(R.dimen.top_layout_margin_top);
            // The ad strip is 50 dp, or 0 for ad-free and premium users.
            adViewHeight = (PrefUtils.isAdFree(getActivity()) || PrefUtils.isPremium(getActivity())) ?
                    0 : (int) (displayMetrics.densityDpi * 50 / 160.0f);

            scrollViewHeight = windowHeight;
            // With ads, the 50 dp and the ad height cancel out. At 160 dpi and an 800 px window:
            // 800 - 50 + 50 - 333 = 467. Without ads, 35 dp is added back: 800 - 50 - 333 + 35 =
            // 452.
            emptyBottomHeight = windowHeight - (int) (displayMetrics.densityDpi * 50 / 160.0f)
                    + adViewHeight - (int) (displayMetrics.densityDpi * 333 / 160.0f);

            if ((PrefUtils.isAdFree(getActivity()) || PrefUtils.isPremium(getActivity())))
                emptyBottomHeight += (int) (displayMetrics.densityDpi * 35 / 160.0f);

            emptyBottomPadding = (PrefUtils.isAdFree(getActivity()) || PrefUtils.isPremium(getActivity())) ?
                    0 : (int) (displayMetrics.densityDpi * 50 / 160.0f);
            slidingLayerHeight = getResources().getDimensionPixelSize(R.dimen.sliding_layer_height);
        }
    }


    /**
     * This method sets views positions and sizes.
     */
    public void setViewSize(){
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scrollViewHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (weatherScrollView != null) {
            weatherScrollView.setLayoutParams(params);
            // The top spacer is the window height minus the top group, so the top group stays
            // visible above the scrolled content.
            emptyLayoutTop.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, scrollViewHeight - topGroupHeight));
            emptyLayoutBottom.setLayoutParams(new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, emptyBottomHeight));
            emptyLayoutBottom.setPadding(emptyLayoutBottom.getPaddingLeft(), emptyLayoutBottom.getPaddingTop(), emptyLayoutBottom.getPaddingRight(), emptyBottomPadding);
        }
    }


    /**
     * This method sets weather's forecast mode (daily or hourly).
     * It also applies the new value to SharedPreferences.
     * @param forecastMode    daily or hourly
     */
    private void setForecastMode(int forecastMode){
        this.forecastMode = forecastMode;
        ForecastUtils.setForecastModeInPref(getActivity(), forecastMode);
    }


    /**
     * This method re-acquires new location while location is not set.
     * It is executed at most 5 times, each time with a longer delay.
     */
    private void forceUpdateLocation() {
        // The delay is computed before the counter increments, so the retries wait 1, 2, 3, 4 and
        // 5 seconds. This file only ever increments the counter, so after five retries further
        // calls schedule nothing.
        int delay = (emptyLocationCount + 1) * 1000;
        emptyLocationCount++;
        if (emptyLocationCount <= 5) {
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    // The delayed call can run after the fragment is detached, so the activity is
                    // checked first.
                    if(getActivity() != null) {
                        ((WeathersActivity) getActivity()).getNewLocation();
                    }
                }
            }, delay);
        }
    }


    /**
     * This method updates the whole view.
     * It gets called when onResume().
     */
    private void updateAll(){
        updateForecastView();
        updateLocationView();
        updateTimeView();

        // update background image
        backgroundView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so it runs once. It fires after layout, when
                        // the view has the non-zero width and height the crop width is divided by.
                        backgroundView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        updateBackgroundImage();
                    }
                }
        );
        Date time = Calendar.getInstance().getTime();
        // This uses the formats as updateTimeView last set them, so it shows the same zone and
        // 12/24-hour style.
        refreshDateView.setText( mTimeDateFormat.format(time) + " " + mAmPmDateFormat.format(time));
    }


    /**
     * This method sets location in top layout
     * according to last location stored in preference.
     */
    public void updateLocationView() {
        if(getActivity() != null){
            String customLoc = PrefUtils.getCustomLocationAddr(getActivity());
            locationTextView.setText(customLoc);
            // An empty or "Not available" address hides the location row and schedules another
            // location lookup.
            boolean shouldUpdateLocation = customLoc.equals("") || customLoc.equals("Not available");
            locationLayout.setVisibility(shouldUpdateLocation ? View.GONE : View.VISIBLE);
            if (shouldUpdateLocation) {
                forceUpdateLocation();
            }
        }
    }


    /**
     * This method sets time-related TextViews
     * according to current-time.
     */
    public void updateTimeView() {
        if(getActivity() != null){
            // get timeZone and set as default
            TimeZone timeZone = TimeUtils.getTimeZone(getActivity());
            mTimeDateFormat.setTimeZone(timeZone);
            mAmPmDateFormat.setTimeZone(timeZone);
            Date time = Calendar.getInstance().getTime();
            // The 12/24-hour patterns must be applied before the clock text is formatted below.
            // The time zone set above is kept across applyPattern.
            setTimeFormat();

            //set TextViews
            timeTextView.setText(mTimeDateFormat.format(time));
            ampmTextView.setText(mAmPmDateFormat.format(time) +  ", " + DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_DATE)); // uses default time zone of the app
            if(TimeUtils.isNewHour(mTimeDateFormat.format(time))) {
                updateForecastView();
            }

            // set date and time format according to default time zone
            dateFormatTop.setTimeZone(timeZone);
            dateFormatForecast.setTimeZone(timeZone);
            weekdayFormatForecast.setTimeZone(timeZone);
            timeFormatForecast.setTimeZone(timeZone);

            // set date and time on TextViews
            Date[] dateList = new Date[7];          // date List includes (Yesterday - Today+5)
            Date[] dateTimeList = new Date[7];      // dateTime List includes (now - now+6 hours)
            for(int i = 0; i < dateList.length; i++) {
                long nowDateStamp = System.currentTimeMillis();
                // Index 0 is yesterday and index 1 is today.
                dateList[i] = new Date(nowDateStamp + (i - 1) * DateUtils.DAY_IN_MILLIS); // day
                dateTimeList[i] = new Date(nowDateStamp + (DateUtils.HOUR_IN_MILLIS * i));  // hour
            }

            // date views on top group
            for (int i = 0; i < dateViewsOnTop.length; i++) {
                // Slot 1 is the current day, so it shows the localized "today" text instead of a
                // date.
                String dateStr = i == 1 ? getResources().getString(R.string.today) : dateFormatTop.format(dateList[i]);
                dateViewsOnTop[i].setText(dateStr);
            }

            // time views bottom
            for (int i = 0; i < timeViewsOnPrecipitation.length; i++) {
                // Each slot is 6 hours later, wrapped at midnight. At hour 21, slot 1 is 27 % 24 =
                // 3.
                int totalHour = TimeUtils.getCurrentHourOfTimeZone(getActivity()) + i * 6;
                totalHour %= 24;
                String timeStr = TimeUtils.getTimeQuarter(totalHour);
                timeViewsOnPrecipitation[i].setText(timeStr);
            }
        }
    }


    /**
     * This method obtains forecast informations from ForecastUtils API.
     * And it sets weather info of: temperatures and icons in top layout.
     *                              weather and temp   in  bottom layout.
     *                              precipitation beaker-line in bottom layout.
     */
    public void updateForecastView() {
        if(getActivity() != null) {
            // set `forecast` information
            forecastInfo = ForecastUtils.getForecast(getActivity());
            // Without forecast data nothing is updated, and the views keep their previous text.
            if (forecastInfo == null || forecastInfo.forecast == null) return;
            // the list shows the forecast just loaded
            forecastListAdapter.setForecast(forecastInfo);
            setListViewHeightBasedOnChildren(forecastListView);

            // texts in bottomLayout
            int temp = TemperatureUtils.convertedTemperature(getActivity(), forecastInfo.forecast.current.temp);
            temperatureTextView.setText(Integer.toString(temp) + "\u00B0");
            weatherTextView.setText(getWeatherDescription(forecastInfo.forecast.current.condition)); // weather actual description
            weatherIconView.setBackgroundResource(getWeatherIcon(forecastInfo.forecast.current.condition, TimeUtils.getDayNight(TimeUtils.getCurrentHourOfTimeZone(getActivity()))));

            // texts in topLayout
            for (int i = 0; i < tempViewsOnTop.length; i++) {
                // min & max temperature
                int minTemp = TemperatureUtils.convertedTemperature(getActivity(), forecastInfo.forecast.daily[i].temp_low);
                int maxTemp = TemperatureUtils.convertedTemperature(getActivity(), forecastInfo.forecast.daily[i].temp_high);
                tempViewsOnTop[i].setText(minTemp + "\u00B0 / " + maxTemp + "\u00B0");

                // weather-icon for each day
                int symbolID = getWeatherIconTop(forecastInfo.forecast.daily[i].condition);
                symbolViewsOnTop[i].setBackgroundResource(symbolID);    // weather-symbol
            }

            // percent on the beakers
            for (int i = 0; i < rateViewsOnPrecipitation.length && i < forecastInfo.forecast.precip.length; i++) {

                // change rate%
                int rate = forecastInfo.forecast.precip[i].value;
                rateViewsOnPrecipitation[i].setText(rate + "%");

                // beaker image depends on whether there is any rate
                beakerViewsOnPrecipitation[i].setBackgroundResource(rate == 0 ? R.drawable.precipitation_beaker_none : R.drawable.precipitation_beaker_empty);

                // change water's height
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)waterViewsOnPrecipitation[i].getLayoutParams();
                params.height = getWaterHeightPixel(rate);
                waterViewsOnPrecipitation[i].setLayoutParams(params);
                waterViewsOnPrecipitation[i].setVisibility(rate == 0 ? View.GONE : View.VISIBLE);
                waterTopViewsOnPrecipitation[i].setBackgroundResource(getRandomWaterTop());
                waterTopViewsOnPrecipitation[i].setVisibility(getWaterTopVisibility(rate));

                // change bubble image
                bubbleViewsOnPrecipitation[i].setBackgroundResource(getBubble(rate));
            }
        }
    }


    /**
     * This method sets a randomly chosen background image from the
     * image resources stored in the database, or the default image
     * when there are none.
     */
    public void updateBackgroundImage() {
        // Repeated calls within one second are ignored.
        if (System.currentTimeMillis() - lastTimeUpdatedBackground < 1000L) {
            return;
        }
        lastTimeUpdatedBackground = System.currentTimeMillis();

        // get database helper
        DatabaseHelper dbHelper = null;
        try {
            dbHelper = getHelper();
        } catch (IllegalStateException e) {
            LogUtils.LOGE(TAG, "Can't get database helper.", e);
        } catch (IllegalArgumentException e) {
            LogUtils.LOGE(TAG, "Can't get database helper.", e);
        }
        if (dbHelper == null) return;

        // reloading image to continue the background change
        if (getActivity() != null) {
            forecastInfo = ForecastUtils.getForecast(getActivity());
            if (forecastInfo != null && forecastInfo.forecast != null) {
                dbHelper.updateImageResources(forecastInfo.forecast.current.photo_type);
            }

            if (wlApp.imageResources.size() > 0) {
                // Shuffling and taking the first element picks a random image. It also reorders
                // the list held by the application.
                Collections.shuffle(wlApp.imageResources, new Random(System.nanoTime()));
                ImageResource ir = wlApp.imageResources.get(0);

                // get the bitmap
                Bitmap bitmap = ir.loadBitmap(false);
                int finalHeight = ir.height;
                float ratio = ir.ratio;

                // get new bitmap size
                int newWidth;
                if (ir.normalized) {
                    // The crop width is the view's aspect ratio applied to the bitmap height. A
                    // 1080x1920 view with a 960 px high image gives 540. Normalized images are
                    // further divided by their ratio, so a ratio of 1.5 gives 360.
                    newWidth = (int)(backgroundView.getWidth() * finalHeight / ratio / backgroundView.getHeight());
                } else {
                    newWidth = backgroundView.getWidth() * finalHeight / backgroundView.getHeight();
                }
                LogUtils.LOGD(TAG, "new wXh => " + newWidth + "x" + finalHeight);

                // set the image to the view
                if (bitmap == null) {
                    LogUtils.LOGE(TAG, "bitmap is null: ir=" + ir);
                } else {
                    LogUtils.LOGD(TAG, "bitmap wXh => " + bitmap.getWidth() + "x" + bitmap.getHeight());
                    // Bitmap.createBitmap throws if the crop is wider than the source, so the
                    // width is clamped to the bitmap.
                    newWidth = Math.min(newWidth, bitmap.getWidth());   // keep the crop within the bitmap
                    // A crop width of 0 would also make createBitmap throw, so the image is left
                    // unchanged instead.
                    if(newWidth > 0) backgroundView.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, newWidth, finalHeight));
                }
                updateAuthor(ir.author);

            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.background_fit);
                backgroundView.setImageDrawable(drawable);
                // The default image has no author, so the author view is hidden.
                updateAuthor("");
            }
        }
    }


    /**
     * This method loads ad when the preference says the user hasn't
     * purchased the app ad-free version, and the Google Play
     * Services are available. The container is cleared when the user
     * is ad-free or premium.
     */
    public void updateAd(){
        if(getActivity() != null) {
            // Ads load only for users who are neither ad-free nor premium. The early return keeps
            // an existing ad in place.
            if (!(PrefUtils.isAdFree(getActivity()) || PrefUtils.isPremium(getActivity()))) { // user has not paid
                if (wlApp.isGooglePlayServicesAvailable()) {
                    createAdView();
                }
                return;
            }
            adContainer.removeAllViews();
        }
    }

    /**
     * This method adds ad to the view, according to the current width and
     * height of the view the ad will be added to.
     */
    private void createAdView() {
        // The ad view is created and attached once. Later calls only send a new request.
        if (adView == null) {
            adView = new AdView(getActivity());
            adView.setAdUnitId("YOUR_AD_UNIT_ID");
            adView.setAdSize(AdSize.SMART_BANNER);
            adContainer.addView(adView);
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * This method updates all forecast-related Views.
     */
    private void updateForecastUI() {
        // A mode other than DAILY or HOURLY leaves both buttons unselected and the list hourly.
        forecastModeDailyBtn.setBackgroundResource(forecastMode == ForecastUtils.DAILY
                ? R.drawable.weather_forecast_daily_icon_selected
                : R.drawable.weather_forecast_daily_icon_unselected);
        forecastModeHourlyBtn.setBackgroundResource(forecastMode == ForecastUtils.HOURLY
                ? R.drawable.weather_forecast_hourly_icon_selected
                : R.drawable.weather_forecast_hourly_icon_unselected);

        if (forecastMode == ForecastUtils.DAILY)
            forecastListAdapter.useDailyMode();
        else
            forecastListAdapter.useHourlyMode();
        // The list sits inside a scroll view with a fixed height, so its height is measured again
        // after the mode changes its rows.
        forecastListAdapter.notifyDataSetInvalidated();
        setListViewHeightBasedOnChildren(forecastListView);

        updateForecastView();
    }


    /**
     * This method gets called when user clicks on icon buttons
     * (hourly icon / daily icon / setting icon).
     * @param v    which view was clicked
     */
    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.ib_setting:   // setting
                ((WeathersActivity)getActivity()).showSettingsActivity();
                break;
            case R.id.ib_hourly_mode:   // forecast hourly
                setForecastMode(ForecastUtils.HOURLY);
                updateForecastUI();
                break;
            case R.id.ib_daily_mode:   //  forecast daily
                setForecastMode(ForecastUtils.DAILY);
                updateForecastUI();
                break;
        }
    }


    /**
     * This method returns current weather description(text).
     * @param weatherCode    the current weather condition.
     * @return               weather description (clear, rain, ...)
     */
    private String getWeatherDescription(int weatherCode) {
        String[] weatherTypeArr = ForecastUtils.getWeatherTypeArray(getActivity());
        int weatherLen = weatherTypeArr.length;
        // Codes at or past the end of the array fall back to entry 1.
        if (weatherCode >= weatherLen) {
            weatherCode = 1;
        }
        return weatherTypeArr[weatherCode];
    }


    /**
     * This method returns weather-icon for top-layout.
     * @param weatherCode int
     * @return drawable-int
     */
    private int getWeatherIconTop(int weatherCode){
        int[] weatherImgArr = ForecastUtils.getWeatherIconTopResIDArray(getActivity());
        int weatherLen = weatherImgArr.length;
        if (weatherCode >= weatherLen) {
            weatherCode = 1;
        }
        return weatherImgArr[weatherCode];
    }


    /**
     * This method returns weather-icon for bottom-layout.
     * @param weatherCode int
     * @param dayNight day or night
     * @return drawable-int
     */
    private int getWeatherIcon(int weatherCode, String dayNight){
        int[] weatherImgArr = ForecastUtils.getWeatherIconMainResIDArray(getActivity(), dayNight);
        int weatherLen = weatherImgArr.length;
        if (weatherCode >= weatherLen) {
            weatherCode = 1;
        }
        return weatherImgArr[weatherCode];
    }


    /**
     * This method returns a random mode for water's top part
     * @return drawable-int
     */
    private int getRandomWaterTop() {
        Random ran = new Random();
        int num = ran.nextInt(4);
        int[] waterTopArr = {
                R.drawable.precipitation_water_top_01,
                R.drawable.precipitation_water_top_02,
                R.drawable.precipitation_water_top_03,
                R.drawable.precipitation_water_top_04
        };
        return waterTopArr[num];
    }


    /**
     * This method gets beaker-water height
     * in proportion to percentage the number
     * of pixels(scaled according to screen-DPI).
     * @param percent        number of percentage
     * @return               height in pixel
     */
    private int getWaterHeightPixel(int percent) {
        int basicHeight = 35;
        int minimumHeight = 4;
        // Height runs linearly from 4 dp at 0% to 35 dp at 100%, truncated. Then 2 dp is taken off
        // when the wave top is shown. At 50%: (int)19.5 - 2 = 17 dp.
        int intHeight = (int)(basicHeight * (percent / 100.0f) + minimumHeight * (1-percent/100.0f)) - (isWaterTopVisible(percent) ? 2 : 0);
        float scale = getActivity().getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to the nearest pixel. 17 dp at density 3 gives 51 px.
        return (int) (intHeight * scale + 0.5f);
    }


    /**
     * This method gets water top's visibility.
     * @param percent           percentage number in the beaker
     * @return                  visibility. (0 | 8)
     */
    private int getWaterTopVisibility(int percent) {
        // This 25% cut-off must match isWaterTopVisible, which takes 2 dp off the water height for
        // the wave.
        return percent > 25 ? View.VISIBLE : View.GONE;
    }


    /**
     * This method gets whether water top is visible.
     * @param percent           percentage number in the beaker
     * @return                  boolean
     */
    private boolean isWaterTopVisible(int percent) {
        return percent > 25 ? true : false;
    }


    /**
     * This method gets bubble's bitmap.
     * @param percent           percentage number in the beaker
     * @return                  drawable-int
     */
    private int getBubble(int percent) {
        // Rates below 50 return 0, which clears the background, so no bubbles are drawn.
        int bubbleID = 0;
        if(percent >= 50 && percent < 70) {
            bubbleID = R.drawable.precipitation_bubble_01;
        } else if(percent >= 70 && percent < 90) {
            bubbleID = R.drawable.precipitation_bubble_02;
        } else if(percent >= 90) {
            bubbleID = R.drawable.precipitation_bubble_03;
        }
        return bubbleID;
    }


    /**
     * This method shows the author of the background image,
     * or hides the author view when there is none.
     * @param author         author text
     */
    private void updateAuthor(String author) {
        if(authorView != null) {
            if ((author == null) || (author.equals(""))) {
                authorView.setVisibility(View.GONE);
            } else {
                authorView.setText(author);
                authorView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {

        isScrollOnTop = (y == 0);
        // The maximum scroll is the last child's bottom minus the visible height. With a bottom of
        // 3000 and a height of 1920 it is 1080, so y = 540 gives a ratio of 0.5.
        int maxScroll = scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom()
                - scrollView.getHeight();
        float scrolledRatio = ((float)y) / maxScroll;

        setTranslationOfBottomLayout(y);
        setBlackViewAlpha(scrolledRatio);
        setBottomAlpha(scrolledRatio);
    }


    /**
     * This method sets opacity of top layout(black panels).
     * The more scrolled, the darker transparent.
     * Stopped at a certain threshold
     * @param scrolledRatio    ratio of scrolledHeight/contentMaxHeight
     */
    private void setBlackViewAlpha(float scrolledRatio) {
        float ratio = 1.5f;
        // With a factor of 1.5, the split panels fade out and the whole-screen panel fades in by
        // two-thirds of the scroll. At a ratio of 0.4: top and bottom 0.4, whole 0.6.
        float alphaTop = Math.max(.0f, 1 - scrolledRatio * ratio);
        float alphaBottom = Math.max(.0f, 1 - scrolledRatio * ratio);
        float alphaWhole = Math.min(1.0f, scrolledRatio * ratio);
        ViewHelper.setAlpha(blackViewTop, alphaTop);
        ViewHelper.setAlpha(blackViewBottom, alphaBottom);
        ViewHelper.setAlpha(blackViewWhole, alphaWhole);
    }


    /**
     * This method sets opacity of bottom layout elements.
     * The more scrolled, the darker transparent.
     * @param scrolledRatio    ratio of scrolledHeight/contentMaxHeight
     */
    private void setBottomAlpha(float scrolledRatio) {
        float max = 0.7f;
        float min = 0.55f;
        // Alpha depends on how far the bottom layout is shifted, as a share of the scroll view
        // height. At 0.55 alpha is 1, at 0.7 it is 0, and at 0.625 it is 0.5.
        float ratio = (-ViewHelper.getTranslationY(bottomLayout)/scrollViewHeight - min) / (max - min);
        float alphaWhole = 1 - ratio;

        ViewHelper.setAlpha(temperatureTextView, alphaWhole);
        ViewHelper.setAlpha(weatherTextView, alphaWhole);
        ViewHelper.setAlpha(weatherIconView, alphaWhole);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // touches are consumed while refreshing
        if(isRefreshing) {
            return true;
        }

        // cancel all translations when scrolling
        if(!isScrollOnTop) {
            cancelTranslationOfTopLayout();
            setDividerVisibility();
            // Distance 0 resets the pull image to its first frame and hides the refresh text.
            setPullAnimImage(0);
            // A drag that comes back to the top starts from its first move there.
            touchedPointY = 0;
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the top layout moves under the finger.
                // View-relative Y would change as the layout translates.
                touchedPointY = event.getRawY();
                // This snapshot fixes the direction rules for the whole gesture, even if the layer
                // state changes mid-drag.
                wasOpenedAtStart = isSlidingLayerOpened;
                // Only a pull in this gesture may refresh.
                isEnoughToShow = false;
                break;
            case MotionEvent.ACTION_UP:
                touchedPointY = 0;
                // Every release sets this flag. When the pull falls short, the slide below clears
                // it at its end. After a real refresh, the slide runs without the pull update, so
                // only the delayed runnable clears it.
                isRefreshing = true;
                slideTopLayoutTo(isEnoughToShow ? slidingLayerHeight : 0, !isEnoughToShow);
                if (!isEnoughToShow) {
                    // A short pull slides back with no refresh, and the top divider fades out over
                    // 400 ms.
                    ObjectAnimator.ofFloat(dividerTop, "alpha", 0f).setDuration(400).start();
                }

                if(isEnoughToShow){
                    Toast.makeText(getActivity(), "Refreshing...", Toast.LENGTH_SHORT).show();
                    pullAnimView.setBackgroundResource(R.drawable.pull_to_refresh_anim);
                    final AnimationDrawable fAnim = (AnimationDrawable) pullAnimView.getBackground();
                    fAnim.start();
                    Intent serviceIntent = new Intent(getActivity(), WeatherUpdateService.class);   // update forecast
                    serviceIntent.setAction(WeatherUpdateService.ACTION_UPDATE_WEATHER);
                    serviceIntent.putExtra(WeatherUpdateService.EXTRA_FORCE, true);
                    getActivity().startService(serviceIntent);
                    ((WeathersActivity) getActivity()).getNewForecast();
                    // After 2060 ms the runnable redraws everything and slides the top layout
                    // back. That slide updates the pull image, so its end also clears
                    // isRefreshing.
                    new Handler().postDelayed( new Runnable() {
                        @Override
                        public void run() {
                            updateAll();
                            fAnim.stop();
                            slideTopLayoutTo(0, true);
                            ObjectAnimator.ofFloat(dividerTop, "alpha", 0f).setDuration(400).start();
                            isRefreshing = false;
                        }
                    }, 2060);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A zero origin means no DOWN was recorded for this gesture, for example after UP
                // reset it. The first MOVE then becomes the origin, so the distance starts at 0.
                if (touchedPointY == 0) {
                    touchedPointY = event.getRawY();
                }
                float distY = event.getRawY() - touchedPointY;
                refreshTouchState(distY);

                // return when see pieces of blocks during scrolling
                if(touchState == SCROLL){
                    return false;
                }
                setTranslationOfTopLayout(distY);
                setPullAnimImage(distY);
                if(isCrashed(distY)) {
                    hideSlidingLayer();
                }
                // THRESHOLD is 0, and the drag counts at half speed, so showing needs a finger
                // drag of twice slidingLayerHeight. With a 150 px layer the user must drag 300 px.
                isEnoughToHide = wasOpenedAtStart && (distY * SCROLL_SCALE < THRESHOLD);
                isEnoughToShow = !wasOpenedAtStart && (distY * SCROLL_SCALE >= THRESHOLD + slidingLayerHeight);
            // MOVE falls through to CANCEL, which only breaks. Both then reach the divider update
            // below.
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // The dividers are recomputed after every touch event handled here.
        setDividerVisibility();
        return true;
    }



                        /**
                 * This method sets the touch state to GRAB or SCROLL,
                 * and uses `wasOpenedAtStart` to notice the direction.
                 * @param distY     vertical distance moved
                 */
                private void refreshTouchState(float distY) {
                    // At the top, a drag counts as GRAB. An upward drag while the layer was closed
                    // at the start is always SCROLL.
                    touchState = isScrollOnTop ? GRAB : SCROLL;
                    if (distY < 0 && !wasOpenedAtStart) {
                        touchState = SCROLL;
                    }
                }


                /**
                 * This method translates top layout from current Y position
                 * to yTo Y.   It also sets the pull-animation icon.
                 * @param yTo    destination Y position
                 * @param updatePull    whether to update the animation icon
                 */
                private void slideTopLayoutTo(float yTo, final boolean updatePull) {
                    // The animation starts from the current translation, so a release mid-drag
                    // continues from where the layout is.
                    ValueAnimator valueAnimator = ValueAnimator.ofFloat(
                            ViewHelper.getTranslationY(topLayout), yTo);
                    valueAnimator.setDuration(400);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            ViewHelper.setTranslationY(topLayout, (float) animation.getAnimatedValue());
                            if(updatePull && getActivity() != null) {
                                // The translation is divided by SCROLL_SCALE to turn it back into
                                // a finger distance, because setPullAnimImage multiplies by it
                                // again.
                                setPullAnimImage(ViewHelper.getTranslationY(topLayout)/SCROLL_SCALE);
                            }
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The animation can end after the fragment is detached.
                            // setPullAnimImage needs the activity to read the frame array.
                            if(updatePull && getActivity() != null) {
                                setPullAnimImage(0);
                                isRefreshing = false;
                            }
                        }
                    });
                    valueAnimator.start();
                }


                /**
                 * This method sets which pull-down-image to be shown.
                 * @param distY     scrolling distance
                 */
                private void setPullAnimImage(float distY) {
                    distY = distY * SCROLL_SCALE;
                    pullAnimView.setVisibility(wasOpenedAtStart ? View.INVISIBLE : View.VISIBLE);
                    int[] resIdArray = ResUtils.getResIdArray(getActivity(), R.array.pull_anim_drawable);
                    // The frame index is proportional to the scaled drag. With 10 frames, a 150 px
                    // layer and a 150 px drag: 9 * 75 / 150 = 4.
                    int index = (int)((resIdArray.length - 1) * distY / (slidingLayerHeight + THRESHOLD));
                    if (index < 0) {    // init when hidden
                        index = 0;
                    } else if (index > resIdArray.length - 1) { // done when full in scroll
                        index = resIdArray.length - 1;
                    }
                    pullAnimView.setBackgroundResource(resIdArray[index]);

                    // animate text alpha, visible when index more than half
                    float alpha = 0;
                    // The ratio tops out at (n-1)/n and never reaches 1. With 10 frames, the last
                    // index gives 0.9, so the text alpha reaches only 0.8.
                    float animRatio = (float) index / resIdArray.length;
                    // The text stays fully transparent until the frame index passes half of the
                    // frame count.
                    if (animRatio > 0.5f) alpha = (animRatio - 0.5f)/0.5f;
                    refreshDateView.setAlpha(alpha);
                    refreshUpdatedView.setAlpha(alpha);
                }


                /**
                 * This method expands sliding layer.
                 */
                private void showSlidingLayer() {
                    isSlidingLayerOpened = true;
                }


                /**
                 * This method collapses sliding layer.
                 */
                private void hideSlidingLayer() {
                    isSlidingLayerOpened = false;
                }


                /**
                 * This method gets if sliding layer is crashed.
                 * which is equal to top-layout's binding height + top-layout's translated height
                 */
                private boolean isCrashed(float posY) {
                    // This is true only when the layer was open at the start and the finger moved
                    // up, or not at all, by at least topLayoutMarginTop. With a 24 px margin, a
                    // drag of -24 or beyond counts.
                    return wasOpenedAtStart && !(posY > 0) && (topLayoutMarginTop <= Math.abs(posY));
                }

                @Override
                public void onResume() {
                    LogUtils.LOGI(TAG, "onResume()");
                    super.onResume();
                    // The ad view follows the fragment's resume and pause. updateAll refreshes
                    // every view each time the fragment resumes.
                    if (adView != null) adView.resume();
                    updateAll();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    if (adView != null) adView.pause();
                }

                @Override
                public void onDestroy() {
                    LogUtils.LOGI(TAG, "onDestroy()");
                    // The ad is destroyed before the fragment's own teardown.
                    if (adView != null) adView.destroy();
                    super.onDestroy();
                }



                /**
                 * This method sets the list view's height according to
                 * the measured heights of all of its items.
                 * @param listView
                 */
                public static void setListViewHeightBasedOnChildren(ListView listView) {
                    ListAdapter listAdapter = listView.getAdapter();
                    if (listAdapter == null) {return;}

                    // UNSPECIFIED lets each row take its natural height. Five 100 px rows with 2
                    // px dividers give 500 + 8 = 508.
                    int desiredWidth
                            = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                    int totalHeight = 0;
                    View view = null;
                    for (int i = 0; i < listAdapter.getCount(); i++) {
                        // The previous row is passed back as the convert view, so the adapter can
                        // reuse it instead of inflating a new one.
                        view = listAdapter.getView(i, view, listView);
                        view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
                        totalHeight += view.getMeasuredHeight();
                    }
                    ViewGroup.LayoutParams params = listView.getLayoutParams();
                    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
                    listView.setLayoutParams(params);
                    listView.requestLayout();
                }
}
