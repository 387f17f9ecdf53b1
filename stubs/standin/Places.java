/*
 * Answers come only from the fixed table below, so any result depends on being near, or naming,
 * one of these cities, unlike Google's geocoding and place search, which cover the whole world.
 */
package standin;

/*
 * Part of the stand-in for the app's web APIs: the small table of places behind Google's reverse
 * geocoding (/maps/api/geocode/json) and the place search (/place/autocomplete, /place/details),
 * shaped like those APIs' JSON. Its time zones also give the forecast's tz_offset.
 */

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Places {

  /** A place is reverse geocoded only within this distance. */
  static final double NEAR_KM = 150;
  /** Beyond this distance the time zone comes from the longitude. */
  static final double ZONE_KM = 800;
  static final int MAX_PREDICTIONS = 5;

  // name | admin area (empty when it is the place itself) | its short name | country | ISO code | lat | lng | zone
  private static final String TABLE = """
      Seoul|||South Korea|KR|37.5665|126.9780|Asia/Seoul
      Busan|||South Korea|KR|35.1796|129.0756|Asia/Seoul
      Incheon|||South Korea|KR|37.4563|126.7052|Asia/Seoul
      Daegu|||South Korea|KR|35.8714|128.6014|Asia/Seoul
      Daejeon|||South Korea|KR|36.3504|127.3845|Asia/Seoul
      Gwangju|||South Korea|KR|35.1595|126.8526|Asia/Seoul
      Ulsan|||South Korea|KR|35.5384|129.3114|Asia/Seoul
      Suwon|Gyeonggi-do|Gyeonggi-do|South Korea|KR|37.2636|127.0286|Asia/Seoul
      Jeju|Jeju-do|Jeju-do|South Korea|KR|33.4996|126.5312|Asia/Seoul
      Tokyo|||Japan|JP|35.6762|139.6503|Asia/Tokyo
      Osaka|||Japan|JP|34.6937|135.5023|Asia/Tokyo
      Sapporo|Hokkaido|Hokkaido|Japan|JP|43.0618|141.3545|Asia/Tokyo
      Beijing|||China|CN|39.9042|116.4074|Asia/Shanghai
      Shanghai|||China|CN|31.2304|121.4737|Asia/Shanghai
      Hong Kong|||Hong Kong|HK|22.3193|114.1694|Asia/Hong_Kong
      Taipei|||Taiwan|TW|25.0330|121.5654|Asia/Taipei
      Singapore|||Singapore|SG|1.3521|103.8198|Asia/Singapore
      Bangkok|||Thailand|TH|13.7563|100.5018|Asia/Bangkok
      Hanoi|||Vietnam|VN|21.0278|105.8342|Asia/Ho_Chi_Minh
      Manila|Metro Manila|NCR|Philippines|PH|14.5995|120.9842|Asia/Manila
      Jakarta|||Indonesia|ID|-6.2088|106.8456|Asia/Jakarta
      Kuala Lumpur|||Malaysia|MY|3.1390|101.6869|Asia/Kuala_Lumpur
      New Delhi|Delhi|DL|India|IN|28.6139|77.2090|Asia/Kolkata
      Mumbai|Maharashtra|MH|India|IN|19.0760|72.8777|Asia/Kolkata
      Dubai|||United Arab Emirates|AE|25.2048|55.2708|Asia/Dubai
      Istanbul|||Turkey|TR|41.0082|28.9784|Europe/Istanbul
      Moscow|||Russia|RU|55.7558|37.6173|Europe/Moscow
      Cairo|Cairo Governorate|Cairo Governorate|Egypt|EG|30.0444|31.2357|Africa/Cairo
      Nairobi|||Kenya|KE|-1.2921|36.8219|Africa/Nairobi
      Johannesburg|Gauteng|GT|South Africa|ZA|-26.2041|28.0473|Africa/Johannesburg
      Cape Town|Western Cape|WC|South Africa|ZA|-33.9249|18.4241|Africa/Johannesburg
      Lagos|||Nigeria|NG|6.5244|3.3792|Africa/Lagos
      London|England|England|United Kingdom|GB|51.5074|-0.1278|Europe/London
      Paris|Île-de-France|IDF|France|FR|48.8566|2.3522|Europe/Paris
      Berlin|||Germany|DE|52.5200|13.4050|Europe/Berlin
      Madrid|Community of Madrid|MD|Spain|ES|40.4168|-3.7038|Europe/Madrid
      Rome|Lazio|Lazio|Italy|IT|41.9028|12.4964|Europe/Rome
      Amsterdam|North Holland|NH|Netherlands|NL|52.3676|4.9041|Europe/Amsterdam
      Stockholm|||Sweden|SE|59.3293|18.0686|Europe/Stockholm
      Reykjavik|||Iceland|IS|64.1466|-21.9426|Atlantic/Reykjavik
      New York|New York|NY|United States|US|40.7128|-74.0060|America/New_York
      Chicago|Illinois|IL|United States|US|41.8781|-87.6298|America/Chicago
      Los Angeles|California|CA|United States|US|34.0522|-118.2437|America/Los_Angeles
      San Francisco|California|CA|United States|US|37.7749|-122.4194|America/Los_Angeles
      Seattle|Washington|WA|United States|US|47.6062|-122.3321|America/Los_Angeles
      Anchorage|Alaska|AK|United States|US|61.2181|-149.9003|America/Anchorage
      Honolulu|Hawaii|HI|United States|US|21.3069|-157.8583|Pacific/Honolulu
      Toronto|Ontario|ON|Canada|CA|43.6532|-79.3832|America/Toronto
      Vancouver|British Columbia|BC|Canada|CA|49.2827|-123.1207|America/Vancouver
      Mexico City|||Mexico|MX|19.4326|-99.1332|America/Mexico_City
      São Paulo|||Brazil|BR|-23.5505|-46.6333|America/Sao_Paulo
      Buenos Aires|||Argentina|AR|-34.6037|-58.3816|America/Argentina/Buenos_Aires
      Lima|||Peru|PE|-12.0464|-77.0428|America/Lima
      Santiago|Santiago Metropolitan Region|RM|Chile|CL|-33.4489|-70.6693|America/Santiago
      Sydney|New South Wales|NSW|Australia|AU|-33.8688|151.2093|Australia/Sydney
      Melbourne|Victoria|VIC|Australia|AU|-37.8136|144.9631|Australia/Melbourne
      Perth|Western Australia|WA|Australia|AU|-31.9505|115.8605|Australia/Perth
      Auckland|||New Zealand|NZ|-36.8485|174.7633|Pacific/Auckland
      """;

  static final class Place {
    final String name, admin, adminShort, country, countryCode, zone, reference;
    final double lat, lng;

    Place(String[] f) {
      name = f[0];
      admin = f[1];
      adminShort = f[2];
      country = f[3];
      countryCode = f[4];
      lat = Double.parseDouble(f[5]);
      lng = Double.parseDouble(f[6]);
      zone = f[7];
      reference = plain(name).replace(' ', '-') + "-" + countryCode.toLowerCase(Locale.ROOT);
    }

    /** Name, admin area, country, without a part that repeats the one before. */
    List<String> parts() {
      List<String> parts = new ArrayList<>();
      for (String part : new String[] {name, admin, country}) {
        if (!part.isEmpty() && !part.equals(parts.isEmpty() ? null : parts.get(parts.size() - 1))) {
          parts.add(part);
        }
      }
      return parts;
    }

    String description() {
      return String.join(", ", parts());
    }

    /** Specific to general; the place is also a sublocality so that the app's short label is "Name Admin". */
    List<Map<String, Object>> addressComponents() {
      List<Map<String, Object>> components = new ArrayList<>();
      components.add(component(name, name, "locality", "sublocality", "political"));
      if (!admin.isEmpty()) {
        components.add(component(admin, adminShort, "administrative_area_level_1", "political"));
      }
      components.add(component(country, countryCode, "country", "political"));
      return components;
    }
  }

  static final List<Place> PLACES = new ArrayList<>();

  static {
    for (String line : TABLE.split("\n")) {
      if (!line.isBlank()) {
        PLACES.add(new Place(line.strip().split("\\|", -1)));
      }
    }
  }

  private Places() {
  }

  /** GET /maps/api/geocode/json?latlng=lat,lng&language&sensor */
  static Map<String, Object> reverseGeocode(Map<String, String> query) {
    // The language parameter is never read, so names are always the table's own spelling, whereas
    // Google's geocoding and place details localize names by language.
    Map<String, Object> reply = new LinkedHashMap<>();
    double[] latLng = latLng(query.get("latlng"));
    if (latLng == null) {
      reply.put("results", new Object[0]);
      reply.put("status", "INVALID_REQUEST");
      reply.put("error_message", "latlng must be two coordinates, lat,lng");
      return reply;
    }
    // At most one result is returned: the nearest table place within NEAR_KM. Google's reverse
    // geocoding returns several results of different types for one point.
    Place place = nearest(latLng[0], latLng[1], NEAR_KM);
    List<Object> results = new ArrayList<>();
    if (place != null) {
      Map<String, Object> result = new LinkedHashMap<>();
      result.put("formatted_address", place.description());
      result.put("address_components", place.addressComponents());
      result.put("geometry", geometry(place));
      result.put("types", new String[] {"locality", "political"});
      results.add(result);
    }
    reply.put("results", results);
    reply.put("status", place != null ? "OK" : "ZERO_RESULTS");
    return reply;
  }

  /** GET /place/autocomplete?input */
  static Map<String, Object> autocomplete(Map<String, String> query) {
    Map<String, Object> reply = new LinkedHashMap<>();
    String input = plain(query.getOrDefault("input", "")).trim();
    List<Object> predictions = new ArrayList<>();
    if (input.isEmpty()) {
      reply.put("predictions", predictions);
      reply.put("status", "INVALID_REQUEST");
      return reply;
    }
    // Places whose name starts with the input come first, then those that contain it anywhere.
    List<Place> hits = new ArrayList<>();
    for (Place place : PLACES) {
      if (plain(place.name).startsWith(input)) {
        hits.add(place);
      }
    }
    for (Place place : PLACES) {
      if (!hits.contains(place) && plain(place.description()).contains(input)) {
        hits.add(place);
      }
    }
    for (Place place : hits.subList(0, Math.min(MAX_PREDICTIONS, hits.size()))) {
      List<Object> terms = new ArrayList<>();
      int offset = 0;
      for (String part : place.parts()) {
        Map<String, Object> term = new LinkedHashMap<>();
        term.put("offset", offset);
        term.put("value", part);
        terms.add(term);
        offset += part.length() + 2;
      }
      // Predictions carry only description, reference and terms; Google's also include place_id,
      // matched_substrings and types.
      Map<String, Object> prediction = new LinkedHashMap<>();
      prediction.put("description", place.description());
      // The reference is a readable slug built from the name and country code, such as one ending
      // in "-kr". Google's is an opaque token, so details here resolve only references made by
      // this autocomplete.
      prediction.put("reference", place.reference);
      prediction.put("terms", terms);
      predictions.add(prediction);
    }
    reply.put("predictions", predictions);
    reply.put("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
    return reply;
  }

  /** GET /place/details?reference&language */
  static Map<String, Object> details(Map<String, String> query) {
    Map<String, Object> reply = new LinkedHashMap<>();
    String reference = query.get("reference");
    if (reference == null || reference.isEmpty()) {
      reply.put("status", "INVALID_REQUEST");
      return reply;
    }
    for (Place place : PLACES) {
      if (place.reference.equals(reference)) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", place.name);
        result.put("formatted_address", place.description());
        result.put("address_components", place.addressComponents());
        result.put("geometry", geometry(place));
        reply.put("result", result);
        reply.put("status", "OK");
        return reply;
      }
    }
    reply.put("status", "NOT_FOUND");
    return reply;
  }

  /** The zone of the nearest place, or whole hours from the longitude far from every place. */
  static ZoneOffset offsetAt(double lat, double lng, Instant now) {
    Place place = nearest(lat, lng, ZONE_KM);
    if (place != null) {
      return ZoneId.of(place.zone).getRules().getOffset(now);
    }
    return ZoneOffset.ofHours((int) Math.round(lng / 15));
  }

  static Place nearest(double lat, double lng, double withinKm) {
    Place best = null;
    double bestKm = withinKm;
    for (Place place : PLACES) {
      double km = distanceKm(lat, lng, place.lat, place.lng);
      if (km <= bestKm) {
        best = place;
        bestKm = km;
      }
    }
    return best;
  }

  static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLng = Math.toRadians(lng2 - lng1);
    double a = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
    return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a)));
  }

  /** "lat,lng" as two coordinates in range, or null. */
  private static double[] latLng(String value) {
    if (value == null) {
      return null;
    }
    String[] parts = value.split(",");
    if (parts.length != 2) {
      return null;
    }
    try {
      double lat = Double.parseDouble(parts[0].trim());
      double lng = Double.parseDouble(parts[1].trim());
      return Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[] {lat, lng} : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Map<String, Object> geometry(Place place) {
    Map<String, Object> location = new LinkedHashMap<>();
    location.put("lat", place.lat);
    location.put("lng", place.lng);
    Map<String, Object> geometry = new LinkedHashMap<>();
    geometry.put("location", location);
    return geometry;
  }

  private static Map<String, Object> component(String longName, String shortName, String... types) {
    Map<String, Object> component = new LinkedHashMap<>();
    component.put("long_name", longName);
    component.put("short_name", shortName);
    component.put("types", types);
    return component;
  }

  /** Lower case without accents, for matching typed text. */
  private static String plain(String text) {
    return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }
}
