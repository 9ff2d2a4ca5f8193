/*
 * Three named table looks, with no fields or methods of their own.
 */
package dn.library.news.option;

public enum TableTheme {
    NORMAL,
    BORDER,
    NEAR_GRAY
}
