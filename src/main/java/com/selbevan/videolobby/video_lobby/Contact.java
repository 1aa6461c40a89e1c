package com.selbevan.videolobby.video_lobby;

/** A person the user may meet in a call, as the Flutter side sends it in the "contacts" JSON. */
public class Contact {

    private String userAcsId;

    private String userFullName;

    private String userImageUrl;

    public String getUserAcsId() {
        return userAcsId;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getUserImageUrl() {
        return userImageUrl;
    }
}
