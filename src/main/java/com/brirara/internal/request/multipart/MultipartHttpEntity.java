package com.brirara.internal.request.multipart;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data body made of the given parts.
 */
public class MultipartHttpEntity extends AbstractHttpEntity {
    private final String boundary = "----BriraRa" + UUID.randomUUID().toString().replace("-", "");
    private final byte[] content;

    public MultipartHttpEntity(Part[] parts) {
        try {
            content = Part.toBytes(parts, boundary);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        setContentType("multipart/form-data; boundary=" + boundary);
    }

    public boolean isRepeatable() {
        return true;
    }

    public long getContentLength() {
        return content.length;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(content);
    }

    public boolean isStreaming() {
        return false;
    }
}
