/*
 * Stands in for the parts of process and device life that Robolectric leaves out. launch performs
 * one simulated process start: it ends any previous process with stop, runs androidx.startup's
 * provider, creates PlaybackService and registers its binder so MainActivity's controller can
 * bind, and then sets the activity up. network replaces the active network's capabilities. idle,
 * find, click and menu drive the main looper and find views by their visible text. The static
 * service field is what connects launch to stop, which tests call in tearDown.
 */
package ru.elnotor.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.session.MediaSessionService;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** What Android does for the app and Robolectric does not: the host's part, for tests and the start. */
final class Host {
    /**
     * The service of the current simulated process; it is null before launch and after stop.
     */
    private static ServiceController<PlaybackService> service;

    private Host() {}

    /** Process start (the startup provider), the session service's binding, then the launch. */
    static ActivityController<MainActivity> launch() {
        // Calling stop first lets a test call launch again and get a clean start.
        stop();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, "ru.elnotor.player.androidx-startup");
        service = Robolectric.buildService(PlaybackService.class).create();
        ComponentName component = new ComponentName(app, PlaybackService.class);
        // Registers onBind's binder so that a bindService call for this component receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(component,
                service.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)));
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The device's network: Wi-Fi or cellular, with internet, not roaming. */
    static void network(int transport) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fresh capabilities are built on every call, so an earlier transport does not linger:
        // calling it with Wi-Fi and then cellular leaves only cellular.
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The process ends: the session service goes, and so do the static instances that
     * WorkManager and androidx.startup keep, which would outlive a Robolectric test. */
    static void stop() {
        if (service != null) service.destroy();
        service = null;
        try {
            WorkManagerImpl work = WorkManagerImpl.getInstance();
            if (work != null) {
                // Waiting on getResult makes sure the cancellation is done before the work
                // database is closed.
                work.cancelAllWork().getResult().get();
                work.getWorkDatabase().close();
            }
        } catch (Exception ignored) {
            // A WorkManager that was never initialised has nothing to close.
        }
        clear(WorkManagerImpl.class, "sDelegatedInstance");
        clear(WorkManagerImpl.class, "sDefaultInstance");
        clear(AppInitializer.class, "sInstance");
    }

    /**
     * Nulls a private static field by reflection. A field name that does not exist becomes an
     * IllegalStateException.
     */
    private static void clear(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper in 10 ms steps until the condition holds, for up to 40 s of real time. */
    static void idleUntil(BooleanSupplier condition) {
        // The limit is 40 s of wall-clock time. Each step moves the main looper's clock forward 10
        // ms and then sleeps 5 ms, so background threads can progress.
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            // The condition is checked only after a step, so even one that already holds costs 10
            // ms of looper time.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first shown view whose text, hint or description starts with the prefix, or null. */
    static View find(Activity activity, String prefix) {
        return find(activity.getWindow().getDecorView(), prefix);
    }

    static View find(View view, String prefix) {
        // Only shown views match, on text, hint or content description. The search is depth-first
        // in child order, so a matching parent is returned before any of its children.
        if (view.isShown() && (view instanceof TextView && (((TextView) view).getText().toString().startsWith(prefix)
                || ((TextView) view).getHint() != null && ((TextView) view).getHint().toString().startsWith(prefix))
                || view.getContentDescription() != null && view.getContentDescription().toString().startsWith(prefix))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, String prefix) {
        View view = find(activity, prefix);
        // A missing view fails as an assertion. Idling afterwards runs whatever the click posted.
        if (view == null) throw new AssertionError("no view " + prefix);
        view.performClick();
        idle();
    }

    /** Opens the app's menu (⋮) and picks an item by its id. */
    static void menu(Activity activity, int id) {
        // The menu is opened through the view labelled ⋮. The ids are the menu item ids the tests
        // pass, for example 1 for the mirror dialog and 4 for settings.
        click(activity, "⋮");
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static void idleUntilShown(Activity activity, String prefix) {
        idleUntil(() -> find(activity, prefix) != null);
    }
}
