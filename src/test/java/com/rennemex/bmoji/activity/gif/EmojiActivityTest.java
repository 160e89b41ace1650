package com.rennemex.bmoji.activity.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = BMojiApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmojiActivityTest {
    private Application app;
    private String photo;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        photo = EditorTestSupport.writePhoto(app);
        EditorTestSupport.detectFaceBehindLicence(app, photo);
    }

    @Test
    public void opensOnThePhotoWithItsGroups() throws Exception {
        EmojiActivity activity = EditorTestSupport.openEditor(app, photo);
        RecyclerView groups = activity.findViewById(R.id.emoji_group_rv);
        RecyclerView emojis = activity.findViewById(R.id.emoji_child_rv);
        assertTrue(groups.getAdapter().getItemCount() > 0);
        assertTrue(emojis.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, emojis.getVisibility());
        EditorTestSupport.screenshot(activity, "editor-open");
    }
}
