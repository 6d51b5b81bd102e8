/*
 * Binds VideoItem entries to the same my_videos_view card layout, with the same type-based display
 * and popup actions as the grid adapter. onCreateViewHolder inflates a card and the holder wires
 * itself as click and long-click listener. onBindViewHolder picks the thumbnail and badges from
 * the MediaFileUtils type checks and fills the title, date and size. A card tap opens the file;
 * the menu button or a long press offers play, rename, share and delete, and delete edits the
 * shared items list before notifying the adapter.
 */
package com.elrefen.video_downloader_snaptu_be.videolist;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.elrefen.video_downloader_snaptu_be.R;
import com.elrefen.video_downloader_snaptu_be.RenameDialogFragment;
import com.elrefen.video_downloader_snaptu_be.activities.GifanimateActivity;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.VideoViewHolder> {
    /**
     * Serves as the context for Glide, drawables, Formatter, intents and popups; rename needs it
     * to be a FragmentActivity.
     */
    private Activity activity;
    /**
     * Holds the list the caller passed in, not a copy, so rows removed by delete also disappear
     * from the caller's list.
     */
    private ArrayList<VideoItem> items;
    /**
     * Overwritten during every bind and every delete, so it holds only the most recently touched
     * file.
     */
    private File currentFile;
    /**
     * A name longer than this is shown as its first 20 characters.
     */
    int maxNameLength = 20;
    /**
     * The click handlers tell the menu button (index 0) from the card (index 1) by comparing the
     * clicked view's id with these.
     */
    private int[] menuAndCardIds = {
            R.id.menu,
            R.id.card_view
    };


    public VideoListAdapter(Activity activity, ArrayList<VideoItem> items) {
        this.items = items;
        this.activity = activity;
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.my_videos_view, viewGroup, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder videoViewHolder, int i) {
        VideoItem video = items.get(i);
        currentFile = new File(video.getPath());
        // A recycled holder may still show the GIF badge from an earlier row, so it is hidden
        // before the type checks.
        videoViewHolder.gifIconView.setVisibility(View.GONE);
        // A directory gets no thumbnail, title, date or size here.
        if(!currentFile.isDirectory()) {
            // Video, audio, image and PDF are tested in that order, and the first match alone
            // decides the thumbnail and play icon.
            if (MediaFileUtils.isVideo(video.getPath())) {
                videoViewHolder.playIconView.setVisibility(View.VISIBLE);
                try {
                    // Glide takes a frame from the video file as the thumbnail and shows the
                    // placeholder while loading.
                    Glide.with(activity).load(currentFile)
                            .placeholder(R.drawable.thunbails).into(videoViewHolder.thumbnailView);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else if (MediaFileUtils.isAudio(video.getPath())) {
                videoViewHolder.playIconView.setVisibility(View.GONE);
                videoViewHolder.thumbnailView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.music));
            } else if (MediaFileUtils.isImage(video.getPath())) {
                videoViewHolder.playIconView.setVisibility(View.GONE);
                // Because the path is lowercased, upper-case ".GIF" also gets the badge.
                if (video.getPath().toLowerCase().endsWith(".gif")) {
                    videoViewHolder.gifIconView.setVisibility(View.VISIBLE);
                }
                // For images, Picasso loads the file itself as the thumbnail.
                Picasso.get().load(currentFile).into(videoViewHolder.thumbnailView);
            } else if (MediaFileUtils.isPdf(video.getPath())) {
                videoViewHolder.playIconView.setVisibility(View.GONE);
                videoViewHolder.thumbnailView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
            }

            // names without an extension are shown whole
            int extensionIndex = video.getName().lastIndexOf(".");
            // If the name is longer than maxNameLength, the first 20 characters are shown;
            // otherwise the text up to the last dot is shown. For example, "song.mp3" becomes
            // "song", and a 30-character name becomes its first 20 characters.
            videoViewHolder.titleView.setText(video.getName().length() > maxNameLength ?
                    video.getName().substring(0, maxNameLength)
                    : video.getName().substring(0, extensionIndex >= 0 ? extensionIndex : video.getName().length()));
            try {
                // If formatting throws, the date text is left unchanged.
                videoViewHolder.dateView.setText(formatDate(video.getLastModified()));
            } catch (Exception e) {
                e.getStackTrace();
            }
            try {
                // The size is read from the file on disk, which File.length reports as 0 when the
                // file is missing.
                videoViewHolder.sizeView.setText(Formatter.formatShortFileSize(activity,currentFile.length()));
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // the timestamp is given in seconds
    private String formatDate(long seconds) {
        // The default time zone decides which day the timestamp falls on.
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // Converts seconds to milliseconds, for example 45 seconds to 45000 ms.
        cal.setTimeInMillis(seconds * 1000);
        return DateFormat.format("dd MMM", cal).toString();
    }

    /**
     * Each handler reads the item at getAdapterPosition when the tap happens.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        private ImageView thumbnailView, playIconView,gifIconView;
        private TextView titleView,sizeView,dateView;
        private ImageButton menuButton;
        private CardView cardView;

        VideoViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.imageView);
            playIconView = view.findViewById(R.id.iconplayer);
            gifIconView = view.findViewById(R.id.iconplayergif);
            titleView = view.findViewById(R.id.title);
            sizeView = view.findViewById(R.id.size);
            dateView = view.findViewById(R.id.lastmodifed);
            menuButton = view.findViewById(R.id.menu);
            cardView = view.findViewById(R.id.card_view);
            menuButton.setOnClickListener(this);
            cardView.setOnClickListener(this);
            cardView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Looked up at tap time, so the position accounts for rows already deleted.
            final VideoItem video = items.get(getAdapterPosition());
            if(menuAndCardIds[0] == v.getId())
            {
                PopupMenu popup = new PopupMenu(activity,menuButton);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.menu_play) {
                            // Unlike the badge check in onBindViewHolder, this check does not
                            // lowercase the path, so ".GIF" is opened through
                            // MediaFileUtils.openFile.
                            if (video.getPath().endsWith(".gif")) {
                                Intent intent = new Intent(activity, GifanimateActivity.class);
                                intent.putExtra("gif", video.getPath());
                                activity.startActivity(intent);
                            } else {
                                MediaFileUtils.openFile(video.getPath(), activity);
                            }
                        } else if (item.getItemId() == R.id.menu_rename) {
                            // A ClassCastException results here if the activity is not a
                            // FragmentActivity.
                            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                            DialogFragment alertDialog = RenameDialogFragment.newInstance(video.getPath());
                            // With cancelable set to false, only the dialog's own buttons can
                            // close it.
                            alertDialog.setCancelable(false);
                            alertDialog.show(fm, "fragment_alert");
                        } else if (item.getItemId() == R.id.menu_share) {
                            MediaFileUtils.shareFile(video.getPath(), activity);
                        } else if (item.getItemId() == R.id.menu_delete) {
                            currentFile = new File(video.getPath());
                            // Nothing changes unless the file exists and File.delete() succeeds.
                            if (currentFile.exists()) {
                                if (currentFile.delete()) {
                                    try {
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(activity,
                                                    activity.getApplicationContext().getPackageName() + ".provider",
                                                    currentFile);
                                        } else {
                                            uri = Uri.fromFile(currentFile);
                                        }
                                        activity.sendBroadcast(
                                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    } catch (Exception e) {
                                        // If the scan broadcast fails, the entry is still removed
                                        // below.
                                        e.getStackTrace();
                                    }
                                    // After the file is deleted, the entry leaves the shared list
                                    // and the adapter is told which row went and which rows after
                                    // it to rebind.
                                    items.remove(getAdapterPosition());
                                    VideoListAdapter.this.notifyItemRemoved(getAdapterPosition());
                                    VideoListAdapter.this.notifyItemRangeChanged(getAdapterPosition(), items.size());
                                }
                            }
                        }
                        return true;
                    }
                });
                popup.show();
            }
            else if (menuAndCardIds[1] == v.getId()) {
                // A card tap goes straight to opening the file, with GIFs routed to
                // GifanimateActivity.
                if (video.getPath().endsWith(".gif")) {
                    Intent intent = new Intent(activity, GifanimateActivity.class);
                    intent.putExtra("gif", video.getPath());
                    activity.startActivity(intent);
                } else {
                    MediaFileUtils.openFile(video.getPath(), activity);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            final VideoItem video = items.get(getAdapterPosition());
            // Only cardView sets this long-click listener, so this branch handles the card's long
            // press.
            if(menuAndCardIds[1] == v.getId()) {
                // The popup is anchored to the card instead of the menu button.
                PopupMenu popup = new PopupMenu(activity,cardView);
                popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        if (item.getItemId() == R.id.menu_play) {
                            if (video.getPath().endsWith(".gif")) {
                                Intent intent = new Intent(activity, GifanimateActivity.class);
                                intent.putExtra("gif", video.getPath());
                                activity.startActivity(intent);
                            } else {
                                MediaFileUtils.openFile(video.getPath(), activity);
                            }
                        } else if (item.getItemId() == R.id.menu_rename) {
                            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                            DialogFragment alertDialog = RenameDialogFragment.newInstance(video.getPath());
                            alertDialog.setCancelable(false);
                            alertDialog.show(fm, "fragment_alert");
                        } else if (item.getItemId() == R.id.menu_share) {
                            MediaFileUtils.shareFile(video.getPath(), activity);
                        } else if (item.getItemId() == R.id.menu_delete) {
                            currentFile = new File(video.getPath());
                            if (currentFile.exists()) {
                                if (currentFile.delete()) {
                                    try {
                                        Uri uri;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            uri = FileProvider.getUriForFile(activity,
                                                    activity.getApplicationContext().getPackageName() + ".provider",
                                                    currentFile);
                                        } else {
                                            uri = Uri.fromFile(currentFile);
                                        }
                                        activity.sendBroadcast(
                                                new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                    }
                                    items.remove(getAdapterPosition());
                                    VideoListAdapter.this.notifyItemRemoved(getAdapterPosition());
                                    VideoListAdapter.this.notifyItemRangeChanged(getAdapterPosition(), items.size());
                                }
                            }
                        }
                        return true;
                    }
                });
                popup.show();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
