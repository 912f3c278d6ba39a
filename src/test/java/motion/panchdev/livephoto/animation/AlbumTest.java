/*
 * Runs Robolectric tests of the album activity and the viewer it opens. setUp routes AsyncTasks to
 * a paused executor and reports external storage as mounted. It then writes two 16-byte files into
 * Movies/PhotoMotion and registers their video metadata and a frame with the shadow retriever.
 * openAlbum starts MainActivity, runs the queued listing, and checks that the progress dialog
 * closes. The tests then read cell paths from the adapter's items, click the cells' icons, and
 * answer dialogs by button. Each test gets a fresh executor and the files a and b.
 */
package motion.panchdev.livephoto.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/** The album (MainActivity) over the PhotoMotion folder, and the viewer it opens. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * This is an instance field, so every test starts with an empty queue of background work.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private File a, b;

    @Before
    public void setUp() throws Exception {
        new SaveTest().forgetProviderRoots();
        // The listing's AsyncTask runs only when background.runAll() is called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Storage must read as mounted before the folder and files are created. The unmounted test
        // changes this only after setUp has run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies/PhotoMotion");
        dir.mkdirs();
        a = video(dir, "a.mp4");
        b = video(dir, "b.mp4");
    }

    @Test
    public void albumListsTheFolderInThreeColumns() {
        RecyclerView grid = openAlbum().findViewById(R.id.recycler_view);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // There are exactly two cells, one per file from setUp. The paths are compared as sets
        // because the test does not fix the listing order.
        assertEquals(2, grid.getChildCount());
        assertEquals(new HashSet<>(Arrays.asList(a.getAbsolutePath(), b.getAbsolutePath())),
                new HashSet<>(Arrays.asList(path(grid, 0), path(grid, 1))));
    }

    @Test
    public void unmountedStorageShowsErrorAndEmptyAlbum() {
        // The files already exist on disk at this point, so the empty album comes from the storage
        // state alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        RecyclerView grid = openAlbum().findViewById(R.id.recycler_view);
        assertEquals("Error! No SDCARD Found!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, grid.getAdapter().getItemCount());
    }

    @Test
    public void deleteRemovesFileAndCellOnlyOnYes() {
        RecyclerView grid = openAlbum().findViewById(R.id.recycler_view);
        // Both paths are taken before any delete, because deleting shifts the remaining cells'
        // positions.
        File first = new File(path(grid, 0)), second = new File(path(grid, 1));
        // Answering no must leave both files on disk and both cells in the grid.
        answerDelete(grid, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists() && second.exists());
        assertEquals(2, grid.getChildCount());

        answerDelete(grid, DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertTrue(second.exists());
        assertEquals(1, grid.getChildCount());
        // The cell that moved up to position 0 deletes its own file.
        answerDelete(grid, DialogInterface.BUTTON_POSITIVE);
        assertFalse(second.exists());
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void thumbnailOpensViewerWhichSharesTheFile() throws IOException {
        // A few dozen videos, each with a 90 px thumbnail.
        for (int i = 0; i < 40; i++) video(a.getParentFile(), "c" + i + ".mp4");
        MainActivity album = openAlbum();
        RecyclerView grid = album.findViewById(R.id.recycler_view);
        String path = path(grid, 1);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.thumbnail).performClick();
        Intent open = shadowOf(album).getNextStartedActivity();
        assertEquals(ViewImage.class.getName(), open.getComponent().getClassName());
        assertEquals(path, open.getStringExtra("filepath"));
        assertEquals(1, open.getIntExtra("position", -1));
        // Opening the viewer also finishes the album.
        assertTrue(album.isFinishing());
        // The binder refuses a transaction of 1 MB or more.
        Parcel parcel = Parcel.obtain();
        open.writeToParcel(parcel, 0);
        // The size appears in the failure message. The intent must stay small even though the
        // album holds 42 thumbnails.
        assertTrue(parcel.dataSize() + " bytes", parcel.dataSize() < 1024 * 1024);

        // The viewer is built from the exact intent the album started.
        ViewImage viewer = Robolectric.buildActivity(ViewImage.class, open).setup().get();
        viewer.findViewById(R.id.more).performClick();
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (ParcelFileDescriptor shared = viewer.getContentResolver().openFileDescriptor(stream, "r")) {
            // 16 is the number of bytes video() writes, so the shared content Uri resolves to the
            // clicked file itself.
            assertEquals(16, shared.getStatSize());
        }

        viewer.findViewById(R.id.insta).performClick();
        // Nothing is started for the insta button; only the toast tells the user why.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals("Instagram App is not installed", ShadowToast.getTextOfLatestToast());
    }

    /** Starts the album and lets its listing task finish; the progress dialog is gone after. */
    private MainActivity openAlbum() {
        MainActivity album = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // runAll executes the listing's background step, and the following idle delivers its
        // result on the main thread, where the progress dialog is dismissed.
        background.runAll();
        idle();
        assertFalse(progress.isShowing());
        return album;
    }

    /** Clicks the first cell's delete icon and answers the dialog with the given button. */
    private static void answerDelete(RecyclerView grid, int button) {
        // The click always goes to position 0, so repeated calls delete whichever cell is
        // currently first.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteicon).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    private static String path(RecyclerView grid, int position) {
        // Reads the adapter's items list directly, in the order the listing produced.
        return ((AlbumAdapter) grid.getAdapter()).items.get(position).getPath();
    }

    private static File video(File dir, String name) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 16 zero bytes are never decoded as video. The shadow retriever answers from the
            // metadata registered below under this file's path.
            out.write(new byte[16]);
        }
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        // Each file reports a 90 × 90 video lasting 6000 ms, with a frame at 3,000,000 µs, which
        // is the 3 s midpoint.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "6000");
        ShadowMediaMetadataRetriever.addFrame(source, 3000000, Bitmap.createBitmap(90, 90, Bitmap.Config.ARGB_8888));
        return file;
    }

    private static void idle() {
        // Runs the pending main-looper messages, such as dialog dismissals and posted adapter
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
