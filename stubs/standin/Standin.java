package standin;

/*
 * Stand-in for the web APIs the app calls and cannot reach here: its forecast, photos, places,
 * referral and feedback servers (placeholder .example hosts) and Google's reverse geocoding on
 * maps.googleapis.com. One server answers for every host, over http on 127.0.0.1:80 and https on
 * 127.0.0.1:443; the file "hosts" beside this one points the host names at it
 * (-Djdk.net.hosts.file), and the https certificate is made with keytool at first start into a
 * PKCS12 key store that clients also use as their trust store. Answers are computed from the
 * request; state is in memory.
 *
 * Standalone: main(); in tests: start() in @Before (inside Robolectric) and stop() in @After.
 * System properties: standin.dir (key store folder, default target/standin), standin.http.port
 * (80), standin.https.port (443), standin.hosts (hosts file to print, default stubs/standin/hosts).
 */

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Standin {

  public static final String PASSWORD = "standin";
  /** Every https host the app calls; the certificate names them all. */
  static final String[] HTTPS_HOSTS = {"forecast-api.example", "api.weather-backend.example", "api.example", "maps.googleapis.com",
      "api.forecast-service.example", "photos-api.example", "referral-api.example"};
  static final String PHOTOS_HOST = "photos-api.example";
  static final int PHOTOS_PER_TYPE = 3;
  static final int IMAGE_WIDTH = 512, IMAGE_HEIGHT = 256;
  /** Colour of the placeholder image for each photo type 0..8. */
  private static final int[] TYPE_COLOURS = {
      0x808080, // 0 neutral
      0x5AA0E6, 0x141E46, // clear day, night
      0x96A0AA, 0x323741, // cloudy day, night
      0x5A6978, 0x1E2837, // rain day, night
      0xE1E8F0, 0x6E7896}; // snow day, night
  private static final String[] TYPE_NAMES = {"neutral", "clear day", "clear night", "cloudy day", "cloudy night",
      "rain day", "rain night", "snow day", "snow night"};
  private static final Pattern IMAGE_PATH = Pattern.compile("/images/([0-8])-([1-9])\\.jpg");
  static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

  private static Standin running;
  private static boolean verbose;

  private final HttpServer http;
  private final HttpsServer https;
  private final ExecutorService executor;
  private final Referrals referrals = new Referrals();
  private final List<String> feedback = Collections.synchronizedList(new ArrayList<>());
  private final List<String> cleartext = Collections.synchronizedList(new ArrayList<>());
  private static final Map<String, byte[]> IMAGES = new ConcurrentHashMap<>();

  private Standin() throws IOException, GeneralSecurityException {
    SSLContext ssl = serverContext(keyStore());
    executor = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "standin");
      thread.setDaemon(true);
      return thread;
    });
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort()), 0);
    https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort()), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for (HttpServer server : new HttpServer[] {http, https}) {
      server.createContext("/", this::handle);
      server.setExecutor(executor);
    }
    try {
      http.start();
      https.start();
    } catch (RuntimeException e) {
      http.stop(0);
      https.stop(0);
      executor.shutdownNow();
      throw e;
    }
  }

  /** Starts the server unless it runs already; fresh state after a stop(). */
  public static synchronized void start() throws IOException, GeneralSecurityException {
    if (running == null) {
      running = new Standin();
    }
  }

  public static synchronized void stop() {
    if (running != null) {
      running.http.stop(0);
      running.https.stop(0);
      running.executor.shutdownNow();
      running = null;
    }
  }

  /** The feedback received since start(), each the "data" JSON as sent. */
  public static synchronized List<String> feedback() {
    return running == null ? List.of() : List.copyOf(running.feedback);
  }

  /** The paths asked for over plain http since start(), so that a test can tell what was sent unencrypted. */
  public static synchronized List<String> cleartext() {
    return running == null ? List.of() : List.copyOf(running.cleartext);
  }

  public static int httpPort() {
    return Integer.getInteger("standin.http.port", 80);
  }

  public static int httpsPort() {
    return Integer.getInteger("standin.https.port", 443);
  }

  /** The PKCS12 key store of the https certificate, also the clients' trust store. */
  public static File keyStore() {
    return new File(System.getProperty("standin.dir", "target/standin"), "standin.p12").getAbsoluteFile();
  }

  /** What a client JVM needs to reach this server under the app's host names. */
  public static String clientFlags() {
    File hosts = new File(System.getProperty("standin.hosts", "stubs/standin/hosts")).getAbsoluteFile();
    return "-Djdk.net.hosts.file=" + hosts
        + " -Djavax.net.ssl.trustStore=" + keyStore()
        + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
        + " -Djavax.net.ssl.trustStoreType=PKCS12";
  }

  public static void main(String[] args) throws Exception {
    verbose = true;
    start();
    Runtime.getRuntime().addShutdownHook(new Thread(Standin::stop));
    System.out.println("standin: http on 127.0.0.1:" + httpPort() + ", https on 127.0.0.1:" + httpsPort());
    System.out.println("standin: client JVM flags: " + clientFlags());
    new CountDownLatch(1).await();
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 500;
    try {
      String path = exchange.getRequestURI().getRawPath();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      String method = exchange.getRequestMethod();
      Map<String, String> query = query(rawQuery);
      if (!(exchange instanceof HttpsExchange)) {
        cleartext.add(path);
      }
      Matcher image = IMAGE_PATH.matcher(path);
      Object[] reply;
      if (image.matches()) {
        reply = method.equals("GET") || method.equals("HEAD")
            ? new Object[] {200, image(Integer.parseInt(image.group(1)), Integer.parseInt(image.group(2)))}
            : error(405, "use GET");
      } else {
        String expected = path.equals("/referral/regist") || path.equals("/referral/purchase")
            || path.equals("/feedback") ? "POST" : "GET";
        if (!method.equals(expected)) {
          reply = error(405, "use " + expected);
        } else {
          reply = route(path, query);
        }
      }
      status = (Integer) reply[0];
      String type;
      byte[] body;
      if (reply[1] instanceof byte[]) {
        type = "image/jpeg";
        body = (byte[]) reply[1];
      } else {
        type = "application/json; charset=utf-8";
        body = GSON.toJson(reply[1]).getBytes(StandardCharsets.UTF_8);
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      if (method.equals("HEAD")) {
        exchange.sendResponseHeaders(status, -1);
      } else {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    } catch (RuntimeException e) {
      e.printStackTrace();
      exchange.sendResponseHeaders(500, -1);
    } finally {
      exchange.close();
      if (verbose) {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
            + exchange.getRequestURI() + " -> " + status);
      }
    }
  }

  private Object[] route(String path, Map<String, String> query) {
    switch (path) {
      case "/forecast":
        return Climate.forecast(query, Instant.now());
      case "/photos":
        return Climate.weather(query, Instant.now());
      case "/maps/api/geocode/json":
        return new Object[] {200, Places.reverseGeocode(query)};
      case "/place/autocomplete":
        return new Object[] {200, Places.autocomplete(query)};
      case "/place/details":
        return new Object[] {200, Places.details(query)};
      case "/referral/info":
        return new Object[] {200, referrals.info(query)};
      case "/referral/regist":
        return new Object[] {200, referrals.register(query)};
      case "/referral/purchase":
        return new Object[] {200, referrals.purchase(query)};
      case "/feedback":
        return feedback(query);
      default:
        return error(404, "no such API: " + path);
    }
  }

  /** POST /feedback?data=json, the JSON %-escaped. */
  private Object[] feedback(Map<String, String> query) {
    String data = query.get("data");
    if (data == null || data.isEmpty()) {
      return error(400, "data is missing");
    }
    feedback.add(data);
    Map<String, Object> reply = new LinkedHashMap<>();
    reply.put("status", "OK");
    try {
      JsonParser.parseString(data).getAsJsonObject();
    } catch (RuntimeException e) {
      reply.put("warning", "data is not a complete JSON object; kept as sent");
    }
    return new Object[] {200, reply};
  }

  static Object[] error(int status, String message) {
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("error", message);
    return new Object[] {status, body};
  }

  /** The photos for a photo type: placeholder images on the photos host, one stable URL each. */
  static List<Object> photos(int photoType) {
    String base = "http://" + PHOTOS_HOST + (httpPort() == 80 ? "" : ":" + httpPort());
    List<Object> photos = new ArrayList<>();
    for (int n = 1; n <= PHOTOS_PER_TYPE; n++) {
      Map<String, Object> author = new LinkedHashMap<>();
      author.put("name", "Placeholder " + TYPE_NAMES[photoType] + " " + n);
      author.put("page", base + "/");
      Map<String, Object> photo = new LinkedHashMap<>();
      photo.put("source", base + "/images/" + photoType + "-" + n + ".jpg");
      photo.put("ratio", 0);
      photo.put("author", author);
      photos.add(photo);
    }
    return photos;
  }

  /** A solid-colour landscape JPEG, a shade lighter or darker for each n. */
  private static byte[] image(int photoType, int n) {
    return IMAGES.computeIfAbsent(photoType + "-" + n, key -> {
      double shade = 1 + 0.12 * ((n - 1) % 3 - 1);
      int rgb = 0;
      for (int shift = 0; shift <= 16; shift += 8) {
        int channel = (int) Math.min(255, Math.round(((TYPE_COLOURS[photoType] >> shift) & 0xFF) * shade));
        rgb |= channel << shift;
      }
      BufferedImage picture = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < IMAGE_HEIGHT; y++) {
        for (int x = 0; x < IMAGE_WIDTH; x++) {
          picture.setRGB(x, y, rgb);
        }
      }
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(picture, "jpg", out)) {
          throw new IllegalStateException("no JPEG writer");
        }
        return out.toByteArray();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    });
  }

  /**
   * Query parameters, each value %-decoded. The app's HttpRequest quotes the whole URL once and
   * sends '+' as %2B, so a literal '+' stays a '+'.
   */
  static Map<String, String> query(String rawQuery) {
    Map<String, String> query = new LinkedHashMap<>();
    if (rawQuery == null || rawQuery.isEmpty()) {
      return query;
    }
    for (String pair : rawQuery.split("&")) {
      int equals = pair.indexOf('=');
      String name = decode(equals < 0 ? pair : pair.substring(0, equals));
      query.putIfAbsent(name, equals < 0 ? "" : decode(pair.substring(equals + 1)));
    }
    return query;
  }

  private static String decode(String text) {
    try {
      return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return text;
    }
  }

  /** Makes the key store with keytool when it is missing: one RSA key, its certificate for every https host. */
  private static SSLContext serverContext(File file) throws IOException, GeneralSecurityException {
    if (!file.isFile()) {
      makeKeyStore(file);
    }
    char[] password = PASSWORD.toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, password);
    }
    // The first TLS provider, as the client's: under Robolectric that is Conscrypt, and the JDK's
    // own TLS fails there once Conscrypt's primitives come first. So start() after Robolectric is set up.
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  private static void makeKeyStore(File file) throws IOException {
    file.getParentFile().mkdirs();
    File temp = new File(file.getPath() + ".tmp" + ProcessHandle.current().pid());
    temp.delete();
    StringBuilder names = new StringBuilder("SAN=");
    for (String host : HTTPS_HOSTS) {
      names.append(names.length() > 4 ? "," : "").append("dns:").append(host);
    }
    String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
    Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
        "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin", "-ext", names.toString(),
        "-storetype", "PKCS12", "-keystore", temp.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
        .redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    try {
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed: " + output);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException(e);
    }
    Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
