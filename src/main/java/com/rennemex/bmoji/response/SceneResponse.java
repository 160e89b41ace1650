/*
 * Carries a response's data field as a list of SceneGroupVo, alongside BaseResponse's fields; null
 * until set.
 */
package com.rennemex.bmoji.response;

import com.rennemex.bmoji.entity.SceneGroupVo;

import java.util.List;

public class SceneResponse extends BaseResponse{
    private List<SceneGroupVo> data;

    public List<SceneGroupVo>  getData() {
        return data;
    }

    public void setData(List<SceneGroupVo>  data) {
        this.data = data;
    }
}
