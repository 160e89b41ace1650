package com.rennemex.bmoji.response;

import com.rennemex.bmoji.entity.GroupVo;

import java.util.List;

/**
 * Emoji group list: {"data":[group, ...]}.
 */
public class EmojiResponse extends BaseResponse {
    private List<GroupVo> data;

    public List<GroupVo> getData() {
        return data;
    }
}
