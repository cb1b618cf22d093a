/*
 * The start: plays the host's part only, as a launcher and a screen would, beside the stand-ins.
 *   Start <folder of albums> <album id> <album name> [screen.png]
 * serves the folder with AlbumServer, opens AlbumViewActivity under Robolectric with aName and
 * aId, waits for the answer and the pictures, prints what the screen shows and draws it to a PNG.
 */
package app.misavio.banat;

import static org.robolectric.Shadows.shadowOf;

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
                        line.append(" [").append(((Button) row.getChildAt(j)).getText()).append("]");
                    }
                }
                System.out.println(line);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            // The first draw starts the pictures' fade-in, which the second shows done.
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
