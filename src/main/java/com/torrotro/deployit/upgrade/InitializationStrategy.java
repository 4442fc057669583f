/*
 * A Spring component with two separate steps. The first finds the concrete
 * RepositoryInitialization subclasses. The second runs the given instances in list order and logs
 * each class name first.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Finds the repository initializations on the classpath and runs them one after the other; a
 * failing initialization throws.
 */
@Component
public class InitializationStrategy {

    private static final Logger logger = LoggerFactory.getLogger(InitializationStrategy.class);

    public Set<Class<? extends RepositoryInitialization>> findApplicableInitializerTypes() {
        // Delegates the classpath scan to UpgradeStrategy; the result is classes, not instances.
        return UpgradeStrategy.findConcreteSubclasses(RepositoryInitialization.class);
    }

    public void doInitializations(List<RepositoryInitialization> initializations) {
        for (RepositoryInitialization initialization : initializations) {
            logger.info("Running initialization {}", initialization.getClass().getName());
            // An exception from one initialization stops the loop, and the later ones do not run.
            initialization.doInitialize();
        }
    }
}
