/*
 * Renders the app's first screen to target/screen.png. It sets up a Wi-Fi network, launches
 * MainActivity through Host, and waits first for the news thread and then for the all-tracks
 * header to appear with no loading text. It then lays the decor view out at 1080×2000 pixels and
 * draws it with native graphics. It asserts nothing beyond reaching that state within Host's time
 * limit.
 */
package ru.elnotor.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.NetworkCapabilities;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, run by ./start (not part of the test run): MainActivity launched as Android
 * launches it, with the host's part, then a PNG of its window under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h667dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.network(NetworkCapabilities.TRANSPORT_WIFI);
        MainActivity activity = Host.launch().get();
        // The news check runs on its own single thread: a task queued behind it ends after it.
        NewsStore.EXECUTOR.submit(() -> { }).get();
        Host.idleUntil(() -> Host.find(activity, "Все треки") != null
                && Host.find(activity, "Загрузка") == null);
        View root = activity.getWindow().getDecorView();
        // 1080×2000 pixels at xxhdpi (3×) is 360 dp wide and about 667 dp tall, the size given in
        // the qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2000);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2000, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file.getAbsolutePath());
        // stop clears the static WorkManager and startup instances that would otherwise remain in
        // the JVM after the run.
        Host.stop();
    }
}
