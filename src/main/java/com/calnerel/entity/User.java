package com.calnerel.entity;

import com.calnerel.main.Helper;

import org.json.JSONObject;

/** The signed-in user, kept as JSON in the main folder's "User" file; ID 0 means nobody. */
public class User {
    private Integer ID = 0;
    private String email = "";
    private String password = "";

    public User getUser() {
        User user = new User();
        try {
            JSONObject o = new JSONObject(Helper.readFileAsString("User"));
            user.ID = o.optInt("ID");
            user.email = o.optString("email");
            user.password = o.optString("password");
        } catch (Exception e) {
            // no stored user
        }
        return user;
    }

    public Integer getID() {
        return ID;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
