package com.rennemex.bmoji.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class EmojiDataManagerTest {

    @Test
    public void backendGroupsMergeWithTheCachesAndBringTheirResources() throws Exception {
        BMojiApp app = (BMojiApp) RuntimeEnvironment.getApplication();
        ContentServer server = new ContentServer(new File("stubs/backend/data"),
                Uri.parse(app.getString(R.string.server_url)).getPort());
        try {
            // A fresh manager for this test's application (the singleton outlives earlier tests).
            Field instance = EmojiDataManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            EmojiDataManager manager = EmojiDataManager.getInstance();
            final CountDownLatch groupsLoaded = new CountDownLatch(1);
            final CountDownLatch resourcesLoaded = new CountDownLatch(1);
            EmojiDataManager.DataListener listener = new EmojiDataManager.DataListener() {
                @Override
                public void onDataChanged() {
                    groupsLoaded.countDown();
                }

                @Override
                public void onGroupChanged(GroupVo group) {
                    resourcesLoaded.countDown();
                }
            };
            manager.addListener(listener);
            manager.loadCache(app);

            assertEquals(1, manager.getMergedEmojiGroups().size());
            assertTrue(groupsLoaded.await(10, TimeUnit.SECONDS));
            List<GroupVo> merged = manager.getMergedEmojiGroups();
            assertEquals(2, merged.size());
            // Group 1 is in the cache: it keeps its emojis and takes the backend's icons.
            assertEquals("emojiStickers/heart_eyes", merged.get(0).getCompList().get(0).getPath());
            assertTrue(merged.get(0).getIconSel().endsWith("/files/group_1_sel.png"));
            // Group 101 comes only from the backend.
            GroupVo party = merged.get(1);
            assertEquals(101, party.getId());
            assertTrue(PreferenceHelper.getString(app, "key_api_response_emoji_group", "").contains("\"id\":101"));

            assertTrue(manager.getEmojis(party).isEmpty());
            assertTrue(resourcesLoaded.await(10, TimeUnit.SECONDS));
            List<EmojiVo> emojis = manager.getEmojis(party);
            assertEquals(2, emojis.size());
            EmojiVo hat = emojis.get(0);
            assertEquals(0, hat.getType());
            assertEquals("0858c021e4ca0d3b51869191aa954178", hat.getMd5());
            assertTrue(hat.getDownloadUrl().endsWith("/files/party_hat.zip"));
            assertEquals(new File(app.getExternalFilesDir("sticker"), hat.getMd5()).getPath(), hat.getPath());
        } finally {
            server.stop();
        }
    }
}
