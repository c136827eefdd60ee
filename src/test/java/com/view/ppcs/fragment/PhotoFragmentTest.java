/*
 * Tests PhotoFragment in MainActivity with album files written to disk and recorded in the album
 * database. setUp starts standIns, saves two cameras, empties the database and keeps three files
 * through keep, then opens the tab and holds on to its pager and caption; tearDown empties the
 * database again. showCamera, pageMenu and pageView act through the camera filter dialog and the
 * long-press page menu. Gallery is a ContentProvider that one test registers under the MediaStore
 * authority, so that saving to the gallery writes into a temporary folder the test can read back.
 */
package com.view.ppcs.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.view.ppcs.DataCenter.LuLocalFileModel;
import com.view.ppcs.DataCenter.LuLocalFileSQLiteOpenHelper;
import com.view.ppcs.R;
import com.view.ppcs.StandIns;
import com.view.ppcs.UiWait;
import com.view.ppcs.activity.MainActivity;
import com.view.ppcs.util.FileUtil;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The album tab (PhotoFragment in MainActivity): the snapshots and recordings the live view kept,
 * of one camera or of all, the pager, and the page menu's share, save to the gallery and delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoFragmentTest {

    /**
     * The rule's root holds standIns' folder and, in one test, the gallery folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private StandIns standIns;
    private LuLocalFileModel doorPhoto;
    private LuLocalFileModel doorVideo;
    private LuLocalFileModel yardPhoto;
    private MainActivity main;
    private ViewPager pager;
    private TextView caption;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // newFolder rather than the root, so "gallery" can be created beside it without a clash.
        standIns = StandIns.start(tmp.newFolder());
        StandIns.saveCamera(app, StandIns.SAVED_ID, StandIns.PASSWORD, "Door");
        StandIns.saveCamera(app, StandIns.OTHER_ID, StandIns.PASSWORD, "Yard");
        // Emptied before keep runs, so rows left by an earlier failed test add no pages.
        clearAlbum();
        // Oldest first: the album shows the newest first.
        doorPhoto = keep(StandIns.SAVED_ID, "20240711093000123.jpg", 1);
        doorVideo = keep(StandIns.SAVED_ID, "20240711093100456.mov", 2);
        // Kept last with minute 3, Yard's photo is the newest and so page 0 when all cameras show.
        yardPhoto = keep(StandIns.OTHER_ID, "20240711093200789.jpg", 3);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // This item opens the album tab, whose pager and caption are read below.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        // Gives the tab 200 ms to load its files before the views are looked up.
        UiWait.pass(200);
        pager = main.findViewById(R.id.view_pager_photo);
        caption = main.findViewById(R.id.filename_tv);
    }

    @After
    public void tearDown() {
        clearAlbum();
        standIns.stop();
    }

    /** The album database is one for the whole test run: each test starts and leaves it empty. */
    private void clearAlbum() {
        LuLocalFileSQLiteOpenHelper album = LuLocalFileSQLiteOpenHelper.getInstance(app);
        // Hands every recorded row to deleteFiles; the test later relies on the table being empty
        // after this.
        album.deleteFiles(album.queryAll(null));
    }

    /** A snapshot or recording of the camera, written and recorded as the live view keeps them. */
    private LuLocalFileModel keep(String devid, String time, int minute) throws Exception {
        // The name is "<devid>-<time>"; FileUtil.isVideo decides from it, so the .mov file becomes
        // a recording.
        String name = devid + "-" + time;
        boolean video = FileUtil.isVideo(name);
        File file = new File((video ? FileUtil.getVideoPath(app) : FileUtil.getPhotoPath(app)) + name);
        if (video) {
            // Four 64 x 48 frames at 8 frames a second give a half-second recording.
            SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 8);
            for (int i = 0; i < 4; i++) {
                Picture picture = Picture.create(64, 48, ColorSpace.RGB);
                encoder.encodeNativeFrame(picture);
            }
            encoder.finish();
        } else {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // The red channel is 40 times the minute, so minute 1 gives 40 and minute 3 gives 120,
            // and the two photos differ.
            bitmap.eraseColor(Color.rgb(40 * minute, 80, 160));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // Modification times sit one minute apart from a fixed base: base plus minute times 60000
        // ms.
        file.setLastModified(1720690000000L + minute * 60000L);
        // The label reads "<1 for video, 0 for photo>_<size in bytes>_<name>".
        String label = String.format("%d_%d_%s", video ? 1 : 0, file.length(), name);
        // Type 1 marks a recording and 0 a photo, matching the label's first field.
        LuLocalFileModel model = new LuLocalFileModel(app, file.getPath(), devid, video ? 1 : 0, label);
        LuLocalFileSQLiteOpenHelper.getInstance(app).insertModel(model);
        return model;
    }

    /** Picks a row of the camera choice under the title bar's filter icon; row 0 is all cameras. */
    private void showCamera(String alias) {
        // right_image opens the camera choice; row 0 stands for all cameras.
        main.findViewById(R.id.right_image).performClick();
        ListView cameras = ShadowDialog.getLatestDialog().findViewById(R.id.device_sel_lv);
        for (int i = 0; i < cameras.getCount(); i++) {
            View row = cameras.getAdapter().getView(i, null, cameras);
            String text = ((TextView) row.findViewById(R.id.name_tv)).getText().toString();
            // Matching alias plus "(" means "Door" matches "Door(id)" but not a longer alias that
            // starts with Door.
            if (alias == null ? i == 0 : text.startsWith(alias + "(")) {
                cameras.performItemClick(row, i, i);
                UiWait.pass(100);
                return;
            }
        }
        throw new AssertionError("no row for " + alias);
    }

    /** The page menu that a long press on the shown picture opens. */
    private void pageMenu(int button) {
        // The pager keeps only some pages as children, so the shown one is looked up by position.
        View page = pageView(pager.getCurrentItem());
        // The long press opens the page menu dialog, whose button is then tapped by id.
        page.findViewById(R.id.img_iv).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        UiWait.pass(100);
    }

    private View pageView(int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Each page tags play_iv with its position as an Integer; equals also copes with a
            // null tag.
            if (Integer.valueOf(position).equals(child.findViewById(R.id.play_iv).getTag())) {
                return child;
            }
        }
        // Reached when the page is not among the pager's current children.
        throw new AssertionError("no page " + position);
    }

    @Test
    public void albumShowsOneCameraOrAllAndPagesThroughThem() {
        // Nothing chosen yet: every camera's files, newest first.
        assertEquals(3, pager.getAdapter().getCount());
        // Yard's photo was kept last, so it leads the newest-first list.
        assertEquals("Yard-20240711093200789.jpg", caption.getText().toString());

        showCamera("Door");
        // Door has two files; the video is newer, so it is captioned first and shows the play
        // icon.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Door-20240711093100456.mov", caption.getText().toString());
        assertEquals(View.VISIBLE, pageView(0).findViewById(R.id.play_iv).getVisibility());

        // A thumbnail of the strip shows its file in the pager.
        RecyclerView strip = main.findViewById(R.id.rey_view);
        // Position 1 in the strip is Door's photo; tapping its thumbnail moves the pager there.
        strip.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.photo_img).performClick();
        UiWait.pass(100);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Door-20240711093000123.jpg", caption.getText().toString());
        // Photos hide the play icon.
        assertEquals(View.GONE, pageView(1).findViewById(R.id.play_iv).getVisibility());

        // A null alias picks row 0, all cameras again.
        showCamera(null);
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void aVideoPlaysInThePhonesPlayer() {
        showCamera("Door");
        pageView(0).findViewById(R.id.play_iv).performClick();

        // The play intent is read from the application's shadow.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(doorVideo.filePath, play.getData().getPath());
    }

    @Test
    public void pageMenuSharesSavesToTheGalleryAndDeletes() throws Exception {
        showCamera("Door");
        pageMenu(R.id.share_btn);
        // Sharing goes through a chooser that carries the share intent in EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("video/*", share.getType());
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(doorVideo.filePath, streams.get(0).getPath());

        // Registering Gallery under MediaStore.AUTHORITY routes the save through its insert and
        // openFile.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // Set after the provider is created but before the save needs it.
        gallery.dir = tmp.newFolder("gallery");
        pageMenu(R.id.album_btn);
        assertEquals(app.getString(R.string.photos_save_to_album_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, gallery.saved.size());
        // Byte-for-byte equality shows the gallery copy is the whole recording.
        assertArrayEquals(Files.readAllBytes(new File(doorVideo.filePath).toPath()),
                Files.readAllBytes(gallery.saved.get(0).toPath()));

        // The delete removes the file and its row; only Door's photo remains on the pager.
        pageMenu(R.id.delete_btn);
        assertFalse(new File(doorVideo.filePath).exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Door-20240711093000123.jpg", caption.getText().toString());
        // Three rows minus the deleted video leaves two.
        assertEquals(2, LuLocalFileSQLiteOpenHelper.getInstance(app).queryAll(null).size());
        assertTrue(new File(doorPhoto.filePath).exists() && new File(yardPhoto.filePath).exists());
    }

    @Test
    public void photosKeptWithoutAnIdHaveTheirOwnThumbnails() {
        // With a null label the model builds its own id and thumbnail.
        LuLocalFileModel door = new LuLocalFileModel(app, doorPhoto.filePath, StandIns.SAVED_ID, 0, null);
        LuLocalFileModel yard = new LuLocalFileModel(app, yardPhoto.filePath, StandIns.OTHER_ID, 0, null);
        File file = new File(doorPhoto.filePath);
        // The id is the file's name followed by its size, for example the name then the byte
        // count.
        assertEquals(file.getName() + file.length(), door.fileID);
        // Photos from different cameras must not share a thumbnail path.
        assertNotEquals(door.previewPath, yard.previewPath);
        assertTrue(new File(door.previewPath).exists() && new File(yard.previewPath).exists());
    }

    @Test
    public void theAlbumShownAgainAfterFilesWentAwayShowsTheLastThatIsLeft() {
        // All cameras, the third and last page.
        pager.setCurrentItem(2);
        UiWait.pass(100);
        assertEquals("Door-20240711093000123.jpg", caption.getText().toString());

        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        // Leaving the tab means coming back has to reload the album.
        navigation.setSelectedItemId(R.id.navigation_more);
        UiWait.pass(100);
        LuLocalFileSQLiteOpenHelper album = LuLocalFileSQLiteOpenHelper.getInstance(app);
        // Removes both of Door's files while the album is not shown.
        album.deleteFiles(album.queryAll(StandIns.SAVED_ID));
        navigation.setSelectedItemId(R.id.navigation_notifications);
        UiWait.pass(100);

        // Only one page is left, so position 2 cannot be kept and the last remaining page, Yard's
        // photo, is shown.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Yard-20240711093200789.jpg", caption.getText().toString());
    }

    /** The phone's media store, as far as saving a file into the gallery needs it. */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the test after the provider is created; inserts resolve names against it.
         */
        File dir;
        /**
         * The file at index i answers the uri whose last segment is i + 1.
         */
        final List<File> saved = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            saved.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            // The first insert returns the table uri with "/1" appended.
            return Uri.withAppendedPath(uri, String.valueOf(saved.size()));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Maps segment "1" back to saved.get(0); MODE_CREATE lets the file be created when it
            // is opened for writing.
            File file = saved.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
