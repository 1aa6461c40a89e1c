package com.belnovel.mobile;

interface UserStorage {

    User getStoredUser();

    /** null forgets the user. */
    void storeUser(User user);
}
