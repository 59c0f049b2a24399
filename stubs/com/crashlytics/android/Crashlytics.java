package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Crashlytics (not served here): keeps the user it is told about and the exceptions
 * logged, and hands out the Answers that keeps custom events. Nothing is sent anywhere.
 */
public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public final Answers answers = new Answers();

    private String userIdentifier;
    private String userName;
    private String userEmail;
    private final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void setUserIdentifier(String identifier) {
        INSTANCE.userIdentifier = identifier;
    }

    public static void setUserName(String name) {
        INSTANCE.userName = name;
    }

    public static void setUserEmail(String email) {
        INSTANCE.userEmail = email;
    }

    /**
     * The library reports the throwable as a non-fatal issue; this stub only appends it for
     * getExceptions, a getter the library lacks.
     */
    public static void logException(Throwable throwable) {
        INSTANCE.exceptions.add(throwable);
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public List<Throwable> getExceptions() {
        return exceptions;
    }
}
