package app.misavio.banat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumViewActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String request;

    @Test
    public void opensTheAlbumWithOneRowPerPictureInOrderAtItsAspectRatio() throws Exception {
        File album = folder.newFolder("7");
        int[][] sizes = {{400, 300}, {200, 400}, {300, 300}};
        for (int i = 0; i < sizes.length; i++) {
            ImageIO.write(new BufferedImage(sizes[i][0], sizes[i][1], BufferedImage.TYPE_INT_RGB), "png", new File(album, i + ".png"));
        }
        AlbumServer server = new AlbumServer(folder.getRoot());
        try {
            AlbumViewActivity activity = Start.open(server.indexUrl(), "7", "Holidays");
            Start.waitFor(() -> Start.picturesShown(activity));
            assertEquals("Holidays", activity.getTitle().toString());
            ListView list = activity.findViewById(R.id.AlbumViewlistView);
            assertEquals(3, list.getChildCount());
            for (int i = 0; i < sizes.length; i++) {
                View row = list.getChildAt(i);
                assertTrue(row.getTag().toString().endsWith("/pics/7/" + i + ".png"));
                SimpleDraweeView picture = row.findViewById(R.id.fresco_image_view);
                assertEquals((float) sizes[i][0] / sizes[i][1], picture.getAspectRatio(), 0.001);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void keepsTheRowsBeforeAFaultInTheAnswer() throws Exception {
        assertEquals(List.of(), rowsFor(""));
        assertEquals("/api/index?v=19&app=girls&a=7 BY: XY", request);
        assertEquals(List.of("http://localhost:1/a.png"),
                rowsFor("{\"items\":[{\"lien\":\"http://localhost:1/a.png\"},{\"nom\":\"b\"},{\"lien\":\"http://localhost:1/c.png\"}]}"));
        assertEquals(List.of(), rowsFor("{\"items\":[{\"lien\":\"http://localhost:1/a.png\"},"));
    }

    /** The rows that an album server answering with this body gives, recording the request. */
    private List<Object> rowsFor(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI() + " BY: " + exchange.getRequestHeaders().getFirst("BY");
            exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        try {
            ListView list = Start.open("http://localhost:" + server.getAddress().getPort() + "/api/index", "7", "Holidays")
                    .findViewById(R.id.AlbumViewlistView);
            List<Object> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(list.getChildAt(i).getTag());
            }
            return rows;
        } finally {
            server.stop(0);
        }
    }
}
