/*
 * Holds one banner slide's image URL, link, title, index and image type, and gives the URL to
 * XBanner. The banner title it reports is null, while the title field keeps the given value.
 */
package com.cydedex.ui.homedevice;

import com.stx.xhb.xbanner.entity.BaseBannerInfo;

public class BannerItem implements BaseBannerInfo {

    public String  imageUrl;
    public String  link;
    public String  title;

    public int  index  = 0;
    public int  imageType;

    public BannerItem(String url, int imageType, String title, int index, String link) {
        this.imageUrl   = url;
        this.imageType  = imageType;
        this.title      = title;
        this.index      = index;
        this.link       = link;
    }

    @Override
    public Object getXBannerUrl() {
        return imageUrl;
    }

    @Override
    public String getXBannerTitle() {
        return null;
    }
}
