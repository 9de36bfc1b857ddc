package com.brirara.internal.resource;

import com.brirara.internal.vendor.org.codehaus.jackson.JsonGenerationException;
import com.brirara.internal.vendor.org.codehaus.jackson.JsonGenerator;
import com.brirara.internal.vendor.org.codehaus.jackson.JsonParseException;
import com.brirara.internal.vendor.org.codehaus.jackson.JsonParser;

import java.io.IOException;

public abstract class PrimitiveResourceProperty extends ResourceProperty {
    public abstract void copy(Resource src, Resource dst);
    public abstract void generate(Resource obj, JsonGenerator jgen, String outerKey) throws JsonGenerationException, IOException;
    public abstract void parse(Resource obj, JsonParser jp) throws JsonParseException, IOException;
}
