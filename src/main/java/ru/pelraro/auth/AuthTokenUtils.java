/*
 * Plain concatenation, type first: type "t" and package "a.b" give "t:a.b", and a null input
 * becomes the text "null".
 */
package ru.pelraro.auth;

/**
 * Token types that belong to one client application are the token type followed by the
 * application's package.
 */
public class AuthTokenUtils {

    public static String getTokenType(String packageName, String type) {
        return type + ":" + packageName;
    }
}
