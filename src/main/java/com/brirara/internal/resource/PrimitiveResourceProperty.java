/*
 * A property type that copies its value between two Resources. It writes and reads the value as
 * JSON through Jackson's streaming generator and parser, and generate also gets an outer key from
 * the caller.
 */
package com.brirara.internal.resource;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

import java.io.IOException;

public abstract class PrimitiveResourceProperty extends ResourceProperty {
    public abstract void copy(Resource src, Resource dst);
    public abstract void generate(Resource obj, JsonGenerator jgen, String outerKey) throws JsonGenerationException, IOException;
    public abstract void parse(Resource obj, JsonParser jp) throws JsonParseException, IOException;
}
