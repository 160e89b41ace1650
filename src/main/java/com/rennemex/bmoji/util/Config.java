package com.rennemex.bmoji.util;

/**
 * Debug switch (crash reporter debug mode, strict provider URIs, statistic event names in the log),
 * off by default; mutable and not synchronised.
 */
public class Config {
    public static boolean debug = false;
}
