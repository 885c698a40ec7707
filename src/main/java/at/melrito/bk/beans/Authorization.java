package at.melrito.bk.beans;

/**
 * The answer of the auth calls; Gson fills it from {"token": ...}.
 */
public class Authorization {

    private String token;

    public String getToken() {
        return token;
    }
}
