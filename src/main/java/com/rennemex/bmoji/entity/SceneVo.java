/*
 * Scene entry that reuses all of EmojiVo's fields.
 */
package com.rennemex.bmoji.entity;

/**
 * 应用场景
 *
 */

public class SceneVo extends EmojiVo {

    /**
     * -2 stays clear of the EmojiVo type values, which run from -1 to 3.
     */
    public static final int TYPE_NONE = -2;

    /**
     * One shared instance whose type is TYPE_NONE and whose other fields are left at their
     * defaults.
     */
    public static final SceneVo NONE = createNoneScene();

    private static SceneVo createNoneScene() {
        SceneVo noneScene = new SceneVo();
        noneScene.setType(TYPE_NONE);
        return noneScene;
    }

}
