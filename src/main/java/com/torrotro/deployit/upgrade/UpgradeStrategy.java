/*
 * Locates Upgrade implementations by scanning the classpath under the base package, and runs a
 * given list of upgrades in list order. findApplicableUpgradeTypes returns only classes.
 * doUpgrades receives ready instances, so building and ordering that list is up to the caller.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the upgrades on the classpath and runs them one after the other; a failing upgrade throws.
 */
@Component
public class UpgradeStrategy {

    private static final Logger logger = LoggerFactory.getLogger(UpgradeStrategy.class);
    /**
     * This is the scanning root: only classes in this package or its subpackages are found.
     */
    private static final String BASE_PACKAGE = "com.torrotro";

    public Set<Class<? extends Upgrade>> findApplicableUpgradeTypes() {
        return findConcreteSubclasses(Upgrade.class);
    }

    /**
     * Logs each upgrade and then runs it, in list order. An exception from one upgrade stops the
     * loop, so the upgrades after it are not run.
     */
    public void doUpgrades(List<Upgrade> upgrades) {
        for (Upgrade upgrade : upgrades) {
            logger.info("Running upgrade {} to version [{}]", upgrade.getClass().getName(), upgrade.upgradeVersion());
            upgrade.doUpgrade();
        }
    }

    /**
     * The concrete subclasses of the given type under the base package, found by Spring's
     * classpath scanning.
     */
    @SuppressWarnings("unchecked")
    static <T> Set<Class<? extends T>> findConcreteSubclasses(Class<T> type) {
        // Passing false turns off the default filters, so classes need no @Component annotation;
        // the assignable-type filter alone selects them.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(type));
        // The LinkedHashSet keeps the scan order and holds each class only once.
        Set<Class<? extends T>> classes = new LinkedHashSet<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(BASE_PACKAGE)) {
            // Class names are resolved with the class loader that loaded this class.
            classes.add((Class<? extends T>) ClassUtils.resolveClassName(candidate.getBeanClassName(), UpgradeStrategy.class.getClassLoader()));
        }
        return classes;
    }
}
