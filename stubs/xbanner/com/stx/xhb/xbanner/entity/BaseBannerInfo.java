// Stand-in for XBanner's BaseBannerInfo (XBanner is not served): one banner entry.
package com.stx.xhb.xbanner.entity;

public interface BaseBannerInfo {
    Object getXBannerUrl();

    String getXBannerTitle();
}
