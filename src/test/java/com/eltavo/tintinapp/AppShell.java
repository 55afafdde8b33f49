package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import fakebackend.FakeBackend;

/**
 * The host's part of the start: the phone's screen and system. It starts the fake backend, launches
 * WelcomeActivity as the launcher would, then reads one command a line from standard input and prints the
 * screen after each (see README "Start"). Not a test: JUnit runs it only so that Robolectric hosts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {

    private static final PrintStream OUT = System.out;

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toastsSeen;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppShell.class);
        result.getFailures().forEach(f -> OUT.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        FakeBackend.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup());
        settle(500);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            OUT.println("> " + line);
            try {
                command(line);
            } catch (Throwable e) {
                OUT.println("! " + e);
            }
            printScreen();
        }
        FakeBackend.stop();
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "screen":
                break;
            case "tap":
                tap(find(arg));
                break;
            case "type": {
                String[] p = arg.split("\\s+", 2);
                ((EditText) find(p[0])).setText(p.length > 1 ? p[1] : "");
                break;
            }
            case "menu":
                menu(arg);
                break;
            case "link": {
                // the user follows a link of the page shown
                android.webkit.WebView page = webView(top().getWindow().getDecorView());
                android.webkit.WebViewClient c = shadowOf(page).getWebViewClient();
                if (c == null || !c.shouldOverrideUrlLoading(page, arg)) page.loadUrl(arg);
                break;
            }
            case "enter":
                // the keyboard's action key (search, send, done) on an edit field
                TextView field = (TextView) find(arg);
                int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action != 0 ? action : android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                break;
            case "dialog":
                dialog(arg);
                break;
            case "back": {
                Dialog d = openDialog();
                if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            case "wait":
                break;
            case "start":
                start(arg);
                break;
            case "pos": {
                String[] p = arg.split("\\s+");
                java.util.Map<String, Object> args = new java.util.LinkedHashMap<>();
                for (int i = 1; i < p.length; i++) {
                    String[] kv = p[i].split("=", 2);
                    args.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                OUT.println("(pos) " + FakeBackend.start().pos(p[0], args));
                break;
            }
            default:
                OUT.println("! unknown command");
        }
        settle(w[0].equals("wait") ? Long.parseLong(arg.trim()) : 300);
    }

    // ---- the system: run the main looper while replies come in, follow started and finished activities

    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            followActivities();
            drawFrame();
            webEngine(top().getWindow().getDecorView());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the top window as the screen does each frame, so scrolls and animations run their course. */
    private void drawFrame() {
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(),
                    decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    private final java.util.Map<android.webkit.WebView, String> loaded = new java.util.WeakHashMap<>();

    /** The web engine, in short: an address newly loaded becomes the current page of the history; a new load or a
     *  move in the history reports the page loaded. */
    private void webEngine(View root) {
        android.webkit.WebView w = webView(root);
        if (w == null) return;
        org.robolectric.shadows.ShadowWebView sw = shadowOf(w);
        String url = sw.getLastLoadedUrl();
        String seen = loaded.get(w);
        if (url == null || (url + " " + w.copyBackForwardList().getCurrentIndex()).equals(seen)) return;
        if ((seen == null || !seen.startsWith(url + " ")) && !url.startsWith("javascript:")) sw.pushEntryToHistory(url);
        loaded.put(w, url + " " + w.copyBackForwardList().getCurrentIndex());
        sw.performSuccessfulPageLoadClientCallbacks();
        if (sw.getWebChromeClient() != null) sw.getWebChromeClient().onProgressChanged(w, 100);
    }

    private static android.webkit.WebView webView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private void followActivities() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // the instrumentation keeps each started intent twice: drop its plain copy
            if (next != null) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && launch(top, next)) {
                changed = true;
                continue;
            }
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                Activity caller = top();
                done.pause().stop().destroy();
                Integer code = requestCodes.remove(done.get());
                if (code != null) {
                    shadowOf(caller).receiveResult(done.getIntent(), shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                stack.peek().restart().resume();
                changed = true;
            }
        }
    }

    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

    private boolean launch(Activity from, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        if (intent.getComponent() == null) {
            OUT.println("(system) " + intent + (intent.getDataString() != null ? " " + intent.getDataString() : ""));
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            from.getWindow().getDecorView();
            if (from.getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                stack.peek().newIntent(intent);
                return true;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (stack.size() > 0 && (stack.peek().get().getClass() != cls || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)) {
                    stack.pop().pause().stop().destroy();
                }
                if (!stack.isEmpty()) {
                    stack.peek().newIntent(intent).resume();
                    return true;
                }
            } else if (from.isFinishing()) {
                stack.pop().pause().stop().destroy();
            } else {
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (started.requestCode >= 0) requestCodes.put(c.get(), started.requestCode);
            stack.push(c);
            return true;
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            OUT.println("! no activity " + intent.getComponent());
            return false;
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(String arg) throws Exception {
        String[] p = arg.split("\\s+");
        String name = p[0].contains(".") ? p[0] : "com.eltavo.tintinapp.activity." + p[0];
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Class.forName(name));
        android.os.Bundle extras = new android.os.Bundle();
        for (int i = 1; i < p.length; i++) {
            // key=value gives a String (%20 for a space); key:int=5, key:long=5, key:bool=true give those types,
            // key:uri=... a Uri, key:photo=name a picture of the gallery (a small PNG file), key:Model=v1|v2|... a
            // model object made with its constructor of that many values; a/b=... puts b into the Bundle extra a
            String[] kv = p[i].split("=", 2);
            String value = android.net.Uri.decode(kv.length > 1 ? kv[1] : "");
            String[] kt = kv[0].split(":", 2);
            String type = kt.length > 1 ? kt[1] : "";
            String[] path = kt[0].split("/");
            android.os.Bundle b = extras;
            for (int j = 0; j < path.length - 1; j++) {
                if (b.getBundle(path[j]) == null) b.putBundle(path[j], new android.os.Bundle());
                b = b.getBundle(path[j]);
            }
            String key = path[path.length - 1];
            if (type.equals("int")) b.putInt(key, Integer.parseInt(value));
            else if (type.equals("long")) b.putLong(key, Long.parseLong(value));
            else if (type.equals("bool")) b.putBoolean(key, Boolean.parseBoolean(value));
            else if (type.equals("uri")) b.putParcelable(key, android.net.Uri.parse(value));
            else if (type.equals("photo")) b.putParcelable(key, photo(value));
            else if (!type.isEmpty()) b.putParcelable(key, model(type, value.split("\\|", -1)));
            else b.putString(key, value);
        }
        intent.putExtras(extras);
        launch(top(), new ShadowActivity.IntentForResult(intent, -1, null));
    }

    /** A picture in the phone's gallery: a small PNG under the app's files dir, as a file Uri. */
    private static android.net.Uri photo(String name) throws java.io.IOException {
        java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return android.net.Uri.fromFile(f);
    }

    private static android.os.Parcelable model(String type, String[] v) throws Exception {
        Class<?> c = Class.forName(type.contains(".") ? type : "com.eltavo.tintinapp.model." + type);
        for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
            Class<?>[] t = k.getParameterTypes();
            if (t.length != v.length) continue;
            Object[] a = new Object[t.length];
            for (int j = 0; j < t.length; j++) {
                a[j] = t[j] == int.class ? Integer.valueOf(v[j]) : t[j] == long.class ? Long.valueOf(v[j])
                        : t[j] == boolean.class ? Boolean.valueOf(v[j]) : t[j] == double.class ? Double.valueOf(v[j]) : v[j];
            }
            return (android.os.Parcelable) k.newInstance(a);
        }
        throw new IllegalArgumentException("no constructor of " + type + " with " + v.length + " values");
    }

    // ---- input

    private View root() {
        android.widget.PopupWindow p = openPopup();
        if (p != null) return p.getContentView();
        Dialog d = openDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private android.widget.PopupWindow openPopup() {
        android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    private Dialog openDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View find(String key) {
        View v = find(root(), key);
        if (v == null && openDialog() != null) v = find(top().getWindow().getDecorView(), key);
        if (v == null) throw new IllegalArgumentException("no view " + key);
        return v;
    }

    private View find(View v, String key) {
        if (!v.isShown()) return null;
        if (key.equals(idName(v))) return v;
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void tap(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c instanceof com.jaredrummler.materialspinner.MaterialSpinner) {
                // it opens its list on a touch, not on a click
                long t = android.os.SystemClock.uptimeMillis();
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
            if (c.isClickable() || c.hasOnClickListeners()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void menu(String key) {
        Activity a = top();
        View nav = a.findViewById(a.getResources().getIdentifier("nav_view", "id", a.getPackageName()));
        if (nav instanceof AdapterView && !key.matches("[a-z_0-9]+")) {
            AdapterView<?> list = (AdapterView<?>) nav;
            for (int i = 0; i < list.getCount(); i++) {
                if (key.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
            throw new IllegalArgumentException("no drawer entry " + key);
        }
        int id = key.equals("home") ? android.R.id.home : a.getResources().getIdentifier(key, "id", a.getPackageName());
        shadowOf(a).clickMenuItem(id);
    }

    private void dialog(String arg) {
        Dialog d = openDialog();
        if (d == null) throw new IllegalStateException("no dialog");
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            if (arg.startsWith("item ")) {
                int n = Integer.parseInt(arg.substring(5).trim());
                ad.getListView().performItemClick(ad.getListView().getChildAt(n), n, n);
                return;
            }
            int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                    : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
            if (which != 0) {
                ad.getButton(which).performClick();
                return;
            }
        }
        tap(find(d.getWindow().getDecorView(), arg));
    }

    // ---- the screen

    private void printScreen() {
        Activity a = top();
        OUT.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? "  [" + a.getTitle() + "]" : ""));
        dump(a.getWindow().getDecorView(), 1);
        android.widget.PopupWindow p = openPopup();
        if (p != null) {
            OUT.println("== popup");
            dump(p.getContentView(), 1);
        }
        Dialog d = openDialog();
        if (d != null) {
            OUT.println("== dialog");
            dump(d.getWindow().getDecorView(), 1);
        }
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            OUT.println("== toast: " + ShadowToast.getTextOfLatestToast() + (count - toastsSeen > 1 ? " (+" + (count - toastsSeen - 1) + " earlier)" : ""));
        }
        toastsSeen = count;
        OUT.flush();
    }

    private void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        if (id != null || (text != null && !text.isEmpty())) {
            StringBuilder s = new StringBuilder("  ".repeat(Math.min(depth, 12)));
            s.append(id != null ? id : "-").append(" ").append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) s.append(" \"").append(text).append('"');
            if (!v.isEnabled()) s.append(" disabled");
            if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
            if (v instanceof android.webkit.WebView && ((android.webkit.WebView) v).copyBackForwardList().getCurrentItem() != null) {
                s.append(" page ").append(((android.webkit.WebView) v).copyBackForwardList().getCurrentItem().getUrl());
            }
            if (v instanceof android.widget.ImageView && !(v instanceof android.widget.ImageButton) && ((android.widget.ImageView) v).getDrawable() instanceof android.graphics.drawable.BitmapDrawable) {
                android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
                if (bm != null) s.append(" image ").append(bm.getWidth()).append('x').append(bm.getHeight());
            }
            OUT.println(s);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + (id != null ? 1 : 0));
        }
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() < 0x01000000) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
