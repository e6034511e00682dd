/*
 * Holds a user's name, which is fixed at construction, and a password and a secret question and
 * answer that are set later. Only the name and the password can be read back.
 */
package com.esri.arcgis.discovery.admin.security;

import java.io.Serializable;

/**
 * A user of the site. Users travel in requests to identity-store providers, so they are serializable.
 */
public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The name is final, so a different name needs a new User.
     */
    private final String name;
    private String secretQuestion;
    private String secretAnswer;
    private String password;

    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }
}
