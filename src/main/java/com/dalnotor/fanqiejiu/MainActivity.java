/*
 * Hosts a bundled HTML app in a full-screen WebView and exposes a JavaScript bridge that lets the
 * page list and launch other apps, drive a draggable countdown pill and a pet image drawn over
 * other apps, post group notifications and save files to Downloads. The page pushes state through
 * Bridge (timerRunning, petEnabled, bubble texts and end time, the pet bitmap). onPause reads that
 * state to add the overlays when the user leaves for the home screen, and onResume removes them.
 * Tapping an overlay without dragging brings the activity back. A notification tap carries a gid
 * extra, which handleOpenGroup forwards to the page through window.__openGroup, either at once or
 * in the next onResume.
 */
package com.dalnotor.fanqiejiu;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 番茄啾应用主 Activity，作为 WebView 容器，并实现桌面悬浮球与桌面宠物
 * 相关能力（系统级 SYSTEM_ALERT_WINDOW 权限）。
 */
public class MainActivity extends Activity {
    /**
     * The single WebView hosting the page; it is set to null in onDestroy, so later callbacks
     * check it before use.
     */
    private WebView web;
    /**
     * The chooser callback the WebView is waiting on, held from onShowFileChooser until
     * onActivityResult answers it; at most one is pending at a time.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WindowManager windowManager;
    /**
     * Consumed once by onResume, which clears it before forwarding so the same group is not
     * reopened on every resume.
     */
    private String pendingGid = null;                   // 群通知点击目标群 ID

    private static final String NOTIF_CHANNEL = "fqj_messages";
    /**
     * Request codes that tell this activity's result callbacks apart; REQ_FILE is matched in
     * onActivityResult.
     */
    private static final int REQ_FILE = 1001;
    private static final int REQ_NOTIFY_PERM = 1002;
    // 前端专注计时是否正在进行
    private volatile boolean timerRunning = false;

    // ---- 桌面悬浮时间耳朵 ----
    private View bubbleView;
    /**
     * Created fresh on each showBubble; the drag handler moves the pill by mutating x and y here
     * and calling updateViewLayout.
     */
    private WindowManager.LayoutParams bubbleParams;
    private TextView bubbleTimeView, bubbleModeView;
    /**
     * Pill position and raw touch point captured at ACTION_DOWN; each move is applied relative to
     * these.
     */
    private int bubbleStartX, bubbleStartY;
    private float bubbleDownX, bubbleDownY;
    /**
     * Set once a move exceeds the drag slop, so the following ACTION_UP counts as a drag and not a
     * tap.
     */
    private boolean bubbleDragging = false;
    /**
     * The last text shown, kept so a newly created pill starts with it even before the ticker
     * runs.
     */
    private String bubbleTimeText = "25:00";
    private String bubbleModeText = "专注";
    /**
     * An absolute wall-clock time from System.currentTimeMillis, not a duration, so the countdown
     * stays right however late each tick runs.
     */
    private long bubbleEndAt = 0; // 结束时间戳（ms），0 = 不显示倒计时

    // 悬浮球客户端倒计时：用本地时钟算剩余秒数刷新显示
    private Handler bubbleHandler;
    /**
     * Recomputes the remaining time from bubbleEndAt on every tick instead of decrementing a
     * counter, so delayed or missed ticks never make the display drift.
     */
    private final Runnable bubbleTicker = new Runnable() {
        @Override public void run() {
            // Stops silently once the pill is gone or no end time is set, which also ends the
            // repost chain.
            if(bubbleView==null || bubbleEndAt<=0) return;
            long remain = bubbleEndAt - System.currentTimeMillis();
            if(remain<0) remain=0;
            // Rounding up shows 00:01 until the last fraction of a second is gone; for example
            // 61500 ms left gives 61.5, then 62 s, which formats as "01:02".
            int s = (int)Math.ceil(remain/1000.0); // 向上取整
            int mm = s/60, ss = s%60;
            // Zero-pads both parts to two digits; minutes are not capped, so 6000 s shows as
            // "100:00".
            String txt = (mm<10?"0":"")+mm+":"+(ss<10?"0":"")+ss;
            bubbleTimeText = txt;
            if(bubbleTimeView!=null) bubbleTimeView.setText(txt);
            // Reposts only while time is left, so the chain ends once "00:00" has been shown.
            if(remain>0 && bubbleHandler!=null) bubbleHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Any running chain is cancelled first so repeated calls, such as one from every updateBubble,
     * never leave two tickers firing each second.
     */
    private void startBubbleTicker(){
        stopBubbleTicker();
        if(bubbleView==null||bubbleEndAt<=0) return;
        // Bound to the main looper so the ticker can touch the views even when start is reached
        // from another thread.
        bubbleHandler = new Handler(Looper.getMainLooper());
        bubbleHandler.post(bubbleTicker);
    }
    /**
     * Nulling the handler also makes the check at the end of the ticker skip reposting.
     */
    private void stopBubbleTicker(){
        if(bubbleHandler!=null){ bubbleHandler.removeCallbacks(bubbleTicker); bubbleHandler=null; }
    }

    // ---- 桌面宠物 ----
    private boolean petEnabled = false;
    /**
     * Swapped and recycled only while holding the activity monitor, both here and in onDestroy, so
     * a decode on the bridge thread and teardown never work on the same bitmap at once.
     */
    private Bitmap petBitmap;
    private String petName = "啾啾";
    private ImageView petView;
    private WindowManager.LayoutParams petParams;
    private int petStartX, petStartY;
    private float petDownX, petDownY;
    /**
     * Pet drag state, used the same way as the pill's fields above.
     */
    private boolean petDragging = false;

    // activity 是否在前台；宠物图更新时只有已经退到后台才弹出宠物
    private volatile boolean activityResumed = true;
    // 正在系统权限设置页/文件选择器等前台操作中，此时回退导致的 onPause 不算退到桌面，悬浮窗不弹出
    private volatile boolean suppressOverlay = false;

    /**
     * Sets up the window, builds and configures the WebView, loads the bundled page, then handles
     * a gid that may have arrived with the launching intent.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SOFT_INPUT_ADJUST_PAN：软键盘弹出时平移窗口，保证输入框可见
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // FLAG_SECURE：禁止截屏/录屏，最近任务列表截图为纯黑
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true); s.setAllowFileAccessFromFileURLs(true); s.setAllowUniversalAccessFromFileURLs(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true); s.setSupportZoom(false);
        s.setBuiltInZoomControls(false); s.setDisplayZoomControls(false);
        // Wide viewport, overview mode and zoom are off and text zoom is fixed at 100, so the page
        // lays out at device width whatever the system font scale.
        s.setLoadWithOverviewMode(false); s.setUseWideViewPort(false); s.setTextZoom(100);
        // 确保 WebView 可获得焦点，输入框才能正常弹出键盘和打字
        web.setFocusable(true); web.setFocusableInTouchMode(true);
        // The page reaches every Bridge method as window.AndroidBridge; those calls arrive on a
        // WebView background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "AndroidBridge");
        web.setWebViewClient(new WebViewClient(){
            // Replaces a failed load with an inline message that shows the error description and
            // code.
            @Override public void onReceivedError(WebView v, int code, String desc, String failingUrl){
                try{ v.loadData("<meta charset='utf-8'><div style='padding:24px;font-family:sans-serif;color:#333'>加载失败："+desc+"（"+code+"），请重新打开应用。</div>", "text/html","utf-8"); }catch(Exception ignore){}
            }
        });
        web.setWebChromeClient(new WebChromeClient(){
            // Only one chooser may be pending: an earlier unanswered callback is completed with
            // null (a cancel) before the new one is stored.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params){
                if(filePathCallback!=null) filePathCallback.onReceiveValue(null);
                filePathCallback = cb;
                try{
                    // Uses the accept types and multiple-selection setting the page requested on
                    // its file input.
                    Intent intent = params.createIntent();
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    suppressOverlay = true; // 文件选择器是前台 Activity，打开/返回都会触发 onPause/onResume，不应弹出悬浮窗
                    startActivityForResult(intent, REQ_FILE);
                    return true;
                }catch(Exception e){ filePathCallback=null; return false; }
            }
        });
        web.setHapticFeedbackEnabled(false);
        web.setLongClickable(true);
        // Dark background matching the page, so no white flash appears before the first paint.
        web.setBackgroundColor(0xFF141414);
        // 禁用越界滚动效果，页面滚动到顶/底后不会出现额外回弹/拉伸框
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // The WebView is the whole content view; there is no native layout around it.
        setContentView(web);
        web.requestFocus(View.FOCUS_DOWN);
        web.loadUrl("file:///android_asset/www/index.html");
        // 通知渠道 + 启动 Intent 处理（从群通知冷启动 / 重新进入时带群 gid）
        createNotifChannel();
        // Runs after the WebView exists, so a gid from a cold start is both tried on the page
        // right away and kept in pendingGid for onResume.
        handleOpenGroup(getIntent());
    }

    /**
     * Channels exist only from Android O; a repeat call with the same id leaves the existing
     * channel in place.
     */
    private void createNotifChannel(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            try{
                NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel ch = new NotificationChannel(NOTIF_CHANNEL, "群消息提醒", NotificationManager.IMPORTANCE_DEFAULT);
                ch.setDescription("群里有新消息时提醒，点通知可回到对应群");
                if(nm!=null) nm.createNotificationChannel(ch);
            }catch(Exception ignore){}
        }
    }

    // 收到群通知带来的 gid：存到 pendingGid 交给 onResume，WebView 已存在时也立刻通知切过去
    private void handleOpenGroup(Intent intent){
        if(intent==null) return;
        String gid = intent.getStringExtra("gid");
        if(gid==null || gid.length()==0) return;
        // Single quotes are stripped because the gid is spliced into a single-quoted JavaScript
        // string below and in onResume, and a quote would end that string early.
        gid = gid.replace("'", "");
        pendingGid = gid;
        if(web!=null){
            // The window.__openGroup guard keeps this call from throwing before the page has
            // defined the handler, such as right after loadUrl in onCreate.
            web.evaluateJavascript("window.__openGroup && window.__openGroup('"+gid+"')", null);
        }
    }
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent rather than the one that first started
        // the activity.
        setIntent(intent);
        handleOpenGroup(intent);
    }

    /**
     * Converts dp to pixels and rounds to the nearest pixel; on a 2.75 density screen dp(6) is
     * 16.5, which rounds to 17.
     */
    private int dp(int dp){
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    /**
     * Answers the WebView chooser and clears the callback; every other request code goes to the
     * superclass.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        if(requestCode==REQ_FILE){
            if(filePathCallback==null) return;
            Uri[] results=null;
            if(resultCode==RESULT_OK && data!=null){
                // ClipData is present when several files were picked; otherwise a single result
                // comes in getData.
                if(data.getClipData()!=null){
                    int count=data.getClipData().getItemCount();
                    results=new Uri[count];
                    for(int i=0;i<count;i++) results[i]=data.getClipData().getItemAt(i).getUri();
                }else if(data.getData()!=null){
                    results=new Uri[]{data.getData()};
                }
            }
            // Always answered, with null on cancel or no data, because the WebView will not open
            // another chooser until the pending callback receives a value.
            filePathCallback.onReceiveValue(results);
            filePathCallback=null;
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Coming back to the foreground removes both overlays, tells the page through onAndroidReturn,
     * and then delivers any pending group.
     */
    @Override protected void onResume(){
        super.onResume();
        activityResumed = true;
        // Cleared here because the settings screen or file picker that set it has now returned.
        suppressOverlay = false; // 已回到前台，从任何一个前台操作回来都清除挂起标志
        // 从外部 App 切回来：隐藏悬浮球 + 桌面宠物
        hideBubble();
        hidePet();
        if(web!=null){
            web.onResume();
            web.requestFocus();
            web.evaluateJavascript("window.onAndroidReturn && window.onAndroidReturn()", null);
            // 用户点了通知回到应用：如果有待处理的 gid 通知 WebView 切到对应群
            if(pendingGid!=null){
                // The field is cleared before the script is queued so the group opens only once
                // even if onResume runs again.
                String g = pendingGid; pendingGid=null;
                web.evaluateJavascript("window.__openGroup && window.__openGroup('"+g+"')", null);
            }
        }
    }

    /**
     * Decides whether the user really left for another app; only then, and only if the page's
     * state asks for it, are the pill and the pet shown.
     */
    @Override protected void onPause(){
        // 用户按电源键锁屏也会触发 onPause，但这种情况用户没有"退出应用"，
        // 不能弹出悬浮球/宠物浮窗。用 PowerManager 判断屏幕是否真的在亮着。
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // A missing PowerManager is treated as screen on, so the overlays still appear.
        boolean screenOn = (pm==null || pm.isInteractive());
        // Read by setPetImage to decide whether a new pet image should pop out straight away.
        activityResumed = false;
        // 用户从 app 退出到桌面：挂悬浮球 + 宠物。
        if(screenOn && !suppressOverlay){
            // The pet also needs a decoded bitmap and overlay permission; showPet checks both and
            // returns quietly otherwise.
            if(timerRunning) showBubble();
            if(petEnabled) showPet();
        }
        // Pauses the WebView after the overlays are set up.
        if(web!=null) web.onPause();
        super.onPause();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back walks the page's history first; the activity only handles Back once the WebView has
        // nothing to go back to.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            if(web != null && web.canGoBack()){
                web.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public void onBackPressed(){
        // 计时中点返回：切后台，不停止计时
        if(timerRunning){
            // moveTaskToBack keeps the activity alive, and the onPause that follows puts up the
            // countdown pill.
            moveTaskToBack(true);
            Toast.makeText(this,"已切到后台，专注计时继续",Toast.LENGTH_SHORT).show();
            return;
        }
        // 未计时：执行正常返回
        super.onBackPressed();
    }

    /**
     * Overlays belong to the WindowManager, not to this activity's window, so they are removed
     * explicitly before teardown.
     */
    @Override protected void onDestroy(){
        hideBubble(); hidePet();
        synchronized(this){
            // Recycled under the same lock setPetImage uses when swapping bitmaps.
            if(petBitmap!=null && !petBitmap.isRecycled()){ try{petBitmap.recycle();}catch(Exception ig){} }
            petBitmap=null;
        }
        if(web!=null){ try{web.destroy();}catch(Exception ig){} web=null; }
        super.onDestroy();
    }

    // ---- 桌面悬浮球 ----

    private void showBubble(){
        // Guards keep at most one pill at a time and skip it without overlay permission on Android
        // M and later.
        if(bubbleView!=null) return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        if(windowManager==null) return;

        // The pill is a horizontal row of a round badge and two stacked text lines, built in code.
        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(7), dp(5), dp(9), dp(5));
        // 发光效果：用 elevation + 高饱和度背景模拟
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setShape(GradientDrawable.RECTANGLE);
        pillBg.setCornerRadius(dp(26));
        pillBg.setColor(0xFFFFD400);
        pillBg.setStroke(dp(2),0xFF241A12);
        pill.setBackground(pillBg);
        pill.setElevation(dp(6));
        pill.setAlpha(0.97f);

        TextView ear=new TextView(this); ear.setText("啾"); ear.setTextColor(0xFFFFD400);
        ear.setTextSize(TypedValue.COMPLEX_UNIT_SP,13); ear.setTypeface(Typeface.DEFAULT_BOLD);
        ear.setGravity(Gravity.CENTER); ear.setIncludeFontPadding(false);
        GradientDrawable earBg=new GradientDrawable(); earBg.setShape(GradientDrawable.OVAL); earBg.setColor(0xFF241A12);
        ear.setBackground(earBg);
        pill.addView(ear, new LinearLayout.LayoutParams(dp(28),dp(28)));

        LinearLayout texts=new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL); texts.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take the width left after the 28 dp badge.
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); tlp.leftMargin=dp(7);
        bubbleTimeView=new TextView(this); bubbleTimeView.setText(bubbleTimeText); bubbleTimeView.setTextColor(0xFF241A12);
        bubbleTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,15); bubbleTimeView.setTypeface(Typeface.DEFAULT_BOLD);
        bubbleTimeView.setIncludeFontPadding(false); bubbleTimeView.setSingleLine(true);
        bubbleModeView=new TextView(this); bubbleModeView.setText(bubbleModeText); bubbleModeView.setTextColor(0xFF6B4A2A);
        bubbleModeView.setTextSize(TypedValue.COMPLEX_UNIT_SP,9); bubbleModeView.setIncludeFontPadding(false); bubbleModeView.setSingleLine(true);
        texts.addView(bubbleTimeView); texts.addView(bubbleModeView);
        pill.addView(texts, tlp);

        // The fixed pill size is also used to clamp drags so the pill stays fully on screen.
        final int bw=dp(112), bh=dp(52);
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps;
        // earlier versions use TYPE_PHONE.
        final int ltype=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        bubbleParams=new WindowManager.LayoutParams(bw,bh,ltype,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        // Starts 12 dp from the left edge and 160 dp from the top.
        bubbleParams.gravity=Gravity.TOP|Gravity.START; bubbleParams.x=dp(12); bubbleParams.y=dp(160);

        // 拖动可移动位置，短按（无明显位移）回到应用；阈值用 6dp 避免误触拖动
        final int dragSlop=dp(6);
        pill.setOnTouchListener(new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent e){
                switch(e.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        bubbleStartX=bubbleParams.x; bubbleStartY=bubbleParams.y;
                        bubbleDownX=e.getRawX(); bubbleDownY=e.getRawY(); bubbleDragging=false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Displacement from the down point; the pill follows the finger even below
                        // the slop, and the slop only decides whether the release counts as a tap.
                        int dx=(int)(e.getRawX()-bubbleDownX), dy=(int)(e.getRawY()-bubbleDownY);
                        if(Math.abs(dx)>dragSlop||Math.abs(dy)>dragSlop) bubbleDragging=true;
                        // Clamp to the screen: on a 1080 px wide screen with a 308 px pill, maxX
                        // is 772, so a start of 33 moved by -100 gives -67, which is clamped to 0.
                        int maxX = getResources().getDisplayMetrics().widthPixels - bw;
                        int maxY = getResources().getDisplayMetrics().heightPixels - bh;
                        bubbleParams.x=Math.max(0, Math.min(maxX, bubbleStartX+dx));
                        bubbleParams.y=Math.max(0, Math.min(maxY, bubbleStartY+dy));
                        try{ windowManager.updateViewLayout(bubbleView, bubbleParams); }catch(Exception ig){}
                        return true;
                    // A release with no drag returns to the app; other actions, such as cancel,
                    // fall through and are not consumed.
                    case MotionEvent.ACTION_UP: if(!bubbleDragging) returnToApp(); return true;
                }
                return false;
            }
        });

        try{
            // addView can fail, for instance if overlay permission was withdrawn; the catch then
            // clears every view reference so the next showBubble can try again.
            windowManager.addView(pill, bubbleParams);
            bubbleView=pill;
            // Must follow the assignment of bubbleView, because startBubbleTicker returns early
            // while it is null.
            startBubbleTicker(); // 启动本地倒计时，不依赖 WebView
            // 首次挂出悬浮球时提示用法
            SharedPreferences sp=getSharedPreferences("fanqiejiu",MODE_PRIVATE);
            // The usage tip is shown once, tracked by a flag in the "fanqiejiu" preferences.
            if(!sp.getBoolean("bubble_tip",false)){
                Toast.makeText(this,"计时继续。点屏幕上的时间胶囊就能回来。",Toast.LENGTH_LONG).show();
                sp.edit().putBoolean("bubble_tip",true).apply();
            }
        }catch(Exception e){
            bubbleView=null; bubbleTimeView=null; bubbleModeView=null;
        }
    }

    private void hideBubble(){
        if(bubbleView!=null&&windowManager!=null){
            // The ticker is stopped before the view is removed so no tick runs against a detached
            // pill.
            stopBubbleTicker();
            try{windowManager.removeView(bubbleView);}catch(Exception ig){}
            bubbleView=null; bubbleTimeView=null; bubbleModeView=null;
        }
    }

    // ---- 桌面宠物 ----

    private void showPet(){
        // Needs both the page's switch and a decoded image; without overlay permission on M and
        // later it does nothing.
        if(!petEnabled||petBitmap==null) return;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) return;
        if(windowManager==null) return;
        // An existing pet window is reused and only its image is refreshed.
        if(petView!=null){
            try{petView.setImageBitmap(petBitmap);}catch(Exception ig){}
            return;
        }
        ImageView iv=new ImageView(this);
        iv.setImageBitmap(petBitmap);
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iv.setAlpha(0.98f);
        iv.setContentDescription(petName+"桌面宠物");
        final int pw=dp(96), ph=dp(96);
        final int ltype=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        petParams=new WindowManager.LayoutParams(pw,ph,ltype,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT);
        petParams.gravity=Gravity.TOP|Gravity.START;
        // Placed near the bottom right, 12 dp from the right edge and 180 dp above the bottom;
        // Math.max keeps it on screen on very small displays.
        petParams.x=Math.max(0, getResources().getDisplayMetrics().widthPixels-pw-dp(12));
        petParams.y=Math.max(0, getResources().getDisplayMetrics().heightPixels-ph-dp(180));
        final int dragSlop=dp(6);
        iv.setOnTouchListener(new View.OnTouchListener(){
            @Override public boolean onTouch(View v, MotionEvent e){
                switch(e.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        petStartX=petParams.x; petStartY=petParams.y;
                        petDownX=e.getRawX(); petDownY=e.getRawY(); petDragging=false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx=(int)(e.getRawX()-petDownX), dy=(int)(e.getRawY()-petDownY);
                        if(Math.abs(dx)>dragSlop||Math.abs(dy)>dragSlop) petDragging=true;
                        int maxX = getResources().getDisplayMetrics().widthPixels - pw;
                        int maxY = getResources().getDisplayMetrics().heightPixels - ph;
                        petParams.x=Math.max(0, Math.min(maxX, petStartX+dx));
                        petParams.y=Math.max(0, Math.min(maxY, petStartY+dy));
                        // Same drag and clamp rules as the pill, using the 96 dp pet size.
                        try{ windowManager.updateViewLayout(petView, petParams); }catch(Exception ig){}
                        return true;
                    case MotionEvent.ACTION_UP: if(!petDragging) returnToApp(); return true;
                }
                return false;
            }
        });
        try{
            windowManager.addView(iv, petParams);
            petView=iv;
            // 首次显示时提示宠物用法
            SharedPreferences sp=getSharedPreferences("fanqiejiu",MODE_PRIVATE);
            if(!sp.getBoolean("pet_tip",false)){
                Toast.makeText(this,petName+"已经到桌面陪你了，点它就能回来。",Toast.LENGTH_LONG).show();
                sp.edit().putBoolean("pet_tip",true).apply();
            }
        }catch(Exception e){ petView=null; }
    }

    /**
     * The bitmap is kept so the pet can be shown again without decoding; only the window is
     * removed.
     */
    private void hidePet(){
        if(petView!=null&&windowManager!=null){
            try{windowManager.removeView(petView);}catch(Exception ig){}
            petView=null;
        }
    }

    /**
     * REORDER_TO_FRONT brings the existing instance forward and SINGLE_TOP routes the intent to
     * onNewIntent rather than creating a second activity.
     */
    private void returnToApp(){
        try{
            Intent i=new Intent(this,MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        }catch(Exception e){
            Toast.makeText(this,"回到番茄啾失败，请从最近任务里打开",Toast.LENGTH_SHORT).show();
        }
        // Overlays are removed whether or not the launch worked; onResume removes them as well.
        hideBubble(); hidePet();
    }

    // ---- JS 桥 ----

    public class Bridge {
        /**
         * Returns a JSON array string of launchable apps, each with pkg, label, system and, when
         * it can be drawn, an icon data URI; any failure before sorting yields "[]".
         */
        @JavascriptInterface public String listApps(){
            JSONArray arr=new JSONArray();
            try{
                PackageManager pm=getPackageManager();
                // 用 queryIntentActivities 列出所有带启动入口的应用
                Intent q=new Intent(Intent.ACTION_MAIN); q.addCategory(Intent.CATEGORY_LAUNCHER);
                List<ResolveInfo> ris=pm.queryIntentActivities(q, 0);
                List<JSONObject> items=new ArrayList<>();
                Set<String> seen=new HashSet<>();
                for(ResolveInfo ri:ris){
                    if(ri.activityInfo==null) continue;
                    String pkg=ri.activityInfo.packageName;
                    if(getPackageName().equals(pkg)) continue; // 排除自己，选择器不需要选自己
                    // HashSet.add returns false for a repeat, so only the first launcher entry of
                    // each package is kept.
                    if(!seen.add(pkg)) continue; // 同一包名只保留第一个入口
                    JSONObject o=new JSONObject(); o.put("pkg",pkg);
                    CharSequence lb=ri.loadLabel(pm); o.put("label", lb!=null?lb.toString():pkg);
                    try{
                        Drawable d=ri.loadIcon(pm); Bitmap b=null;
                        // BitmapDrawable icons are scaled to 96 x 96; any other drawable, such as
                        // an adaptive icon, is drawn onto a fresh 96 x 96 canvas.
                        if(d instanceof BitmapDrawable){
                            b=((BitmapDrawable)d).getBitmap();
                            if(b!=null) b=Bitmap.createScaledBitmap(b,96,96,true);
                        }
                        else if(d!=null){ b=Bitmap.createBitmap(96,96,Bitmap.Config.ARGB_8888); Canvas c=new Canvas(b); d.setBounds(0,0,96,96); d.draw(c); }
                        if(b!=null){
                            // PNG is lossless, so the quality value 90 does not affect the output.
                            ByteArrayOutputStream bos=new ByteArrayOutputStream(); b.compress(Bitmap.CompressFormat.PNG,90,bos);
                            o.put("icon","data:image/png;base64,"+Base64.encodeToString(bos.toByteArray(),Base64.NO_WRAP));
                        }
                    }catch(Exception ig){}
                    o.put("system", (ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)!=0);
                    items.add(o);
                }
                // 排序：系统应用放在后面，用户安装的应用放前面；同组里按名字升序（忽略大小写）
                Collections.sort(items, new Comparator<JSONObject>(){
                    @Override public int compare(JSONObject a, JSONObject b){
                        boolean sa=a.optBoolean("system"), sb=b.optBoolean("system");
                        // User apps sort before system apps, then by label ignoring case, so
                        // ["Zoom" user, "clock" system, "alarm" user] becomes alarm, Zoom, clock.
                        if(sa!=sb) return sa ? 1 : -1;
                        return a.optString("label").compareToIgnoreCase(b.optString("label"));
                    }
                });
                for(JSONObject o:items) arr.put(o);
            }catch(Exception ig){}
            return arr.toString();
        }

        /**
         * Any argument containing "://" is opened as a URL; anything else is taken as a package
         * name. True means a launch was queued on the UI thread, not that it succeeded.
         */
        @JavascriptInterface public boolean openApp(String pkgOrUrl){
            if(pkgOrUrl==null||pkgOrUrl.length()==0) return false;
            // 带 scheme 的链接用 ACTION_VIEW 打开，也走悬浮球点回逻辑
            if(pkgOrUrl.indexOf("://")>=0){
                try{
                    final Intent wi=new Intent(Intent.ACTION_VIEW, Uri.parse(pkgOrUrl));
                    wi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    runOnUiThread(new Runnable(){ @Override public void run(){
                        // The pill is put up before leaving; the onPause that follows then finds
                        // bubbleView set and does not add a second one.
                        showBubble();
                        try{ startActivity(wi); }
                        catch(Exception e){ hideBubble(); Toast.makeText(MainActivity.this,"没有找到这个应用",Toast.LENGTH_SHORT).show(); }
                    }});
                    return true;
                }catch(Exception e){ return false; }
            }
            try{
                PackageManager pm=getPackageManager();
                final Intent li=pm.getLaunchIntentForPackage(pkgOrUrl);
                // Packages without a launcher entry return false and nothing is shown.
                if(li==null) return false;
                li.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                runOnUiThread(new Runnable(){ @Override public void run(){
                    showBubble();
                    try{ startActivity(li); }
                    catch(Exception e){ hideBubble(); Toast.makeText(MainActivity.this,"打不开这个应用",Toast.LENGTH_SHORT).show(); }
                }});
                return true;
            }catch(Exception e){ return false; }
        }

        @JavascriptInterface
        public boolean hasOverlayPermission(){
            // Before Android M overlay permission comes with installation, so it counts as
            // granted.
            return Build.VERSION.SDK_INT<Build.VERSION_CODES.M || Settings.canDrawOverlays(MainActivity.this);
        }

        @JavascriptInterface
        public void requestOverlayPermission(){
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{
                    Intent i=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName()));
                    // Set before startActivity so the onPause this causes does not put up
                    // overlays; onResume clears it.
                    suppressOverlay = true; // 打开权限设置页是前台操作，回来不应弹悬浮窗
                    startActivity(i);
                }catch(Exception e){
                    Toast.makeText(MainActivity.this,"请在系统设置中允许显示在其他应用上层",Toast.LENGTH_LONG).show();
                }
            }});
        }

        @JavascriptInterface
        public void updateBubble(String timeText, String modeText, long endAt){
            bubbleTimeText=timeText!=null?timeText:"--:--";
            bubbleModeText=modeText!=null?modeText:"专注";
            bubbleEndAt=endAt;
            runOnUiThread(new Runnable(){ @Override public void run(){
                if(bubbleTimeView!=null) bubbleTimeView.setText(bubbleTimeText);
                if(bubbleModeView!=null) bubbleModeView.setText(bubbleModeText);
                // Restarting always cancels the old chain first, so a new end time takes effect on
                // the next tick.
                startBubbleTicker(); // endAt 变了重置本地倒计时；endAt<=0 会被 start 跳过
            }});
        }

        @JavascriptInterface
        public void keepScreenOn(final boolean on){
            runOnUiThread(new Runnable(){ @Override public void run(){
                if(on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        @JavascriptInterface
        public boolean startLockTaskMode(){
            // 尝试固定当前任务；不支持的设备上异常被忽略，前端调用也不会崩
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{ startLockTask(); }catch(Exception ig){}
            }});
            return true;
        }

        @JavascriptInterface
        public void stopLockTaskMode(){
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{ stopLockTask(); }catch(Exception ig){}
            }});
        }

        @JavascriptInterface
        public void setTimerRunning(final boolean running){
            timerRunning=running;
            // Stopping clears the end time and removes the pill, so a later pause shows nothing.
            if(!running){ bubbleEndAt=0; runOnUiThread(new Runnable(){ @Override public void run(){ hideBubble(); }}); }
            // 计时中保持屏幕常亮
            runOnUiThread(new Runnable(){ @Override public void run(){
                if(running) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }});
        }

        @JavascriptInterface
        public void setPetEnabled(boolean enabled){
            petEnabled=enabled;
            if(!enabled) runOnUiThread(new Runnable(){ @Override public void run(){ hidePet(); }});
        }

        @JavascriptInterface
        public void setPetImage(String base64, String name){
            if(base64==null||base64.length()==0) return;
            try{
                byte[] data=Base64.decode(base64, Base64.DEFAULT);
                Bitmap b=BitmapFactory.decodeByteArray(data, 0, data.length);
                if(b==null) return;
                Bitmap old;
                synchronized(MainActivity.this){ old=petBitmap; petBitmap=b; }
                petName = name!=null ? name : "啾啾";
                runOnUiThread(new Runnable(){ @Override public void run(){
                    if(petView!=null){
                        petView.setImageBitmap(petBitmap);
                    }else if(!activityResumed && petEnabled && !suppressOverlay){
                        showPet();
                    }
                    // The old bitmap is recycled on the UI thread after the view has been given
                    // the new one, so the view is never left drawing a recycled bitmap.
                    if(old!=null && old!=petBitmap && !old.isRecycled()){ try{old.recycle();}catch(Exception ig){} }
                }});
            }catch(Exception ignore){}
        }

        @JavascriptInterface
        public void showBubbleFromWeb(){
            // Shows the pill regardless of timerRunning, still subject to the permission checks in
            // showBubble.
            runOnUiThread(new Runnable(){ @Override public void run(){ showBubble(); }});
        }

        @JavascriptInterface
        public void hideBubble(){
            // Same name as the activity method, so the outer instance is named explicitly to avoid
            // calling itself.
            runOnUiThread(new Runnable(){ @Override public void run(){ MainActivity.this.hideBubble(); }});
        }

        @JavascriptInterface
        public void requestNotifyPermission(){
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{
                    // POST_NOTIFICATIONS is a runtime permission only from Android 13; earlier
                    // versions need no request.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                        if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIFY_PERM);
                        }
                    }
                }catch(Exception ig){}
            }});
        }

        @JavascriptInterface
        public void showGroupNotification(String title, String text, String gid){
            try{
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU){
                    // Android 13+ 未授权不发，避免 SecurityException
                    if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED) return;
                }
            }catch(Exception e){ return; }
            final String t = (title==null||title.length()==0) ? "群消息" : title;
            final String tx = (text==null) ? "" : text;
            // Quotes are stripped so the gid can later be spliced into a quoted script string in
            // handleOpenGroup.
            final String g = (gid==null) ? "" : gid.replace("'","");
            // 同群共用 id，多条折叠成最新一条；不同群各自独立条目
            final int nid = (g.length()==0) ? 0 : g.hashCode();
            runOnUiThread(new Runnable(){ @Override public void run(){
                try{
                    Intent i=new Intent(MainActivity.this, MainActivity.class);
                    // SINGLE_TOP delivers the tap to onNewIntent when the activity is already on
                    // top instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if(g.length()>0) i.putExtra("gid", g);
                    // FLAG_IMMUTABLE is available from Android M and is required for
                    // PendingIntents from Android 12.
                    int flags = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M
                        ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                    // 请求码按群区分，避免不同群的通知共用同一个 PendingIntent 而跳错群
                    PendingIntent pi=PendingIntent.getActivity(MainActivity.this, nid, i, flags);
                    Notification.Builder b;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) b=new Notification.Builder(MainActivity.this, NOTIF_CHANNEL);
                    else b=new Notification.Builder(MainActivity.this);
                    // Auto-cancel removes the notification when tapped; the app's launcher icon
                    // serves as the small icon.
                    b.setContentTitle(t).setContentText(tx)
                     .setAutoCancel(true)
                     .setSmallIcon(getApplicationInfo().icon)
                     .setContentIntent(pi);
                    NotificationManager nm=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if(nm!=null) nm.notify(nid, b.build());
                }catch(Exception ig){}
            }});
        }

        @JavascriptInterface
        public void saveBase64(String filename, String mime, String base64) {
            try {
                byte[] data = Base64.decode(base64, Base64.DEFAULT);
                OutputStream os;
                // From Android Q the file goes through a MediaStore Downloads entry; the MIME type
                // falls back to application/octet-stream.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                    v.put(MediaStore.Downloads.MIME_TYPE, mime != null ? mime : "application/octet-stream");
                    Uri u = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if(u == null) throw new RuntimeException("insert failed");
                    os = getContentResolver().openOutputStream(u);
                } else {
                    // Before Q it writes directly into the public Downloads directory, creating it
                    // if needed.
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if(!dir.exists()) dir.mkdirs();
                    File out = new File(dir, filename);
                    String base = dir.getCanonicalPath() + File.separator;
                    // Both paths are resolved canonically, so a name such as "../a.txt" that lands
                    // outside Downloads is refused.
                    if(!out.getCanonicalPath().startsWith(base)) throw new IllegalArgumentException("invalid filename");
                    os = new FileOutputStream(out);
                }
                // The whole decoded array is written in one call; any exception before this point
                // ends in the failure toast.
                os.write(data); os.flush(); os.close();
                Toast.makeText(MainActivity.this, "已保存到下载目录：" + filename, Toast.LENGTH_LONG).show();
            } catch(Exception e) {
                // The toast includes the exception message, which may be null.
                Toast.makeText(MainActivity.this, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
