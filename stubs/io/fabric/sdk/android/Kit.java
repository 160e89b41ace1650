package io.fabric.sdk.android;

/**
 * Stand-in for the crash reporter's (Fabric) kit type: a feature that Fabric starts.
 */
public abstract class Kit {
}
