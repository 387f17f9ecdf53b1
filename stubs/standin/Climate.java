package standin;

/*
 * Part of the stand-in for the app's forecast (/forecast) and current weather (/photos) web APIs:
 * a small deterministic climate model, so both answers agree and repeat for the same place and hour.
 *
 * Condition codes: 0 unknown, 1 clear, 2 partly cloudy, 3 cloudy, 4 rain, 5 thunderstorm, 6 snow,
 * 7 fog. Photo types: 0 neutral; category k (1 clear, 2 cloudy, 3 rain, 4 snow) is 2k-1 by day and
 * 2k by night, the parity TimeUtils.reviseWeatherType gives for "day" and anything else.
 */

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Climate {

  static final int UNKNOWN = 0, CLEAR = 1, PARTLY_CLOUDY = 2, CLOUDY = 3, RAIN = 4, THUNDERSTORM = 5, SNOW = 6, FOG = 7;
  static final int DAILY_DAYS = 7;
  static final int HOURLY_HOURS = 24;
  static final int PRECIP_WINDOWS = 4;

  final double lat, lng;
  final ZoneOffset offset;
  /** Hours since the epoch, of the hour that holds now. */
  final long nowHour;
  private final long cellLat, cellLng;

  Climate(double lat, double lng, Instant now) {
    this.lat = lat;
    this.lng = lng;
    this.offset = Places.offsetAt(lat, lng, now);
    this.nowHour = Math.floorDiv(now.getEpochSecond(), 3600);
    this.cellLat = Math.round(lat * 2);
    this.cellLng = Math.round(lng * 2);
  }

  /** GET /forecast?lat&long&dayNight&uid&ver */
  static Object[] forecast(Map<String, String> query, Instant now) {
    Climate climate = of(query, now);
    if (climate == null) {
      return Standin.error(400, "lat and long must be coordinates");
    }
    String dayNight = climate.dayNight(query.get("dayNight"));
    int condition = climate.condition(climate.nowHour);

    List<Object> daily = new ArrayList<>();
    LocalDate today = climate.localTime(climate.nowHour).toLocalDate();
    for (int i = 0; i < DAILY_DAYS; i++) {
      daily.add(climate.day(today.plusDays(i - 1)));
    }
    List<Object> hourly = new ArrayList<>();
    for (int i = 0; i < HOURLY_HOURS; i++) {
      Map<String, Object> hour = new LinkedHashMap<>();
      hour.put("condition", climate.condition(climate.nowHour + i));
      hour.put("temp", climate.temp(climate.nowHour + i));
      hourly.add(hour);
    }
    List<Object> precip = new ArrayList<>();
    for (int i = 0; i < PRECIP_WINDOWS; i++) {
      int value = 0;
      for (int h = 0; h < 6; h++) {
        value = Math.max(value, climate.precipitation(climate.nowHour + 6 * i + h));
      }
      Map<String, Object> window = new LinkedHashMap<>();
      window.put("value", value);
      precip.add(window);
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> todayRow = (Map<String, Object>) daily.get(1);
    int photoType = photoType(condition, dayNight);
    Map<String, Object> current = new LinkedHashMap<>();
    current.put("temp", climate.temp(climate.nowHour));
    current.put("temp_high", todayRow.get("temp_high"));
    current.put("temp_low", todayRow.get("temp_low"));
    current.put("condition", condition);
    current.put("rain_rate", climate.precipitation(climate.nowHour));
    current.put("photo_type", photoType);
    current.put("tz_offset", tzOffset(climate.offset));
    current.put("photos", Standin.photos(photoType));

    Map<String, Object> forecast = new LinkedHashMap<>();
    forecast.put("current", current);
    forecast.put("daily", daily);
    forecast.put("hourly", hourly);
    forecast.put("precip", precip);
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("forecast", forecast);
    return new Object[] {200, reply};
  }

  /** GET /photos?lat&long&daynight&ver&uid */
  static Object[] weather(Map<String, String> query, Instant now) {
    Climate climate = of(query, now);
    if (climate == null) {
      return Standin.error(400, "lat and long must be coordinates");
    }
    String dayNight = climate.dayNight(query.get("daynight"));
    int condition = climate.condition(climate.nowHour);
    Map<String, Object> today = climate.day(climate.localTime(climate.nowHour).toLocalDate());
    int photoType = photoType(condition, dayNight);

    Map<String, Object> weather = new LinkedHashMap<>();
    weather.put("photo_type", photoType);
    weather.put("photos", Standin.photos(photoType));
    weather.put("temp", climate.temp(climate.nowHour));
    weather.put("temp_high", today.get("temp_high"));
    weather.put("temp_low", today.get("temp_low"));
    weather.put("conditions", condition);
    weather.put("rain_rate", climate.precipitation(climate.nowHour));
    Map<String, Object> metadata = new LinkedHashMap<>();
    metadata.put("version", "1");
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("metadata", metadata);
    reply.put("weather", weather);
    return new Object[] {200, reply};
  }

  /** The place from lat and long, or null when they are missing, unparsable or out of range (-99999 = unset). */
  private static Climate of(Map<String, String> query, Instant now) {
    try {
      double lat = Double.parseDouble(query.getOrDefault("lat", ""));
      double lng = Double.parseDouble(query.getOrDefault("long", ""));
      if (!(Math.abs(lat) <= 90 && Math.abs(lng) <= 180)) {
        return null;
      }
      return new Climate(lat, lng, now);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The day/night the request sent, else the place's own: 6 to 17 is day. */
  private String dayNight(String sent) {
    if (sent != null && !sent.isEmpty()) {
      return sent;
    }
    int hour = localTime(nowHour).getHour();
    return hour >= 6 && hour < 18 ? "day" : "night";
  }

  static int photoType(int condition, String dayNight) {
    int category;
    switch (condition) {
      case CLEAR:
      case PARTLY_CLOUDY:
        category = 1;
        break;
      case CLOUDY:
      case FOG:
        category = 2;
        break;
      case RAIN:
      case THUNDERSTORM:
        category = 3;
        break;
      case SNOW:
        category = 4;
        break;
      default:
        return 0;
    }
    return "day".equals(dayNight) ? 2 * category - 1 : 2 * category;
  }

  static String tzOffset(ZoneOffset offset) {
    int minutes = offset.getTotalSeconds() / 60;
    return String.format("%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
  }

  /** One local day: condition from its daytime, high and low of its hours. */
  private Map<String, Object> day(LocalDate date) {
    long first = Math.floorDiv(date.atStartOfDay().toEpochSecond(offset), 3600);
    int high = Integer.MIN_VALUE, low = Integer.MAX_VALUE;
    double sum = 0, daytimeWet = 0, daytimeTemp = 0;
    for (int h = 0; h < 24; h++) {
      double t = temperature(first + h);
      high = Math.max(high, (int) Math.round(t));
      low = Math.min(low, (int) Math.round(t));
      sum += t;
      if (h >= 6 && h < 21) {
        daytimeWet += wetness(first + h) / 15;
        daytimeTemp += t / 15;
      }
    }
    Map<String, Object> row = new LinkedHashMap<>();
    row.put("condition", classify(daytimeWet, daytimeTemp, false));
    row.put("temp_high", high);
    row.put("temp_low", low);
    row.put("temp", (int) Math.round(sum / 24));
    return row;
  }

  int temp(long hour) {
    return (int) Math.round(temperature(hour));
  }

  int condition(long hour) {
    int localHour = localTime(hour).getHour();
    return classify(wetness(hour), temperature(hour), localHour >= 4 && localHour <= 8);
  }

  /** Chance of precipitation in the hour, 0 to 100 in steps of 10. */
  int precipitation(long hour) {
    double chance = Math.max(0, Math.min(1, (wetness(hour) - 0.45) / 0.4));
    return (int) Math.round(chance * 10) * 10;
  }

  private static int classify(double wet, double temp, boolean morning) {
    if (wet >= 0.68) {
      if (temp <= 1) {
        return SNOW;
      }
      return wet >= 0.88 && temp >= 20 ? THUNDERSTORM : RAIN;
    }
    if (wet >= 0.56) {
      return morning && wet < 0.62 ? FOG : CLOUDY;
    }
    return wet >= 0.42 ? PARTLY_CLOUDY : CLEAR;
  }

  /**
   * Yearly mean from the latitude, a seasonal cosine peaking in late July (flipped south of the
   * equator), a diurnal swing in solar time (lowest near 05:00, highest near 15:00) damped by
   * clouds, and a slow anomaly of a few degrees.
   */
  double temperature(long hour) {
    double absLat = Math.abs(lat);
    double mean = 26 - 0.4 * Math.max(0, absLat - 12);
    double amplitude = Math.min(14, 0.26 * absLat);
    int dayOfYear = Instant.ofEpochSecond(hour * 3600).atZone(ZoneOffset.UTC).getDayOfYear();
    double season = Math.cos(2 * Math.PI * (dayOfYear - 200) / 365.25) * (lat < 0 ? -1 : 1);
    double solarHour = Math.floorMod(hour, 24) + 0.5 + lng / 15;
    solarHour = ((solarHour % 24) + 24) % 24;
    double diurnal;
    if (solarHour >= 5 && solarHour <= 15) {
      diurnal = -Math.cos(Math.PI * (solarHour - 5) / 10);
    } else {
      double sinceMax = solarHour > 15 ? solarHour - 15 : solarHour + 9;
      diurnal = Math.cos(Math.PI * sinceMax / 14);
    }
    double anomaly = (noise(2, hour, 72) - 0.5) * 6;
    return mean + amplitude * season + 4.5 * (1 - 0.6 * wetness(hour)) * diurnal + anomaly;
  }

  /** 0 (dry, clear) to 1 (wet): slow and fast weather for the place's half-degree cell. */
  double wetness(long hour) {
    double absLat = Math.abs(lat);
    double bias = absLat >= 18 && absLat <= 32 ? -0.12 : absLat < 10 ? 0.06 : 0;
    double wet = 0.55 * noise(0, hour, 36) + 0.45 * noise(1, hour, 6) + bias;
    return Math.max(0, Math.min(1, wet));
  }

  private ZonedDateTime localTime(long hour) {
    return Instant.ofEpochSecond(hour * 3600).atZone(offset);
  }

  /** Smooth value noise in [0, 1): one random value each period hours, eased in between. */
  private double noise(int channel, long hour, int period) {
    long knot = Math.floorDiv(hour, period);
    double t = (double) Math.floorMod(hour, period) / period;
    t = t * t * (3 - 2 * t);
    return random(channel, knot) * (1 - t) + random(channel, knot + 1) * t;
  }

  private double random(int channel, long knot) {
    long x = cellLat * 0x9E3779B97F4A7C15L + cellLng * 0xC2B2AE3D27D4EB4FL + channel * 0x165667B19E3779F9L + knot;
    x = (x ^ (x >>> 30)) * 0xBF58476D1CE4E5B9L;
    x = (x ^ (x >>> 27)) * 0x94D049BB133111EBL;
    x = x ^ (x >>> 31);
    return (x >>> 11) * 0x1.0p-53;
  }
}
