/*
 * Robolectric tests for MainActivity, which hosts the bundled web page in a WebView and exposes a
 * JavaScript bridge named AndroidBridge. Each test starts the activity the way a launcher would,
 * takes the WebView and bridge out of the view tree, then drives the activity lifecycle, bridge
 * calls or shadowed system services. The tests check the results through Robolectric shadows: the
 * last JavaScript evaluated in the page, overlay windows added through the WindowManager, toasts,
 * started intents, notifications and MediaStore rows. The helpers share no state. Several tests
 * rely on the overlay-permission setting being set before the activity is paused.
 */
package com.dalnotor.fanqiejiu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** 像桌面启动器那样启动 MainActivity */
    private static ActivityController<MainActivity> launch(Intent extra){
        // The launcher intent is resolved from the package manager rather than built by hand, so
        // the activity starts with MAIN/LAUNCHER as it would from the home screen. This needs the
        // manifest to declare a launcher activity; without one the intent is null.
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalnotor.fanqiejiu");
        // Extras such as a group id are copied onto the launch intent, so they reach the
        // activity's creation path.
        if(extra != null) i.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }
    private static WebView web(MainActivity a){
        // Relies on the WebView being the first child of the content view; any wrapper layout
        // added in front of it would break every test that uses this helper.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
    private static MainActivity.Bridge bridge(MainActivity a){
        // The bridge is fetched under the same name the page script uses, so a rename on either
        // side shows up as a null bridge here.
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
    }
    private static boolean hasWindowFlag(MainActivity a, int flag){
        return (a.getWindow().getAttributes().flags & flag) != 0;
    }
    /** 已允许悬浮窗时启动 */
    private static ActivityController<MainActivity> launchWithOverlayAllowed(){
        ShadowSettings.setCanDrawOverlays(true);
        return launch(null);
    }
    private static String lastJs(MainActivity a){
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }
    /** 悬浮在其他应用上层的窗口（悬浮球为 LinearLayout，宠物为 ImageView） */
    private static <T extends View> T overlay(MainActivity a, Class<T> type){
        // Views added through the WindowManager are recorded by the shadow, which is how overlays
        // drawn over other apps become visible to assertions.
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        // Returns the first view of the given class, so the bubble and the pet are told apart only
        // by their view types.
        for(View v : wm.getViews()) if(type.isInstance(v)) return type.cast(v);
        return null;
    }
    private static String bubbleTime(MainActivity a){
        // The bubble's child 1 holds the text column: child 0 is the remaining time and child 1 is
        // the label, as also checked by the "休息" assertion below.
        LinearLayout texts = (LinearLayout) overlay(a, LinearLayout.class).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }
    private static String petPng(){
        // A small real PNG gives setPetImage valid image bytes, so the test exercises decoding
        // rather than a failure path.
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
    private static void touch(View v, int action, float x, float y){
        // A single-pointer event with meta state 0 is enough for the overlays' drag and tap
        // handling; the down time is not used.
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
    private static WebChromeClient.FileChooserParams pickImage(){
        return new WebChromeClient.FileChooserParams(){
            @Override public int getMode(){ return MODE_OPEN; }
            @Override public String[] getAcceptTypes(){ return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled(){ return false; }
            @Override public CharSequence getTitle(){ return null; }
            @Override public String getFilenameHint(){ return null; }
            // The intent built here lacks CATEGORY_OPENABLE, so the later assertion that the
            // launched picker has it shows the activity builds its own picker intent.
            @Override public Intent createIntent(){ return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
    }
    /** 装一个带桌面入口的应用 */
    private static void installLauncherApp(String pkg, String activity, String label, boolean system){
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + "." + activity);
        // Reusing addActivityIfNotPresent means a second call for the same package adds another
        // activity to it, which the app-list test uses to create two launcher entries for one
        // package.
        ActivityInfo ai = pm.addActivityIfNotPresent(cn);
        ai.nonLocalizedLabel = label;
        // Marking the application as a system app is what listApps reports back as "system": true
        // and sorts after user apps.
        if(system) ai.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN); f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, f);
    }
    /** 计时中、宠物开启并有图，然后退到桌面 */
    private static ActivityController<MainActivity> leaveWithTimerAndPet(){
        ActivityController<MainActivity> c = launchWithOverlayAllowed();
        MainActivity.Bridge b = bridge(c.get());
        b.setTimerRunning(true);
        // The end time is 90.5 seconds ahead on the shared clock; the leave test expects this
        // rounded up to 91 s, shown as "01:31".
        b.updateBubble("25:00", "专注", ShadowSystem.currentTimeMillis() + 90_500); // 应用被插桩，与测试共用 Robolectric 的时钟
        b.setPetEnabled(true);
        b.setPetImage(petPng(), "咪咪");
        // Pausing and then stopping reproduces leaving for the home screen, which is when the
        // bubble and pet are expected to appear.
        return c.pause().stop();
    }

    // ---- 启动 ----
    @Test public void launchOpensPageWithBridgeSecureWindowAndChannel() throws Exception {
        MainActivity a = launch(null).get();
        // The page is loaded from the app's assets, and FLAG_SECURE keeps the window's contents
        // out of screenshots and recents.
        assertEquals("file:///android_asset/www/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        assertTrue(hasWindowFlag(a, WindowManager.LayoutParams.FLAG_SECURE));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("fqj_messages"));
        // The asset check guards the contract from the page side: the page must reference the
        // bridge name and define the group-opening hook that the activity calls.
        try(InputStream in = a.getAssets().open("www/index.html")){
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("AndroidBridge") && page.contains("__openGroup"));
        }
    }

    // ---- 从群通知打开群 ----
    @Test public void gidExtraOpensGroupAtLaunchAndOnNewIntent(){
        // The id contains a quote, and the expected script passes 'g1', so the activity must strip
        // the quote before building the JavaScript string; otherwise the quote would end the
        // string literal early.
        Intent extra = new Intent().putExtra("gid", "g'1");
        ActivityController<MainActivity> c = launch(extra);
        assertEquals("window.__openGroup && window.__openGroup('g1')", lastJs(c.get()));
        // A second intent delivered to the running activity must also reach the page, not only the
        // first launch.
        c.newIntent(new Intent().putExtra("gid", "g2"));
        assertEquals("window.__openGroup && window.__openGroup('g2')", lastJs(c.get()));
    }

    // ---- 页面的文件选择 ----
    @Test public void fileChooserHandsPickedUrisOrNullToPage(){
        MainActivity a = launch(null).get();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        WebChromeClient.FileChooserParams params = pickImage();
        Uri one = Uri.parse("content://x/1"), two = Uri.parse("content://x/2");
        // One URI comes as intent data and two come as ClipData items; the clip label plays no
        // part in the result.
        ClipData clip = ClipData.newRawUri("", one); clip.addItem(new ClipData.Item(two));
        Intent several = new Intent(); several.setClipData(clip);
        Intent[] results = { new Intent().setData(one), several, null };
        for(Intent result : results){
            assertTrue(chrome.onShowFileChooser(web(a), cb, params));
            // Each call starts a fresh picker for result; taking it here also removes it from the
            // shadow's queue, so the next loop pass sees only its own picker.
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
            // A null result is sent as RESULT_CANCELED, and the page callback is expected to
            // receive null rather than an empty array, so the page can tell a cancel from an empty
            // pick.
            shadowOf(a).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{one}, got.get(0));
        assertArrayEquals(new Uri[]{one, two}, got.get(1));
        assertNull(got.get(2));
    }

    // ---- 加载失败 ----
    @Test public void loadErrorShowsChineseMessage(){
        MainActivity a = launch(null).get();
        // The error code and description are fed straight into the client; the assertion expects
        // both inside the Chinese error page, with the code in full-width parentheses.
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "net::ERR_FILE_NOT_FOUND", "file:///x");
        assertTrue(shadowOf(web(a)).getLastLoadData().data.contains("加载失败：net::ERR_FILE_NOT_FOUND（-2）"));
    }

    // ---- 返回键 ----
    private static void pressBack(MainActivity a){
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
    /**
     * Back has three outcomes in order of priority: page history first, then moving the task to
     * the background while the timer runs, and finishing only when neither applies.
     */
    @Test public void backGoesBackInPageThenBackgroundsWhileTimingElseFinishes(){
        MainActivity a = launch(null).get();
        shadowOf(web(a)).setCanGoBack(true);
        pressBack(a);
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        shadowOf(web(a)).setCanGoBack(false);
        bridge(a).setTimerRunning(true);
        pressBack(a);
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals("已切到后台，专注计时继续", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        bridge(a).setTimerRunning(false);
        pressBack(a);
        assertTrue(a.isFinishing());
    }

    // ---- 离开应用：悬浮球与宠物 ----
    @Test public void leavingShowsCountingBubbleAndPetReturningHidesThem(){
        ActivityController<MainActivity> c = leaveWithTimerAndPet();
        MainActivity a = c.get();
        // Running posted main-looper tasks lets the bubble draw its first countdown value after
        // the stop.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("01:31", bubbleTime(a)); // 90.5 秒向上取整
        // Advancing the clock by one second takes 90.5 s down to 89.5 s; rounded up, that is 90 s,
        // shown as "01:30", which shows the text is refreshed on a timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("01:30", bubbleTime(a));
        assertNotNull(overlay(a, ImageView.class));
        // Coming back removes both overlays and calls the page's return hook, which the page may
        // leave undefined thanks to the guard.
        c.restart().resume();
        assertNull(overlay(a, LinearLayout.class));
        assertNull(overlay(a, ImageView.class));
        assertEquals("window.onAndroidReturn && window.onAndroidReturn()", lastJs(a));
    }

    /**
     * The bubble is suppressed when the screen is off, when the user left for the overlay
     * settings, or when the user left for the file picker. The test expects each of these to last
     * only until the next resume, so a plain pause after that shows the bubble. The tip toast
     * appears only on the first such showing.
     */
    @Test public void noOverlayWhenScreenOffOrInPickerOrSettingsAndTipShowsOnce(){
        ActivityController<MainActivity> c = launchWithOverlayAllowed();
        MainActivity a = c.get();
        MainActivity.Bridge b = bridge(a);
        b.setTimerRunning(true);
        // With the screen reported as off, pausing is treated as the screen locking rather than
        // the user leaving, so no bubble is shown.
        shadowOf(a.getSystemService(PowerManager.class)).setIsInteractive(false);
        c.pause();
        assertNull(overlay(a, LinearLayout.class));
        c.resume();
        shadowOf(a.getSystemService(PowerManager.class)).setIsInteractive(true);
        b.requestOverlayPermission();
        c.pause();
        assertNull(overlay(a, LinearLayout.class));
        c.resume();
        shadowOf(web(a)).getWebChromeClient().onShowFileChooser(web(a), uris -> {}, pickImage());
        c.pause();
        assertNull(overlay(a, LinearLayout.class));
        c.resume();
        c.pause();
        assertNotNull(overlay(a, LinearLayout.class));
        assertEquals("计时继续。点屏幕上的时间胶囊就能回来。", ShadowToast.getTextOfLatestToast());
        // The toast count is recorded so the next pause can be shown to add no second tip.
        int toasts = ShadowToast.shownToastCount();
        c.resume();
        c.pause();
        assertNotNull(overlay(a, LinearLayout.class));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // ---- 拖动与点回 ----
    @Test public void bubbleAndPetDragWithinScreenAndTapReturnsToApp(){
        MainActivity a = leaveWithTimerAndPet().get();
        int width = a.getResources().getDisplayMetrics().widthPixels;
        for(View v : new View[]{ overlay(a, LinearLayout.class), overlay(a, ImageView.class) }){
            touch(v, MotionEvent.ACTION_DOWN, 10, 10);
            // The move goes far past the screen edges; each overlay is expected to be clamped to
            // the right edge (screen width minus its own width) and to the top (y of 0).
            touch(v, MotionEvent.ACTION_MOVE, 100000, -100000);
            touch(v, MotionEvent.ACTION_UP, 100000, -100000);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) v.getLayoutParams();
            assertEquals(width - p.width, p.x);
            assertEquals(0, p.y);
        }
        // A drag must not count as a tap, so nothing has been launched yet.
        assertNull(shadowOf(a).getNextStartedActivity());
        View bubble = overlay(a, LinearLayout.class);
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        // A one-pixel movement between down and up still counts as a tap. It brings the existing
        // activity to the front with REORDER_TO_FRONT and removes both overlays.
        touch(bubble, MotionEvent.ACTION_UP, 11, 11);
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertNull(overlay(a, LinearLayout.class));
        assertNull(overlay(a, ImageView.class));
    }

    // ---- 应用列表 ----
    @Test public void listAppsPutsUserAppsFirstByLabelOnePerPackageWithoutSelf() throws Exception {
        MainActivity a = launch(null).get();
        installLauncherApp("com.sys", "Main", "Alpha", true);
        installLauncherApp("com.user.z", "Main", "Zed", false);
        installLauncherApp("com.user.b", "Main", "beta", false);
        // A second launcher activity in the same package must not produce a second entry; the
        // first label, "beta", is the one kept.
        installLauncherApp("com.user.b", "Second", "beta two", false);
        JSONArray apps = new JSONArray(bridge(a).listApps());
        // Three entries, not four: one per package, and the app's own launcher entry is left out.
        assertEquals(3, apps.length());
        // "beta" must come before "Zed", which a case-sensitive comparison would reverse because
        // uppercase letters sort before lowercase. User apps come before the system app even
        // though "Alpha" sorts first by label.
        String[] order = { "com.user.b", "com.user.z", "com.sys" };
        for(int i = 0; i < 3; i++){
            assertEquals(order[i], apps.getJSONObject(i).getString("pkg"));
            assertTrue(apps.getJSONObject(i).getString("icon").startsWith("data:image/png;base64,"));
        }
        assertEquals("beta", apps.getJSONObject(0).getString("label"));
        assertTrue(apps.getJSONObject(2).getBoolean("system"));
    }

    // ---- 打开应用或链接 ----
    @Test public void openAppStartsLinkOrPackageWithBubbleAndRefusesEmptyOrUnknown(){
        MainActivity a = launchWithOverlayAllowed().get();
        MainActivity.Bridge b = bridge(a);
        // An empty string and a package with no launcher entry are both refused with false, and
        // nothing is launched.
        assertFalse(b.openApp(""));
        assertFalse(b.openApp("com.unknown"));
        // A string that is a web link is opened with ACTION_VIEW rather than looked up as a
        // package. Leaving for another app or a link shows the bubble at once.
        assertTrue(b.openApp("https://example.org/a"));
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/a", link.getDataString());
        assertNotNull(overlay(a, LinearLayout.class));
        // The bubble is hidden between the two cases, so the second non-null check proves that
        // opening a package shows it again.
        b.hideBubble();
        installLauncherApp("com.other", "Main", "Other", false);
        assertTrue(b.openApp("com.other"));
        assertEquals("com.other", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        assertNotNull(overlay(a, LinearLayout.class));
    }

    // ---- 悬浮窗权限 ----
    @Test public void overlayPermissionIsReportedAndRequestOpensItsSettings(){
        MainActivity a = launch(null).get();
        MainActivity.Bridge b = bridge(a);
        // Overlay permission is read live from the system setting, so turning it on is reflected
        // without restarting the activity.
        assertFalse(b.hasOverlayPermission());
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(b.hasOverlayPermission());
        b.requestOverlayPermission();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is scoped to this app through a package: URI.
        assertEquals("package:com.dalnotor.fanqiejiu", settings.getDataString());
    }

    // ---- 页面控制悬浮球 ----
    @Test public void bubbleFromWebShowsGivenTextAndHides(){
        MainActivity a = launchWithOverlayAllowed().get();
        MainActivity.Bridge b = bridge(a);
        // The end time is passed as 0, and the test expects the bubble to show "05:00" exactly as
        // given rather than a computed countdown.
        b.updateBubble("05:00", "休息", 0);
        b.showBubbleFromWeb();
        assertEquals("05:00", bubbleTime(a));
        LinearLayout texts = (LinearLayout) overlay(a, LinearLayout.class).getChildAt(1);
        assertEquals("休息", ((TextView) texts.getChildAt(1)).getText().toString());
        b.hideBubble();
        assertNull(overlay(a, LinearLayout.class));
    }

    // ---- 计时状态与常亮 ----
    @Test public void timerRunningKeepsScreenOnAndStoppingHidesBubble(){
        MainActivity a = launchWithOverlayAllowed().get();
        MainActivity.Bridge b = bridge(a);
        b.setTimerRunning(true);
        assertTrue(hasWindowFlag(a, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        b.showBubbleFromWeb();
        b.setTimerRunning(false);
        // Hiding the bubble after the timer stops happens through a posted task, so the looper
        // must run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(overlay(a, LinearLayout.class));
        assertFalse(hasWindowFlag(a, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        // keepScreenOn sets or clears the same window flag directly, without depending on the
        // timer state.
        b.keepScreenOn(true);
        assertTrue(hasWindowFlag(a, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        b.keepScreenOn(false);
        assertFalse(hasWindowFlag(a, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    // ---- 固定屏幕 ----
    @Test public void lockTaskModeStartsAndStops(){
        MainActivity a = launch(null).get();
        assertTrue(bridge(a).startLockTaskMode());
        assertTrue(shadowOf(a).isLockTask());
        bridge(a).stopLockTaskMode();
        assertFalse(shadowOf(a).isLockTask());
    }

    // ---- 桌面宠物 ----
    @Test public void petNeedsEnabledAndImageAndShowsWhenImageArrivesInBackground(){
        ActivityController<MainActivity> c = launchWithOverlayAllowed();
        MainActivity a = c.get();
        MainActivity.Bridge b = bridge(a);
        b.setPetEnabled(true);
        c.pause();
        // Enabling the pet alone is not enough: without an image, no pet window is added on pause.
        assertNull(overlay(a, ImageView.class)); // 还没有图
        // An image arriving while the activity is in the background shows the pet at once, with
        // the pet's name used in both its content description and the toast.
        b.setPetImage(petPng(), "咪咪");
        ImageView pet = overlay(a, ImageView.class);
        assertEquals("咪咪桌面宠物", pet.getContentDescription());
        assertEquals("咪咪已经到桌面陪你了，点它就能回来。", ShadowToast.getTextOfLatestToast());
        b.setPetEnabled(false);
        assertNull(overlay(a, ImageView.class));
        c.resume();
        c.pause();
        // After the pet is disabled, a later pause still shows no pet even though an image is set.
        assertNull(overlay(a, ImageView.class)); // 有图但已关闭
    }

    // ---- 群通知 ----
    @Test public void groupNotificationNeedsPermissionIsOneAGroupAndOpensItsGroup(){
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        MainActivity.Bridge b = bridge(a);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        b.requestNotifyPermission();
        assertArrayEquals(new String[]{ Manifest.permission.POST_NOTIFICATIONS },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Without the notification permission, showing a notification posts nothing rather than
        // failing.
        b.showGroupNotification("学习群", "没权限", "g1");
        assertEquals(0, shadowOf(nm).size());
        shadowOf((Application) a.getApplicationContext()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The id "g'1" is expected to map to the same notification as "g1", so three calls leave
        // two notifications. The later text replaces the earlier one under the id "g1".hashCode().
        b.showGroupNotification("学习群", "第一条", "g'1");
        b.showGroupNotification("学习群", "第二条", "g1");
        b.showGroupNotification("读书群", "你好", "g2");
        assertEquals(2, shadowOf(nm).size());
        Notification n = shadowOf(nm).getNotification("g1".hashCode());
        assertEquals("第二条", shadowOf(n).getContentText().toString());
        // A non-zero small-icon resource id is required for the notification to be posted.
        assertNotEquals(0, n.getSmallIcon().getResId());
        // The pending intent's saved intent carries the group id, and delivering it to the running
        // activity opens that group in the page.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        c.newIntent(open);
        assertEquals("window.__openGroup && window.__openGroup('g1')", lastJs(a));
    }

    // ---- 保存到下载 ----
    @Test public void saveBase64WritesIntoDownloadsOrToastsFailure() throws Exception {
        MainActivity a = launch(null).get();
        MainActivity.Bridge b = bridge(a);
        // The text is Base64-encoded as the page would send it; the bridge decodes it and writes
        // the bytes to a new row in the shared Downloads collection under the given name.
        b.saveBase64("笔记.txt", "text/plain", Base64.encodeToString("专注25分钟".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals("已保存到下载目录：笔记.txt", ShadowToast.getTextOfLatestToast());
        ContentResolver cr = a.getContentResolver();
        // Finding the row by display name and reading it back proves the bytes were written, not
        // only that the success toast appeared.
        try(Cursor q = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Downloads._ID },
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{ "笔记.txt" }, null)){
            assertTrue(q.moveToFirst());
            Uri u = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, q.getLong(0));
            try(InputStream in = cr.openInputStream(u)){
                assertEquals("专注25分钟", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // A lone character is not valid Base64 input, so the save fails and the failure message is
        // shown in a toast instead of throwing into the page.
        b.saveBase64("坏.txt", "text/plain", "A");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存失败："));
    }
}
