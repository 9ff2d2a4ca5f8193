/*
 * Kinds of native content, each paired with a marker tag string; TEXT carries an empty tag.
 */
package dn.library.news.option;

public enum NativeType {
    TEXT(""),
    FRAME("-_FRAME_-"),
    IMAGE("-_IMAGE_-"),
    TABLE("-_TABLE_-");

    private final String tag;

    private NativeType(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
