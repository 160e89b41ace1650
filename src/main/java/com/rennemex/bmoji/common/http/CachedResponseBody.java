/*
 * Response body that serves bytes already read from another body out of an in-memory buffer, while
 * its content type and length still come from that upstream body. Closing it closes both the
 * buffer and the upstream body.
 */
package com.rennemex.bmoji.common.http;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class CachedResponseBody extends ResponseBody {

    private final ResponseBody upstream;
    private final Buffer buffer;

    public CachedResponseBody(ResponseBody upstream, byte[] bs) {
        this.upstream = upstream;
        this.buffer = new Buffer();
        buffer.write(bs);
    }

    @Override
    public MediaType contentType() {
        return upstream.contentType();
    }

    @Override
    public long contentLength() {
        return upstream.contentLength();
    }

    @Override
    public BufferedSource source() {
        return buffer;
    }

    @Override
    public void close() {
        super.close();
        buffer.close();
        upstream.close();
    }
}
