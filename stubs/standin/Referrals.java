package standin;

/*
 * Part of the stand-in for the app's referral web API (/referral/info, /referral/regist,
 * /referral/purchase): accounts, referral codes and credit, kept in memory. Every outcome is
 * answered with HTTP 200 and told in result.code, as the app reads it:
 * 200 ok; 400 missing or invalid parameters; regist: 404.1 unknown referrer code, 404.2 own code or
 * already registered; purchase: 400.1 not enough credit, 400.2 already purchased, 400.3 unknown
 * product or wrong price.
 */

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Referrals {

  /** Credit price of each product; only these can be bought with credit. */
  private static final Map<String, Integer> PRICES = Map.of(
      "01_ad_free", 99,
      "02_premium_regular", 99,
      "03_more_shortcuts", 3,
      "05_premium_discounted_regular", 99);
  /** Credit given to the referrer and to the new referee. */
  private static final int REFERRAL_CREDIT = 1;
  private static final int CODE_LENGTH = 8;

  private static final class Account {
    String email;
    String referralCode;
    String friendCode = "";
    int credit;
    final List<String> purchasedItems = new ArrayList<>();
  }

  private final Map<String, Account> byEmail = new HashMap<>();
  private final Map<String, Account> byCode = new HashMap<>();

  /** GET /referral/info?email: the account, made on first sight so that it has a code. */
  synchronized Map<String, Object> info(Map<String, String> query) {
    String email = query.get("email");
    if (!isEmail(email)) {
      return reply(null, 400, "email is missing or invalid");
    }
    return reply(account(email), 200, "OK");
  }

  /** POST /referral/regist?referee_email&referrer_code: the referee's account after registering. */
  synchronized Map<String, Object> register(Map<String, String> query) {
    String email = query.get("referee_email");
    String code = query.get("referrer_code");
    if (!isEmail(email) || code == null || !code.matches("[A-Za-z0-9]{1,10}")) {
      return reply(null, 400, "referee_email or referrer_code is missing or invalid");
    }
    Account referee = account(email);
    Account referrer = byCode.get(code.toUpperCase(Locale.ROOT));
    if (referrer == null) {
      return reply(referee, 404.1f, "unknown referrer code");
    }
    if (referrer == referee || !referee.friendCode.isEmpty()) {
      return reply(referee, 404.2f, "own code or already registered");
    }
    referee.friendCode = referrer.referralCode;
    referee.credit += REFERRAL_CREDIT;
    referrer.credit += REFERRAL_CREDIT;
    return reply(referee, 200, "OK");
  }

  /** POST /referral/purchase?email&product_code&price */
  synchronized Map<String, Object> purchase(Map<String, String> query) {
    String email = query.get("email");
    String product = query.get("product_code");
    int price;
    try {
      price = Integer.parseInt(query.getOrDefault("price", ""));
    } catch (NumberFormatException e) {
      price = -1;
    }
    if (!isEmail(email) || product == null || product.isEmpty() || price < 0) {
      return reply(null, 400, "email, product_code or price is missing or invalid");
    }
    Account account = account(email);
    Integer listed = PRICES.get(product);
    if (listed == null || listed != price) {
      return reply(account, 400.3f, "unknown product or wrong price");
    }
    if (account.purchasedItems.contains(product)) {
      return reply(account, 400.2f, "already purchased");
    }
    if (account.credit < price) {
      return reply(account, 400.1f, "not enough credit");
    }
    account.credit -= price;
    account.purchasedItems.add(product);
    return reply(account, 200, "OK");
  }

  private Account account(String email) {
    String key = email.trim().toLowerCase(Locale.ROOT);
    Account account = byEmail.get(key);
    if (account == null) {
      account = new Account();
      account.email = email.trim();
      account.referralCode = newCode(key);
      byEmail.put(key, account);
      byCode.put(account.referralCode, account);
    }
    return account;
  }

  /** A code made from the email, so that it is the same in every run; bumped on a clash. */
  private String newCode(String key) {
    for (int i = 0; ; i++) {
      String code = base36(sha256(i == 0 ? key : key + "#" + i)).substring(0, CODE_LENGTH);
      if (!byCode.containsKey(code)) {
        return code;
      }
    }
  }

  private static Map<String, Object> reply(Account account, float code, String msg) {
    Map<String, Object> reply = new LinkedHashMap<>();
    if (account != null) {
      reply.put("email", account.email);
      reply.put("referral_code", account.referralCode);
      reply.put("friend_code", account.friendCode);
      reply.put("purchased_items", account.purchasedItems);
      reply.put("credit", account.credit);
    }
    Map<String, Object> result = new LinkedHashMap<>();
    // 200 and 400 go out as whole numbers, 404.1 and the like with their decimal.
    result.put("code", code == (int) code ? (Object) (int) code : (Object) code);
    result.put("msg", msg);
    reply.put("result", result);
    return reply;
  }

  private static boolean isEmail(String email) {
    return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+");
  }

  private static byte[] sha256(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String base36(byte[] bytes) {
    String text = new BigInteger(1, bytes).toString(36).toUpperCase(Locale.ROOT);
    return text.length() >= CODE_LENGTH ? text : "00000000".substring(text.length()) + text;
  }
}
