/*
 * Covers image sending end to end under Robolectric. The chat's image button starts the picker
 * activity, which is driven by tapping its GridView. Its result intent is fed back to the chat
 * with receiveResult, after which StubServer's history must show the uploaded images. Device
 * images are made by inserting media store rows and writing a file at each path they return.
 * Permission prompts are answered by calling onRequestPermissionsResult directly with request code
 * 0x50, the value of PermissionHelper.REQUEST_CODE_PERMISSIONS. The last test goes the other way,
 * from a received image message to the full-screen viewer.
 */
package com.torretro.wskcss;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.app.Activity.RESULT_OK;
import static android.provider.MediaStore.Images.Media.DATA;
import static android.provider.MediaStore.Images.Media.MIME_TYPE;
import static android.provider.MediaStore.Images.Media.DATE_TAKEN;
import static android.provider.MediaStore.Images.Media.DISPLAY_NAME;
import static com.torretro.wskcss.StubServer.agent;
import static com.torretro.wskcss.StubServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torretro.image.PhotoView;
import com.torretro.wskcss.PhoneImage.MultiImageSelectorActivity;
import com.torretro.wskcss.PhoneImage.MultiImageSelectorFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    /**
     * Bytes written as the content of every image file the tests create.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private final String user = UUID.randomUUID().toString();
    private Application app;
    private WskCSActivity chat;
    /**
     * Kept so that the picker's result can be delivered to the chat against the same request.
     */
    private Intent selIntent;

    private void openChat(String... permissions) throws Exception {
        app = StubServer.host(permissions);
        WskCS.init(app, user, "nick", WskCSTest.APP_KEY);
        chat = StubServer.openChat();
    }

    private MultiImageSelectorActivity selector() {
        chat.findViewById(R.id.btn_image).performClick();
        // The chat launches the picker for a result; that intent is replayed into a real picker
        // activity.
        selIntent = shadowOf(chat).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MultiImageSelectorActivity.class, selIntent).setup().get();
    }

    /** The image messages of the server's history for this user, newest first. */
    private JSONArray sentImages(int n) throws Exception {
        // A one-element array lets the lambda store the last polled history for the checks below.
        JSONArray[] list = new JSONArray[1];
        await(() -> (list[0] = StubServer.history(user)).length() == n);
        for (int i = 0; i < n; i++) {
            assertEquals("image", list[0].getJSONObject(i).getString("messageType"));
            // The sent URL is a server-side files/ path, not the local file path.
            assertTrue(list[0].getJSONObject(i).getString("messageUrl").startsWith("files/"));
        }
        return list[0];
    }

    /** Plays the device: n small images in its media store; returns their paths, oldest first. */
    private List<String> putImages(int n) throws Exception {
        ContentResolver cr = app.getContentResolver();
        List<String> paths = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            ContentValues v = new ContentValues();
            v.put(DISPLAY_NAME, "p" + i + ".png");
            v.put(MIME_TYPE, "image/png");
            // DATE_TAKEN rises with i, which gives the images a known age order.
            v.put(DATE_TAKEN, i);
            // The media store assigns the file path in DATA; the file is then written there so the
            // picker can load it.
            try (Cursor c = cr.query(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v), new String[]{DATA}, null, null, null)) {
                c.moveToFirst();
                File f = new File(c.getString(0));
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), PNG);
                paths.add(f.getPath());
            }
        }
        return paths;
    }

    private static GridView grid(Activity sa, int cells) throws Exception {
        GridView g = sa.findViewById(R.id.gv_images);
        // Waits until the cells are laid out, since the picker fills its grid after setup.
        await(() -> g.getChildCount() == cells);
        return g;
    }

    private static void tap(GridView g, int i) {
        // The position doubles as the item id; cell 0 is the camera tile, and the images follow
        // it.
        g.performItemClick(g.getChildAt(i), i, i);
    }

    /** Two images checked in the selector are uploaded and sent; refused storage closes it. */
    @Test
    public void selectedImagesAreUploadedAndSent() throws Exception {
        openChat(READ_EXTERNAL_STORAGE);
        List<String> paths = putImages(2);
        MultiImageSelectorActivity sa = selector();
        // The camera tile plus two images make three cells.
        GridView g = grid(sa, 3);
        tap(g, 1);
        tap(g, 2);
        TextView finish = sa.findViewById(R.id.tv_title_right);
        // Two images are checked out of a default maximum of 9.
        assertEquals("Finish(2/9)", finish.getText().toString());
        finish.performClick();
        assertTrue(sa.isFinishing());
        // The picker's result goes back to the chat as if the system had delivered it.
        shadowOf(chat).receiveResult(selIntent, RESULT_OK, shadowOf(sa).getResultIntent());
        String sent = sentImages(2).toString();
        for (String p : paths) assertTrue(sent.contains(new File(p).getName()));

        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE);
        sa = selector();
        assertEquals(READ_EXTERNAL_STORAGE, shadowOf(sa).getLastRequestedPermission().requestedPermissions[0]);
        // An empty result, as from an interrupted request, must not close the picker; only the
        // denial after it does, and -1 is PERMISSION_DENIED.
        sa.onRequestPermissionsResult(0x50, new String[0], new int[0]); // an interrupted request
        sa.onRequestPermissionsResult(0x50, new String[]{READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(sa.isFinishing());
    }

    /** The selector: a second tap unchecks, and no more than max_select_count can be checked. */
    @Test
    public void selectorUnchecksAndKeepsToTheMaximum() throws Exception {
        openChat(READ_EXTERNAL_STORAGE);
        List<String> paths = putImages(2);
        Activity sa = Robolectric.buildActivity(MultiImageSelectorActivity.class,
                new Intent(app, MultiImageSelectorActivity.class).putExtra("max_select_count", 1)).setup().get();
        GridView g = grid(sa, 3);
        TextView finish = sa.findViewById(R.id.tv_title_right);
        // Cells are newest first, so cell 1 is the second image and cell 2 the first; the second
        // tap is refused with a toast because the limit is 1.
        tap(g, 1);
        tap(g, 2);
        assertEquals("Finish(1/1)", finish.getText().toString());
        assertEquals("At most 1 images", ShadowToast.getTextOfLatestToast());
        tap(g, 1);
        // Unchecking the only image hides Finish, so it shows only while something is selected.
        assertEquals(View.GONE, finish.getVisibility());
        tap(g, 2);
        finish.performClick();
        // Cell 2 holds the oldest image, so the result is the first path.
        assertEquals(paths.subList(0, 1), shadowOf(sa).getResultIntent().getStringArrayListExtra("select_result"));
    }

    /** The camera tile, once CAMERA is granted, takes a photo that comes back as the selection and is sent. */
    @Test
    public void photoFromCameraIsSent() throws Exception {
        openChat(READ_EXTERNAL_STORAGE);
        MultiImageSelectorActivity sa = selector();
        // With no images, the grid holds only the camera tile.
        tap(grid(sa, 1), 0);
        assertEquals(CAMERA, shadowOf(sa).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(CAMERA);
        // 0 is PERMISSION_GRANTED; the grant makes the picker start the capture intent.
        sa.onRequestPermissionsResult(0x50, new String[]{CAMERA}, new int[]{0});
        Intent cam = shadowOf(sa).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri carries the picker's file provider authority; its last segment is used as
        // the photo's file name in the external pictures directory.
        assertEquals(MultiImageSelectorFragment.FILE_PROVIDER_AUTHORITY, out.getAuthority());
        File photo = new File(sa.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment());
        // Writing the file plays the camera app, which would save the photo at that Uri.
        Files.write(photo.toPath(), PNG);
        // The capture result carries no data; the picker answers with the path of the file it
        // named itself.
        shadowOf(sa).receiveResult(cam, RESULT_OK, null);
        assertTrue(sa.isFinishing());
        Intent result = shadowOf(sa).getResultIntent();
        assertEquals(Arrays.asList(photo.getPath()), result.getStringArrayListExtra("select_result"));
        shadowOf(chat).receiveResult(selIntent, RESULT_OK, result);
        assertTrue(sentImages(1).toString().contains(photo.getName()));
    }

    /**
     * A tapped chat image opens the viewer on its page among the chat's images, also after a
     * recreation; a tap closes it. A 640 x 480 image is fitted into its bubble.
     */
    @Test
    public void tappedImageOpensTheViewer() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            agent("agent/send", new JSONObject().put("appid", "app1").put("userId", user)
                    .put("msgType", "image").put("url", "files/p" + i + "_640*480.png"));
            urls.add(StubServer.url() + "files/p" + i + "_640*480.png");
        }
        openChat();
        RecyclerView rv = chat.findViewById(R.id.rv_messages);
        // Of the three image messages, position 0 is the newest (p3), so position 1 holds p2.
        await(() -> rv.getAdapter().getItemCount() == 3);
        rv.measure(480, 1600);
        rv.layout(0, 0, 480, 1600);
        ImageView iv = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_left);
        // For 640 x 480 the height is three quarters of the width, so a maxWidth of 400 gives 300;
        // the value is read from the object held in the view's tag.
        assertEquals(iv.getMaxWidth() * 3 / 4, (int) ReflectionHelpers.getField(iv.getTag(), "overrideHeight"));
        iv.performClick();
        Intent show = shadowOf(chat).getNextStartedActivity();
        // The viewer gets every chat image URL oldest first, the reverse of the adapter's order.
        assertEquals(urls, show.getStringArrayListExtra("KEY_IMG_ARRAY"));
        // recreate() checks that the page position survives a configuration change.
        Activity sa = Robolectric.buildActivity(ShowImageActivity.class, show).setup().recreate().get();
        // p2 is index 1 of the oldest-first list, shown as 2/3.
        assertEquals(1, ((ViewPager) sa.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("2/3", ((TextView) sa.findViewById(R.id.tv_count)).getText().toString());
        // FragmentPagerAdapter tags each page fragment as android:switcher:<pager id>:<position>.
        PhotoView pv = sa.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1")
                .getView().findViewById(R.id.image);
        pv.getOnViewTapListener().onViewTap(pv, 1, 1);
        assertTrue(sa.isFinishing());
    }
}
