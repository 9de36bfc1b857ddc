/*
 * A Resource holding one boolean flag. It is registered under "parental_control" with a factory,
 * plus an "enabled" accessor that reads and writes the field directly.
 */
package com.brirara.internal.resource;

public class ParentalControl extends Resource {
    public boolean enabled;

    public static ResourceClass getResourceClass() {
        ResourceClass klass = new ResourceClass(ParentalControl.class, "parental_control") {
            @Override
            public Resource factory() {
                return new ParentalControl();
            }
        };
        
        // The accessors cast their argument, so passing any other Resource type throws
        // ClassCastException.
        klass.mProperties.put("enabled", new BooleanResourceProperty() {
            @Override
            public void set(Resource obj, boolean val) {
                ((ParentalControl)obj).enabled = val;
            }

            @Override
            public boolean get(Resource obj) {
                return ((ParentalControl)obj).enabled;
            }
        });
        return klass;
    }
}
