/*
 * Lists the two login providers; each id also serves as the preferences key marking a stored
 * login.
 */
package dn.library.utility.social;

public enum Provider {

    FACEBOOK("facebook"), GOOGLE("google");

    private final String id;

    Provider(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
