package app.misavio.banat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlbumViewActivityTest {

    @Test
    public void opensWithTheAlbumsNameAsTitle() {
        Intent intent = new Intent().putExtra("aName", "Holidays").putExtra("aId", "7");
        AlbumViewActivity activity = Robolectric.buildActivity(AlbumViewActivity.class, intent).setup().get();
        assertEquals("Holidays", activity.getTitle().toString());
        ListView list = activity.findViewById(R.id.AlbumViewlistView);
        assertNotNull(list);
        assertEquals("7", activity.album_id);
    }
}
