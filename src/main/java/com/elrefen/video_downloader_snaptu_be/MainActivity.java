/*
 * Lists the files in the app's external Downloads folder in a RecyclerView and lets the options
 * menu switch between a one-column list and a two-column grid. showFiles rebuilds the listing, the
 * layout manager and a new adapter each time it runs. It runs on creation, after each menu toggle,
 * and whenever a "rename" fragment result arrives. The grid flag is the only state these paths
 * share.
 */
package com.elrefen.video_downloader_snaptu_be;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elrefen.video_downloader_snaptu_be.videolist.VideoGridAdapter;
import com.elrefen.video_downloader_snaptu_be.videolist.VideoItem;
import com.elrefen.video_downloader_snaptu_be.videolist.VideoListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    /**
     * False at first, so the list layout is shown on creation; only onOptionsItemSelected flips
     * it.
     */
    private boolean grid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recycler_view);
        // RenameDialogFragment sets this result after a rename
        getSupportFragmentManager().setFragmentResultListener("rename", this, (key, result) -> showFiles());
        showFiles();
    }

    // lists the downloads folder, newest first, as a list or a grid
    private void showFiles() {
        ArrayList<VideoItem> items = new ArrayList<>();
        // listFiles returns null when the folder cannot be read as a directory, which leaves items
        // empty and shows no rows.
        File[] files = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            // Comparing b before a puts larger times, the newer files, first.
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : files) {
                // Milliseconds are cut to whole seconds, so 1_700_000_000_123 ms is stored as
                // 1_700_000_000.
                items.add(new VideoItem(file.getName(), file.getPath(), file.lastModified() / 1000));
            }
        }
        recyclerView.setLayoutManager(grid ? new GridLayoutManager(this, 2) : new LinearLayoutManager(this));
        recyclerView.setAdapter(grid ? new VideoGridAdapter(this, items) : new VideoListAdapter(this, items));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.switch_view);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu holds a single item, so any selection flips the layout and rebuilds the list in
        // the other form.
        grid = !grid;
        showFiles();
        return true;
    }
}
