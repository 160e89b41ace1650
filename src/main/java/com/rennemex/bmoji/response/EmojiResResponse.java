/*
 * Carries a response's data field as one ResDataInfo, alongside whatever BaseResponse defines.
 */
package com.rennemex.bmoji.response;

/**
 * <pre>
 *     desc   : 获取资源列表时的返回体
 * </pre>
 */
public class EmojiResResponse extends BaseResponse {

    private ResDataInfo data;

    public ResDataInfo getData() {
        return data;
    }

    public void setData(ResDataInfo data) {
        this.data = data;
    }
}
