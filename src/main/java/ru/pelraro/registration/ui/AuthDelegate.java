package ru.pelraro.registration.ui;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;

/**
 * делегат активити авторизации
 */
public abstract class AuthDelegate<T extends BaseAuthActivity> {
    /**
     * получить тип аккаунта по умолчанию
     */
    public String getAccountType() {
        return "ru.pelraro";
    }

    /**
     * получить UID из AppsFlyer
     */
    public String getAppsFlyerUID(Context context) {
        // Called from BaseAuthActivity.onCreate, which passes the result to the auth fragment as
        // "extenid".
        return AppsFlyerLib.b(context);
    }

    /**
     * колбэк для выполнения действий при успешной авторизации
     * @param activity активити, на котором показан фрагмент авторизации
     * @param args доп аргументы
     */
    public abstract void onAuthSucceeded(T activity, String authAccount, String password, Bundle args);
}
