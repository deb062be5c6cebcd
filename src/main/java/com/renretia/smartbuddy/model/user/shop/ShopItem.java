package com.renretia.smartbuddy.model.user.shop;

/**
 * One tile of the shop screen: its image, the page it opens, the tile layout (viewType) and
 * whether the user must confirm before leaving the app.
 */
public class ShopItem {

    private final int imageRes;
    private final String url;
    private final int viewType;
    private final boolean confirmation;

    /**
     * A tile that opens its page without asking first.
     */
    public ShopItem(int imageRes, String url, int viewType) {
        this(imageRes, url, viewType, false);
    }

    public ShopItem(int imageRes, String url, int viewType, boolean confirmation) {
        this.imageRes = imageRes;
        this.url = url;
        this.viewType = viewType;
        this.confirmation = confirmation;
    }

    public int getImageRes() {
        return imageRes;
    }

    public String getUrl() {
        return url;
    }

    public int getViewType() {
        return viewType;
    }

    /**
     * True only when built with the four-argument constructor and confirmation set.
     */
    public boolean requiresConfirmation() {
        return confirmation;
    }
}
