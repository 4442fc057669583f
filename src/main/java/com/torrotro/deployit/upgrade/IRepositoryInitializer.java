/*
 * Declares the single entry point that runs repository initializations for components.
 */
package com.torrotro.deployit.upgrade;

public interface IRepositoryInitializer {
    void initializeComponents();
}
