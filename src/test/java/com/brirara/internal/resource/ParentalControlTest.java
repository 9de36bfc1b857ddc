/*
 * Checks the enabled property of ParentalControl on its own: copying it between two instances, and
 * writing and reading it as a one-field JSON object through the Jackson streaming API.
 */
package com.brirara.internal.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class ParentalControlTest {
    private final JsonFactory json = new JsonFactory();
    private final ResourceClass klass = ParentalControl.getResourceClass();
    /**
     * The property is looked up by name in the class's property map and cast to its boolean type.
     */
    private final BooleanResourceProperty enabled = (BooleanResourceProperty) klass.mProperties.get("enabled");

    private String write(Resource r) throws Exception {
        StringWriter w = new StringWriter();
        JsonGenerator g = json.createJsonGenerator(w);
        g.writeStartObject();
        enabled.generate(r, g, "enabled");
        g.writeEndObject();
        g.close();
        return w.toString();
    }

    private ParentalControl read(String text) throws Exception {
        JsonParser p = json.createJsonParser(text);
        // Three tokens move the parser past the object start and the field name onto the value,
        // where parse expects to sit: for {"enabled":false} that is VALUE_FALSE.
        p.nextToken();
        p.nextToken();
        p.nextToken();
        // A new instance from the factory starts with enabled false, as the first write in the
        // second test shows.
        ParentalControl r = (ParentalControl) klass.factory();
        enabled.parse(r, p);
        return r;
    }

    @Test
    public void enabledIsCopiedWrittenAndReadBack() throws Exception {
        ParentalControl on = (ParentalControl) klass.factory();
        on.enabled = true;
        ParentalControl copy = (ParentalControl) klass.factory();
        enabled.copy(on, copy);
        assertTrue(copy.enabled);

        assertEquals("{\"enabled\":true}", write(copy));
        assertTrue(read(write(copy)).enabled);
    }

    @Test
    public void falseRoundTripsAndANonBooleanIsRefused() throws Exception {
        assertEquals("{\"enabled\":false}", write(klass.factory()));
        assertFalse(read("{\"enabled\":false}").enabled);
        try {
            // A string value is refused with JsonParseException, not read as true or false.
            read("{\"enabled\":\"yes\"}");
            fail();
        } catch (JsonParseException expected) {
        }
    }
}
