/*
 * Resource with only the base fields; parseExtra reads nothing more.
 */
package com.rennemex.bmoji.resource;

import org.json.JSONObject;

public class EmptyResource extends BmojiResource {

    public EmptyResource(String rootDir, JSONObject json) {
        super(rootDir, json);
    }

    public EmptyResource() {
        super();
    }

    @Override
    public void parseExtra(String rootDir, JSONObject json) {
    }
}
