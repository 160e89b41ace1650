package com.rennemex.bmoji.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
    public void compositionRoundTripsThroughTheDatabase() {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        DiyComposePartsManager manager = new DiyComposePartsManager(app);
        List<String> parts = Arrays.asList("diyParts/eyes_round", "diyParts/mouth_smile");
        List<String> own = Arrays.asList("diyParts/eyes_round");

        assertTrue(manager.insert(parts, "", "ic_diy_eyes_round", new Date(1000)));
        assertTrue(manager.insert(own, "/sdcard/diy", "1.png", new Date(2000)));
        DiyComposeParts found = manager.findByResPathList(parts);
        assertEquals("diyParts/eyes_round@@diyParts/mouth_smile", found.getResPathListStr());
        assertEquals(new Date(1000), found.getDate());

        // Newest first: the later insert leads until touching moves the first one to the front.
        assertEquals("/sdcard/diy/1.png", manager.loadAllEmojis().get(0).getResName());
        assertTrue(manager.touch(parts));
        List<EmojiVo> emojis = manager.loadAllEmojis();
        assertEquals(2, emojis.size());
        assertEquals(3, emojis.get(0).getType());
        assertEquals("ic_diy_eyes_round", emojis.get(0).getResName());
        assertEquals(parts, DiyComposePartsManager.split(emojis.get(0).getPath()));
        assertEquals(2, emojis.get(1).getType());
        assertEquals("/sdcard/diy/1.png", emojis.get(1).getResName());

        manager.delete("diyParts/eyes_round@@diyParts/mouth_smile");
        assertNull(manager.findByResPathList(parts));
        assertEquals(1, manager.loadAllEmojis().size());
    }
}
