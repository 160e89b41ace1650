package com.rennemex.bmoji.upgrade;

public interface GifUpgradeListener {
    void onUpgraded();
}
