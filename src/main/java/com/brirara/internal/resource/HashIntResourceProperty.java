/*
 * A property type whose accessors read and write a String-to-Integer map on a Resource.
 */
package com.brirara.internal.resource;

import java.util.HashMap;

public abstract class HashIntResourceProperty extends ResourceProperty {
    public abstract void set(Resource obj, HashMap<String, Integer> val);
    public abstract HashMap<String, Integer> get(Resource obj);

}
