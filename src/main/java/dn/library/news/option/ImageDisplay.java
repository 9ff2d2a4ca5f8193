/*
 * Enumerates two image display options, PICASSO and DEFAULT.
 */
package dn.library.news.option;

public enum ImageDisplay {
    PICASSO,
    DEFAULT
}
