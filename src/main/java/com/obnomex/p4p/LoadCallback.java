/*
 * Declares no methods; ItemLoadTask keeps a reference of this type.
 */
package com.obnomex.p4p;

public interface LoadCallback {
}
