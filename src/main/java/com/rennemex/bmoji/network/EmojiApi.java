package com.rennemex.bmoji.network;

import android.net.Uri;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.http.HttpClient;
import com.rennemex.bmoji.response.EmojiResResponse;
import com.rennemex.bmoji.response.EmojiResponse;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.utils.JsonUtils;

import java.util.Map;

/**
 * The content backend: emoji groups and the downloadable resources of each group. Its address is
 * the setting R.string.server_url.
 */
public class EmojiApi {

    public static abstract class ApiCallback<T> {
        /**
         * The parsed body and the raw JSON text it came from.
         */
        public abstract void onSuccess(T response, String rawJson);

        /**
         * No answer or an unreadable one.
         */
        public void onFailure() {
        }
    }

    private static String url(String path) {
        return BMojiApp.getInstance().getString(R.string.server_url) + path;
    }

    /**
     * Fetches the group list on the task executor; the callback runs there too.
     */
    public static void getEmojiGroups(final ApiCallback<EmojiResponse> callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String body = HttpClient.get(url("/api/emoji/groups"));
                EmojiResponse response = JsonUtils.fromJson(body, EmojiResponse.class);
                if (response == null) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(response, body);
                }
            }
        });
    }

    /**
     * Fetches the resources of one group on the calling thread; extra query parameters may be
     * given. Returns null when there is no readable answer.
     */
    public static EmojiResResponse getEmojiResources(String groupId, Map<String, String> params) {
        Uri.Builder builder = Uri.parse(url("/api/emoji/res")).buildUpon()
                .appendQueryParameter("group_id", groupId);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
        }
        return JsonUtils.fromJson(HttpClient.get(builder.build().toString()), EmojiResResponse.class);
    }
}
