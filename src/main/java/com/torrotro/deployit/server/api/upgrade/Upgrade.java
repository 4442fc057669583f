package com.torrotro.deployit.server.api.upgrade;

/**
 * One step that brings a component's repository to a version.
 */
public abstract class Upgrade {

    public abstract Version upgradeVersion();

    /**
     * Whether the user is asked to confirm before this upgrade runs.
     */
    public boolean isAskForUpgrade() {
        return true;
    }

    public abstract void doUpgrade();
}
