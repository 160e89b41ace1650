package com.rennemex.bmoji.response;

import com.rennemex.bmoji.entity.GroupVo;

import java.util.List;

/**
 * DIY part group list: {"data":[group, ...]}.
 */
public class DiyResponse extends BaseResponse {
    private List<GroupVo> data;

    public List<GroupVo> getData() {
        return data;
    }
}
