/*
 * Supplies a file's content stream, name and length for one multipart part.
 */
package com.brirara.internal.request.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface PartSource {
    InputStream createInputStream() throws IOException;

    String getFileName();

    long getLength();
}
