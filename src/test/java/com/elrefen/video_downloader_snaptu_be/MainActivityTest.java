/*
 * Robolectric tests that drive the listing screen end to end on files written into the app's
 * Downloads folder. Each test writes files with chosen sizes and modification times, then starts
 * MainActivity, which also drains the main looper and lays the window out so rows exist. It then
 * acts on the screen through row lookups, the row popup, the options menu, touch events or dialog
 * buttons. Started activities are read back from the shadow activity rather than launched, and
 * toasts are checked through ShadowToast. setUp runs before each test to reset FileProvider's
 * cache and register Picasso's provider.
 */
package com.elrefen.video_downloader_snaptu_be;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Base64;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.elrefen.video_downloader_snaptu_be.activities.GifanimateActivity;
import com.elrefen.video_downloader_snaptu_be.videolist.MediaFileUtils;
import com.elrefen.video_downloader_snaptu_be.videolist.VideoGridAdapter;
import com.elrefen.video_downloader_snaptu_be.videolist.VideoListAdapter;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // a 1x1 GIF
    private static final byte[] GIF = Base64.decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7", 0);
    /**
     * The popup entries in the order the tests expect them shown.
     */
    private static final List<String> POPUP = Arrays.asList("Play", "Rename", "Share", "Delete");
    private File folder;
    private MainActivity activity;
    private RecyclerView recyclerView;

    @Before
    public void setUp() throws Exception {
        // a device runs each start in a new process: FileProvider's static cache would keep an earlier test's folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // the device creates the manifest's providers; Robolectric does not
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The same folder MainActivity lists, so files written here become its rows.
        folder = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }

    private File write(String name, int size, long lastModified) throws Exception {
        File file = new File(folder, name);
        // Names ending in .gif get the decodable GIF bytes whatever size is passed; other files
        // get size zero bytes, which sets the length the size column shows.
        Files.write(file.toPath(), name.endsWith(".gif") ? GIF : new byte[size]);
        // The modification time alone decides the row order, since MainActivity sorts on it.
        file.setLastModified(lastModified);
        return file;
    }

    private void start() {
        // setup() runs the activity through create, start and resume, so showFiles has already
        // filled the adapter.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        recyclerView = activity.findViewById(R.id.recycler_view);
        layout();
    }

    private void layout() {
        // Drains posted work first, such as fragment results and adapter updates, before
        // measuring.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // A fixed 1080 by 1920 screen gives the RecyclerView room to bind every row these tests
        // create, so view holders can be looked up by position.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private View row(int position) {
        // Returns null holders for rows not laid out, so callers must run layout() after any
        // change to the list.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String title(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        // Walks the tree depth first, so found lists views in drawing order and get(0) is the
        // first match.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    // the popup that the last click opened
    private ListView popup() {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // The newest window is added last, so the final window view is the popup the click just
        // opened.
        return find(windows.get(windows.size() - 1), ListView.class, new ArrayList<>()).get(0);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(list.getItemAtPosition(i).toString());
        }
        return titles;
    }

    // chooses an item of the row's popup
    private void choose(int position, String item) {
        row(position).findViewById(R.id.menu).performClick();
        ListView list = popup();
        int i = titles(list).indexOf(item);
        // The child index equals the position only because all four entries fit on screen without
        // scrolling.
        list.performItemClick(list.getChildAt(i), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the item that MainActivity puts in the options menu, chosen
    private void switchView() {
        // A fresh RoboMenu is filled and its only item chosen, as a real options menu tap would
        // do.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        layout();
    }

    // a finger held on the view past the long-press time, then lifted
    private void longPress(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advancing the clock one second, longer than the long-press timeout, fires the posted
        // long-click before ACTION_UP is sent; the up event's time of 1000 ms matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // binds the holder that shows one position to another, as scrolling recycles it
    @SuppressWarnings("unchecked")
    private View rebind(int from, int to) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(from);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) recyclerView.getAdapter()).bindViewHolder(holder, to);
        return holder.itemView;
    }

    private Intent nextStarted() {
        // Returns and removes the oldest intent passed to startActivity, or null when none was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsShowEachFileNewestFirstWithItsTitleSizeDateAndIcon() throws Exception {
        // Times fall in the order written, so rows 0 to 3 follow it; the upper-case extension
        // checks that type detection ignores case.
        write("holiday_at_the_sea_2026.MP4", 2048, 1_699_963_200_000L); // 14 Nov 2023, 12:00 UTC
        write("song.mp3", 10, 1_699_950_000_000L);
        write("README", 1, 1_699_940_000_000L);
        write("funny.gif", 0, 1_699_930_000_000L);
        start();

        assertEquals(4, recyclerView.getAdapter().getItemCount());
        assertTrue(recyclerView.getAdapter() instanceof VideoListAdapter);
        // The row title is expected without the extension and cut to its first 20 characters.
        assertEquals("holiday_at_the_sea_2", title(0));
        assertEquals("song", title(1));
        // A name without a dot keeps its whole text.
        assertEquals("README", title(2));
        assertEquals("funny", title(3));
        assertEquals(Formatter.formatShortFileSize(activity, 2048),
                ((TextView) row(0).findViewById(R.id.size)).getText().toString());
        assertEquals("14 Nov", ((TextView) row(0).findViewById(R.id.lastmodifed)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iconplayer).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.iconplayergif).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.iconplayer).getVisibility());
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.iconplayergif).getVisibility());
        // Rebinding the GIF row's holder to the MP4 position must hide the GIF icon again, so a
        // recycled holder keeps no visibility from its earlier bind.
        assertEquals(View.GONE, rebind(3, 0).findViewById(R.id.iconplayergif).getVisibility());
    }

    @Test
    public void optionsItemSwitchesToTheGridAndBack() throws Exception {
        write("clip.mp4", 1, 1_700_000_000_000L);
        write("funny.gif", 0, 1_600_000_000_000L);
        start();
        switchView();
        assertTrue(recyclerView.getAdapter() instanceof VideoGridAdapter);
        // Two columns, matching the span count MainActivity gives GridLayoutManager.
        assertEquals(2, ((GridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
        assertEquals("clip", title(0));
        // The grid adapter must reset the GIF icon on rebind just as the list adapter does.
        assertEquals(View.GONE, rebind(1, 0).findViewById(R.id.iconplayergif).getVisibility());
        switchView();
        assertTrue(recyclerView.getAdapter() instanceof VideoListAdapter);
        assertFalse(recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void menuButtonAndLongPressOpenThePopup() throws Exception {
        write("clip.mp4", 1, 1_700_000_000_000L);
        start();
        row(0).findViewById(R.id.menu).performClick();
        assertEquals(POPUP, titles(popup()));
        for (int i = 0; i < 2; i++) { // in the list, then in the grid
            longPress(row(0).findViewById(R.id.card_view));
            assertEquals(POPUP, titles(popup()));
            // A long press opens the popup and must not also count as a tap that starts a viewer.
            assertNull(nextStarted());
            switchView();
        }
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        File first = write("first.mp4", 1, 1_700_000_200_000L);
        write("second.mp4", 1, 1_700_000_100_000L);
        start();
        // Row 0 is first.mp4, the newer of the two files.
        choose(0, "Delete");
        // A second layout lets the RecyclerView drop the removed row and bind second.mp4 at
        // position 0.
        layout();
        assertFalse(first.exists());
        assertEquals(1, recyclerView.getAdapter().getItemCount());
        assertEquals("second", title(0));
    }

    @Test
    public void tappingAVideoOpensItThroughTheProvider() throws Exception {
        write("clip.mp4", 1, 1_700_000_000_000L);
        start();
        row(0).findViewById(R.id.card_view).performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content", intent.getData().getScheme());
        // The authority is the package name plus ".provider", as MediaFileUtils builds it.
        assertEquals("com.elrefen.video_downloader_snaptu_be.provider", intent.getData().getAuthority());
        assertTrue(intent.getType().startsWith("video/"));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // With this check on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the second tap reaches the toast in openFile.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app on the device opens it
        row(0).findViewById(R.id.card_view).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_app)));
    }

    @Test
    public void shareStartsAChooserAroundSend() throws Exception {
        write("clip.mp4", 1, 1_700_000_000_000L);
        start();
        choose(0, "Share");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the original send intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.getPath().endsWith("clip.mp4"));
        assertEquals("com.elrefen.video_downloader_snaptu_be.provider", uri.getAuthority());
        assertTrue(send.getType().startsWith("video/"));
    }

    @Test
    public void extensionsChooseTheKindInAnyCase() {
        assertTrue(MediaFileUtils.isVideo("/a/B.WebM"));
        assertTrue(MediaFileUtils.isAudio("/a/b.M4A"));
        assertTrue(MediaFileUtils.isImage("/a/b.JPEG"));
        assertTrue(MediaFileUtils.isPdf("/a/b.Pdf"));
        // The name "mp4" has no dot, so it has no extension.
        assertFalse(MediaFileUtils.isVideo("/a/mp4"));
        // The dot sits in the folder, not in the file name, so it is ignored.
        assertFalse(MediaFileUtils.isImage("/a.png/readme"));
        assertFalse(MediaFileUtils.isAudio("/a/b.mp4"));
    }

    @Test
    public void renameKeepsTheExtensionAndAnEmptyOrTakenNameLeavesTheFile() throws Exception {
        File file = write("clip.mp4", 1, 1_700_000_000_000L);
        File taken = write("taken.mp4", 5, 1_600_000_000_000L);
        start();
        // The order matters: "" triggers the empty-name toast, "taken" collides with taken.mp4 and
        // fails, and only "beach" renames the file.
        for (String name : new String[] {"", "taken", "beach"}) {
            choose(0, "Rename");
            // The dialog fragment is found by the tag it is shown under.
            DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("fragment_alert");
            AlertDialog dialog = (AlertDialog) fragment.getDialog();
            EditText nameView = find(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0);
            // Each pass reopens the dialog on row 0 and expects "clip" again, which shows that the
            // first two attempts left the file unchanged.
            assertEquals("clip", nameView.getText().toString());
            nameView.setText(name);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Drains the rename result and relays out so the refreshed list is bound before the
            // next pass.
            layout();
        }
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.empty_name)));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.rename_failed)));
        // Still five bytes, so the failed rename did not replace taken.mp4 with the one-byte clip.
        assertEquals(5, taken.length());
        assertFalse(file.exists());
        assertTrue(new File(folder, "beach.mp4").exists());
        assertEquals("beach", title(0));
    }

    @Test
    public void tappingAGifShowsItAnimated() throws Exception {
        File gif = write("funny.gif", 0, 1_700_000_000_000L);
        start();
        row(0).findViewById(R.id.card_view).performClick();
        Intent intent = nextStarted();
        assertEquals(GifanimateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(gif.getPath(), intent.getStringExtra("gif"));

        // Robolectric records the started intent without launching it, so the viewer is built here
        // from that same intent.
        GifanimateActivity viewer = Robolectric.buildActivity(GifanimateActivity.class, intent).setup().get();
        ImageView imageView = find(viewer.findViewById(android.R.id.content), ImageView.class, new ArrayList<>()).get(0);
        // Glide decodes off the main thread, so the loop waits up to 100 rounds of 50 ms, draining
        // the main looper each time, until the GIF drawable is set.
        for (int i = 0; i < 100 && !(imageView.getDrawable() instanceof GifDrawable); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(imageView.getDrawable() instanceof GifDrawable);
    }
}
