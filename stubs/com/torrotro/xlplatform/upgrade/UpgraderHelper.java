/*
 * Small stand-in for the maker's platform library: only what this project calls.
 */
package com.torrotro.xlplatform.upgrade;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.ApplicationContext;

public class UpgraderHelper {

    private UpgraderHelper() {}

    /**
     * Creates each class and autowires it through the context's bean factory.
     */
    public static <T> Set<T> instantiateClasses(Set<Class<? extends T>> classes, ApplicationContext context) {
        Set<T> instances = new LinkedHashSet<>();
        for (Class<? extends T> clazz : classes) {
            instances.add(context.getAutowireCapableBeanFactory().createBean(clazz));
        }
        return instances;
    }

    /**
     * The upgrades to a version newer than the given one.
     */
    public static List<Upgrade> filterApplicable(List<Upgrade> upgrades, Version version) {
        return upgrades.stream().filter(u -> u.upgradeVersion().compareTo(version) > 0).collect(Collectors.toList());
    }

    /**
     * The newest version of the component's upgrades, or null when there are none.
     */
    public static Version findRecentVersion(List<Upgrade> upgrades, String component) {
        return upgrades.stream().map(Upgrade::upgradeVersion)
                .filter(v -> component.equals(v.getComponent()))
                .max(Version::compareTo).orElse(null);
    }
}
