/*
 * Parses a server reply object into lists of video, banner and interstitial entries, and both
 * constructors feed the same parse method. All three arrays and every listed field are required: a
 * missing key or a wrong type throws JSONException out of the constructor, so no half-built
 * Response is returned. Parsing runs in the order video, banners, interstitial, and each entry is
 * added to its list before its fields are set.
 */
package com.ad.crosspromo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Response {

    /**
     * video is final while banners and interstitial are not, but parse only appends to each of
     * them.
     */
    final List<Video> video = new ArrayList<>();
    List<Banner> banners = new ArrayList<>();
    List<Interstitial> interstitial = new ArrayList<>();

    Response(JSONObject input) throws JSONException {
        parse(input);
    }

    Response(String input) throws JSONException {
        parse(new JSONObject(input));
    }

    private void parse(JSONObject input) throws JSONException {

        // These local arrays shadow the fields of the same name, which is why the adds go through
        // this.
        JSONArray video = input.getJSONArray("video");
        for (int i = 0; i < video.length(); i++) {
            JSONObject obj = video.getJSONObject(i);
            Video v = new Video();
            this.video.add(v);
            v.w = obj.getInt("w");
            v.h = obj.getInt("h");
            v.market_url = obj.getString("market_url");
            // Replaces the list already created by the Video field initializer. Each video entry
            // holds one VideoFile per element of its "videos" array.
            v.videos = new ArrayList<>();
            JSONArray videos = obj.getJSONArray("videos");
            for (int j = 0; j < videos.length(); j++) {
                JSONObject fileJson = videos.getJSONObject(j);
                VideoFile file = new VideoFile();
                v.videos.add(file);
                file.video_type = fileJson.getString("video_type");
                file.bitrate = fileJson.getInt("bitrate");
                file.w = fileJson.getInt("w");
                file.h = fileJson.getInt("h");
                file.video_url = fileJson.getString("video_url");
            }
            v.weight = obj.getInt("weight");
            v.click_stat = obj.getString("click_stat");
            v.img = obj.getString("img");
            v.imp_stat = obj.getString("imp_stat");
        }

        JSONArray banners = input.getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            JSONObject obj = banners.getJSONObject(i);
            Banner v = new Banner();
            this.banners.add(v);
            v.w = obj.getInt("w");
            v.h = obj.getInt("h");
            v.imp_stat = obj.getString("imp_stat");
            v.weight = obj.getInt("weight");
            v.click_stat = obj.getString("click_stat");
            v.img = obj.getString("img");
            // Only banner entries read "r".
            v.r = obj.getInt("r");
            v.market_url = obj.getString("market_url");
        }

        JSONArray interstitial = input.getJSONArray("interstitial");
        for (int i = 0; i < interstitial.length(); i++) {
            JSONObject obj = interstitial.getJSONObject(i);
            Interstitial v = new Interstitial();
            this.interstitial.add(v);
            v.w = obj.getInt("w");
            v.h = obj.getInt("h");
            v.imp_stat = obj.getString("imp_stat");
            v.weight = obj.getInt("weight");
            v.click_stat = obj.getString("click_stat");
            v.img = obj.getString("img");
            v.market_url = obj.getString("market_url");
        }
    }

    /**
     * These are inner classes, not static ones, so creating one needs a Response instance, as
     * parse has through this. Their Integer fields stay null until parse sets them.
     */
    class Interstitial {
        public Integer h;
        public Integer w;
        public Integer weight;
        public String img;
        public String click_stat;
        public String imp_stat;
        String market_url;
    }

    class Banner {
        public Integer r;
        public Integer h;
        public Integer w;
        public Integer weight;
        public String img;
        public String click_stat;
        public String imp_stat;
        String market_url;
    }

    class Video {
        Integer h;
        Integer w;
        String img;
        String imp_stat;
        String click_stat;
        Integer weight;
        List<VideoFile> videos = new ArrayList<>();
        String market_url;
    }

    /**
     * One file of a video entry: its type, bitrate, size and URL.
     */
    class VideoFile {
        String video_type;
        Integer bitrate;
        Integer w;
        Integer h;
        String video_url;
    }
}
