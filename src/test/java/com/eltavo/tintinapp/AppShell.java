/*
 * Hosts the app in Robolectric as a scripted phone. It keeps its own back stack of
 * ActivityControllers, runs the main looper in real time between commands, and after each command
 * prints the top screen, any dialog or drop-down, new toasts, notifications and badge changes. On
 * every settle step, followActivities picks up starts, finishes and permission requests and
 * replays them as the framework would. Requests aimed outside the app are printed and kept until a
 * result command answers them.
 */
package com.eltavo.tintinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltavo.tintinapp.activity.WelcomeActivity;
import com.eltavo.tintinapp.service.FcmService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fakebackend.FakeBackend;

/**
 * The host's part of the start: the phone's screen and system. It starts the fake backend, launches
 * WelcomeActivity as the launcher would, then reads one command a line from standard input and prints the
 * screen after each (see README "Start"). Not a test: JUnit runs it only so that Robolectric hosts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {

    private static final PrintStream OUT = System.out;

    /**
     * The app's task, with the visible activity on top. top() and nearly every command rely on it
     * never being empty.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Number of toasts already reported. Each screen print names only the newest new toast and
     * counts the others.
     */
    private int toastsSeen;
    /**
     * Every notification seen so far, in print order. Its index is the number the notification
     * command takes.
     */
    private final List<Notification> posted = new ArrayList<>();
    /**
     * Last badge count printed. Only a change prints a new badge line.
     */
    private int badgeSeen;
    /**
     * Services still running after a swipe. A later swipe tells them of the task's removal again.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /**
     * JUnit runs the class so the Robolectric runner sets up the application. Each failure prints
     * its trace, and the exit code is 1 if any test failed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppShell.class);
        result.getFailures().forEach(f -> OUT.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Started before the launcher activity, so any request made while that activity is set up
        // finds the backend running.
        FakeBackend.start();
        // the phone's clock shows the time of day (the framework reads the host's clock)
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start, postCreate, resume and visible. The window then gets focus as
        // the launcher's window would.
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().windowFocusChanged(true));
        // the messaging service hands a fresh install its first token
        Robolectric.buildService(FcmService.class).create().get().onNewToken(FirebaseMessaging.getInstance().getToken().getResult());
        // Half a second lets the start screen's posted work and first replies run before the first
        // print.
        settle(500);
        printScreen();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Reads one command per line until input ends. Blank lines and lines starting with # are
        // skipped without a print.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            OUT.println("> " + line);
            // A failing command prints its exception after "!" and the loop goes on. The screen is
            // printed either way.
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
        // Splits off the command word and keeps the rest, possibly empty, as one argument. "type
        // note hello world" gives command type and argument "note hello world".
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
                View v = find(p[0]);
                // A DatePicker takes the text as a date. Months are counted from 1 in the text and
                // from 0 in updateDate, so month 3 in the text is passed as 2.
                if (v instanceof android.widget.DatePicker) {
                    // a date as yyyy-MM-dd
                    String[] ymd = p[1].split("-");
                    ((android.widget.DatePicker) v).updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                } else if (!v.isEnabled()) {
                    OUT.println("(phone) " + p[0] + " is disabled");
                } else if (!keyboardTypes((EditText) v, p.length > 1 ? p[1] : "")) {
                    OUT.println("(keyboard) the field's keyboard types digits only: can't type " + p[1]);
                } else {
                    ((EditText) v).setText(p.length > 1 ? p[1] : "");
                }
                break;
            }
            case "select": {
                // pick a spinner's entry by its text, as its drop-down would
                String[] p = arg.split("\\s+", 2);
                android.widget.Spinner sp = (android.widget.Spinner) find(p[0]);
                int pos = -1;
                // The last entry whose text matches wins. No match throws before the selection
                // changes.
                for (int i = 0; i < sp.getCount(); i++) if (String.valueOf(sp.getItemAtPosition(i)).equals(p[1])) pos = i;
                if (pos < 0) throw new IllegalArgumentException("no entry " + p[1]);
                sp.setSelection(pos);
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
                // Sends the field's own IME action, or DONE when the field declares none.
                int action = field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION;
                field.onEditorAction(action != 0 ? action : android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                break;
            case "dialog":
                dialog(arg);
                break;
            case "back": {
                // Back closes the topmost layer first: an open popup, then the top screen's
                // dialog, then the activity itself.
                Dialog d = openDialog();
                if (openPopup() != null) openPopup().dismiss();
                else if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            // wait and screen do nothing themselves. wait's argument is the number of milliseconds
            // settle then runs.
            case "wait":
                break;
            case "start":
                start(arg);
                break;
            case "scroll": {
                // the person scrolls a list until row n shows: scroll <list-id> <n>
                String[] p = arg.trim().split("\\s+");
                // An AbsListView is dragged until the row shows, any other AdapterView jumps to
                // the row, and anything else is treated as a RecyclerView.
                View list = find(p[0]);
                int n = Integer.parseInt(p[1]);
                if (list instanceof android.widget.AbsListView) {
                    // the finger drags the list half a screen at a time (a row that can't be selected shows too)
                    android.widget.AbsListView l = (android.widget.AbsListView) list;
                    if (n >= l.getCount()) throw new IllegalArgumentException("the list has " + l.getCount() + " rows");
                    // At most 100 drags, so a list with zero height, or one that never brings the
                    // row into view, ends the loop instead of spinning.
                    for (int i = 0; i < 100 && (n > l.getLastVisiblePosition() || n < l.getFirstVisiblePosition()); i++) {
                        l.scrollListBy(n > l.getLastVisiblePosition() ? l.getHeight() / 2 : -l.getHeight() / 2);
                    }
                } else if (list instanceof AdapterView) ((AdapterView<?>) list).setSelection(n);
                else ((androidx.recyclerview.widget.RecyclerView) list).scrollToPosition(n);
                break;
            }
            case "result":
                result(arg);
                break;
            case "push":
                push(arg);
                break;
            case "token":
                // Hands the messaging service a new token, as after a token refresh.
                Robolectric.buildService(FcmService.class).create().get().onNewToken(arg.trim());
                break;
            case "job":
                job(arg.trim());
                break;
            case "alarms":
                // Only the exact argument "all" fires every alarm. Anything else fires just the
                // alarms that are due.
                alarms(arg.trim().equals("all"));
                break;
            case "notification":
                openNotification(Integer.parseInt(arg.trim()));
                break;
            case "swipe":
                swipe();
                break;
            case "fragment": {
                // fragment <container id> <Fragment>: puts a new fragment in the top screen's container
                String[] p = arg.split("\\s+");
                androidx.fragment.app.FragmentActivity a = (androidx.fragment.app.FragmentActivity) top();
                // A bare class name is looked up in the app's fragment package, and the class
                // needs a no-argument constructor.
                String name = p[1].contains(".") ? p[1] : "com.eltavo.tintinapp.fragment." + p[1];
                int id = a.getResources().getIdentifier(p[0], "id", a.getPackageName()); // or android:content
                a.getSupportFragmentManager().beginTransaction()
                        .replace(id, (androidx.fragment.app.Fragment) Class.forName(name).getDeclaredConstructor().newInstance())
                        .commitNow();
                break;
            }
            case "date": {
                // the person sets the open date picker to yyyy-MM-dd and presses its OK button
                String[] ymd = arg.trim().split("-");
                // If the open dialog is of another kind, the cast fails and the command loop
                // prints the error.
                android.app.DatePickerDialog dp = (android.app.DatePickerDialog) openDialog();
                dp.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
                dp.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick();
                break;
            }
            case "js": {
                // the open page's script calls a method of the app's JavaScript interface: js <interface>.<method>
                String[] im = arg.trim().split("\\.", 2);
                android.webkit.WebView web = findWebView(top().getWindow().getDecorView());
                Object target = shadowOf(web).getJavascriptInterface(im[0]);
                // Only a method with no parameters can be called this way. setAccessible also
                // reaches non-public methods.
                java.lang.reflect.Method m = target.getClass().getDeclaredMethod(im[1]);
                m.setAccessible(true);
                m.invoke(target);
                break;
            }
            case "config": {
                // the remote-config console publishes key=value; the app's next fetch activates it
                String[] kv = arg.trim().split("=", 2);
                com.google.firebase.remoteconfig.FirebaseRemoteConfig.publish(kv[0], kv.length > 1 ? kv[1] : "");
                break;
            }
            case "pos": {
                // pos <name> key=value ...: the pairs are passed in order, a missing value becomes
                // "", and the backend's reply is printed.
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
        // Every command is followed by 300 ms of looper time, or by the given milliseconds for
        // wait, before the screen is printed.
        settle(w[0].equals("wait") ? Long.parseLong(arg.trim()) : 300);
    }

    // ---- the system: run the main looper while replies come in, follow started and finished activities

    private long lastIdle = System.currentTimeMillis();

    /**
     * Works in steps of about 20 ms until the wall-clock budget is spent, and makes one step even
     * when the budget is 0. Each step advances the main looper, then brings the back stack, focus,
     * drawing and the web page up to date.
     */
    private void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // the phone's clock runs with the time that passes here, however fast or slow a frame is
            long now = System.currentTimeMillis();
            // Advances by at least 1 ms so the looper always moves forward. Two steps 23 ms apart
            // advance the phone's clock by 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastIdle)));
            lastIdle = System.currentTimeMillis();
            followActivities();
            followFocus();
            drawFrame();
            webEngine(top().getWindow().getDecorView());
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the top window as the screen does each frame, so scrolls and animations run their course. */
    private void drawFrame() {
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            // Draws into a fresh bitmap the size of the window each frame. A window that has not
            // been measured is skipped.
            decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(),
                    decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    /**
     * For each WebView, the last URL handled together with its history index, as "url index". Weak
     * keys let the views of closed pages be collected.
     */
    private final java.util.Map<android.webkit.WebView, String> loaded = new java.util.WeakHashMap<>();

    /** The web engine, in short: an address newly loaded becomes the current page of the history; a new load or a
     *  move in the history reports the page loaded. */
    private void webEngine(View root) {
        android.webkit.WebView w = webView(root);
        if (w == null) return;
        org.robolectric.shadows.ShadowWebView sw = shadowOf(w);
        String url = sw.getLastLoadedUrl();
        String seen = loaded.get(w);
        // Nothing happens when nothing was loaded, or when the same URL is still at the same
        // history index.
        if (url == null || (url + " " + w.copyBackForwardList().getCurrentIndex()).equals(seen)) return;
        // A URL is added to the history only when it differs from the one last handled, and never
        // for a javascript: URL. A back or forward move changes only the index and is reported
        // without adding an entry.
        if ((seen == null || !seen.startsWith(url + " ")) && !url.startsWith("javascript:")) sw.pushEntryToHistory(url);
        loaded.put(w, url + " " + w.copyBackForwardList().getCurrentIndex());
        // Reports the finished load to the page's WebViewClient first, then reports progress 100
        // to the chrome client.
        sw.performSuccessfulPageLoadClientCallbacks();
        if (sw.getWebChromeClient() != null) sw.getWebChromeClient().onProgressChanged(w, 100);
    }

    /**
     * Searches depth-first in child order; the first WebView found wins.
     */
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

    /**
     * Repeats until a pass changes nothing, because a screen that is started or resumed can itself
     * start or finish another during its lifecycle.
     */
    private void followActivities() {
        boolean changed = true;
        while (changed) {
            changed = false;
            Activity top = top();
            ShadowActivity shadow = shadowOf(top);
            ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
            // the instrumentation keeps each started intent twice: drop its plain copy
            if (next != null) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // launch returns false for permission requests and for screens outside the app. Those
            // fall through to the checks below.
            if (next != null && launch(top, next)) {
                changed = true;
                continue;
            }
            ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
            // The shadow keeps only the latest request. Comparing identity with the one already
            // reported keeps it from being printed on every pass.
            if (asked != null && asked != seenPermissionRequest) {
                seenPermissionRequest = asked;
                pendingFrom = top;
                pendingIntent = null;
                pendingPermissions = asked;
                OUT.println("(system) asks for " + String.join(", ", asked.requestedPermissions)
                        + "; answer: result ok|canceled");
            }
            // A finishing root activity stays on the stack, so top() always has a screen to print.
            if (top.isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.pop();
                Activity caller = top();
                end(done);
                // Only an activity started for a result passes its code and data back, through the
                // caller's receiveResult with the intent that started it.
                Integer code = requestCodes.remove(done.get());
                if (code != null) {
                    shadowOf(caller).receiveResult(done.getIntent(), shadow.getResultCode(),
                            shadow.getResultIntent());
                }
                // The caller comes back through restart and resume, as after returning from
                // another screen.
                stack.peek().restart().resume();
                changed = true;
            }
        }
    }

    /**
     * The activity that last got a focus event and whether it gained focus. Focus events are sent
     * only when one of these changes.
     */
    private Activity focused;
    private boolean hasFocus;

    /**
     * The window manager gives input focus to the top window: the top activity's, unless a dialog is over it (a
     * screen shown with a progress dialog gets the focus when the dialog goes).
     */
    private void followFocus() {
        boolean focus = openDialog() == null;
        if (top() != focused || focus != hasFocus) {
            // a window that never had the focus doesn't lose it
            boolean had = top() == focused && hasFocus;
            focused = top();
            hasFocus = focus;
            // A dialog opening over a focused screen sends false once, and its closing sends true.
            // A screen pushed while a dialog is already open gets nothing until the dialog goes.
            if (focus || had) stack.peek().windowFocusChanged(focus);
        }
    }

    /**
     * Activities started for a result, mapped to their request code. When one finishes, its entry
     * decides whether a result is delivered.
     */
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();

    // the last request the app made of something outside it (another app's screen, a permission), for `result`
    private Activity pendingFrom;
    private Intent pendingIntent;
    private ShadowActivity.PermissionsRequest pendingPermissions, seenPermissionRequest;

    /**
     * Returns true when the intent started one of the app's activities or delivered a new intent
     * to one. false leaves the intent to the callers' reporting.
     */
    private boolean launch(Activity from, ShadowActivity.IntentForResult started) {
        Intent intent = started.intent;
        // Permission requests are reported by followActivities, not started as an activity.
        if (android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) return false;
        // An intent with no component, or with a class outside the app's package, stands for
        // another app's screen. It is printed and, if started for a result, kept for the result
        // command.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().startsWith(from.getPackageName() + ".")) {
            OUT.println("(system) " + intent + (intent.getDataString() != null ? " " + intent.getDataString() : "") + (started.requestCode >= 0 ? "; answer: result ok|canceled|<code> [key=value ...]" : ""));
            if (started.requestCode >= 0) {
                pendingFrom = from;
                pendingIntent = intent;
                pendingPermissions = null;
            }
            return false;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            from.getWindow().getDecorView();
            // When the same class is on top and SINGLE_TOP comes from the flag or the manifest,
            // that instance gets onNewIntent and no new one is made.
            if (from.getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    || from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                    == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP)) {
                stack.peek().newIntent(intent);
                return true;
            }
            // CLEAR_TOP clears down to the activity when the task has it; otherwise the activity is simply started
            boolean inTask = stack.stream().anyMatch(c -> c.get().getClass() == cls);
            if (((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && inTask) || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                // Pops until the target class is on top. With CLEAR_TASK it pops everything, the
                // target included.
                while (stack.size() > 0 && (stack.peek().get().getClass() != cls || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)) {
                    stack.pop().pause().stop().destroy();
                }
                // The target left on top gets the intent through onNewIntent, unless it is a
                // standard launch-mode activity started without SINGLE_TOP.
                if (!stack.isEmpty() && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                        || from.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode
                        != android.content.pm.ActivityInfo.LAUNCH_MULTIPLE)) {
                    stack.peek().newIntent(intent).resume();
                    return true;
                }
                // a standard activity is finished and started anew with the intent
                if (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            } else if (from.isFinishing()) {
                // A caller that is already finishing is destroyed now instead of being stopped
                // under the new screen.
                end(stack.pop());
            } else {
                // Otherwise the caller loses focus and is paused and stopped, staying under the
                // new screen.
                stack.peek().windowFocusChanged(false).pause().stop();
            }
            // an activity that finishes in onCreate is not started or resumed, as on the phone
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            // A request code of -1 marks a plain start. Only a code of 0 or more is remembered for
            // delivering a result.
            if (started.requestCode >= 0) requestCodes.put(c.get(), started.requestCode);
            stack.push(c);
            // isTaskRoot reports true to the app only when the new activity is alone in the task.
            shadowOf(c.get()).setIsTaskRoot(stack.size() == 1);
            return true;
        } catch (ClassNotFoundException | android.content.pm.PackageManager.NameNotFoundException e) {
            // A class that cannot be loaded, or an activity the package manager does not know, is
            // reported and the start is dropped.
            OUT.println("! no activity " + intent.getComponent());
            return false;
        }
    }

    /** Destroys a finished activity; one that finished in onCreate was never started, so it is not paused or stopped. */
    private static void end(ActivityController<? extends Activity> done) {
        if (((androidx.lifecycle.LifecycleOwner) done.get()).getLifecycle().getCurrentState()
                .isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)) done.pause().stop();
        done.destroy();
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(String arg) throws Exception {
        String[] p = arg.split("\\s+");
        // A bare name is looked up in the app's activity package. The words after it become
        // extras.
        String name = p[0].contains(".") ? p[0] : "com.eltavo.tintinapp.activity." + p[0];
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), Class.forName(name));
        putExtras(intent, p);
        // Started from the top screen with request code -1, as a plain start.
        launch(top(), new ShadowActivity.IntentForResult(intent, -1, null));
    }

    /** Answers the last request: `ok`, `canceled` or a code, with the result's extras (a permission: ok grants). */
    private void result(String arg) throws Exception {
        // Only one open request is kept, and answering consumes it, so a second result command
        // throws.
        if (pendingFrom == null) throw new IllegalStateException("no request to answer");
        String[] p = arg.split("\\s+");
        // ok and canceled are named; any other first word must be an integer result code.
        int code = p[0].equals("ok") ? Activity.RESULT_OK : p[0].equals("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(p[0]);
        Activity from = pendingFrom;
        pendingFrom = null;
        if (pendingPermissions != null) {
            String[] perms = pendingPermissions.requestedPermissions;
            int[] grants = new int[perms.length];
            // For ok the permissions are granted in the app and the grants array keeps its default
            // 0, which is PERMISSION_GRANTED. Otherwise every entry is PERMISSION_DENIED.
            if (code == Activity.RESULT_OK) {
                shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(perms);
            } else {
                java.util.Arrays.fill(grants, android.content.pm.PackageManager.PERMISSION_DENIED);
            }
            // Delivered straight to the activity's callback, under the request code it asked with.
            from.onRequestPermissionsResult(pendingPermissions.requestCode, perms, grants);
            return;
        }
        Intent data = new Intent();
        putExtras(data, p);
        // The activity gets the result through receiveResult, matched to the intent it started.
        shadowOf(from).receiveResult(pendingIntent, code, data);
    }

    /**
     * Words from index 1 on become extras. Word 0 is a class name or result code that the caller
     * has already used.
     */
    private void putExtras(Intent intent, String[] p) throws Exception {
        android.os.Bundle extras = new android.os.Bundle();
        for (int i = 1; i < p.length; i++) {
            // key=value gives a String (%20 for a space); key:int=5, key:long=5, key:bool=true give those types,
            // key:uri=... a Uri, key:photo=name a picture of the gallery (a small PNG file), key:from=name the
            // Bundle extra "name" of the top screen's intent, key:Model=v1|v2|... a model object made with its
            // constructor of that many values; a/b=... puts b into the Bundle extra a
            String[] kv = p[i].split("=", 2);
            // The value is URL-decoded so that %20 can carry a space through the space-split
            // command line.
            String value = android.net.Uri.decode(kv.length > 1 ? kv[1] : "");
            String[] kt = kv[0].split(":", 2);
            String type = kt.length > 1 ? kt[1] : "";
            String[] path = kt[0].split("/");
            android.os.Bundle b = extras;
            // Each path segment before the last names a nested Bundle, created on first use.
            // a/b/c=1 puts the String "1" under c in Bundle b inside Bundle a.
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
            else if (type.equals("from")) b.putBundle(key, top().getIntent().getBundleExtra(value));
            else if (!type.isEmpty()) b.putParcelable(key, model(type, value.split("\\|", -1)));
            else b.putString(key, value);
        }
        intent.putExtras(extras);
    }

    // ---- the system's services: push, jobs, alarms, notifications, recents

    /** A data message as the messaging service delivers it: from=/topics/&lt;t&gt; for a topic, else a direct send. */
    private void push(String arg) {
        Map<String, String> data = new LinkedHashMap<>();
        // A value runs up to the next space followed by word=, or to the end, so values may
        // contain spaces: title=Hi there body=x gives title "Hi there" and body "x".
        Matcher m = Pattern.compile("(\\w+)=(.*?)(?=\\s+\\w+=|$)").matcher(arg);
        while (m.find()) data.put(m.group(1), m.group(2));
        // Without a from key, a fixed default sender is used, which makes the message a direct
        // send.
        String from = data.containsKey("from") ? data.remove("from") : "1000000000";
        // Each push creates a fresh service instance and delivers the message to it.
        Robolectric.buildService(FcmService.class).create().get().onMessageReceived(new RemoteMessage(from, data));
    }

    /** Runs the job the app scheduled under that id (or a JobService named by class) as the scheduler would. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void job(String arg) throws Exception {
        // A non-numeric argument is a class name in the app's service package. Digits are a job
        // id, looked up among the pending jobs.
        String cls = "com.eltavo.tintinapp.service." + arg;
        if (arg.matches("\\d+")) {
            JobInfo info = app().getSystemService(JobScheduler.class).getPendingJob(Integer.parseInt(arg));
            if (info == null) throw new IllegalArgumentException("no scheduled job " + arg);
            cls = info.getService().getClassName();
        }
        JobService s = (JobService) Robolectric.buildService((Class) Class.forName(cls)).create().get();
        // onStartJob is called with null parameters. Its return value says whether work goes on in
        // the background. The shadow reports whether jobFinished was called and whether a
        // reschedule was asked for.
        boolean async = s.onStartJob(null);
        OUT.println("(system) " + s.getClass().getSimpleName() + " started, running " + async + ", finished "
                + shadowOf(s).getIsJobFinished() + ", reschedule " + shadowOf(s).getIsRescheduleNeeded());
    }

    /** Fires the alarms that are due (all of them with "all", as if their time had come); lists the rest. */
    private void alarms(boolean all) throws Exception {
        ShadowAlarmManager am = shadowOf(app().getSystemService(AlarmManager.class));
        SimpleDateFormat f = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.TAIWAN);
        // Iterates over a copy because firing an alarm cancels it from the list being read.
        for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            String what = i.getComponent() != null ? i.getComponent().getShortClassName() : i.toString();
            // An alarm is due when its trigger time is not after the host's current time.
            if (all || a.getTriggerAtMs() <= System.currentTimeMillis()) {
                OUT.println("(system) alarm " + f.format(new Date(a.getTriggerAtMs())) + " fires " + what);
                app().getSystemService(AlarmManager.class).cancel(a.operation);
                // a manifest receiver gets a new instance for each broadcast, with the broadcast's pending result
                // (finished when onReceive returns unless the receiver went async)
                BroadcastReceiver r = (BroadcastReceiver) Class.forName(i.getComponent().getClassName()).getConstructor().newInstance();
                r.setPendingResult(new BroadcastReceiver.PendingResult(0, null, null, BroadcastReceiver.PendingResult.TYPE_COMPONENT, false, false, null, 0, 0));
                shadowOf(r).onReceive(app(), i, new java.util.concurrent.atomic.AtomicBoolean());
            } else {
                OUT.println("(system) alarm " + f.format(new Date(a.getTriggerAtMs())) + " waits: " + what);
            }
        }
    }

    /** Taps the posted notification with that number (as printed): sends its content intent. */
    private void openNotification(int n) throws Exception {
        // The index is the number printed with the notification. An activity intent goes through
        // launch; any other PendingIntent is sent.
        PendingIntent pi = posted.get(n).contentIntent;
        Intent intent = shadowOf(pi).getSavedIntent();
        if (pi.isActivity()) launch(top(), new ShadowActivity.IntentForResult(intent, -1, null));
        else pi.send();
    }

    /** The app swiped away from recents (its services get onTaskRemoved), then its icon tapped again. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void swipe() throws Exception {
        // Services the app asked to start since the last check are created and started now, so
        // they exist to receive onTaskRemoved.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            services.add(Robolectric.buildService((Class) Class.forName(i.getComponent().getClassName()), i).create().startCommand(0, 1));
        }
        // The bottom of the stack holds the task's root intent, which is passed to onTaskRemoved.
        Intent root = stack.peekLast().getIntent();
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        for (Iterator<ServiceController<? extends Service>> it = services.iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> c = it.next();
            c.get().onTaskRemoved(root);
            OUT.println("(system) task removed: " + c.get().getClass().getSimpleName());
            // A service that stopped itself in onTaskRemoved is destroyed and dropped. The others
            // keep running and are told again on the next swipe.
            if (shadowOf(c.get()).isStoppedBySelf()) {
                c.destroy();
                it.remove();
            }
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The new launcher activity gets window focus from followFocus on the next settle step.
        stack.push(Robolectric.buildActivity(WelcomeActivity.class, launcher).setup());
    }

    private static android.app.Application app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    /** A picture in the phone's gallery: a small PNG under the app's files dir, as a file Uri. */
    private static android.net.Uri photo(String name) throws java.io.IOException {
        java.io.File f = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name + ".png");
        // Writes a 120×90 RGB image with the host's ImageIO. A later call with the same name
        // overwrites the file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(120, 90, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", f);
        return android.net.Uri.fromFile(f);
    }

    private static android.os.Parcelable model(String type, String[] v) throws Exception {
        Class<?> c = Class.forName(type.contains(".") ? type : "com.eltavo.tintinapp.model." + type);
        // Uses the first public constructor, in reflection order, whose parameter count equals the
        // number of values. int, long, boolean and double parameters are parsed, and any other
        // parameter gets the raw string.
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
        // Touches go to the topmost layer: an open popup, else the top screen's open dialog, else
        // the screen.
        android.widget.PopupWindow p = openPopup();
        if (p != null) return p.getContentView();
        Dialog d = openDialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** An open drop-down (e.g. a spinner's list), shown above the screen and any dialog. */
    private static android.widget.PopupWindow openPopup() {
        android.widget.PopupWindow p = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Only the latest popup is checked, and one that has been dismissed counts as none.
        return p != null && p.isShowing() ? p : null;
    }

    private Dialog openDialog() {
        // the top screen's last shown dialog that is still open: a progress dialog may have come and gone over it
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            android.content.Context c = d.getContext();
            while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) c = ((android.content.ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == top()) return d;
        }
        return null;
    }

    private View find(String key) {
        // an open dialog takes the touches: the screen behind it can't be reached
        View v = find(root(), key);
        // The error mentions an open dialog, because the search then covered only that dialog.
        if (v == null) throw new IllegalArgumentException("no view " + key + (openDialog() != null ? " in the open dialog" : ""));
        return v;
    }

    private View find(View v, String key) {
        // A hidden view and everything under it cannot match.
        if (!v.isShown()) return null;
        // Each view is matched on its id name, then its exact text, then an edit field's hint.
        // Children are searched depth-first, and the first match wins.
        if (key.equals(idName(v))) return v;
        if (v instanceof TextView && key.contentEquals(((TextView) v).getText())) return v;
        // a field with no id (made in code) by its hint
        if (v instanceof EditText && key.equals(String.valueOf(((TextView) v).getHint()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static androidx.appcompat.widget.Toolbar toolbar(View v) {
        if (v instanceof androidx.appcompat.widget.Toolbar) return (androidx.appcompat.widget.Toolbar) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            androidx.appcompat.widget.Toolbar t = toolbar(((ViewGroup) v).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    private static android.webkit.WebView findWebView(View v) {
        if (v instanceof android.webkit.WebView) return (android.webkit.WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.webkit.WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    /** A number or phone field's keyboard has digits only. */
    private static boolean keyboardTypes(EditText field, String text) {
        int type = field.getInputType() & android.text.InputType.TYPE_MASK_CLASS;
        boolean digitsOnly = type == android.text.InputType.TYPE_CLASS_NUMBER || type == android.text.InputType.TYPE_CLASS_PHONE;
        // Empty text passes any keyboard. On a phone field, 12a is refused and 123 is typed.
        return !digitsOnly || text.matches("[0-9]*");
    }

    private void tap(View v) {
        if (v instanceof com.eltavo.library.convenientbanner.ConvenientBanner) {
            // the finger lands on the middle of the banner: the page shown there, even while pages slide
            androidx.viewpager.widget.ViewPager pager = ((com.eltavo.library.convenientbanner.ConvenientBanner<?>) v).getViewPager();
            // x is the pager's scroll offset plus half its width, in the pager's child
            // coordinates. The child spanning x is the page that gets the tap.
            int x = pager.getScrollX() + pager.getWidth() / 2;
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).getLeft() <= x && x < pager.getChildAt(i).getRight()) v = pager.getChildAt(i);
            }
        }
        // Walks from the view up through its parents and acts on the first one that would take the
        // touch.
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (!c.isEnabled() && (c.isClickable() || c.getParent() instanceof AdapterView)) {
                // a disabled view takes the touch and does nothing
                OUT.println("(phone) " + (idName(c) != null ? idName(c) : "the view") + " is disabled");
                return;
            }
            // For a row of a list, the list's item click fires with the row's position and id.
            if (c.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                return;
            }
            if (c instanceof com.jaredrummler.materialspinner.MaterialSpinner
                    || c.isClickable() && !c.hasOnClickListeners() && !(c instanceof Checkable) && !(c instanceof AdapterView)) {
                // a view that acts on the finger itself (e.g. a drop-down spinner): touch it
                long t = android.os.SystemClock.uptimeMillis();
                // Sends a down at (1,1) and an up 50 ms later, a short tap that the view's own
                // touch handling sees as a click.
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
                c.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
                return;
            }
            // Any other clickable view gets performClick, which also toggles a Checkable.
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        // Reached when no view from the target up to the root is clickable or a list row.
        OUT.println("(phone) nothing there takes a tap");
    }

    private void menu(String key) {
        // Menus are refused while a dialog covers the screen.
        if (openDialog() != null) throw new IllegalStateException("a dialog is over the screen");
        Activity a = top();
        View nav = a.findViewById(a.getResources().getIdentifier("nav_view", "id", a.getPackageName()));
        // A drawer list with the id nav_view is matched by entry text. A key made only of
        // lower-case letters, digits and _ is taken as an id name instead.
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
        // A toolbar action item is found by its id name or title and tapped like any other view.
        View action = find(a.getWindow().getDecorView(), key);
        if (action instanceof androidx.appcompat.view.menu.ActionMenuItemView) {
            // an action shown on the toolbar: tapped like the user would (its item's click listener runs first)
            tap(action);
            return;
        }
        // home means the toolbar's navigation button: the ImageButton whose drawable is the
        // toolbar's navigation icon.
        androidx.appcompat.widget.Toolbar bar = key.equals("home") ? toolbar(a.getWindow().getDecorView()) : null;
        for (int i = 0; bar != null && i < bar.getChildCount(); i++) {
            // the toolbar's navigation button: Up, or the drawer's toggle
            View b = bar.getChildAt(i);
            if (b instanceof android.widget.ImageButton && ((android.widget.ImageButton) b).getDrawable() == bar.getNavigationIcon()) {
                tap(b);
                return;
            }
        }
        if (key.equals("home")) throw new IllegalStateException("the screen shows no navigation button");
        // Any other key is an options-menu item id, clicked through the shadow.
        shadowOf(a).clickMenuItem(a.getResources().getIdentifier(key, "id", a.getPackageName()));
    }

    private void dialog(String arg) {
        Dialog d = openDialog();
        if (d == null) throw new IllegalStateException("no dialog");
        if (d instanceof AlertDialog) {
            AlertDialog ad = (AlertDialog) d;
            if (arg.startsWith("item ")) {
                int n = Integer.parseInt(arg.substring(5).trim());
                // item n uses n as the child index, the position and the id of the clicked row.
                ad.getListView().performItemClick(ad.getListView().getChildAt(n), n, n);
                return;
            }
            // A button is named by its role or by its shown text. 0 means no button matched.
            int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                    : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
            for (int b : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                // a button's text names the button, even where the title reads the same
                if (which == 0 && ad.getButton(b) != null && ad.getButton(b).isShown() && arg.contentEquals(ad.getButton(b).getText())) which = b;
            }
            if (which != 0) {
                tap(ad.getButton(which));
                return;
            }
        } else if (d instanceof android.app.AlertDialog && arg.matches("positive|negative|neutral")) {
            int which = arg.equals("positive") ? Dialog.BUTTON_POSITIVE : arg.equals("negative") ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_NEUTRAL;
            tap(((android.app.AlertDialog) d).getButton(which));
            return;
        }
        // Otherwise the argument names a view inside the dialog, found by id, text or hint, and
        // that view is tapped.
        tap(find(d.getWindow().getDecorView(), arg));
    }

    // ---- the screen

    private void printScreen() {
        Activity a = top();
        OUT.println("== " + a.getClass().getSimpleName() + (a.getTitle() != null ? "  [" + a.getTitle() + "]" : ""));
        dump(a.getWindow().getDecorView(), 1);
        captcha(a);
        Dialog d = openDialog();
        if (d != null) {
            OUT.println("== dialog");
            dump(d.getWindow().getDecorView(), 1);
        }
        if (openPopup() != null) {
            OUT.println("== popup");
            dump(openPopup().getContentView(), 1);
        }
        // Three new toasts since the last print show the latest one with "(+2 earlier)".
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            OUT.println("== toast: " + ShadowToast.getTextOfLatestToast() + (count - toastsSeen > 1 ? " (+" + (count - toastsSeen - 1) + " earlier)" : ""));
        }
        toastsSeen = count;
        // Each notification is printed once and numbered by its place in posted.
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (posted.contains(n)) continue;
            posted.add(n);
            Bundle x = n.extras;
            OUT.println("== notification " + (posted.size() - 1) + ": " + x.getCharSequence(Notification.EXTRA_TITLE) + " / " + x.getCharSequence(Notification.EXTRA_TEXT));
        }
        // The badge count comes from the app's default preferences and is printed only when it
        // changes.
        int badge = PreferenceManager.getDefaultSharedPreferences(app()).getInt("PREF_NOTIFY_BADGE", 0);
        if (badge != badgeSeen) OUT.println("== badge " + badge);
        badgeSeen = badge;
        OUT.flush();
    }

    /** A captcha is a picture a person reads: print the letters it shows. */
    private static void captcha(Activity a) {
        // Only fields declared on the activity's own class are checked; the answer is read out of
        // each captcha found there.
        for (java.lang.reflect.Field f : a.getClass().getDeclaredFields()) {
            if (f.getType() != com.eltavo.tintinapp.utility.captcha.TextCaptcha.class) continue;
            try {
                f.setAccessible(true);
                Object c = f.get(a);
                if (c == null) continue;
                java.lang.reflect.Field ans = c.getClass().getDeclaredField("answer");
                ans.setAccessible(true);
                OUT.println("== captcha picture shows: " + ans.get(c));
            } catch (ReflectiveOperationException e) {
                OUT.println("! " + e);
            }
        }
    }

    private void dump(View v, int depth) {
        // A view that is not visible hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        String id = idName(v);
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        // Only views with an id name or non-empty text are printed. Children of skipped views are
        // still dumped.
        if (id != null || (text != null && !text.isEmpty())) {
            // Indents two spaces per level, capped at 12 levels. Depth grows only under views that
            // have an id name, so nameless containers do not deepen the listing.
            StringBuilder s = new StringBuilder("  ".repeat(Math.min(depth, 12)));
            s.append(id != null ? id : "-").append(" ").append(v.getClass().getSimpleName());
            if (text != null && !text.isEmpty()) s.append(" \"").append(text).append('"');
            if (!v.isEnabled()) s.append(" disabled");
            if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
            if (v instanceof android.webkit.WebView) {
                // the page of the history shown, else the address last loaded
                android.webkit.WebHistoryItem page = ((android.webkit.WebView) v).copyBackForwardList().getCurrentItem();
                s.append(" url=").append(page != null ? page.getUrl() : ((android.webkit.WebView) v).getUrl());
            }
            if (v instanceof com.eltavo.library.convenientbanner.ConvenientBanner) {
                androidx.viewpager.widget.ViewPager pager = ((com.eltavo.library.convenientbanner.ConvenientBanner<?>) v).getViewPager();
                if (pager.getAdapter() != null) s.append(" page ").append(pager.getCurrentItem() + 1).append('/').append(pager.getAdapter().getCount());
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
        // A view with no id, or with an id below 0x01000000 such as one from View.generateViewId,
        // has no entry name.
        if (v.getId() == View.NO_ID || v.getId() < 0x01000000) return null;
        try {
            // Returns only the entry name, without package or type. An id the resources do not
            // know yields null.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
