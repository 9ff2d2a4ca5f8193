/*
 * Mutable holder of a user's token, profile details, provider and expiry.
 */
package dn.library.utility.social;

public class User {

    public String token;
    public String name;
    public String email;
    public String picture;
    public String provider;
    public String expiresIn;
}
