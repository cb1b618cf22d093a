/*
 * Drives AlbumViewActivity under Robolectric against local HTTP servers and checks what a user
 * sees and what each row's buttons start. Before each test, three blank PNGs with the sizes in
 * SIZES are written to album folder 7. An AlbumServer then serves that folder, and Start.open
 * opens the album as "Holidays", after which the test waits until every row's picture has an
 * aspect ratio. Tests reach rows through list() and row() and tap a row's children 1, 2 and 3 to
 * save, zoom and share. rowsFor swaps in a one-off server with a fixed body to see how the app
 * handles faulty answers.
 */
package app.misavio.banat;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2000dp-tall screen lets the ListView lay out all three rows as children, which row() indexes
 * by position. Native graphics mode makes decoded bitmaps carry real pixel sizes, which the share
 * test checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumViewActivityTest {
    /**
     * Width and height of each picture by file index: 0.png is 400x300, so its row's aspect ratio
     * should be 400/300, about 1.333.
     */
    private static final int[][] SIZES = {{400, 300}, {200, 400}, {300, 300}};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AlbumServer server;
    private AlbumViewActivity activity;
    /**
     * Written by the handler in rowsFor on the server's thread and read afterwards by the test
     * thread, hence volatile.
     */
    private volatile String request;

    @Before
    public void openAlbum() throws Exception {
        // The folder name is the album id passed to Start.open. AlbumServer lists the folder in
        // name order, so file i becomes row i.
        File album = folder.newFolder("7");
        for (int i = 0; i < SIZES.length; i++) {
            ImageIO.write(new BufferedImage(SIZES[i][0], SIZES[i][1], BufferedImage.TYPE_INT_RGB), "png", new File(album, i + ".png"));
        }
        server = new AlbumServer(folder.getRoot());
        activity = Start.open(server.indexUrl(), "7", "Holidays");
        // waitFor gives up silently after ten seconds, so a slow load shows up as failed
        // assertions rather than a timeout.
        Start.waitFor(() -> Start.picturesShown(activity));
    }

    @After
    public void stopServer() {
        // This stops only the album server; servers started by rowsFor stop in its own finally
        // block.
        server.stop();
    }

    @Test
    public void opensTheAlbumWithOneRowPerPictureInOrderAtItsAspectRatio() {
        assertEquals("Holidays", activity.getTitle().toString());
        assertEquals(3, list().getChildCount());
        for (int i = 0; i < SIZES.length; i++) {
            // Each row's tag holds its picture's URL, and endsWith skips the host and the random
            // port.
            assertTrue(row(i).getTag().toString().endsWith("/pics/7/" + i + ".png"));
            SimpleDraweeView picture = row(i).findViewById(R.id.fresco_image_view);
            // For 1.png this is 200/400 = 0.5; the 0.001 delta absorbs float rounding.
            assertEquals((float) SIZES[i][0] / SIZES[i][1], picture.getAspectRatio(), 0.001);
        }
    }

    @Test
    public void keepsTheRowsBeforeAFaultInTheAnswer() throws Exception {
        // An empty body gives no rows. The recorded request shows the query the app sends and its
        // BY header.
        assertEquals(List.of(), rowsFor(""));
        assertEquals("/api/index?v=19&app=girls&a=7 BY: XY", request);
        // The second item has no lien, so only the row before it survives, and the well-formed
        // third item is dropped too.
        assertEquals(List.of("http://localhost:1/a.png"),
                rowsFor("{\"items\":[{\"lien\":\"http://localhost:1/a.png\"},{\"nom\":\"b\"},{\"lien\":\"http://localhost:1/c.png\"}]}"));
        // A body cut off mid-array gives no rows at all, not even the complete first item.
        assertEquals(List.of(), rowsFor("{\"items\":[{\"lien\":\"http://localhost:1/a.png\"},"));
    }

    @Test
    public void saveDownloadsTheRowsPictureIntoDownloads() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Child 1 is the save button. Permission is granted first so that no prompt gets in the
        // way.
        row(1).getChildAt(1).performClick();
        assertEquals(activity.getString(R.string.download), ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadManager.ShadowRequest download = shadowOf(downloads().getRequest(0));
        assertEquals(row(1).getTag(), download.getUri().toString());
        // The downloaded file keeps the picture's own name, 1.png.
        assertTrue(download.getDestination().getPath().endsWith("/Download/1.png"));
    }

    @Test
    public void zoomShowsTheRowsPictureFullScreen() {
        row(2).getChildAt(2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SimpleDraweeView picture = (SimpleDraweeView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        Start.waitFor(() -> picture.getHierarchy().hasImage());
        assertTrue(dialog.isShowing() && picture.getHierarchy().hasImage());
        // The trailing comma pins the whole URI, so a longer URL that only starts with the tag
        // would not match.
        assertTrue(picture.getController().toString().contains("uri=" + row(2).getTag() + ","));
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.getWindow().getAttributes().height);
    }

    @Test
    public void shareOffersACopyOfTheRowsPicture() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(1).getChildAt(3).performClick();
        // The chooser may start only after the looper runs, so it is awaited rather than read at
        // once.
        Start.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Share :", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Decoding the shared URI gives 200x400, which shows the copy holds 1.png's pixels.
        Bitmap bitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(copy));
        assertEquals(SIZES[1][0], bitmap.getWidth());
        assertEquals(SIZES[1][1], bitmap.getHeight());

        // The test expects the next copy at the first copy's URI with /1 replaced by /2. A stream
        // whose close throws there makes that share fail.
        shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(copy.toString().replace("/1", "/2")), new ByteArrayOutputStream() {
            @Override
            public void close() throws IOException {
                throw new IOException("gallery full");
            }
        });
        row(1).getChildAt(3).performClick();
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutStoragePermissionPromptsAndOnlySaveDownloadsOnAGrant() {
        // With no grant, tapping save asks for read and write storage instead of downloading.
        row(0).getChildAt(1).performClick();
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                prompt.requestedPermissions);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(0, downloads().getRequestCount());
        // Only after both permissions are granted does the pending save run, for row 0's picture.
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(row(0).getTag(), shadowOf(downloads().getRequest(0)).getUri().toString());

        // A share tap makes its own prompt. Granting it starts no download, so the count stays at
        // one.
        row(1).getChildAt(3).performClick();
        PermissionsRequest sharePrompt = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(prompt, sharePrompt);
        activity.onRequestPermissionsResult(sharePrompt.requestCode, sharePrompt.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(1, downloads().getRequestCount());
    }

    private ListView list() {
        return activity.findViewById(R.id.AlbumViewlistView);
    }

    /**
     * The position is a child index among laid-out rows. It equals the adapter position only
     * because the tall screen shows every row from the top.
     */
    private ViewGroup row(int position) {
        return (ViewGroup) list().getChildAt(position);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    /** The rows that an album server answering with this body gives, recording the request. */
    private List<Object> rowsFor(String body) throws Exception {
        // Port 0 picks a free loopback port for each call.
        HttpServer answer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        answer.createContext("/", exchange -> {
            request = exchange.getRequestURI() + " BY: " + exchange.getRequestHeaders().getFirst("BY");
            // A length of -1 tells HttpServer there is no body. The length counts chars, which
            // equal bytes for these ASCII bodies.
            exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        answer.start();
        try {
            // This replaces the activity that @Before opened, and Start.open points
            // MainActivity.albumServer at this server.
            activity = Start.open("http://localhost:" + answer.getAddress().getPort() + "/api/index", "7", "Holidays");
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < list().getChildCount(); i++) {
                rows.add(row(i).getTag());
            }
            return rows;
        } finally {
            // The server is stopped in finally so that a failing open still frees the port.
            answer.stop(0);
        }
    }
}
