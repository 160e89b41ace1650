package com.rennemex.bmoji.upgrade;

import android.content.Context;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.TaskExecutor;

import java.io.File;

/**
 * 旧版本把 gif 以 .gif 存在 HAHAmoji 里；现在每个 gif 存两份：HAHAmoji/<name>x 和 HAHAmojiGif/<name>。
 * 把 HAHAmoji 里剩下的 .gif 升级成这两份，然后通知监听者。
 */
public class GifUpgrader implements Runnable {

    private GifUpgradeListener listener;

    public GifUpgrader(GifUpgradeListener listener) {
        this.listener = listener;
    }

    public void upgrade() {
        TaskExecutor.getInstance().executeCached(this);
    }

    @Override
    public void run() {
        Context context = BMojiApp.getInstance();
        File[] files = StorageUtils.getExternalDir(context, "HAHAmoji").listFiles();
        if (files != null) {
            File gifDir = StorageUtils.getExternalDir(context, "HAHAmojiGif");
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".gif")) {
                    FileUtils.copyFile(file, new File(gifDir, file.getName()));
                    file.renameTo(new File(file.getPath() + "x"));
                }
            }
        }
        listener.onUpgraded();
    }
}
