/*
 * Holds one listed file's name, full path and modification time, set once in the constructor and
 * read only through the getters.
 */
package com.elrefen.video_downloader_snaptu_be.videolist;

public class VideoItem {
    private String name;
    private String path;
    // the timestamp is given in seconds
    private Long lastModified;

    public VideoItem(String name, String path, Long lastModified) {
        this.name = name;
        this.path = path;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public Long getLastModified() {
        return lastModified;
    }
}
