package at.melrito.bk.beans.api;

/**
 * The body of the auth call. Setters return this so calls can be chained.
 */
public class AuthorizationRequest {

    private String identifier;
    private String password;

    public AuthorizationRequest setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public AuthorizationRequest setPassword(String password) {
        this.password = password;
        return this;
    }
}
