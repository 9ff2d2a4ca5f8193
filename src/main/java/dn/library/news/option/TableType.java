package dn.library.news.option;

/**
 * Decided by where a table's first image sits.
 */
public enum TableType {
    TEXT,
    HAS_IMAGE_TOP,
    HAS_IMAGE_LEFT
}
