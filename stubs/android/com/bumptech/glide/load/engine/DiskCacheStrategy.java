// Stand-in for Glide 4 (com.bumptech.glide.load.engine.DiskCacheStrategy): which data a request may keep on
// disk. This stand-in keeps nothing on disk, so the strategy is only recorded on the request.
package com.bumptech.glide.load.engine;

/**
 * Glide also offers ALL, DATA and RESOURCE.
 */
public abstract class DiskCacheStrategy {
    public static final DiskCacheStrategy NONE = new Strategy("NONE");
    public static final DiskCacheStrategy AUTOMATIC = new Strategy("AUTOMATIC");

    private static final class Strategy extends DiskCacheStrategy {
        private final String name;

        Strategy(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "DiskCacheStrategy." + name;
        }
    }
}
