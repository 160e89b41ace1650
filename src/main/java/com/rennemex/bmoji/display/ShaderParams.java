package com.rennemex.bmoji.display;

/**
 * Declares no members. ShaderParams$1 holds an instance of it.
 */
public class ShaderParams {
}
