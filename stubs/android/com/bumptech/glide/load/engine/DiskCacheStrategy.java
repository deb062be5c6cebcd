// Stand-in for Glide 4 (com.bumptech.glide.load.engine.DiskCacheStrategy): which data a request may keep on
// disk. This stand-in keeps nothing on disk, so the strategy is only recorded on the request.
package com.bumptech.glide.load.engine;

public abstract class DiskCacheStrategy {
    public static final DiskCacheStrategy ALL = new Strategy("ALL", true, true);
    public static final DiskCacheStrategy NONE = new Strategy("NONE", false, false);
    public static final DiskCacheStrategy DATA = new Strategy("DATA", true, false);
    public static final DiskCacheStrategy RESOURCE = new Strategy("RESOURCE", false, true);
    public static final DiskCacheStrategy AUTOMATIC = new Strategy("AUTOMATIC", true, true);

    public abstract boolean decodeCachedData();

    public abstract boolean decodeCachedResource();

    private static final class Strategy extends DiskCacheStrategy {
        private final String name;
        private final boolean data;
        private final boolean resource;

        Strategy(String name, boolean data, boolean resource) {
            this.name = name;
            this.data = data;
            this.resource = resource;
        }

        @Override
        public boolean decodeCachedData() {
            return data;
        }

        @Override
        public boolean decodeCachedResource() {
            return resource;
        }

        @Override
        public String toString() {
            return "DiskCacheStrategy." + name;
        }
    }
}
