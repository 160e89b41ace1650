package com.rennemex.bmoji.util;

/**
 * Global on/off switch, off by default; mutable and not synchronised.
 */
public class Config {
    public static boolean enabled = false;
}
