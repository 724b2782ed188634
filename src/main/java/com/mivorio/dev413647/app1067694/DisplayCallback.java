/*
 * Marker subtype of BaseCallback that adds no methods.
 */
package com.mivorio.dev413647.app1067694;

public interface DisplayCallback extends BaseCallback {
}
