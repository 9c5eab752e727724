/*
 * Describes one banner with a picture address, a link address and a drawable resource. getTestData
 * builds three banners that carry only a drawable and leave both addresses null, so code showing
 * them must read imageRes.
 */
package com.norvino.ewitkey.db;

import com.norvino.ewitkey.R;

import java.util.ArrayList;
import java.util.List;

public class DBBanner {
    public String imgUrl;
    public String url;
    /**
     * Has no accessor; readers use this public field directly.
     */
    public int imageRes;

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static List<DBBanner> getTestData() {
        List<DBBanner> list = new ArrayList<DBBanner>();
        DBBanner banner = new DBBanner();
        banner.imageRes = R.drawable.home_banner_cartoon;
        list.add(banner);
        banner = new DBBanner();
        banner.imageRes = R.drawable.home_banner_dh;
        list.add(banner);
        banner = new DBBanner();
        banner.imageRes = R.drawable.home_coronavirus_banner;
        list.add(banner);

        return list;
    }
}
