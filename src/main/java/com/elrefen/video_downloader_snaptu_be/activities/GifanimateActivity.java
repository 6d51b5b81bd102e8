package com.elrefen.video_downloader_snaptu_be.activities;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.File;

// shows the GIF whose path comes in the extra "gif", animated, over the whole screen
public class GifanimateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        // asGif makes Glide load a GifDrawable; the extra "gif" must be set, because new
        // File(null) throws
        Glide.with(this).asGif().load(new File(getIntent().getStringExtra("gif"))).into(imageView);
    }
}
