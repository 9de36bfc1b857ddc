package com.brirara.internal.resource;

/**
 * Parameters of a blob upload; BlobPostRequest only keeps them.
 */
public class BlobUploadParameters {
}
