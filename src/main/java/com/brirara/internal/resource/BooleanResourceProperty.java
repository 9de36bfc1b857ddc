package com.brirara.internal.resource;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public abstract class BooleanResourceProperty extends PrimitiveResourceProperty {
    public abstract void set(Resource obj, boolean val);
    public abstract boolean get(Resource obj);

    @Override
    public void copy(Resource src, Resource dst) {
        set(dst, get(src));
    }

    @Override
    public void generate(Resource obj, JsonGenerator jgen, String outerKey) throws JsonGenerationException, IOException {
        jgen.writeFieldName(outerKey);
        jgen.writeBoolean(get(obj));
    }

    @Override
    public void parse(Resource obj, JsonParser jp) throws JsonParseException, IOException {
        set(obj, jp.getBooleanValue());
    }
}
