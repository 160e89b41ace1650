/*
 * The direction a list is scrolling in, or STOP when still.
 */
package com.rennemex.bmoji.view;

/**
 * list滚动的状态
 */
public enum ScrollState {
    STOP,
    UP,
    DOWN
}
