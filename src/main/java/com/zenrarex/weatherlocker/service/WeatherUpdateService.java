/*
 * Intent service that refreshes the weather and its photos on ACTION_UPDATE_WEATHER. It fetches
 * weather and a photo list from the server for the current location and day/night period, then
 * saves the weather and address to preferences. Each listed photo is then cached as a file plus an
 * ImageCache row, after which outdated rows are pruned, the application's image list is rebuilt
 * and WeatherUpdatedEvent is posted. It may also post an ongoing weather notification. All network
 * and database work runs one intent at a time on the IntentService worker thread.
 */
package com.zenrarex.weatherlocker.service;

import static com.zenrarex.weatherlocker.util.LogUtils.LOGE;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGI;
import static com.zenrarex.weatherlocker.util.LogUtils.LOGV;
import static com.zenrarex.weatherlocker.util.LogUtils.makeLogTag;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.zenrarex.weatherlocker.R;
import com.zenrarex.weatherlocker.WLApplication;
import com.zenrarex.weatherlocker.db.DatabaseHelper;
import com.zenrarex.weatherlocker.db.ImageCache;
import com.zenrarex.weatherlocker.db.OrmLiteBaseIntentService;
import com.zenrarex.weatherlocker.model.Location;
import com.zenrarex.weatherlocker.model.WeatherInfo;
import com.zenrarex.weatherlocker.ui.activity.SplashActivity;
import com.zenrarex.weatherlocker.util.PrefUtils;
import com.zenrarex.weatherlocker.util.ResUtils;
import com.zenrarex.weatherlocker.util.TemperatureUtils;
import com.zenrarex.weatherlocker.util.TimeUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.Date;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class WeatherUpdateService extends OrmLiteBaseIntentService<DatabaseHelper> {
	/**
	 * Only this action triggers an update; intents with any other action are ignored.
	 */
	public static final String ACTION_UPDATE_WEATHER = "com.zenrarex.weatherlocker.UPDATE_WEATHER";

	/**
	 * Boolean extra; when true, the update runs even if both the locker and the notification are
	 * turned off.
	 */
	public static final String EXTRA_FORCE = "EXTRA_FORCE";

	private static final String TAG = makeLogTag(WeatherUpdateService.class);

	/**
	 * Posted when weather updated
	 * 
	 */
	public class WeatherUpdatedEvent {

	}

	public WeatherUpdateService() {
		super("WeatherUpdateService");
	}

	public WeatherUpdateService(String name) {
		super(name);
	}

	/**
	 * Sets the updated date to now on every cache row that matches this URL, type and period, and
	 * returns true if any row changed. A SQL error is logged and returns false, and the caller
	 * then downloads the image again.
	 */
	private boolean bumpImageCacheIfExists(String url, int type, String dayNight) {
		boolean wasUpdated = false;

		try {
			UpdateBuilder<ImageCache, Integer> updateBuilder = getHelper().getImageCacheDao().updateBuilder();
			updateBuilder.updateColumnValue(ImageCache.UPDATED_DATE_FIELD_NAME, new Date());
			updateBuilder.where().eq(ImageCache.URL_FIELD_NAME, url).and().eq(ImageCache.TYPE_FIELD_NAME, type).and().eq(ImageCache.DAYNIGHT_FIELD_NAME, dayNight);
			wasUpdated = updateBuilder.update() != 0;
		} catch (SQLException e) {
			LOGE(TAG, "Can't finish bumpImageCacheIfExists function", e);
		}

		return wasUpdated;
	}

	/**
	 * Copies the URL body into the file in 1024-byte chunks. It returns true only after the whole
	 * stream was read and both streams were closed; any IOException returns false without logging.
	 */
	private boolean downloadImage(String url, File downloadPath) {
		boolean wasDownloaded = false;

		try {
			URL imageUrl = new URL(url);
			URLConnection conection = imageUrl.openConnection();
			conection.connect();

			int lenghtOfFile = conection.getContentLength();

			// download the file
			InputStream input = new BufferedInputStream(imageUrl.openStream());
			OutputStream output = new FileOutputStream(downloadPath);

			byte data[] = new byte[1024];

			long total = 0;

			int count;
			// read returns -1 at the end of the stream; otherwise count holds how many bytes of
			// data were filled.
			while ((count = input.read(data)) != -1) {
				total += count;

				// writing data to file
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();

			// closing streams
			output.close();
			input.close();

			wasDownloaded = true;
		} catch (IOException e) {

		}

		return wasDownloaded;
	}

	/**
	 * Fetches the weather information, caches its photos and updates the
	 * notification if enabled.
	 */
	private void handleActionUpdateWeather(boolean isForced) {
		WLApplication application = (WLApplication) getApplicationContext();

		// Without force, the fetch is skipped only when both the locker and the notification are
		// off; either one being on is enough.
		if (!isForced && !application.isWeatherLockerEnabled() && !PrefUtils.isNotiEnabled(application)) {
			LOGV(TAG, "Ignore because locker is disabled");
			return;
		}

		LOGI(TAG, "Fetching weather information...");
		// The period is computed once and passed to the request, to caching and to pruning, so all
		// three use the same day or night value.
		String dayNight = TimeUtils.getDayNight(TimeUtils.NOW);

		Location loc = application.getCheckLocation(true);
		WeatherInfo weatherInfo = retrieveWeatherInfo(loc, dayNight);

		// Null means the request failed or the response was invalid; then nothing is stored,
		// nothing is pruned and no event is posted.
		if (weatherInfo != null) {
			updateWeatherInfo(loc, weatherInfo);

			final int photoType = weatherInfo.weather.photo_type;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Wi-Fi-only mode defaults to true when unset, so photos download only on Wi-Fi until
			// the user turns it off.
			final boolean isWifiOnlyMode = prefs.getBoolean(getString(R.string.pref_key_wifi_only), true);

			// When downloads are skipped, pruning is skipped too, but the image list is still
			// rebuilt from the existing cache and the event is still posted.
			if (isWifiOnlyMode && !application.isWifiConnected()) {
				LOGV(TAG, "Do not update because Wifi Only mode is enabled");
			} else {

				for (WeatherInfo.Weather.Photo photo : weatherInfo.weather.photos) {
					// Null entries in the photo array are skipped, so one bad entry doesn't stop
					// the rest.
					if (photo == null) {
						LOGE(TAG, "Photo information is invalid. Ignoring...");
						continue;
					}

					String authorName = photo.author == null ? null : photo.author.name;
					retrieveImageWithRatioAndType(photo.source, photo.ratio, authorName, photoType, dayNight);
				}

				// Pruning for this type and period runs only after every listed photo has been
				// bumped or stored.
				getHelper().removeOutdatedCache(photoType, dayNight);
			}

			// The image list is rebuilt before the event is posted, so listeners such as the
			// wallpaper engine read the new list.
			getHelper().updateImageResources(photoType);

			// Notify listeners that the weather was updated
			EventBus.getDefault().post(new WeatherUpdatedEvent());

			if (PrefUtils.isNotiEnabled(application)) {
				final int toptext = R.array.forecast_descriptions;
				// Picks the day or night icon set for the current time.
				final int timeArrayId = TimeUtils.getDayNight(TimeUtils.NOW).equals(TimeUtils.DAY) ? R.array.forecast_icons_top_day
						: R.array.forecast_icons_top_night;

                int conditions = weatherInfo.weather.conditions;
                String[] strings = getResources().getStringArray(toptext);
                int[] resIdArray =ResUtils.getResIdArray(application, timeArrayId);
                // The conditions value indexes both the description and icon arrays. For example,
                // conditions 3 needs at least 4 entries in each. An out-of-range value skips only
                // the notification; the data and event are already done.
                if (conditions < 0 || conditions >= strings.length || conditions >= resIdArray.length) {
                    LOGE(TAG, "Weather conditions value is out of range: " + conditions);
                    return;
                }
                // The cast drops the fraction before conversion, so 21.7 becomes 21.
                int temp = TemperatureUtils.convertedTemperature(application, (int)weatherInfo.weather.temp);

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.weather_noti);
                // An ongoing notification can't be swiped away by the user.
                Notification.Builder notificationBuilder = new Notification.Builder(application).setSmallIcon(resIdArray[conditions]).setOngoing(true);
                // setPriority exists only from Jelly Bean on, so older versions keep the default
                // priority.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {notificationBuilder = notificationBuilder.setPriority(Notification.PRIORITY_MAX);}

                contentView.setImageViewResource(R.id.icon, resIdArray[conditions]);
                contentView.setTextViewText(R.id.title, strings[conditions]);
                contentView.setTextViewText(R.id.info, temp +"\u00b0");

                Intent showTodayContent = new Intent(application, SplashActivity.class);
                // Tapping the notification opens SplashActivity.
                PendingIntent contentIntent = PendingIntent.getActivity(application, 0, showTodayContent, 0);
                contentView.setOnClickPendingIntent(R.id.ll_noti,contentIntent);

                // Hides the address row when the location has no short address.
                if(loc.shortAddress == null){
                    contentView.setViewVisibility(R.id.text, View.GONE);
                } else {
                    contentView.setTextViewText(R.id.text,loc.shortAddress);
                    contentView.setViewVisibility(R.id.text, View.VISIBLE);
                }

                notificationBuilder = notificationBuilder.setContent(contentView) ;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The fixed id 1 makes each update replace the previous weather notification
                // instead of adding another.
                notificationManager.notify(1, notificationBuilder.getNotification());
			}
		}
	}

	/**
	 * Makes sure one photo is cached. The image last-updated time is recorded at the start, even
	 * if the download later fails. An existing matching row is only bumped; otherwise the image is
	 * saved in the app's external files directory under the current time in milliseconds with a
	 * .jpg suffix, and a new ImageCache row is created. A failed download is logged and no row is
	 * added.
	 */
	private void retrieveImageWithRatioAndType(String url, final float ratio, final String authorName, final int photoType, final String dayNight) {

		// Update the last updated timestamp when fetch the image
		PrefUtils.updateWeatherImageLastUpdated(WeatherUpdateService.this);

		if (bumpImageCacheIfExists(url, photoType, dayNight)) {
			LOGV(TAG, "Already exists and bump it");
			return;
		}

		// Download and store url and update db
		File imageFile = new File(getExternalFilesDir(null), System.currentTimeMillis() + ".jpg");

		LOGV(TAG, "Downloading image and save it as " + imageFile.getPath() + "...");

		boolean downloaded = downloadImage(url, imageFile);
		if (!downloaded) {
			LOGE(TAG, "Fail to download image from " + url);
			return;
		}

		RuntimeExceptionDao<ImageCache, Integer> dao = getHelper().getImageCacheDao();
		ImageCache item = new ImageCache(System.currentTimeMillis(), photoType, dayNight, url, false, ratio, imageFile.getPath(), authorName);
		dao.create(item);

		LOGV(TAG, "ImageCache saved successfully[new item=" + item + "]");
	}

	/**
	 * Sends a GET with latitude, longitude, period, version code and UID as encoded query
	 * parameters (the true argument), then parses the JSON body. It returns null when the code
	 * isn't 200, the body doesn't parse, weather or photos are missing, or any exception is
	 * thrown; each exception is logged.
	 */
	private WeatherInfo retrieveWeatherInfo(Location location, String daynight) {
		WeatherInfo weatherInfo = null;

		try {
			WLApplication application = (WLApplication) getApplicationContext();
			int versionCode = application.getVersionCode();
			String uid = application.getUID();

			HttpRequest request = HttpRequest.get("https://photos-api.example/photos", true, "lat", location.latitude,
					"long", location.longitude,
					"daynight", daynight,
					"ver", versionCode,
					"uid", uid);

			// Reading the body performs the request; the status code is read after that.
			String response = request.body();
			int code = request.code();

			LOGV(TAG, "[WLUpdate] code => " + code + " // response => " + response);

			// Parsing response to retrieve weather information
			Gson gson = new Gson();
			weatherInfo = gson.fromJson(response, WeatherInfo.class);

			// Check the response is OK and error result is not returned
			if (code != 200 || weatherInfo == null || weatherInfo.weather == null || weatherInfo.weather.photos == null) {
				weatherInfo = null;
				LOGE(TAG, "Weather information is invalid. Code (" + code + "). Response from server:\n"
						+ response);
			}
		} catch (HttpRequest.HttpRequestException ex) {
			LOGE(TAG, "Failed to retrieve weather information", ex);
		} catch (JsonParseException ex) {
			LOGE(TAG, "Failed to retrieve weather information", ex);
		} catch (NumberFormatException ex) {
			LOGE(TAG, "Failed to retrieve weather information", ex);
		} catch (Exception ex) {
			LOGE(TAG, "Failed to retrieve weather information", ex);
		}

		return weatherInfo;
	}

	/**
	 * Saves the weather and the location's short address to preferences so they are available
	 * without another fetch.
	 */
	private void updateWeatherInfo(Location location, WeatherInfo info) {
		PrefUtils.setWeatherInfo(WeatherUpdateService.this, info);
		PrefUtils.setCustomLocationAddr(this, location.shortAddress);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		LOGV(TAG, "onCreate()");
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	public void onHandleIntent(Intent intent) {
		LOGI(TAG, "onHandleIntent(intent = " + intent + ")");

		// A null intent or null action does nothing.
		if (intent == null || intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(ACTION_UPDATE_WEATHER)) {
			handleActionUpdateWeather(intent.getBooleanExtra(EXTRA_FORCE, false));
		}
	}
}
