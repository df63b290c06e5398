package com.talnetor.libbielibrary;

/**
 * What a page needs to know of the window that shows it.
 */
public interface AppInfo {
    int getHeight();
}
