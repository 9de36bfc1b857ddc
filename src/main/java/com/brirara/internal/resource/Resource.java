package com.brirara.internal.resource;

/**
 * Base of the objects that a ResourceClass describes.
 */
public class Resource {
}
