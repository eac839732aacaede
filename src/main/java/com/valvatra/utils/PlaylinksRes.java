/*
 * Holds the backend's decoded settings reply as a list of Result entries. Each entry is a flat set
 * of string values that are read back through getters. The field names match the JSON keys one for
 * one, underscores included, as the reply built in AppTest shows.
 */
package com.valvatra.utils;

import java.util.List;

/** The backend's reply to {@link RestAPI#getPlaylinksResResCall()}: {"result":[{...}]}. */
public class PlaylinksRes {
    /**
     * An empty list, as in the reply {"result":[]}, is what AppTest expects the app to answer with
     * a "No Details" toast.
     */
    private List<Result> result;

    public List<Result> getResult() {
        return result;
    }

    /**
     * Every value is a String, including the flags live_status and ba_status, which the tests send
     * as "1" or "0".
     */
    public static class Result {
        private String version, status_text, live_status, app_url, share_link, share_text;
        private String live_off_image, ba_status, bnews, ads, ads_title;

        public String getVersion() {
            return version;
        }

        public String getStatus_text() {
            return status_text;
        }

        public String getLive_status() {
            return live_status;
        }

        public String getApp_url() {
            return app_url;
        }

        public String getShare_link() {
            return share_link;
        }

        public String getShare_text() {
            return share_text;
        }

        public String getLive_off_image() {
            return live_off_image;
        }

        public String getBa_status() {
            return ba_status;
        }

        public String getBnews() {
            return bnews;
        }

        public String getAds() {
            return ads;
        }

        public String getAds_title() {
            return ads_title;
        }
    }
}
