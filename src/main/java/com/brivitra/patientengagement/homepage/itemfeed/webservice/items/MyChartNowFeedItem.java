/*
 * A feed item that also reads a context identifier from the NowContextId JSON key.
 */
package com.brivitra.patientengagement.homepage.itemfeed.webservice.items;

import com.google.gson.annotations.SerializedName;

/**
 * A feed item that opens the MyChartNow experience.
 */
public class MyChartNowFeedItem extends FeedItem {
    @SerializedName("NowContextId")
    private String nowContextId;

    public String getNowContextId() {
        return nowContextId;
    }
}
