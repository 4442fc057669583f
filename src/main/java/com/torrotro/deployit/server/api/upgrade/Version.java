/*
 * Parses and checks the version text once, keeping the three numbers for ordering and the trimmed
 * text for storing. Ordering uses only the numbers, while equality also needs the same component.
 */
package com.torrotro.deployit.server.api.upgrade;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The version of one component: major.minor.micro, with an optional -qualifier that ordering
 * ignores.
 */
public final class Version implements Comparable<Version> {

    /**
     * Three runs of digits separated by dots, then optionally a dash and any text; leading zeros
     * are allowed, as in 01.2.3.
     */
    private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-.+)?");

    private final String component;
    private final String version;
    private final int[] numbers = new int[3];

    private Version(String component, String version) {
        // The text is trimmed before matching, so " 1.2.3 " is accepted, while null and 1.2 both
        // throw.
        Matcher matcher = version == null ? null : PATTERN.matcher(version.trim());
        if (matcher == null || !matcher.matches()) {
            throw new IllegalArgumentException("Version [" + version + "] of component [" + component + "] is not of the form major.minor.micro");
        }
        for (int i = 0; i < 3; i++) {
            // A run of digits too long for an int makes parseInt throw NumberFormatException.
            numbers[i] = Integer.parseInt(matcher.group(i + 1));
        }
        this.component = component;
        this.version = version.trim();
    }

    public static Version valueOf(String component, String version) {
        return new Version(component, version);
    }

    public String getComponent() {
        return component;
    }

    /**
     * The version text as given, for storing.
     */
    public String getVersion() {
        return version;
    }

    public boolean isVersion0() {
        return numbers[0] == 0 && numbers[1] == 0 && numbers[2] == 0;
    }

    @Override
    public int compareTo(Version other) {
        // Compares major, then minor, then micro, so 1.10.0 sorts above 1.9.5; the component and
        // qualifier are ignored.
        for (int i = 0; i < 3; i++) {
            int c = Integer.compare(numbers[i], other.numbers[i]);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Adds the component but still ignores the qualifier, so 1.2.3-beta equals 1.2.3 of the
        // same component; hashCode uses the same fields to agree.
        return o instanceof Version && Objects.equals(component, ((Version) o).component) && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(component, numbers[0], numbers[1], numbers[2]);
    }

    @Override
    public String toString() {
        return component + " " + version;
    }
}
