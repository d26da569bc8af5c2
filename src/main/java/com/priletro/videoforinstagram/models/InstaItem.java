/*
 * Mirrors the nesting of the post JSON so Gson can fill it: graphql, then shortcode_media, whose
 * media fields come from Edge.Node and whose children lie under edge_sidecar_to_children.edges.
 * Any field the JSON lacks stays null, or false for isVideo. Callers must therefore check, for
 * instance, edgeSidecarToChildren before walking the children.
 */
package com.priletro.videoforinstagram.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON of a post, as {@code <post link>?__a=1} answers it.
 */
public class InstaItem {

    @SerializedName("graphql")
    public Graphql graphql;

    public static class Graphql {
        @SerializedName("shortcode_media")
        public ShortcodeMedia shortcodeMedia;
    }

    /**
     * The post: its own media, as a sidecar's child has them, and its owner and children.
     */
    public static class ShortcodeMedia extends Edge.Node {
        @SerializedName("owner")
        public Owner owner;
        @SerializedName("edge_sidecar_to_children")
        public EdgeSidecarToChildren edgeSidecarToChildren;
    }

    public static class Owner {
        @SerializedName("username")
        public String username;
    }

    public static class EdgeSidecarToChildren {
        /**
         * Each entry wraps its media in a node object, which is why the list holds Edge and not
         * Edge.Node.
         */
        @SerializedName("edges")
        public List<Edge> edges;
    }

    /**
     * One size of an image, the list going from small to large.
     */
    public static class DisplayResource {
        @SerializedName("src")
        public String src;
    }
}
