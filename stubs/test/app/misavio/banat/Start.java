/*
 * The start (see README), playing the host's part only: launcher, screen and user. It serves the
 * folder with AlbumServer, opens the album, prints and draws the screen, and may tap a row's button.
 */
package app.misavio.banat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        AlbumServer server = new AlbumServer(new File(args[0]));
        try {
            AlbumViewActivity activity = open(server.indexUrl(), args[1], args[2]);
            waitFor(() -> picturesShown(activity));
            System.out.println("title: " + activity.getTitle());
            ListView list = activity.findViewById(R.id.AlbumViewlistView);
            for (int i = 0; i < list.getChildCount(); i++) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                StringBuilder line = new StringBuilder("row " + i + ": " + row.getTag() + " aspect ratio "
                        + ((SimpleDraweeView) row.findViewById(R.id.fresco_image_view)).getAspectRatio());
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof Button) {
                        Button button = (Button) row.getChildAt(j);
                        line.append(" [").append(button.getText()).append("]");
                        if (args.length > 4 && args[4].equalsIgnoreCase(i + ":" + button.getText())) {
                            if (args.length > 5 && args[5].equals("granted")) {
                                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            button.performClick();
                        }
                    }
                }
                System.out.println(line);
            }
            View screen = activity.getWindow().getDecorView();
            if (args.length > 4) {
                waitFor(() -> ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() != null
                        || shadowOf(activity).peekNextStartedActivity() != null);
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
                ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
                for (int d = 0; d < downloads.getRequestCount(); d++) {
                    System.out.println("download: " + shadowOf(downloads.getRequest(d)).getUri() + " into "
                            + shadowOf(downloads.getRequest(d)).getDestination());
                }
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                    Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                    System.out.println("started: " + started + " " + started.getExtras() + (inner == null ? "" : " " + inner.getExtras()));
                }
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    screen = dialog.getWindow().getDecorView();
                    SimpleDraweeView picture = (SimpleDraweeView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                    waitFor(() -> picture.getHierarchy().hasImage());
                    System.out.println("full screen, picture shown: " + picture.getHierarchy().hasImage());
                }
            }
            // The first draw starts the pictures' fade-in, which the second shows done.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            screen.draw(new Canvas(bitmap));
            File png = new File(args.length > 3 ? args[3] : "screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Points the app at the album server, opens the album as a launcher would and waits for its rows. */
    public static AlbumViewActivity open(String albumServer, String id, String name) {
        MainActivity.albumServer = albumServer;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumViewActivity.class)
                .putExtra("aName", name).putExtra("aId", id);
        AlbumViewActivity activity = Robolectric.buildActivity(AlbumViewActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.AlbumViewlistView);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getCount());
        return activity;
    }

    /** Whether every row on the screen has its picture, sized by its aspect ratio. */
    public static boolean picturesShown(AlbumViewActivity activity) {
        ListView list = activity.findViewById(R.id.AlbumViewlistView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((SimpleDraweeView) list.getChildAt(i).findViewById(R.id.fresco_image_view)).getAspectRatio() == 0) {
                return false;
            }
        }
        return true;
    }

    /** Runs the main looper, where Volley and Fresco deliver, until done, for ten seconds at most. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
