/*
 * Carries one user's profile fields together with the session token, provider and authenticated
 * flag. A freshly built instance has user id 0, a null token and false, which LannelorApplication
 * uses as the signed-out user.
 */
package za.co.lannelor.domain;

import java.util.Date;

/**
 * The signed-in user and the session token; user 0, not authenticated, is the signed-out user.
 */
public class AuthCredentials {
    private int userId;
    private String email;
    private String username;
    private String firstName;
    private String lastName;
    /**
     * Defaults to the moment the object is built, not the moment the account was created, until it
     * is set.
     */
    private Date dateCreated = new Date();
    private String authToken;
    /**
     * restoreUserSession keeps this value when no provider is stored, so a user row without a
     * stored session ends up with this default.
     */
    private String authProvider = "LANNELOR";
    /**
     * False until it is set, which is why a new instance counts as signed out.
     */
    private boolean authenticated;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
