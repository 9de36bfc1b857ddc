package com.brirara.internal.resource;

import java.util.HashMap;

/**
 * Describes one kind of Resource: its class, its JSON name and its properties by name.
 */
public abstract class ResourceClass {
    public Class<?> mObjectClass;
    public String mResourceName;
    public HashMap<String, ResourceProperty> mProperties = new HashMap<String, ResourceProperty>();

    public ResourceClass(Class<?> klass, String resourceName) {
        mObjectClass = klass;
        mResourceName = resourceName;
    }

    public abstract Resource factory();
}
