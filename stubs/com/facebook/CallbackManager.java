/*
 * Stand-in for the Facebook SDK's com.facebook.CallbackManager (sign-in service, not rebuilt).
 * The stand-in's login completes without opening a Facebook screen, so no activity result is ever
 * one of its own: onActivityResult handles none and returns false.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
