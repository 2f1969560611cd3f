/*
 * Empty final class with no members; it declares nothing to use.
 */
package com.obnomex.resources;

public final class ResourceRoot {
      
}
