package com.rennemex.bmoji.response;

import com.rennemex.bmoji.entity.EmojiVo;

import java.util.List;

/**
 * The resources of one group: {"list":[emoji, ...]}.
 */
public class ResDataInfo {
    private List<EmojiVo> list;

    public List<EmojiVo> getList() {
        return list;
    }
}
