package com.rennemex.bmoji.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.entity.EmojiVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiyComposePartsManagerTest {

    @Test
    public void compositionsListNewestFirstAndATouchMovesOneToTheFront() {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        DiyComposePartsManager manager = new DiyComposePartsManager(app);
        List<String> parts = Arrays.asList("diyParts/eyes_round", "diyParts/mouth_smile");
        List<String> own = Arrays.asList("diyParts/eyes_round");

        assertTrue(manager.insert(parts, "", "ic_diy_eyes_round", new Date(1000)));
        assertTrue(manager.insert(own, "/sdcard/diy", "1.png", new Date(2000)));
        assertEquals("/sdcard/diy/1.png", manager.loadAllEmojis().get(0).getResName());
        assertTrue(manager.touch(parts));
        List<EmojiVo> emojis = manager.loadAllEmojis();
        assertEquals("ic_diy_eyes_round", emojis.get(0).getResName());
        assertEquals("/sdcard/diy/1.png", emojis.get(1).getResName());
    }
}
