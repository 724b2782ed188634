package com.mivorio.dev413647.app1067694;

/**
 * Contract for anything that can report whether it is currently selected.
 */
public interface SelectableItem {
    boolean isSelected();
}
