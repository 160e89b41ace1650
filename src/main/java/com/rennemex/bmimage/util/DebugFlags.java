/*
 * Logger copies this flag once, when its class initializes.
 */
package com.rennemex.bmimage.util;

public class DebugFlags {
    /**
     * 全局的调试开关
     */
    public static boolean enabled = false;
}
