package com.brirara.internal.request.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A text field, encoded in the given charset.
 */
public class StringPart extends Part {
    private final String value;

    public StringPart(String name, String value, String charset) {
        super(name, "text/plain", charset, "8bit");
        this.value = value;
    }

    @Override
    protected void sendData(OutputStream out) throws IOException {
        out.write(value == null ? new byte[0] : value.getBytes(charset == null ? "US-ASCII" : charset));
    }
}
