/*
 * An empty base type shared by every resource property kind.
 */
package com.brirara.internal.resource;

public abstract class ResourceProperty {
}
