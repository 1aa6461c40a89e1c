package com.belnovel.mobile;

import java.io.Serializable;
import java.util.Objects;

/** The signed-in user of the Acme API: organisation, user id and access token. */
public final class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The user of an app that has not signed anyone in; its records are not uploaded. */
    public static final User DEFAULT_USER = new User("default", "default", "");

    private final String organizationID;
    private final String belnovelUserID;
    private final String accessToken;

    public User(String organizationID, String belnovelUserID, String accessToken) {
        this.organizationID = organizationID;
        this.belnovelUserID = belnovelUserID;
        this.accessToken = accessToken;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    public String getBelnovelUserID() {
        return belnovelUserID;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof User)) {
            return false;
        }
        User other = (User) o;
        return Objects.equals(organizationID, other.organizationID) && Objects.equals(belnovelUserID, other.belnovelUserID)
                && Objects.equals(accessToken, other.accessToken);
    }

    @Override
    public int hashCode() {
        return Objects.hash(organizationID, belnovelUserID, accessToken);
    }
}
