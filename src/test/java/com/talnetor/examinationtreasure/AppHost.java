package com.talnetor.examinationtreasure;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.talnetor.examinationtreasure.base.QuestionBankModel;
import com.talnetor.examinationtreasure.common.CheckSVersion;
import com.talnetor.examinationtreasure.tools.Tools;
import com.talnetor.examinationtreasure.view.OptionView;
import com.talnetor.examinationtreasure.view.model.ILoginModel;
import com.talnetor.examinationtreasure.view.model.LoginModelImpl;
import com.talnetor.libbielibrary.StackLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import stub.ExamServer;

/**
 * Hosts the app the way a device would under Robolectric: starts the server stand-in, launches
 * the manifest's launcher activity, creates each activity the app starts (pausing the one below),
 * destroys finished ones and hands results back, and lets time pass. It prints what the screen
 * shows and acts as a person would: taps a text, types into an EditText, presses back.
 */
public class AppHost {
    public static final int PORT = 18081;

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    /** Intents the app sent to other apps (pay, installer, share...). */
    public final List<Intent> externalIntents = new ArrayList<>();
    private int toastsSeen;
    private int intentsSeen;

    public static ExamServer server() {
        return ExamServer.start(PORT, Paths.get("stubs/server/data"), Paths.get("target/stub-state"));
    }

    /** The app as the manifest starts it: MyApplication (Robolectric made it), then the launcher activity. */
    public static AppHost launch() {
        server();
        AppHost host = new AppHost();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // a toast of an earlier start was printed there
        host.toastsSeen = shadowOf(app).getShownToasts().size();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        host.open(main, null, -1);
        host.settle(300);
        return host;
    }

    /**
     * Leaves the app as the consent, a login with the code's own test code (phone 123456789) and
     * the choice of a subject leave it: the user is logged in and the subject's bank is stored.
     */
    public static void signIn(int subjectId) {
        server();
        MyApplication.getConfigPreferences().edit().putBoolean("agree_private", true).apply();
        boolean[] done = new boolean[2];
        new LoginModelImpl().login("123456+-+-", "", new ILoginModel.Callback() {
            @Override
            public void onTokenFailed(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void onCaptchaFailed(String msg) {
            }

            @Override
            public void onCaptchaSuccess() {
            }

            @Override
            public void onSuccess() {
                done[0] = true;
            }
        });
        await(() -> done[0]);
        CheckSVersion.getInstance().serverHandshake(new QuestionBankModel.SubjectListMenu(subjectId, "", ""), new CheckSVersion.UpdatingObserver() {
            @Override
            public void dismissLoadingDialog() {
            }

            @Override
            public void showTips(String msg) {
                throw new AssertionError(msg);
            }

            @Override
            public void success() {
                done[1] = true;
            }
        });
        await(() -> done[1]);
        Tools.getWritableDatabase().execSQL("UPDATE t_user SET subject_id = ? WHERE login_status = 1;", new Object[]{subjectId});
    }

    /** Signed in with the subject's bank, the app started and past the optional app update: home. */
    public static AppHost home(int subjectId) {
        signIn(subjectId);
        AppHost host = launch();
        host.settle(5000);
        if (host.screen().contains("更新提示")) host.tap("取消");
        return host;
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            externalIntents.add(intent);
            return;
        }
        if (!stack.isEmpty()) stack.peek().controller.pause().stop();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(new Entry(controller, caller, intent, requestCode));
        controller.setup();
    }

    /** Runs a service the app started, as the system would: created, then handed the start (an IntentService works on its own thread). */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().controller.get();
    }

    public boolean closed() {
        return stack.isEmpty();
    }

    /** Lets the given time pass, in small steps, for the main looper and for the app's threads. */
    public void settle(long millis) {
        for (long passed = 0; passed < millis; passed += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            pumpActivities();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        pumpActivities();
    }

    private void pumpActivities() {
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            startService(service);
        }
        while (true) {
            Activity top = top();
            ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
            // every start is listed twice: with its request code, and plain
            Intent plain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next.intent, top, next.requestCode);
            } else if (plain != null) {
                if (plain.getComponent() == null) externalIntents.add(plain);
                else open(plain, null, -1);
            } else break;
        }
        for (Entry entry : new ArrayList<>(stack)) {
            if (!entry.controller.get().isFinishing()) continue;
            boolean wasTop = entry == stack.peek();
            stack.remove(entry);
            entry.controller.pause().stop().destroy();
            if (entry.caller != null && entry.requestCode >= 0 && !entry.caller.isFinishing()) {
                ShadowActivity finished = shadowOf(entry.controller.get());
                shadowOf(entry.caller).receiveResult(entry.intent, finished.getResultCode(), finished.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) stack.peek().controller.restart().resume();
        }
    }

    /** Taps the view that shows this text: on the top dialog while one shows, else on the screen. */
    public void tap(String text) {
        // "text#n" taps the n-th of the views showing this text (or with it as content description), in screen order
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.+)#(\\d+)").matcher(text);
        if (nth.matches()) {
            List<View> all = new ArrayList<>();
            find(v -> {
                CharSequence shown = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
                if (nth.group(1).contentEquals(shown == null ? "" : shown)) all.add(0, v);
                return false;
            });
            int n = Integer.parseInt(nth.group(2));
            if (all.size() < n) throw new AssertionError("no " + text + "\n" + screen());
            click(all.get(n - 1));
            settle(300);
            return;
        }
        View view = findText(text);
        // a person scrolls a list to a row out of sight: down, then up
        for (int dir : new int[]{1, -1}) {
            for (int i = 0; view == null && i < 20; i++) {
                View list = find(v -> v instanceof ViewGroup && v.canScrollVertically(dir));
                if (list == null) break;
                list.scrollBy(0, dir * Math.max(list.getHeight() / 2, 1));
                settle(100);
                view = findText(text);
            }
        }
        if (view == null) throw new AssertionError("nothing shows \"" + text + "\"\n" + screen());
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : "";
        if (shown instanceof Spanned) {
            Spanned spanned = (Spanned) shown;
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                    span.onClick(view);
                    settle(300);
                    return;
                }
            }
        }
        click(view);
        settle(300);
    }

    private static void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.hasOnClickListeners() || v.isClickable() && (v instanceof android.widget.CompoundButton
                    || v instanceof com.google.android.material.tabs.TabLayout.TabView)) {
                v.performClick();
                return;
            }
        }
        view.performClick();
    }

    private View findText(String text) {
        View view = find(v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        if (view == null) view = find(v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
        if (view == null) view = find(v -> optionText(v) != null && optionText(v).contains(text));
        // a view without text (an icon) is tapped by its content description
        return view != null ? view : find(v -> text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription()));
    }

    /** Types the value into the EditText whose id is the given name. */
    public void type(String idName, String value) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View view = find(v -> v.getId() == id && v instanceof EditText);
        if (view == null) throw new AssertionError("no field " + idName + "\n" + screen());
        ((EditText) view).setText(value);
        settle(100);
    }

    /** Presses back: a showing dialog that may be cancelled takes it first. */
    public void back() {
        Dialog dialog = topDialog();
        if (dialog != null) dialog.onBackPressed();
        else if (top() != null) top().onBackPressed();
        settle(500);
    }

    /** One word as README's start command takes it. */
    public void act(String word) {
        if (word.equals("back")) back();
        else if (word.equals("wait")) settle(5000);
        else if (word.contains("=")) type(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
        else tap(word);
    }

    public View find(Predicate<View> match) {
        for (View root : roots()) {
            View found = find(root, match);
            if (found != null) return found;
        }
        return null;
    }

    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE || offPage(view)) return null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            if (view instanceof StackLayout) {
                return group.getChildCount() == 0 ? null : find(group.getChildAt(group.getChildCount() - 1), match);
            }
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (offPage(group, group.getChildAt(i))) continue;
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return match.test(view) ? view : null;
    }

    /** A ViewPager's page other than the current one is off the screen. */
    private static boolean offPage(View view) {
        if (!(view.getParent() instanceof ViewPager) || ((ViewPager.LayoutParams) view.getLayoutParams()).isDecor) return false;
        try {
            java.lang.reflect.Field position = ViewPager.LayoutParams.class.getDeclaredField("position");
            position.setAccessible(true);
            return position.getInt(view.getLayoutParams()) != ((ViewPager) view.getParent()).getCurrentItem();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The showing dialogs in the top activity's window, the latest last: a dialog lies in the window of
     * the activity that showed it, and an activity started over it covers it.
     */
    private List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            shown.remove(dialog);
            if (dialog.isShowing() && dialog.getWindow() != null && owner == top()) shown.add(dialog);
        }
        return shown;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    /** Where a touch lands: a showing dialog takes them all, else the top activity's window. */
    private List<View> roots() {
        Dialog dialog = topDialog();
        if (dialog != null) return List.of(dialog.getWindow().getDecorView());
        return top() == null ? List.of() : List.of(top().getWindow().getDecorView());
    }

    /** What the screen shows: the top activity, its open dialogs, new toasts and outside intents. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        if (top() == null) return "(the app is closed)\n";
        out.append("== ").append(top().getClass().getSimpleName()).append(" ==\n");
        out.append(texts(top().getWindow().getDecorView()));
        for (Dialog dialog : dialogs()) {
            out.append("-- dialog --\n").append(texts(dialog.getWindow().getDecorView()));
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts.size() > toastsSeen) {
            Toast toast = toasts.get(toasts.size() - 1);
            String text = toast.getView() != null ? texts(toast.getView()).trim() : ShadowToast.getTextOfLatestToast();
            out.append("-- toast: ").append(text).append('\n');
            toastsSeen = toasts.size();
        }
        for (; intentsSeen < externalIntents.size(); intentsSeen++) {
            out.append("-- sent to another app: ").append(externalIntents.get(intentsSeen)).append('\n');
        }
        return out.toString();
    }

    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof StackLayout) {
            ViewGroup group = (ViewGroup) view;
            if (group.getChildCount() > 0) collect(group.getChildAt(group.getChildCount() - 1), out);
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String name = view.getId() == View.NO_ID ? "?" : view.getResources().getResourceEntryName(view.getId());
            out.append("  ").append(name).append("=").append(edit.getText())
                    .append(edit.getHint() == null ? "" : "  (" + edit.getHint() + ")").append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                boolean button = view.hasOnClickListeners() || view instanceof android.widget.CompoundButton;
                out.append("  ").append(button ? "[" : "").append(text.toString().replace('\n', ' ')).append(button ? "]" : "")
                        .append(view instanceof android.widget.CompoundButton && ((android.widget.CompoundButton) view).isChecked() ? " (checked)" : "").append('\n');
            }
        } else if (optionText(view) != null) {
            out.append("  [").append(optionText(view)).append("]\n");
        } else if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            // a page loaded from text (loadDataWithBaseURL) has no url: its text is shown
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String url = ((WebView) view).getUrl();
            out.append("  (web page ").append(!url.isEmpty() || data == null ? url
                    : data.data.replaceAll("(?s)<head>.*?</head>|<[^>]*>", " ").replaceAll("\\s+", " ").trim()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (!offPage(group, group.getChildAt(i))) collect(group.getChildAt(i), out);
        }
    }

    /** A page of a ViewPager kept beside the current one. */
    private static boolean offPage(ViewGroup group, View child) {
        if (!(group instanceof androidx.viewpager.widget.ViewPager)) return false;
        androidx.viewpager.widget.ViewPager.LayoutParams params = (androidx.viewpager.widget.ViewPager.LayoutParams) child.getLayoutParams();
        try {
            java.lang.reflect.Field position = params.getClass().getDeclaredField("position");
            position.setAccessible(true);
            return !params.isDecor && position.getInt(params) != ((androidx.viewpager.widget.ViewPager) group).getCurrentItem();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An answer option, which draws its own text: "B、text", then ✓ or ✗ once marked right or wrong. */
    static String optionText(View view) {
        if (!(view instanceof OptionView)) return null;
        try {
            java.lang.reflect.Field title = OptionView.class.getDeclaredField("title"), status = OptionView.class.getDeclaredField("head_status");
            title.setAccessible(true);
            status.setAccessible(true);
            int mark = status.getInt(view);
            return (char) ('A' + ((OptionView) view).getIndex()) + "、" + title.get(view) + (mark == 1 ? " ✓" : mark == 0 ? " ✗" : "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Statics of the app that outlive one test's Application in Robolectric's shared sandbox. */
    public static void resetStatics() {
        for (Map.Entry<Class<?>, String> field : Map.<Class<?>, String>of(
                com.talnetor.examinationtreasure.database.DatabaseHelper.class, "instance",
                com.talnetor.examinationtreasure.common.Toasts.class, "instance",
                com.talnetor.examinationtreasure.tools.EventBus.class, "bus").entrySet()) {
            try {
                java.lang.reflect.Field f = field.getKey().getDeclaredField(field.getValue());
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        new File("target/stub-state").mkdirs();
        // Constants.ZIP_PATH and FileProvider's roots are read once per JVM, while Robolectric gives each
        // test new external storage: keep it at one place, emptied for each test
        File external = new File("target/external-storage").getAbsoluteFile();
        delete(external);
        external.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        // FileProvider keeps the roots (external storage, external cache) it found first, per authority
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
