package com.rennemex.bmoji.activity.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.facetrack.BehindLicence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.Callable;

/**
 * A fixed screen size keeps layouts and screenshots the same from run to run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BMojiApp.class, qualifiers = "w360dp-h740dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DIYActivityTest {

    @Test
    public void aCompositionMadeInDiyShowsInTheEditorAndLongPressDeletesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // External storage reads as mounted for paths that check it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String photo = EditorTestSupport.writePhoto(app);
        // Detection runs before the editor opens, so the editor has the face.
        EditorTestSupport.detectFaceBehindLicence(app, photo);
        EmojiActivity editor = EditorTestSupport.openEditor(app, photo);
        editor.findViewById(R.id.diy_icon).performClick();
        View create = editor.findViewById(R.id.create_diy_emoji);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // DIY is started with request code 1, and the editor matches its result on this code.
        assertEquals(1, started.requestCode);

        final DIYActivity diy = Robolectric.buildActivity(DIYActivity.class, started.intent).setup().get();
        EditorTestSupport.idle();
        RecyclerView parts = diy.findViewById(R.id.diy_part_rv);
        // Picking the first part starts the composition.
        parts.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Done is enabled only once the composition is ready, which happens asynchronously.
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return diy.findViewById(R.id.diy_btn_done).isEnabled();
            }
        });
        EditorTestSupport.screenshot(diy, "diy-composed");
        diy.findViewById(R.id.diy_btn_done).performClick();
        BehindLicence.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return diy.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(diy).getResultCode());

        // DIY's result is handed to the editor the way the system would.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(diy).getResultIntent());
        EditorTestSupport.idle();
        RecyclerView diyList = editor.findViewById(R.id.recommend_diy_child_rv);
        assertEquals(View.VISIBLE, diyList.getVisibility());
        // The "add" item, then the new composition.
        assertEquals(2, diyList.getAdapter().getItemCount());
        // The new composition becomes the current emoji.
        assertEquals("diyParts/eyes_round", editor.getCurrentEmoji().getPath());
        EditorTestSupport.screenshot(editor, "editor-diy");

        // A long press on the composition at position 1 asks for confirmation before deleting.
        diyList.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EditorTestSupport.idle();
        // Once it is deleted, only the "add" item is left and the create button shows again.
        assertEquals(View.VISIBLE, create.getVisibility());
        assertEquals(1, diyList.getAdapter().getItemCount());
    }
}
