package com.rennemex.bmoji.activity.common;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.rennemex.bmoji.activity.album.MyEmojiActivity;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.PermissionUtils;

/**
 * 启动页：打开相册 MyEmojiActivity。存储权限的回答和从设置页返回都用 MyEmojiActivity.start 的请求码 10001。
 * 通知栏点击经 LauncherService 打开本页，带 param.action / param.action.data / param.from.notify。
 */
public class MainActivity extends BaseActivity {

    /**
     * Both the permission answer and the return from the settings page are matched against this
     * code.
     */
    private static final int REQUEST_STORAGE = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Logger.info("param.action:" + intent.getIntExtra("param.action", -1) + " param.action.data:"
                + intent.getStringExtra("param.action.data") + " param.from.notify:" + intent.getBooleanExtra("param.from.notify", false));
        MyEmojiActivity.start(this);
        // With the permission already granted this page closes at once. Otherwise it stays open to
        // receive the answer.
        if (isStorageGranted()) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            onStorageAnswered();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_STORAGE) {
            onStorageAnswered();
        }
    }

    private void onStorageAnswered() {
        // The album is started again only when the permission was granted. This page finishes
        // either way, so a denial closes it.
        if (isStorageGranted()) {
            MyEmojiActivity.start(this);
        }
        finish();
    }

    private boolean isStorageGranted() {
        return PermissionUtils.getInstance().hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
