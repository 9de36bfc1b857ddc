package com.brirara.internal.request.multipart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One part of a multipart/form-data body: its headers, then its data.
 */
public abstract class Part {
    private static final String CRLF = "\r\n";

    protected final String name;
    protected String contentType;
    protected String charset;
    protected String transferEncoding;

    protected Part(String name, String contentType, String charset, String transferEncoding) {
        this.name = name;
        this.contentType = contentType;
        this.charset = charset;
        this.transferEncoding = transferEncoding;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setTransferEncoding(String transferEncoding) {
        this.transferEncoding = transferEncoding;
    }

    /** The file name sent in Content-Disposition, or null for a plain field. */
    protected String getFileName() {
        return null;
    }

    protected abstract void sendData(OutputStream out) throws IOException;

    void send(OutputStream out, String boundary) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(boundary).append(CRLF);
        sb.append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (getFileName() != null) {
            sb.append("; filename=\"").append(getFileName()).append('"');
        }
        sb.append(CRLF);
        if (contentType != null) {
            sb.append("Content-Type: ").append(contentType);
            if (charset != null) {
                sb.append("; charset=").append(charset);
            }
            sb.append(CRLF);
        }
        if (transferEncoding != null) {
            sb.append("Content-Transfer-Encoding: ").append(transferEncoding).append(CRLF);
        }
        sb.append(CRLF);
        out.write(sb.toString().getBytes("UTF-8"));
        sendData(out);
        out.write(CRLF.getBytes("US-ASCII"));
    }

    static byte[] toBytes(Part[] parts, String boundary) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Part p : parts) {
            p.send(out, boundary);
        }
        out.write(("--" + boundary + "--" + CRLF).getBytes("US-ASCII"));
        return out.toByteArray();
    }
}
