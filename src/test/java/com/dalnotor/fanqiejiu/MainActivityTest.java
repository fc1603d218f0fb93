package com.dalnotor.fanqiejiu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String BUBBLE_TIP = "计时继续。点屏幕上的时间胶囊就能回来。";

    /** 像桌面启动器那样启动 MainActivity */
    private static ActivityController<MainActivity> launch(Intent extra){
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalnotor.fanqiejiu");
        if(extra != null) i.putExtras(extra);
        return Robolectric.buildActivity(MainActivity.class, i).setup();
    }
    private static WebView web(MainActivity a){
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
    private static MainActivity.Bridge bridge(MainActivity a){
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
    }
    private static String lastJs(MainActivity a){
        return shadowOf(web(a)).getLastEvaluatedJavascript();
    }
    /** 悬浮在其他应用上层的窗口（悬浮球为 LinearLayout，宠物为 ImageView） */
    private static <T extends View> T overlay(MainActivity a, Class<T> type){
        ShadowWindowManagerImpl wm = Shadow.extract(a.getSystemService(Context.WINDOW_SERVICE));
        for(View v : wm.getViews()) if(type.isInstance(v)) return type.cast(v);
        return null;
    }
    private static String bubbleTime(MainActivity a){
        LinearLayout texts = (LinearLayout) overlay(a, LinearLayout.class).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }
    private static String petPng(){
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }
    private static void touch(View v, int action, float x, float y){
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }
    // ---- 1. 启动 ----
    @Test public void launchOpensPageWithBridgeSecureWindowAndChannel() throws Exception {
        MainActivity a = launch(null).get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(bridge(a));
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("fqj_messages"));
        try(InputStream in = a.getAssets().open("www/index.html")){
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page.contains("AndroidBridge") && page.contains("__openGroup"));
        }
    }

    // ---- 2. 从群通知打开群 ----
    @Test public void gidExtraOpensGroupAtLaunchAndOnNewIntent(){
        Intent extra = new Intent().putExtra("gid", "g'1");
        ActivityController<MainActivity> c = launch(extra);
        assertEquals("window.__openGroup && window.__openGroup('g1')", lastJs(c.get()));
        c.newIntent(new Intent().putExtra("gid", "g2"));
        assertEquals("window.__openGroup && window.__openGroup('g2')", lastJs(c.get()));
    }

    // ---- 3. 页面的文件选择 ----
    @Test public void fileChooserHandsPickedUrisOrNullToPage(){
        MainActivity a = launch(null).get();
        WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        ValueCallback<Uri[]> cb = got::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams(){
            @Override public int getMode(){ return MODE_OPEN; }
            @Override public String[] getAcceptTypes(){ return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled(){ return false; }
            @Override public CharSequence getTitle(){ return null; }
            @Override public String getFilenameHint(){ return null; }
            @Override public Intent createIntent(){ return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri one = Uri.parse("content://x/1"), two = Uri.parse("content://x/2");
        ClipData clip = ClipData.newRawUri("", one); clip.addItem(new ClipData.Item(two));
        Intent several = new Intent(); several.setClipData(clip);
        Intent[] results = { new Intent().setData(one), several, null };
        for(Intent result : results){
            assertTrue(chrome.onShowFileChooser(web(a), cb, params));
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
            shadowOf(a).receiveResult(picker, result == null ? android.app.Activity.RESULT_CANCELED : android.app.Activity.RESULT_OK, result);
        }
        assertArrayEquals(new Uri[]{one}, got.get(0));
        assertArrayEquals(new Uri[]{one, two}, got.get(1));
        assertNull(got.get(2));
    }

    // ---- 4. 加载失败 ----
    @Test public void loadErrorShowsChineseMessage(){
        MainActivity a = launch(null).get();
        shadowOf(web(a)).getWebViewClient().onReceivedError(web(a), -2, "net::ERR_FILE_NOT_FOUND", "file:///x");
        assertTrue(shadowOf(web(a)).getLastLoadData().data.contains("加载失败：net::ERR_FILE_NOT_FOUND（-2）"));
    }

    // ---- 5. 返回键 ----
    private static void pressBack(MainActivity a){
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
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
}
