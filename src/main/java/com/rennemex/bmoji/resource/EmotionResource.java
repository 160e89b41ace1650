/*
 * Resource that also reads an emotion code (default 1) and an emotion name (default empty). Both
 * are set by parseExtra while the base constructor runs.
 */
package com.rennemex.bmoji.resource;

import org.json.JSONObject;

public class EmotionResource extends BmojiResource {
    private int emotion;
    private String emotionName;

    public EmotionResource(String rootDir, JSONObject json) {
        super(rootDir, json);
    }

    @Override
    public void parseExtra(String rootDir, JSONObject json) {
        emotion = json.optInt("emotion", 1);
        emotionName = json.optString("emotionName", "");
    }

    public int getEmotion() {
        return emotion;
    }

    public String getEmotionName() {
        return emotionName;
    }
}
