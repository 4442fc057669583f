package com.torrotro.deployit.server.api.upgrade;

/**
 * Sets up the repository of a component on its first start.
 */
public abstract class RepositoryInitialization {

    public abstract String getComponent();

    public abstract void doInitialize();
}
