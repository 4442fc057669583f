/*
 * Drives repository initialization and upgrade through a small Spring context, with a file-backed
 * version store in a temp folder, scripted standard input and captured standard output. The test
 * classes record into the static list ran what ran and, for upgrades, the stored version at that
 * moment. That lets a test check both the run order and the version stamped after each step. Each
 * context() call builds a fresh context around the same version service, with the force flag
 * passed to the Upgrader. The tests expect one-time initialization, and upgrades that run in
 * version order. They also expect a single question, a shutdown event on any answer other than
 * YES, and a stored version that stops at the last upgrade that succeeded.
 */
package com.torrotro.deployit.upgrade;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.server.api.upgrade.RepositoryInitialization;
import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.xlplatform.upgrade.RepositoryVersionService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

class RepositoryUpgradeTest {

    /**
     * Static so that classes the context creates can record into it; setUp clears it because it
     * outlives each test instance.
     */
    static final List<String> ran = new ArrayList<>();

    /**
     * Both initializations report component "deployit" (AInitialization inherits it); the tests
     * expect A to run before B.
     */
    public static class BInitialization extends RepositoryInitialization {
        @Override
        public String getComponent() {
            return "deployit";
        }

        @Override
        public void doInitialize() {
            ran.add("init B");
        }
    }

    public static class AInitialization extends BInitialization {
        @Override
        public void doInitialize() {
            ran.add("init A");
        }
    }

    /**
     * Its upgradeVersion and its record both come from version(), so each subclass needs to
     * override only that method.
     */
    public static class RecordingUpgrade extends Upgrade {
        @Autowired
        RepositoryVersionService versionService;

        String version() {
            return "1.10.0";
        }

        @Override
        public Version upgradeVersion() {
            return Version.valueOf("deployit", version());
        }

        @Override
        public void doUpgrade() {
            // Reads the store while running, so a record such as "1.10.0 from 1.2.0" proves the
            // previous upgrade's version was stored before this one began.
            ran.add(version() + " from " + versionService.readVersionOfComponent("deployit").getVersion());
        }
    }

    /**
     * 1.2.0 against 1.10.0 only sorts first when the numbers are compared, not the text; the tests
     * expect it to run first.
     */
    public static class Upgrade120 extends RecordingUpgrade {
        @Override
        String version() {
            return "1.2.0";
        }
    }

    /**
     * The newest version in the set, so it is the one stamped after a full run. It also runs
     * without the question even when force is off.
     */
    public static class SilentUpgrade extends RecordingUpgrade {
        @Override
        String version() {
            return "1.11.0-beta";
        }

        @Override
        public boolean isAskForUpgrade() {
            return false;
        }
    }

    /**
     * Not static, so the classpath scan leaves it out; tests add it by hand.
     */
    class FailingUpgrade extends Upgrade120 {
        /**
         * 1.5.0 lies between 1.2.0 and 1.10.0, so it fails after 1.2.0 has run and before the
         * later upgrades.
         */
        @Override
        String version() {
            return "1.5.0";
        }

        @Override
        public void doUpgrade() {
            throw new IllegalStateException("upgrade failed");
        }
    }

    @TempDir
    File dir;
    private RepositoryVersionService versionService;
    /**
     * The real streams are saved so that restoreConsole can put them back after each test.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Receives ShutdownEvents through onShutdown once a test registers this instance with the
     * event bus.
     */
    private final List<Object> published = new ArrayList<>();

    @Subscribe
    public void onShutdown(ShutdownEvent event) {
        published.add(event);
    }

    @BeforeEach
    void setUp() {
        ran.clear();
        versionService = new RepositoryVersionService(new File(dir, "versions.properties"));
        System.setOut(new PrintStream(console, true));
        answer("");
    }

    @AfterEach
    void restoreConsole() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    private void answer(String text) {
        System.setIn(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The test's own version service is registered, so the upgrades, the strategies and the
     * Upgrader all read and write the same file.
     */
    private AnnotationConfigApplicationContext context(boolean force) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean(RepositoryVersionService.class, () -> versionService);
        context.register(UpgradeStrategy.class, InitializationStrategy.class, RepositoryInitializer.class);
        // The supplier runs during refresh, so the UpgradeStrategy bean it looks up already exists
        // then.
        context.registerBean(Upgrader.class, () -> new Upgrader(context.getBean(UpgradeStrategy.class), force, versionService));
        context.refresh();
        return context;
    }

    private String stored() {
        // Returns the raw stored text, so a test can also see text that is not a version, such as
        // "garbage".
        return versionService.getAllComponentVersions().get("deployit");
    }

    @Test
    void firstStartInitializesOnceThenStampsTheNewestUpgradeVersion() {
        try (AnnotationConfigApplicationContext context = context(false)) {
            context.getBean(RepositoryInitializer.class).initializeComponents();
            assertEquals(List.of("init A", "init B"), ran);
            // On a first start the initializations run and the store holds "0.0.0".
            assertEquals("0.0.0", stored());
            // With the argument true, the call is expected to throw and leave the stored version
            // as it was.
            assertThrows(UpgradeRejectedException.class, () -> context.getBean(Upgrader.class).autoUpgrade(true));
            assertEquals("0.0.0", stored());

            context.getBean(RepositoryInitializer.class).initializeComponents();
            // Neither the second initialization nor this upgrade run is expected to run anything.
            // The upgrade only stamps the newest upgrade version, printing nothing.
            context.getBean(Upgrader.class).autoUpgrade();
        }
        assertEquals(List.of("init A", "init B"), ran);
        assertEquals("1.11.0-beta", stored());
        assertEquals("", console.toString());
    }

    @Test
    void storedTextThatIsNoVersionIsSkipped() throws Exception {
        // The stored text is not a version; nothing is expected to run, and the text must stay as
        // it is.
        Files.writeString(new File(dir, "versions.properties").toPath(), "deployit=garbage\n");
        try (AnnotationConfigApplicationContext context = context(false)) {
            context.getBean(RepositoryInitializer.class).initializeComponents();
            context.getBean(Upgrader.class).autoUpgrade();
        }
        assertEquals(List.of(), ran);
        assertEquals("garbage", stored());
    }

    @Test
    void pendingUpgradesAskOnceThenRunInVersionOrder() {
        // From 1.0.0 all three upgrades are pending.
        versionService.storeVersionOfComponent(Version.valueOf("deployit", "1.0.0"));
        answer("YES\n");
        try (AnnotationConfigApplicationContext context = context(false)) {
            assertThrows(UpgradeRejectedException.class, () -> context.getBean(Upgrader.class).autoUpgrade(true));
        }
        assertEquals("1.0.0", stored());
        try (AnnotationConfigApplicationContext context = context(false)) {
            context.getBean(Upgrader.class).autoUpgrade();
        }
        // Each record shows the version left by the one before: 1.0.0, then 1.2.0, then 1.10.0.
        assertEquals(List.of("1.2.0 from 1.0.0", "1.10.0 from 1.2.0", "1.11.0-beta from 1.10.0"), ran);
        assertEquals("1.11.0-beta", stored());
        // Counts the warning banners. Splitting with limit -1 keeps trailing empty parts, so n
        // banners give n + 1 parts: "x*** WARNING ***" splits into "x" and "", giving 1.
        assertEquals(1, console.toString().split("\\*\\*\\* WARNING \\*\\*\\*", -1).length - 1);
    }

    @Test
    void anAnswerOtherThanYesShutsDownWithoutUpgrading() {
        EventBusHolder.register(this);
        versionService.storeVersionOfComponent(Version.valueOf("deployit", "1.0.0"));
        // "y" is not the YES the upgrader expects. The call should throw, publish one shutdown
        // event and run no upgrade.
        answer("y\n");
        try (AnnotationConfigApplicationContext context = context(false)) {
            assertThrows(UpgradeRejectedException.class, () -> context.getBean(Upgrader.class).autoUpgrade());
        }
        assertEquals(1, published.size());
        assertEquals(List.of(), ran);
        assertEquals("1.0.0", stored());
    }

    @Test
    void upgradesThatDoNotAskOrForcedUpgradesRunWithoutTheQuestion() {
        // From 1.10.0 only the silent 1.11.0-beta is pending, so it runs without a question even
        // with force off.
        versionService.storeVersionOfComponent(Version.valueOf("deployit", "1.10.0"));
        try (AnnotationConfigApplicationContext context = context(false)) {
            context.getBean(Upgrader.class).autoUpgrade();
        }
        versionService.storeVersionOfComponent(Version.valueOf("deployit", "1.2.0"));
        // With force on, 1.10.0 and 1.11.0-beta run from 1.2.0 with no question; the console stays
        // empty over both runs.
        try (AnnotationConfigApplicationContext context = context(true)) {
            context.getBean(Upgrader.class).autoUpgrade();
        }
        assertEquals(List.of("1.11.0-beta from 1.10.0", "1.10.0 from 1.2.0", "1.11.0-beta from 1.10.0"), ran);
        assertEquals("", console.toString());
    }

    @Test
    void aFailingUpgradeLeavesTheVersionBeforeIt() {
        versionService.storeVersionOfComponent(Version.valueOf("deployit", "1.0.0"));
        try (AnnotationConfigApplicationContext context = context(true)) {
            Upgrader upgrader = context.getBean(Upgrader.class);
            // Created with new instead of by the context, so its autowired field stays unset; its
            // doUpgrade throws without reading it.
            upgrader.addUpgrade(new FailingUpgrade());
            assertThrows(IllegalStateException.class, upgrader::autoUpgrade);
        }
        assertEquals(List.of("1.2.0 from 1.0.0"), ran);
        // 1.2.0 succeeded and was stored; 1.5.0 failed, so 1.10.0 and 1.11.0-beta never ran.
        assertEquals("1.2.0", stored());
    }
}
