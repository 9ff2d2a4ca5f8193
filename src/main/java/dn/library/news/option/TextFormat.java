/*
 * Text formats, each carrying a marker tag from getTag; NORMAL carries an empty tag.
 */
package dn.library.news.option;

public enum TextFormat {
    NORMAL(""),
    LINK("-_A_-"),
    BOLD("-_B_-"),
    ITALIC("-_I_-");

    private final String tag;

    private TextFormat(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
