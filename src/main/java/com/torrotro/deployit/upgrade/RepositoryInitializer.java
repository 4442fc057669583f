/*
 * Runs first-time repository initializations for registered plugin components.
 * initializeComponents instantiates every initializer type the InitializationStrategy finds and
 * groups them by component. It then reads all stored component versions, and for each registered
 * plugin without a stored version runs that plugin's initializers in simple-class-name order and
 * stores version 0.0.0. Components that already have a stored version are left alone, and those
 * whose stored version fails to parse are skipped with a warning. setApplicationContext must be
 * called first, because initializer instantiation uses the context it stores.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class RepositoryInitializer implements IRepositoryInitializer, ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryInitializer.class);

    private ApplicationContext context;
    private final InitializationStrategy initializationStrategy;
    private final RepositoryVersionService repositoryVersionService;

    @Autowired
    public RepositoryInitializer(InitializationStrategy initializationStrategy, RepositoryVersionService repositoryVersionService) {
        this.initializationStrategy = initializationStrategy;
        this.repositoryVersionService = repositoryVersionService;
    }

    @Override
    public void initializeComponents() {
        Map<String, List<RepositoryInitialization>> initializations = getInitializations();

        // Versions are read once up front; a component missing from this map counts as never
        // initialized.
        Map<String, String> versions = repositoryVersionService.getAllComponentVersions();

        // Only registered plugins are visited, so initializers grouped under any other component
        // name never run.
        for (String component : getRegisteredPlugins()) {
            initializeComponent(component, versions, initializations);
        }
    }

    private void initializeComponent(String component, Map<String, String> versions, Map<String, List<RepositoryInitialization>> initializations) {
        String componentVersion = versions.get(component);

        // Pre-parse the version; if it cannot be parsed, skip the initialization
        try {
            //noinspection ResultOfMethodCallIgnored
            if (componentVersion != null) {
                // The result is discarded: the call is only a parse check, and any
                // RuntimeException from it skips this component entirely.
                Version.valueOf(component, componentVersion);
            }
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version", component), e);
            return;
        }

        if (componentVersion == null) {
            doInitializeComponent(component, initializations);
            // The version is stored only after the initializations return, so if one throws, no
            // version is recorded for the component. It is also stored when the component had no
            // initializers at all.
            repositoryVersionService.storeVersionOfComponent(Version.valueOf(component, "0.0.0"));
        } else {
            logger.debug("Component {} is already initialized", component);
        }
    }

    /**
     * Sorting a copy by simple class name gives a run order that does not depend on discovery
     * order; for example, initializers named BInit and AInit run as AInit, then BInit.
     */
    private void doInitializeComponent(String component, Map<String, List<RepositoryInitialization>> initializations) {
        final List<RepositoryInitialization> componentInitializations = initializations.get(component);
        if (componentInitializations != null && !componentInitializations.isEmpty()) {
            final List<RepositoryInitialization> sortedInitializations = new ArrayList<>(componentInitializations);
            sortedInitializations.sort(Comparator.comparing(o -> o.getClass().getSimpleName()));
            logger.info("Initializing repository for component [{}] using: {}", component, sortedInitializations);
            initializationStrategy.doInitializations(sortedInitializations);
        }
    }

    private Map<String, List<RepositoryInitialization>> getInitializations() {
        Collection<RepositoryInitialization> allInitializations = findAndInstantiateApplicableInitializers();
        logger.debug("Found the following initializations: [{}]", allInitializations);
        Map<String, List<RepositoryInitialization>> map = new HashMap<>();
        for (RepositoryInitialization init : allInitializations) {
            // Initializers sharing a component end up in one list in iteration order; they are
            // sorted only later, in doInitializeComponent.
            map.computeIfAbsent(init.getComponent(), i -> new ArrayList<>()).add(init);
        }

        return map;
    }

    Collection<RepositoryInitialization> findAndInstantiateApplicableInitializers() {
        Set<Class<? extends RepositoryInitialization>> initializerClasses = initializationStrategy.findApplicableInitializerTypes();
        // Passes the context stored by setApplicationContext, which is still null if that method
        // has not been called yet.
        return UpgraderHelper.instantiateClasses(initializerClasses, context);
    }

    Set<String> getRegisteredPlugins() {
        return PluginVersions.getRegisteredPlugins();
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }
}
