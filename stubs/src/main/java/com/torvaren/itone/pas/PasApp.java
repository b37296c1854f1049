/*
 * Stand-in for the platform's password/account settings holder.
 */
package com.torvaren.itone.pas;

import com.torvaren.itone.App;

public final class PasApp {
    public static final Config config = new Config();

    private PasApp() {
    }

    public static final class Config {
        /** Failed password tries allowed, from the setting password.retry.count; null when unset. */
        public Integer getRetryCountNumber() {
            String value = App.setting("password.retry.count");
            return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
        }
    }
}
