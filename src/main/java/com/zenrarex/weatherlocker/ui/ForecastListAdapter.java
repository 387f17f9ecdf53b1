/*
 * Feeds a forecast list whose rows show either daily summaries (date, icon, high and low) or
 * hourly ones (time, icon, temperature and a coloured bar scaled against the hourly range). The
 * flag set by useDailyMode and useHourlyMode picks the data array, the row layout and the view
 * type. Those setters only flip the flag, so a list already on screen changes only after
 * notifyDataSetChanged or setForecast. Every change notification also recomputes minHourlyTemp and
 * maxHourlyTemp, which getView needs for the bar weight.
 */
package com.zenrarex.weatherlocker.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.model.ForecastInfo;
import com.zenrarex.weatherlocker.model.ForecastInfo.Forecast.Summary;
import com.zenrarex.weatherlocker.util.ForecastUtils;
import com.zenrarex.weatherlocker.util.LogUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ForecastListAdapter extends BaseAdapter {

    private static final String TAG = LogUtils.makeLogTag(ForecastListAdapter.class);
    private LayoutInflater inflater = null;

    private Context mContext;
    private boolean mIsDailyMode;

    private ForecastInfo mForecastInfo;

    /**
     * Bounds of the hourly temperatures; they stay 0 until a forecast with hourly entries arrives,
     * and equal bounds make every bar weight 1.
     */
    private int minHourlyTemp;
    private int maxHourlyTemp;

    /**
     * These patterns use the default locale; the date pattern gives the day of the month, three
     * spaces, then the full weekday name.
     */
    private SimpleDateFormat weekdayFormatForecast = new SimpleDateFormat("EEEE");
    private SimpleDateFormat dateFormatForecast = new SimpleDateFormat("dd   EEEE");
    private SimpleDateFormat timeFormatForecast = new SimpleDateFormat("h a");

    public ForecastListAdapter(Context context, ForecastInfo forecast) {
        mContext = context;
        mForecastInfo = forecast;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mIsDailyMode = false;
        updateMinMaxHourlyTemp();
    }

    /**
     * Picks the small icon resource for a condition code from the day or night set; a code past
     * the end of the array falls back to entry 1 of that set.
     */
    private int getWeatherSmallIcon(int condition, String dayNight) {
        int[] weatherSmallIcons = ForecastUtils.getWeatherSmallIconResIDArray(mContext, dayNight);
        if (condition >= weatherSmallIcons.length) {
            return weatherSmallIcons[1];
        } else {
            return weatherSmallIcons[condition];
        }
    }

    @Override
    public int getCount() {
        // A null forecast gives an empty list, so the list requests no rows, while getItem and
        // getView would throw.
        if (mForecastInfo == null)
            return 0;
        else
            return mIsDailyMode ? mForecastInfo.forecast.daily.length : mForecastInfo.forecast.hourly.length;
    }

    @Override
    public Object getItem(int position) {
        if (mForecastInfo == null) {
            throw new IllegalStateException("mForecastInfo is null");
        }
        return mIsDailyMode ? mForecastInfo.forecast.daily[position] : mForecastInfo.forecast.hourly[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each mode has its own view type, so a recycled row passed in as convertView was inflated
        // from the current mode's layout; this pairs with getViewTypeCount returning 2.
        return mIsDailyMode ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mForecastInfo == null) {
            throw new IllegalStateException("mForecastInfo is null");
        }

        View rowLayout = convertView;

        if (rowLayout == null) {
            rowLayout = inflater.inflate(mIsDailyMode ? R.layout.forecast_summary_row : R.layout.forecast_summary_hourly_row, parent, false);
        }

        Summary forecast = (Summary) getItem(position);

        if (mIsDailyMode) {
            TextView tvDate = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_date);
            TextView tvWeekday = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_weekday);
            ImageView ivDivider = (ImageView) rowLayout.findViewById(R.id.iv_forecast_item_divider_in_hourly);
            TextView tvTime = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_time);
            ImageView ivSymbol = (ImageView) rowLayout.findViewById(R.id.iv_symbol_forecast);
            TextView tvTempHigh = (TextView) rowLayout.findViewById(R.id.tv_temp_high_forecast);
            TextView tvDivider = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_divider);
            TextView tvTempLow = (TextView) rowLayout.findViewById(R.id.tv_temp_low_forecast);
            TextView tvTempSymbol = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_temp_high_symbol);

            View ivPresentTag = rowLayout.findViewById(R.id.iv_present_tag);

            // Inside this branch mIsDailyMode is true, so these ternaries always hide the weekday,
            // divider image and time, and show the date, high temperature, divider text and
            // temperature symbol.
            tvWeekday.setVisibility(mIsDailyMode ? View.GONE : View.VISIBLE);
            ivDivider.setVisibility(mIsDailyMode ? View.GONE : View.VISIBLE);
            tvTime.setVisibility(mIsDailyMode ? View.GONE : View.VISIBLE);

            tvDate.setVisibility(mIsDailyMode ? View.VISIBLE : View.GONE);
            tvTempHigh.setVisibility(mIsDailyMode ? View.VISIBLE : View.INVISIBLE);
            tvDivider.setVisibility(mIsDailyMode ? View.VISIBLE : View.INVISIBLE);
            tvTempSymbol.setVisibility(mIsDailyMode ? View.VISIBLE : View.INVISIBLE);

            long curMillis = System.currentTimeMillis();
            // Daily rows are offset by one day: position 1 is today, position 0 is yesterday and
            // position 3 is two days ahead, which matches the present tag at position 1.
            Date date = new Date(curMillis + ((position - 1) * 1000 * 60 * 60 * 24));
            Date time = new Date(curMillis + (position * 1000 * 60 * 60));
            String today = mContext.getResources().getString(R.string.today);
            String strDate = dateFormatForecast.format(date);
            String strTime = timeFormatForecast.format(time);

            tvDate.setText(strDate);
            tvWeekday.setText(weekdayFormatForecast.format(time));

            // The "h a" pattern yields strings such as "9 AM"; padding four-character results to
            // "09 AM" keeps them as wide as "10 AM".
            if (strTime.length() == 4) {
                strTime = "0" + strTime;
            }
            tvTime.setText(strTime);

            // Daily rows always take the day icon set; the night-capable branch of this ternary is
            // used only by hourly rows.
            ivSymbol.setBackgroundResource(mIsDailyMode ? getWeatherSmallIcon(forecast.condition, TimeUtils.DAY)
                    : getWeatherSmallIcon(forecast.condition, TimeUtils.getDayNight(TimeUtils.getCurrentHourOfTimeZone(mContext) + position)));

            tvTempHigh.setText(Integer.toString(TemperatureUtils.convertedTemperature(mContext, forecast.temp_high)));
            tvTempLow.setText(Integer.toString(TemperatureUtils.convertedTemperature(mContext, forecast.temp_low)));

            if (position == 1) {
                ivPresentTag.setVisibility(View.VISIBLE);
            } else {
                ivPresentTag.setVisibility(View.GONE);
            }
        } else {
            TextView tvTime = (TextView) rowLayout.findViewById(R.id.tv_forecast_item_time);
            ImageView ivSymbol = (ImageView) rowLayout.findViewById(R.id.iv_symbol_forecast);
            TextView tvTempHigh = (TextView) rowLayout.findViewById(R.id.tv_temp_high_forecast);
            TextView tvTempSymbol = (TextView) rowLayout
                    .findViewById(R.id.tv_forecast_item_temp_high_symbol);

            View vTempGraph = rowLayout.findViewById(R.id.v_forecast_temp_graph);
            LinearLayout llGraphContainer = (LinearLayout) rowLayout
                    .findViewById(R.id.ll_forecast_summary_hourly_graph_container);

            View ivPresentTag = rowLayout.findViewById(R.id.iv_present_tag);

            tvTime.setVisibility(mIsDailyMode ? View.GONE : View.VISIBLE);

            tvTempHigh.setVisibility(View.VISIBLE);
            tvTempSymbol.setVisibility(View.VISIBLE);

            long curMillis = System.currentTimeMillis();
            Date date = new Date(curMillis + ((position - 1) * 1000 * 60 * 60 * 24));
            // Hourly rows start at the current time: position n shows the hour n hours from now,
            // and position 0 carries the present tag.
            Date time = new Date(curMillis + (position * 1000 * 60 * 60));
            String today = mContext.getResources().getString(R.string.today);
            String strDate = weekdayFormatForecast.format(time);
            String strTime = timeFormatForecast.format(time);

            tvTime.setText(strTime.length() == 4 ? "0" + strTime : strTime);

            // Day or night is chosen from the hour index "current hour plus position", so later
            // rows can switch to night icons.
            ivSymbol.setBackgroundResource(mIsDailyMode ? getWeatherSmallIcon(forecast.condition, TimeUtils.DAY)
                    : getWeatherSmallIcon(forecast.condition,
                    TimeUtils.getDayNight(TimeUtils.getCurrentHourOfTimeZone(mContext) + position)));

            // The label shows the converted temperature, while the bar colour below is derived
            // from the raw forecast value.
            tvTempHigh.setText(Integer.toString(TemperatureUtils.convertedTemperature(mContext, forecast.temp)));

            vTempGraph.setBackgroundColor(TemperatureUtils.convertToColor(forecast.temp));

            float ratio = 1.0f;

            // Equal bounds, including the initial 0 and 0, would make the fraction divide by zero,
            // so the weight is fixed at 1.
            if (minHourlyTemp == maxHourlyTemp) {
                ratio = 1.0f;
            } else {
                // Maps the temperature linearly into r between 0.55 and 0.85, then turns it into
                // the weight r/(1-r). With bounds 10 and 20, a temperature of 10 gives about 1.22,
                // 15 gives 0.7/0.3 ≈ 2.33 and 20 gives about 5.67.
                float r = 0.55f + 0.3f * ((float) (forecast.temp - minHourlyTemp) / (maxHourlyTemp - minHourlyTemp));
                ratio = r / (1 - r);
            }

            // The cast requires the container's parent to be a LinearLayout; a larger weight gives
            // the container a larger share of that parent's space relative to its siblings.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llGraphContainer.getLayoutParams();
            params.weight = ratio;
            llGraphContainer.setLayoutParams(params);

            if (position == 0) {
                ivPresentTag.setVisibility(View.VISIBLE);
            } else {
                ivPresentTag.setVisibility(View.GONE);
            }
        }

        return rowLayout;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public void notifyDataSetChanged() {
        // Bounds are recomputed on every change notification, whether it comes from setForecast or
        // from a caller, so the bar scale tracks the current hourly array.
        super.notifyDataSetChanged();
        updateMinMaxHourlyTemp();
    }

    /**
     * Shows this forecast from now on, in the current mode, with the graph bounds in step.
     */
    public void setForecast(ForecastInfo forecast) {
        mForecastInfo = forecast;
        notifyDataSetChanged();
    }

    public void updateMinMaxHourlyTemp() {
        // A missing forecast or an empty hourly array returns early and keeps the previous bounds.
        if (mForecastInfo == null || mForecastInfo.forecast == null)
            return;

        Summary hourlyForecast[] = mForecastInfo.forecast.hourly;
        if (hourlyForecast.length == 0)
            return;
        // Both bounds start from the first entry; with temps 12, 8 and 15 the loop ends at min 8
        // and max 15.
        minHourlyTemp = maxHourlyTemp = hourlyForecast[0].temp;

        for (int i = 0; i < hourlyForecast.length; i++) {
            minHourlyTemp = Math.min(minHourlyTemp, hourlyForecast[i].temp);
            maxHourlyTemp = Math.max(maxHourlyTemp, hourlyForecast[i].temp);
        }
    }

    /**
     * Only flips the flag; call notifyDataSetChanged afterwards so the list rebinds its rows in
     * the daily layout.
     */
    public void useDailyMode() {
        mIsDailyMode = true;
    }

    public void useHourlyMode() {
        mIsDailyMode = false;
    }
}
