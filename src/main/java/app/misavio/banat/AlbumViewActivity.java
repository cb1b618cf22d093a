/*
 * Shows one album as a scrolling list of images and lets the user save, zoom or share each one.
 * onCreate requests the album listing from MainActivity.albumServer with Volley, turns every
 * "lien" entry of the returned "items" array into a list row, and MSViewBinder loads each row's
 * image with Fresco and stores its URL as the row's tag. The button handlers downPic, showPic and
 * sharePic read that tag from their own parent view, so each button must sit directly in the same
 * row layout as the image. A download that waits for the storage permission is kept in
 * fileToDownloadUrl until onRequestPermissionsResult runs.
 */
package app.misavio.banat;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.amplitude.api.Amplitude;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ProgressBarDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.stfalcon.frescoimageviewer.ImageViewer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumViewActivity extends AppCompatActivity {
    //check storage permissions
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The order matters: onRequestPermissionsResult checks only grantResults[0], which answers the
     * first entry, READ_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * The URL waiting for a permission answer; an empty string means no download is pending, so
     * the permission callback does nothing.
     */
    public String fileToDownloadUrl = "";


    public String album_id;
    public ListView androidListView;
    /**
     * Static and replaced by a new queue on every onCreate, so it belongs to the most recently
     * created instance.
     */
    public static RequestQueue queue;
    public static Integer nbImgPriority = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queue = Volley.newRequestQueue(this);
        // Fresco is configured before setContentView so that the layout's drawee views inflate
        // against an initialized pipeline; RGB_565 uses two bytes per pixel instead of four.
        Fresco.initialize(this,
                ImagePipelineConfig.newBuilder(this)
                        .setDownsampleEnabled(true)
                        .setResizeAndRotateEnabledForNetwork(true)
                        .setBitmapsConfig(Bitmap.Config.RGB_565)
                        .setMemoryTrimmableRegistry(MainActivity.frescoMemoryTrimmableRegistry)
                        .build());

        setContentView(R.layout.activity_album_view);
        // Get the album from the intent
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("aName"));
        album_id = intent.getStringExtra("aId");
        Amplitude.getInstance().initialize(this, MainActivity.amplitudeID).enableForegroundTracking(this.getApplication());
        Amplitude.getInstance().logEvent("view_album");
        //begin request

        StringRequest stringRequest = new StringRequest(Request.Method.GET,
                MainActivity.albumServer + "?v=" + BuildConfig.VERSION_CODE + "&app=girls&a=" + intent.getStringExtra("aId"),
                response -> {
                    // Each map is one list row with a single key, "album_view_pic", holding that
                    // image's URL.
                    List<Map<String, String>> data = new ArrayList<Map<String, String>>();

                    // An empty response skips parsing and shows an empty list; on a JSONException
                    // the rows added before the bad item are kept, so a bad third item still shows
                    // the first two.
                    if(!response.equals("")){
                        try {
                            // getString("lien") throws if an item lacks the key, which ends the
                            // loop through the catch below.
                            JSONArray items = new JSONObject(response).getJSONArray("items");
                            for (int i=0; i < items.length(); i++){
                                JSONObject item = items.getJSONObject(i);

                                Map<String,String> datum = new HashMap<String,String>();

                                datum.put("album_view_pic", item.getString("lien"));
                                data.add(datum);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // SimpleAdapter hands the "album_view_pic" string to the binder for the view
                    // with id fresco_image_view, as textRepresentation.
                    String[] from = { "album_view_pic" };
                    int[] to = {R.id.fresco_image_view};
                    //init
                    nbImgPriority = 0;
                    // The adapter is built inside the response callback, which Volley delivers on
                    // the main thread, so touching the ListView here is allowed.
                    SimpleAdapter adapter = new SimpleAdapter(this, data,
                            R.layout.album_view_pic,
                            from,
                            to);
                    androidListView = findViewById(R.id.AlbumViewlistView);
                    // The binder must be set before setAdapter so that the very first rows are
                    // bound through it.
                    adapter.setViewBinder(new MSViewBinder());

                    androidListView.setAdapter(adapter);

                }, error -> Toast.makeText(this, R.string.album_failed, Toast.LENGTH_SHORT).show()) {

            // Adds one fixed custom header to the GET request; Volley calls this when it sends the
            // request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("BY", "XY");
                return params;
            }

        };
        try {
            queue.add(stringRequest);
        }catch(Exception e){


        }
    }

    /**
     * Hands the URL to the system DownloadManager, which saves it under the public Downloads
     * folder using the URL's last path segment as file name, for example ".../pics/a1.jpg" becomes
     * "a1.jpg"; the toast appears before enqueueing, even if enqueueing then fails.
     */
    public void downloadFile(String fileUrl) {
        Amplitude.getInstance().logEvent("save_image");
        Toast.makeText(this, R.string.download, Toast.LENGTH_SHORT).show();
        try {
            DownloadManager downloadManager = (DownloadManager) this.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(fileUrl);

            DownloadManager.Request request = new DownloadManager.Request(uri);
            getExternalFilesDirs(Environment.DIRECTORY_DOWNLOADS);

            // Allowed over Wi-Fi or mobile data but not while roaming, and the notification stays
            // visible during the download and after it completes.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                    .setAllowedOverRoaming(false).setTitle("photos.example Photo")
                    .setDescription("")
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, uri.getLastPathSegment())
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            downloadManager.enqueue(request);
        } catch (Exception e) {
        }
    }

    /**
     * Only a download is resumed after a grant; a share that triggered the request cleared
     * fileToDownloadUrl first, so the user has to tap share again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Check Permissions Granted for save/ dowload
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            if (!fileToDownloadUrl.isEmpty()) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    downloadFile(fileToDownloadUrl);
                }
            }
        }
    }
    //button function to download/ save  pic
    public void downPic(View view){

        // The row is the button's direct parent, whose tag MSViewBinder set to the image URL.
        View row = (View) view.getParent();
        // Stored in the field before asking for permission, so the result callback can still find
        // the URL.
        fileToDownloadUrl = row.getTag().toString();
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
// We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
        else{

            downloadFile(fileToDownloadUrl);
        }
    }

    //button function to Zoom
    public void showPic(View view){
        // The viewer takes an array of URLs; here it holds only this row's image, so position 0 is
        // the only valid start.
        String[] list = new String[1];

        View row = (View) view.getParent();
        list[0] = row.getTag().toString();


        new ImageViewer.Builder(view.getContext(), list)
                // Optionally define a position to start on
                .setStartPosition(0)
                // Show the viewer!
                .show();

    }

    //button function to share
    public void sharePic(View view){
        // We check the permission
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //ask permission if denied
        if(permission != PackageManager.PERMISSION_GRANTED){

            // Clearing the pending URL keeps a grant made from the share prompt from starting a
            // download of an earlier image.
            fileToDownloadUrl = "";
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );

        }
        else {

            View row = (View) view.getParent();
            // FULL_FETCH lets the pipeline go to the network when the image is not already in a
            // cache, and HIGH priority puts it ahead of the list's own loads.
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            Uri uri = Uri.parse(row.getTag().toString());
            final Context mContext = view.getContext();
            //Request Fresco
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(uri)
                            .setRequestPriority(Priority.HIGH)
                            .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                            .build();
            DataSource<CloseableReference<CloseableImage>> dataSource =
                    imagePipeline.fetchDecodedImage(imageRequest, view.getContext());
            // get & Share the image
            try {
                // With CallerThreadExecutor the callback runs on whatever thread delivers the
                // result, which need not be the UI thread; that is why the failure toast is posted
                // through runOnUiThread.
                dataSource.subscribe(new BaseBitmapDataSubscriber() {

                    @Override
                    public void onNewResultImpl(@Nullable Bitmap bitmap) {
                        // You can use the bitmap in only limited ways
                        if (bitmap == null) {
                            return;
                        }
                        // insertImage stores a copy in the gallery and returns its content URI,
                        // which the share intent carries, or null when the gallery refuses it.
                        String bmpPath = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), bitmap, "Share", null);
                        if (bmpPath == null) {
                            runOnUiThread(() -> Toast.makeText(mContext, R.string.share_failed, Toast.LENGTH_SHORT).show());
                            return;
                        }
                        Uri bmpUri = Uri.parse(bmpPath);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                        intent.setType("image/*");
                        // The chooser lets the user pick the receiving app; the event is logged
                        // only after the chooser was started, so failed inserts are not counted.
                        mContext.startActivity(Intent.createChooser(intent, "Share :"));
                        Amplitude.getInstance().logEvent("share_image");
                    }

                    @Override
                    public void onFailureImpl(DataSource dataSource) {
                        // No cleanup required here.
                    }
                }, CallerThreadExecutor.getInstance());
            }catch(Exception e){

            }
        }

    }
//load image
    public static void loadImageFresco(Uri uri, SimpleDraweeView draweeView) {
        // Resizes the drawee view as soon as the image size is known, both for progressive
        // intermediate frames and for the final image.
        BaseControllerListener controllerListener =
                new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            Animatable anim) {
                        // A null ImageInfo leaves the view at its current size.
                        if (imageInfo == null) {
                            return;
                        }
                        updateViewSize(imageInfo);
                    }

                    @Override
                    public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
                        updateViewSize(imageInfo);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                    }

                    // Width is forced to fill the parent and the height follows from the aspect
                    // ratio, so each row's height matches its picture.
                    public void updateViewSize(ImageInfo imageInfo) {

                        if (imageInfo != null) {
                            // The factor of 3 cancels in the ratio: a 400 by 300 image gives 1200
                            // / 900 = 1.333, the same as 400 / 300.
                            int width = imageInfo.getWidth() * 3;
                            int height = imageInfo.getHeight() * 3;
                            draweeView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                            draweeView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            // Both values are cast to float first; integer division would turn
                            // 1200 / 900 into 1.
                            draweeView.setAspectRatio((float) width / (float) height);


                        }
                    }
                };

        // Progressive rendering lets a progressive JPEG show coarse frames early, which is what
        // triggers onIntermediateImageSet.
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(controllerListener)
                .setUri(uri)
                .build();
        draweeView.setController(controller);

    }

    //BASIC VIEW holder
    public static class MSViewBinder implements SimpleAdapter.ViewBinder {
        /**
         * Returning true tells SimpleAdapter that the view is handled here; false lets it apply
         * its own default binding.
         */
        @Override
        public boolean setViewValue(View view, Object data,
          String textRepresentation) {


                int viewId = view.getId();
                if (viewId == R.id.fresco_image_view) {

                    try {
                        Uri uri = Uri.parse(textRepresentation);
                        SimpleDraweeView mDraweeView = (SimpleDraweeView) view;
                        GenericDraweeHierarchy hierarchy = mDraweeView.getHierarchy();
                        hierarchy.setProgressBarImage(new ProgressBarDrawable());
                        //additionnal Buttons
                        View row = (View) view.getParent();

                        // The row's tag carries the URL for the row's save, zoom and share
                        // buttons, which read it through their parent view.
                        row.setTag(textRepresentation);


                        // Recycled rows get a new controller here, which replaces the earlier
                        // image request for that view.
                        loadImageFresco(uri, mDraweeView);

                    } catch (java.lang.OutOfMemoryError e) {
                    }
                    // Returns true even after an OutOfMemoryError, so SimpleAdapter does not try
                    // its own binding on this view.
                    return true;
                }

            return false;
        }
    }
}
