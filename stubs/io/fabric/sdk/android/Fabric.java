package io.fabric.sdk.android;

import android.content.Context;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the crash reporter's host (Fabric): it only records that it was set up with its
 * kits; nothing is reported anywhere.
 */
public class Fabric {
    private static Fabric singleton;
    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static boolean isInitialized() {
        return singleton != null;
    }

    public static Fabric with(Context context, Kit... kits) {
        return with(new Builder(context).kits(kits).build());
    }

    public static synchronized Fabric with(Fabric fabric) {
        if (singleton == null) {
            singleton = fabric;
        }
        return singleton;
    }

    public static class Builder {
        private Kit[] kits = new Kit[0];

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder threadPoolExecutor(ExecutorService executor) {
            // Ignored here; Fabric would start its kits on this executor.
            return this;
        }

        public Fabric build() {
            return new Fabric(kits);
        }
    }
}
