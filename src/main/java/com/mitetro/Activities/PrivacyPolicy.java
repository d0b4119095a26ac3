package com.mitetro.Activities;

import com.mitetro.R;

/**
 * Shows the current privacy policy: the HTML document the backend serves at /privacy_policy, the
 * way TermsConditions shows the terms.
 */
public class PrivacyPolicy extends TermsConditions {
    public PrivacyPolicy() {
        layout = R.layout.activity_privacy_policy;
        webId = R.id.webPolicy;
        title = R.string.privacy_title;
        path = "/privacy_policy";
        screenName = "PrivacyPolicy";
    }
}
