package com.mivorio.dev413647.app1067694;

/**
 * Root type of the display callbacks.
 */
public interface BaseCallback {
}
