/*
 * Gson fills these from the JSON of a post's children. The post itself extends Node, so one set of
 * media fields serves both a child and a single-file post.
 */
package com.priletro.videoforinstagram.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One child of a post of several files.
 */
public class Edge {

    @SerializedName("node")
    public Node node;

    public static class Node {
        @SerializedName("is_video")
        public boolean isVideo;
        @SerializedName("video_url")
        public String videoUrl;
        @SerializedName("display_resources")
        public List<InstaItem.DisplayResource> displayResources;

        /**
         * The link of the third display resource, or of the last of fewer.
         */
        public String displaySrc() {
            // With three or more sizes this takes index 2. With two it takes min(2, 1) = 1, the
            // larger one. An empty list gives index -1 and throws, as does a null list.
            return displayResources.get(Math.min(2, displayResources.size() - 1)).src;
        }
    }
}
