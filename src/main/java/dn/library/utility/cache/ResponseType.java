/*
 * Chooses whether a download delivers a decoded bitmap or a file path.
 */
package dn.library.utility.cache;

public enum ResponseType {
    BITMAP,
    LOCAL_PATH
}
