/*
 * Brings each component's stored repository version up to date by running Upgrade instances.
 * Components and upgrades come from addComponent and addUpgrade, or from autoUpgrade, which puts
 * the "deployit" plugin first and instantiates the upgrade types the UpgradeStrategy finds. For
 * each component in insertion order, upgradeComponent reads the stored version and filters the
 * applicable upgrades. A version-0 component is only stamped with a version; any other component
 * runs its upgrades grouped by target version, and each version is stored after its group
 * finishes. Verify-only mode throws UpgradeRejectedException instead of changing anything.
 */
package com.torrotro.deployit.upgrade;

import com.torrotro.deployit.booter.local.PluginVersions;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;
import com.torrotro.xlplatform.upgrade.UpgraderHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class Upgrader implements ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(Upgrader.class);

    /**
     * Insertion order here is the order in which components are upgraded; adding the same
     * component twice has no effect.
     */
    private final Set<String> components = new LinkedHashSet<>();
    private final String COMPONENT_DEPLOYIT = "deployit";
    /**
     * Lists are only ever appended to, so upgrades added with addUpgrade and those found by
     * autoUpgrade end up together.
     */
    private final Map<String, List<Upgrade>> upgrades = new HashMap<>();

    private final boolean forceUpgrades;

    private ApplicationContext applicationContext;
    private final UpgradeStrategy upgradeStrategy;
    /**
     * Set once the user confirms, so each Upgrader instance prompts at most once.
     */
    private boolean questionAsked = false;
    private final RepositoryVersionService repositoryVersionService;

    public Upgrader(UpgradeStrategy upgradeStrategy, boolean forceUpgrades, RepositoryVersionService repositoryVersionService) {
        this.upgradeStrategy = upgradeStrategy;
        this.forceUpgrades = forceUpgrades;
        this.repositoryVersionService = repositoryVersionService;
    }

    public void addComponent(String component) {
        components.add(component);
    }

    public void addUpgrade(Upgrade upgrade) {
        // The component comes from the upgrade's target version, so adding an upgrade also
        // schedules its component.
        String component = upgrade.upgradeVersion().getComponent();
        addComponent(component);
        upgrades.computeIfAbsent(component, c -> new ArrayList<>()).add(upgrade);
    }

    public void applyUpgrades() {
        applyUpgrades(false);
    }

    public void applyUpgrades(boolean verifyOnly) {
        components.forEach(component -> upgradeComponent(component, verifyOnly));
    }

    public void autoUpgrade() {
        autoUpgrade(false);
    }

    public void autoUpgrade(boolean verifyOnly) {

        // The comparator maps "deployit" to false and every other name to true, and false sorts
        // first. Because sorted is stable on ordered streams, the other plugins keep the order the
        // registry's set yields; for example, {a, deployit, b} becomes deployit, a, b.
        PluginVersions.getRegisteredPlugins().stream()
                .sorted((left, right) -> Boolean.compare(!COMPONENT_DEPLOYIT.equals(left), !COMPONENT_DEPLOYIT.equals(right)))
                .forEach(components::add);

        // Merges the discovered upgrades into any already added through addUpgrade.
        findUpgrades().forEach((c, l) -> upgrades.computeIfAbsent(c, i -> new ArrayList<>()).addAll(l));

        applyUpgrades(verifyOnly);
    }

    public Version getComponentVersion(String component) {
        return repositoryVersionService.readVersionOfComponent(component);
    }

    void upgradeComponent(String component) {
        upgradeComponent(component, false);
    }

    void upgradeComponent(String component, boolean verifyOnly) {
        logger.debug("Checking component [{}] for upgrades", component);
        Version componentVersion;
        try {
            componentVersion = getComponentVersion(component);
        } catch (RuntimeException e) {
            logger.warn(String.format("Component [%s] has an invalid version -- skipping upgrade", component), e);
            return;
        }

        if (componentVersion == null) {
            logger.debug("Skipping upgrade of component {} as it is not registered", component);
            return;
        }

        logger.debug("Component [{}] has version [{}] in the repository", component, componentVersion);
        // A component with no upgrades gets an empty list, so filtering still works and a
        // version-0 component can still be stamped below.
        List<Upgrade> componentUpgrades = Optional.ofNullable(upgrades.get(component)).orElse(new ArrayList<>());
        List<Upgrade> applicableUpgrades = UpgraderHelper.filterApplicable(componentUpgrades, componentVersion);

        // For a version-0 component no upgrade is run. It is stamped with the most recent version
        // among its applicable upgrades, or else with the plugin's registered version.
        if (componentVersion.isVersion0()) {
            // In verify mode the exception is thrown before anything is stored.
            if (verifyOnly) {
                throw new UpgradeRejectedException("Verification failed, found new component.");
            }
            Version versionOfComponent = UpgraderHelper.findRecentVersion(applicableUpgrades, component);
            if (versionOfComponent == null && PluginVersions.getVersionFor(component) != null) {
                versionOfComponent = Version.valueOf(component, PluginVersions.getVersionFor(component));
            }
            repositoryVersionService.storeVersionOfComponent(versionOfComponent);
            logger.debug("Setting version [{}] for component [{}]", versionOfComponent, component);
        } else if (!applicableUpgrades.isEmpty()) {
            logger.info("Checked component [{}] which is at version [{}] -> Found upgrades to run: {}", component, componentVersion, applicableUpgrades);
            // The pending upgrades are logged first, so verify mode reports them before rejecting.
            if (verifyOnly) {
                throw new UpgradeRejectedException("Verification failed, found new upgrades to apply.");
            }
            // If any upgrade of this component requests confirmation, the prompt runs once before
            // any of them; a confirmation already given for an earlier component is not asked
            // again.
            if (applicableUpgrades.stream().anyMatch(Upgrade::isAskForUpgrade)) {
                askForUpgrade();
            }
            applyUpgrades(applicableUpgrades);
        }
    }

    public void askForUpgrade() {
        // With forceUpgrades set, no prompt is shown and questionAsked stays false.
        if (!questionAsked && !forceUpgrades) {
            logger.warn("Ensure that you're running in 'interactive' mode and look at your console to continue the upgrade process.");
            String NL = System.lineSeparator();
            logger.info("Upgraders need to be run, asking user to confirm.");
            String msg = NL +
                    "*** WARNING ***" + NL +
                    "We detected that we need to upgrade your repository" + NL +
                    "Before continuing we suggest you backup your repository in case the upgrade fails." + NL +
                    "Please ensure you have 'INFO' level logging configured." + NL +
                    "Please enter 'yes' if you want to continue [no]: ";

            System.out.print(msg);
            String response = read();
            // Only a case-insensitive "yes" (surrounding spaces are trimmed by read) continues. An
            // empty line, "y", or end of input (null) publishes a shutdown event and then throws
            // to abort the upgrade.
            if (!"yes".equalsIgnoreCase(response)) {
                logger.error("Did not receive an affirmative response on running upgrades, shutting down.");
                EventBusHolder.publish(new ShutdownEvent());
                throw new UpgradeRejectedException("Did not receive an affirmative response on running upgrades, shutting down.");
            }
            logger.info("User response was: {}", response);
            questionAsked = true;
        }
    }

    private void applyUpgrades(List<Upgrade> applicableUpgrades) {
        // The TreeSet orders the distinct target versions by Version's natural ordering and drops
        // duplicates, so each version becomes one step. For example, upgrades to 1.2, 1.1 and 1.2
        // give two steps, 1.1 and then 1.2, with both 1.2 upgrades run together.
        Set<Version> versions = applicableUpgrades.stream()
                .map(Upgrade::upgradeVersion)
                .collect(Collectors.toCollection(TreeSet::new));
        Map<Version, List<Upgrade>> versionToUpgradeMap = new HashMap<>();
        applicableUpgrades.forEach(u -> versionToUpgradeMap.computeIfAbsent(u.upgradeVersion(), v -> new ArrayList<>()).add(u));
        for (Version version : versions) {
            updateVersion(version, versionToUpgradeMap.get(version));
        }
    }

    /**
     * The version is stored only after doUpgrades returns. If an upgrade throws, the repository
     * keeps the previous version and no later version group runs.
     */
    protected void updateVersion(Version version, List<Upgrade> upgrades) {
        logger.info("Upgrading to version [{}]", version);
        upgradeStrategy.doUpgrades(upgrades);
        repositoryVersionService.storeVersionOfComponent(version);
    }

    public Map<String, List<Upgrade>> findUpgrades() {
        Set<Class<? extends Upgrade>> upgradeClasses = upgradeStrategy.findApplicableUpgradeTypes();
        Set<Upgrade> allUpgrades = UpgraderHelper.instantiateClasses(upgradeClasses, applicationContext);
        logger.debug("Found the following upgrades: [{}]", allUpgrades);
        final Map<String, List<Upgrade>> byComponent = new HashMap<>();
        // Groups upgrades by the component of their target version, using the context stored by
        // setApplicationContext.
        allUpgrades.forEach(u -> byComponent.computeIfAbsent(u.upgradeVersion().getComponent(), c -> new ArrayList<>()).add(u));
        return byComponent;
    }

    protected String read() {
        // A new reader wraps System.in on each call. It returns the trimmed line, or null at end
        // of input, and rethrows an IOException unchecked.
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            String line = stdin.readLine();
            if (line == null)
                return null;
            return line.trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
