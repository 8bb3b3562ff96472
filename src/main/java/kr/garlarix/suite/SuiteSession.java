/*
 * Keeps this app's WebViews signed in as the same account as a separately installed source app,
 * and hides those pages behind an overlay while that can't be confirmed. install registers one
 * instance as an activity lifecycle listener. Resuming an activity calls sync, which runs
 * synchronize on a single worker thread, posts the resulting state back to the main thread, and
 * polls again every five seconds while any activity stays resumed. synchronize checks the source
 * app's signing certificate and reads its account through a content provider. When the stored
 * binding no longer matches, it rebinds the central session cookie through a ticket exchange, then
 * signs this origin in through the central SSO handoff and reloads affected pages. CookieManager
 * work always runs on the main thread, while HTTP and provider calls run on the worker.
 */
package kr.garlarix.suite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SuiteSession implements Application.ActivityLifecycleCallbacks {
  static final String SOURCE = "kr.obneren.app";
  static final String CENTRAL = "https://hub.suite.example";
  /**
   * SHA-256 hex of the single certificate the source app must be signed with; trustedSource
   * compares against it.
   */
  static final String SOURCE_CERT = "5946455a9b8b06a93c44970c29474db2b2e8725a4f0490468a24931bfe1a1c03";
  static final Uri PROVIDER = Uri.parse("content://kr.obneren.app.browser-session");
  /**
   * Set once by install and never cleared; the static accessors treat null as not installed yet.
   */
  private static SuiteSession instance;
  private final Application app;
  private final String service;
  private final String origin;
  private final SharedPreferences prefs;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  /**
   * Overlay view currently attached to each activity; keys are held weakly.
   */
  private final Map<Activity, View> covers = new WeakHashMap<>();
  /**
   * Activities between onResume and onPause. sync runs and polling continues only while this set
   * is non-empty; it is read only on the main thread, including inside ui callbacks.
   */
  private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * Written on the main thread and read by the static accessors from any thread; holds checking,
   * connected, signed-out or unavailable.
   */
  private volatile String state = "checking";
  /**
   * Written by the worker in synchronize; the accountKey() accessor hides it unless state is
   * connected.
   */
  private volatile String accountKey = "";
  /**
   * Stops overlapping syncs; it is set and cleared only on the main thread.
   */
  private boolean running;
  private long checkedAt;

  private SuiteSession(Application app, String service, String origin) {
    this.app = app;
    this.service = service;
    this.origin = origin;
    // Holds account, revision and cookieHash written by bind and compared by currentBinding.
    prefs = app.getSharedPreferences("garlarix-suite-link-v1", Application.MODE_PRIVATE);
  }

  /**
   * Maps the service name to its web origin. A second call is ignored even with a different
   * service, and an unknown name throws before any listener is registered.
   */
  public static synchronized void install(Application app, String service) {
    if (instance != null) return;
    String target = "aistalk".equals(service) ? "https://chat.suite.example"
      : "plaigroup".equals(service) ? "https://team.suite.example"
      : "mall".equals(service) ? "https://shop.suite.example"
      : "plaisharing".equals(service) ? "https://share.suite.example"
      : null;
    if (target == null) throw new IllegalArgumentException("Unknown suite service");
    instance = new SuiteSession(app, service, target);
    app.registerActivityLifecycleCallbacks(instance);
  }

  public static boolean connected() { return instance != null && "connected".equals(instance.state); }
  public static String status() { return instance == null ? "checking" : instance.state; }
  /**
   * Returns an empty string in every state but connected, so a key left over from an unavailable
   * check is not exposed.
   */
  public static String accountKey() { return connected() ? instance.accountKey : ""; }
  /**
   * Posts to the main thread so the running flag and resumed set are touched only there.
   */
  public static void refresh() { if (instance != null) instance.main.post(instance::sync); }

  /**
   * Returns false when the source app has no launch intent or starting it throws; NEW_TASK lets a
   * non-activity context start it.
   */
  public static boolean openPlaifor(Context context) {
    try {
      Intent intent = context.getPackageManager().getLaunchIntentForPackage(SOURCE);
      if (intent == null) return false;
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  // Login pages of the central service are handed to the PLAIFOR app instead of the WebView.
  public static boolean handleNavigation(Context context, String value) {
    try {
      Uri uri = Uri.parse(value);
      if (!"https".equals(uri.getScheme()) || !"hub.suite.example".equals(uri.getHost())
        || uri.getPath() == null || !uri.getPath().startsWith("/auth/login")) return false;
      openPlaifor(context);
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Accepts exactly 64 lowercase hex characters, the form used for account keys, revisions and
   * tickets.
   */
  static boolean hex(String value) { return value != null && value.matches("[a-f0-9]{64}"); }

  static String hash(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    // Lowercase hex of the SHA-256 digest, always 64 characters; & 255 stops negative bytes from
    // sign-extending, so byte -1 becomes ff.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", value & 255));
    return out.toString();
  }

  // Returns the single connect.sid entry of a cookie header, or null when missing, oversized or ambiguous.
  static String sessionCookie(String header) {
    if (header == null) return null;
    String found = null;
    for (String part : header.split(";")) {
      String item = part.trim();
      if (!item.startsWith("connect.sid=")) continue;
      // Length 12 is the bare prefix with an empty value. Repeated identical entries are accepted;
      // for example "a=1; connect.sid=x" returns "connect.sid=x", while "connect.sid=x;
      // connect.sid=y" returns null.
      if (item.length() <= 12 || item.length() > 4108 || (found != null && !found.equals(item))) return null;
      found = item;
    }
    return found;
  }

  // The source app must be signed by exactly one certificate matching SOURCE_CERT.
  boolean trustedSource() {
    try {
      PackageInfo info = app.getPackageManager().getPackageInfo(SOURCE,
        PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
      // From API 28 the current signers come from signingInfo; older releases fall back to the
      // signatures array, which is why both flags are requested.
      Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
        ? info.signingInfo.getApkContentsSigners()
        : info.signatures;
      // Several signers are rejected outright instead of matching any one of them.
      return signatures != null && signatures.length == 1 && SOURCE_CERT.equals(hash(signatures[0].toByteArray()));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Every provider call rechecks the signature first, so a package reinstalled under another
   * certificate fails here; a null Bundle fails the same way.
   */
  private Bundle source(String method, String arg, Bundle extras) throws Exception {
    if (!trustedSource()) throw new IOException("PLAIFOR_UNAVAILABLE");
    Bundle result = app.getContentResolver().call(PROVIDER, method, arg, extras);
    if (result == null) throw new IOException("PLAIFOR_UNAVAILABLE");
    return result;
  }

  // Runs the operation on the main thread and waits up to eight seconds for its result.
  private <T> T ui(Callable<T> operation) throws Exception {
    // Running directly on the main thread avoids waiting on a task that needs that same thread to
    // run.
    if (Looper.myLooper() == Looper.getMainLooper()) return operation.call();
    FutureTask<T> task = new FutureTask<>(operation);
    main.post(task);
    // A timeout surfaces as TimeoutException from get.
    return task.get(8, TimeUnit.SECONDS);
  }

  private String cookies(String url) throws Exception {
    // Returns the cookie header CookieManager would send for url, or null when it has none.
    return ui(() -> CookieManager.getInstance().getCookie(url));
  }

  /**
   * Blocks until the asynchronous setCookie callback fires; a false result or no callback within
   * eight seconds throws COOKIE_UNAVAILABLE. It must run off the main thread, because the posted
   * work could only run after await had already timed out.
   */
  private void setCookie(String url, String value) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // One-element array lets the callback pass a result out; the latch's countDown and await order
    // that write before the read.
    boolean[] stored = { false };
    main.post(() -> CookieManager.getInstance().setCookie(url, value, ok -> {
      stored[0] = Boolean.TRUE.equals(ok);
      done.countDown();
    }));
    if (!done.await(8, TimeUnit.SECONDS) || !stored[0]) throw new IOException("COOKIE_UNAVAILABLE");
  }

  /**
   * Expires four cookie names on both origins, once host-only and once for the parent domain,
   * since a cookie set with a Domain attribute is removed only by a matching Domain; the flush
   * then persists the deletions.
   */
  private void clearOwned() throws Exception {
    for (String url : new String[] { CENTRAL, origin }) {
      for (String name : new String[] { "connect.sid", "aistalk.sid", "plaisharing_user", "garlarix_sso_checked" }) {
        setCookie(url, name + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
        setCookie(url, name + "=; Domain=.suite.example; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
      }
    }
    ui(() -> { CookieManager.getInstance().flush(); return null; });
  }

  /**
   * Sends one HTTP exchange carrying the WebView cookies for the target origin, so it acts as the
   * same session the pages use.
   */
  private Response request(String value, JSONObject body, boolean allowCookies) throws Exception {
    URL url = new URL(value);
    // This local origin shadows the field and holds only protocol and host, so the port check
    // below is what rejects an explicit port.
    String origin = url.getProtocol() + "://" + url.getHost();
    // Only plain https requests to the central service or this app's own origin are allowed.
    if (!"https".equals(url.getProtocol()) || url.getPort() != -1
      || (!CENTRAL.equals(origin) && !this.origin.equals(origin)) || url.getUserInfo() != null)
      throw new IOException("INVALID_ORIGIN");
    HttpURLConnection http = (HttpURLConnection) url.openConnection();
    try {
      http.setConnectTimeout(8000);
      http.setReadTimeout(10000);
      // Redirects are not followed, so a 302 comes back with its Set-Cookie headers intact and no
      // request leaves the two allowed origins.
      http.setInstanceFollowRedirects(false);
      http.setRequestProperty("Accept", "application/json,text/html");
      http.setRequestProperty("User-Agent", "GARLARIX-Suite-Android/1");
      String cookie = cookies(origin);
      if (cookie != null) http.setRequestProperty("Cookie", cookie);
      // A body turns the request into a JSON POST carrying the central Origin and link header;
      // otherwise it is a GET.
      if (body != null) {
        http.setRequestMethod("POST");
        http.setRequestProperty("Content-Type", "application/json");
        http.setRequestProperty("Origin", CENTRAL);
        http.setRequestProperty("X-GARLARIX-Browser-Link", "1");
        http.setDoOutput(true);
        byte[] bytes = body.toString().getBytes("UTF-8");
        http.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
      }
      Response response = new Response();
      response.status = http.getResponseCode();
      for (Map.Entry<String, List<String>> header : http.getHeaderFields().entrySet())
        if ("Set-Cookie".equalsIgnoreCase(header.getKey())) response.cookies.addAll(header.getValue());
      // Error statuses expose their body through getErrorStream, which may be null and leaves the
      // body empty.
      InputStream stream = response.status >= 400 ? http.getErrorStream() : http.getInputStream();
      try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (stream != null) {
          byte[] buffer = new byte[2048];
          for (int read; (read = stream.read(buffer)) != -1;) {
            // Fails once the body would pass 64 KiB; for example, 65000 bytes already read plus a
            // 2048-byte read throws.
            if (output.size() + read > 65536) throw new IOException("RESPONSE_TOO_LARGE");
            output.write(buffer, 0, read);
          }
        }
        response.body = output.toString("UTF-8");
      } finally {
        if (stream != null) stream.close();
      }
      // Set-Cookie values are stored for this origin only when asked and the status is below 400;
      // otherwise they stay in response.cookies for the caller, as bind uses them.
      if (allowCookies && response.status < 400) for (String header : response.cookies) setCookie(origin, header);
      return response;
    } finally {
      http.disconnect();
    }
  }

  // Fetches a session status, retrying once after a failure or a gateway error.
  private JSONObject status(String base, String path) throws Exception {
    Response response = null;
    try { response = request(base + path, null, false); } catch (IOException ignored) {}
    // The first attempt's IOException is swallowed, but the second attempt's propagates.
    if (response == null || response.status == 502 || response.status == 503 || response.status == 504) {
      Thread.sleep(500);
      response = request(base + path, null, false);
    }
    if (response.status != 200) throw new IOException("STATUS_UNAVAILABLE");
    JSONObject payload = new JSONObject(response.body);
    Object authenticated = payload.opt("authenticated");
    // Requires a real JSON boolean, so a string "true" is rejected.
    if (!(authenticated instanceof Boolean)) throw new IOException("INVALID_STATUS");
    return payload;
  }

  static boolean sameAccount(JSONObject payload, String account) {
    // True only when the payload says authenticated and its accountKey equals account exactly,
    // with account in 64-hex form.
    return hex(account) && payload.optBoolean("authenticated")
      && account.equals(payload.optString("accountKey"));
  }

  private boolean currentBinding(String account, String revision) throws Exception {
    String cookie = sessionCookie(cookies(CENTRAL));
    // The network status check comes last, so a missing cookie or any stored mismatch returns
    // false without a request.
    return cookie != null && revision.equals(prefs.getString("revision", ""))
      && account.equals(prefs.getString("account", ""))
      && hash(cookie.getBytes("UTF-8")).equals(prefs.getString("cookieHash", ""))
      && sameAccount(status(CENTRAL, "/api/desktop/session"), account);
  }

  // Obtains a ticket from the source app for the hashed verifier and exchanges it for a central session cookie.
  private void bind(String account, String revision) throws Exception {
    byte[] secret = new byte[32];
    new SecureRandom().nextBytes(secret);
    String verifier = hash(secret);
    // The source app receives only challenge, the hash of verifier, while verifier itself goes
    // straight to the central service with the ticket.
    String challenge = hash(verifier.getBytes("UTF-8"));
    Bundle input = new Bundle();
    input.putString("accountKey", account);
    input.putString("revision", revision);
    Bundle granted = source("issue", challenge, input);
    if (!"issued".equals(granted.getString("status")) || !hex(granted.getString("ticket")))
      throw new IOException("GRANT_UNAVAILABLE");
    Response exchange = request(CENTRAL + "/api/browser/login/consume",
      new JSONObject().put("ticket", granted.getString("ticket")).put("verifier", verifier), false);
    JSONObject payload = new JSONObject(exchange.body);
    // Cookies are not stored automatically here; the loop picks out the single connect.sid header
    // so that two of them fail.
    if (exchange.status != 200 || !sameAccount(payload, account)) throw new IOException("GRANT_REJECTED");
    String issued = null;
    for (String header : exchange.cookies) {
      if (!header.startsWith("connect.sid=")) continue;
      if (issued != null) throw new IOException("AMBIGUOUS_COOKIE");
      issued = header;
    }
    if (issued == null) throw new IOException("GRANT_COOKIE_MISSING");
    setCookie(CENTRAL, issued);
    String stored = sessionCookie(cookies(CENTRAL));
    // The stored name=value must equal the issued header's first segment; for example
    // "connect.sid=abc; Path=/" must read back as "connect.sid=abc".
    if (!issued.split(";", 2)[0].equals(stored)
      || !sameAccount(status(CENTRAL, "/api/desktop/session"), account)) throw new IOException("ACCOUNT_CHANGED");
    // Only the cookie's hash is kept, for currentBinding to compare later; apply writes
    // asynchronously.
    prefs.edit().putString("account", account).putString("revision", revision)
      .putString("cookieHash", hash(stored.getBytes("UTF-8"))).apply();
  }

  // Extracts the location.replace target from the SSO start page and checks that it is this origin's consume URL.
  static String handoff(String html, String origin) throws Exception {
    // The group captures a double-quoted string with its escapes; wrapping it in brackets lets
    // JSONArray unescape it.
    Matcher matcher = Pattern.compile("location\\.replace\\((\"(?:[^\"\\\\]|\\\\.)*\")\\);").matcher(html);
    if (!matcher.find()) throw new IOException("HANDOFF_MISSING");
    String value = new JSONArray("[" + matcher.group(1) + "]").getString(0);
    URL url = new URL(value);
    Uri uri = Uri.parse(value);
    // The token must be two URL-safe segments joined by one dot; a missing token becomes the text
    // "null" through String.valueOf and fails the match.
    if (!origin.equals(url.getProtocol() + "://" + url.getHost()) || url.getPort() != -1
      || url.getUserInfo() != null || url.getRef() != null || !"/obneren/consume".equals(url.getPath())
      || !String.valueOf(uri.getQueryParameter("token")).matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+"))
      throw new IOException("INVALID_HANDOFF");
    return value;
  }

  /**
   * The start page is fetched with central cookies, and the consume URL is requested with
   * allowCookies, so this origin's session cookie lands in CookieManager; 302 counts as success
   * because redirects are not followed.
   */
  private void authenticate(String account) throws Exception {
    Response start = request(CENTRAL + "/sso/" + service + "/start", null, false);
    if (start.status != 200) throw new IOException("LOGIN_REQUIRED");
    Response consumed = request(handoff(start.body, origin), null, true);
    if (consumed.status != 200 && consumed.status != 302) throw new IOException("HANDOFF_REJECTED");
    if (!sameAccount(status(origin, "/api/suite-auth/status"), account)) throw new IOException("TARGET_ACCOUNT_CHANGED");
  }

  private String synchronize() throws Exception {
    Bundle source = source("status", null, null);
    String sourceStatus = source.getString("status");
    // A signed-out source wipes owned cookies, the stored binding and the account key before
    // returning.
    if ("signed-out".equals(sourceStatus)) { clearOwned(); prefs.edit().clear().apply(); accountKey = ""; return "signed-out"; }
    String account = source.getString("accountKey");
    String revision = source.getString("revision");
    if (!"authenticated".equals(sourceStatus) || !hex(account) || !hex(revision))
      throw new IOException("SOURCE_UNAVAILABLE");

    // accountChanged is read before bind overwrites the stored account.
    boolean rebind = !currentBinding(account, revision);
    boolean accountChanged = !account.equals(prefs.getString("account", ""));
    if (rebind) {
      // Visible pages are covered and stopped before their cookies are cleared and replaced.
      ui(() -> {
        for (Activity activity : resumed) {
          cover(activity, "checking");
          for (WebView web : webViews(activity)) web.stopLoading();
        }
        return null;
      });
      clearOwned();
      bind(account, revision);
    }
    boolean authenticate = !sameAccount(status(origin, "/api/suite-auth/status"), account);
    if (authenticate) authenticate(account);
    // The source account must not have changed while binding.
    Bundle after = source("status", null, null);
    // Any status other than authenticated or signed-out is unavailable; signed-out falls through
    // to the next check, which clears cookies and throws SOURCE_CHANGED.
    if (!"authenticated".equals(after.getString("status")) && !"signed-out".equals(after.getString("status")))
      throw new IOException("SOURCE_UNAVAILABLE");
    if (!"authenticated".equals(after.getString("status"))
      || !account.equals(after.getString("accountKey")) || !revision.equals(after.getString("revision"))) {
      clearOwned();
      throw new IOException("SOURCE_CHANGED");
    }
    accountKey = account;
    // Pages reload only when something changed; clearing history and loading about:blank first
    // forces a fresh load of the same URL with the new cookies.
    if (rebind || accountChanged || authenticate) ui(() -> {
      for (Activity activity : resumed) for (WebView web : webViews(activity)) {
        String url = web.getUrl();
        web.stopLoading();
        web.clearHistory();
        web.loadUrl("about:blank");
        web.loadUrl(url);
      }
      return null;
    });
    return "connected";
  }

  private void sync() {
    // Returns early while a run is pending or no activity is resumed; any exception from
    // synchronize becomes unavailable.
    if (running || resumed.isEmpty()) return;
    running = true;
    worker.execute(() -> {
      String next;
      try { next = synchronize(); } catch (Exception ignored) { next = "unavailable"; }
      String result = next;
      main.post(() -> {
        state = result;
        checkedAt = SystemClock.elapsedRealtime();
        running = false;
        for (Activity activity : resumed) cover(activity, result);
        // The broadcast is limited to this app's own package.
        app.sendBroadcast(new Intent(app.getPackageName() + ".SUITE_SESSION_CHANGED").setPackage(app.getPackageName())
          .putExtra("connected", connected()).putExtra("accountKey", accountKey()));
        // Removing before posting again keeps at most one poll pending.
        main.removeCallbacks(poll);
        if (!resumed.isEmpty()) main.postDelayed(poll, 5000);
      });
    });
  }

  /**
   * One shared Runnable so removeCallbacks can cancel exactly the pending poll.
   */
  private final Runnable poll = this::sync;

  private List<WebView> webViews(Activity activity) {
    List<WebView> views = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), views);
    return views;
  }

  // Collects WebViews currently showing this origin or the central service.
  private void collect(View view, List<WebView> views) {
    if (view instanceof WebView) {
      WebView web = (WebView) view;
      String url = web.getUrl();
      if (url != null && (url.startsWith(origin + "/") || url.startsWith(CENTRAL + "/"))) views.add(web);
    } else if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index += 1) collect(group.getChildAt(index), views);
    }
  }

  private void cover(Activity activity, String currentState) {
    // Any previous overlay is removed first, so each activity carries at most one; none is added
    // when connected, finishing or showing no matching WebView.
    View previous = covers.remove(activity);
    if (previous != null && previous.getParent() instanceof ViewGroup)
      ((ViewGroup) previous.getParent()).removeView(previous);
    if ("connected".equals(currentState) || activity.isFinishing() || webViews(activity).isEmpty()) return;
    LinearLayout layer = new LinearLayout(activity);
    layer.setOrientation(LinearLayout.VERTICAL);
    layer.setGravity(Gravity.CENTER);
    layer.setBackgroundColor(Color.rgb(17, 24, 39));
    layer.setPadding(32, 32, 32, 32);
    // Clickable and focusable so touches and focus don't reach the WebView underneath.
    layer.setClickable(true);
    layer.setFocusable(true);
    TextView text = new TextView(activity);
    text.setTextColor(Color.WHITE);
    text.setGravity(Gravity.CENTER);
    text.setTextSize(17);
    // Text depends on state; every state other than checking and signed-out gets the failure
    // message.
    text.setText("checking".equals(currentState) ? "PLAIFOR 계정을 확인하고 있습니다."
      : "signed-out".equals(currentState) ? "PLAIFOR에서 로그인하면 자동으로 연결됩니다."
      : "PLAIFOR 계정 연결을 확인할 수 없습니다.\n잠시 후 다시 시도해 주세요.");
    layer.addView(text);
    // The checking state shows only text; the other states add a button that opens the source app
    // and one that retries.
    if (!"checking".equals(currentState)) {
      Button open = new Button(activity);
      open.setText("PLAIFOR 열기");
      open.setOnClickListener(view -> openPlaifor(activity));
      layer.addView(open);
      Button retry = new Button(activity);
      retry.setText("다시 확인");
      // If a run is already pending, sync returns at once and the checking cover stays until that
      // run posts its result.
      retry.setOnClickListener(view -> { cover(activity, "checking"); sync(); });
      layer.addView(retry);
    }
    activity.addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    covers.put(activity, layer);
  }

  public void onActivityCreated(Activity activity, Bundle state) { cover(activity, "checking"); }
  public void onActivityStarted(Activity activity) {}
  /**
   * Each resume covers the activity as checking and syncs, so pages stay hidden until a result
   * arrives.
   */
  public void onActivityResumed(Activity activity) { resumed.add(activity); cover(activity, "checking"); sync(); }
  /**
   * Polling stops once no activity remains resumed.
   */
  public void onActivityPaused(Activity activity) { resumed.remove(activity); cover(activity, "checking"); if (resumed.isEmpty()) main.removeCallbacks(poll); }
  public void onActivityStopped(Activity activity) {}
  public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
  /**
   * Both collections drop the activity; the overlay view itself is left in place.
   */
  public void onActivityDestroyed(Activity activity) { resumed.remove(activity); covers.remove(activity); }

  /**
   * Status, decoded body and raw Set-Cookie values of one exchange.
   */
  static final class Response {
    int status;
    String body;
    List<String> cookies = new ArrayList<>();
  }
}
