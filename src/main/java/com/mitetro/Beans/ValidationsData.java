package com.mitetro.Beans;

/**
 * What the server asks of this client: requirements and updates name the versions to accept
 * ("terms_version", "policy_version", "app_version").
 */
public class ValidationsData {
    private String[] requirements;
    private String[] updates;

    public String[] getRequirements() {
        return requirements;
    }

    public String[] getUpdates() {
        return updates;
    }
}
