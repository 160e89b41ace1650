package com.rennemex.bmoji.response;

/**
 * Common base of the backend's response bodies.
 */
public class BaseResponse {
}
