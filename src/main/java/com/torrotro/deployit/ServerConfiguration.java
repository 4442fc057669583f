/*
 * Holds the server's settings in memory, fills them from a java.util.Properties map and writes
 * them back to one. A new instance starts from field initialisers and setDefaults; load then
 * overwrites most fields, decrypts stored passwords, and sets the dirty flag when it meets
 * plaintext ones, so the caller knows a save would write them back encrypted. save mirrors load,
 * passing each password through PasswordEncrypter.ensureEncrypted. isValid checks the SSL, port,
 * context root, thread and session settings and prints each problem it finds to standard error.
 * The springCloudEnabled flag splits the keys: local-only keys are read and written when it is
 * false, cloud keys when it is true, and one shared instance can be published with setInstance and
 * read with getInstance.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.conversion.StringCoder;
import com.torrotro.deployit.security.PasswordGenerator;
import com.torrotro.deployit.util.DeployitKeys;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.deployit.util.PasswordUtil;
import com.torrotro.deployit.util.PropertyUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

/**
 * Defaults come from three places that must agree: the field initialisers, setDefaults (skipped in
 * cloud mode), and the fallback values passed inside load. Some of those fallbacks are the current
 * field and some are the constant, so a key missing from the file either keeps the field or resets
 * it, depending on which was passed.
 */
public class ServerConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(ServerConfiguration.class);

    //Configuration constants and default values
    public static final String DEFAULT_WEBCONTENT_PACKAGE = "web";
    public static final String DEFAULT_WEB_CONTEXT_ROOT = "/";
    public static final String DEFAULT_ADMIN_PASSWORD = "admin";
    public static final String DEFAULT_DEPLOYIT_KEYS_KEYSTORE_PASSWORD = "deployit";
    public static final int DEFAULT_HTTP_PORT = 4516;
    public static final int DEFAULT_HTTPS_PORT = 4517;
    public static final int DEFAULT_MAX_THREADS = 150;
    public static final int DEFAULT_MIN_THREADS = 30;
    public static final int DEFAULT_IDLE_TIMEOUT = 30000;
    public static final int DEFAULT_STOP_TIMEOUT = 1000;
    /**
     * 256 << 10 is 256 * 1024 = 262144; setDefaults and the local block of load both fall back to
     * it.
     */
    public static final int DEFAULT_UPLOAD_FILE_BUFFER_SIZE = 256 << 10;
    public static final String FILE_URL_PREFIX = "file://";
    public static final String DEFAULT_IMPORTABLE_PACKAGES_PATH = "importablePackages";
    public static final String DEFAULT_HTTP_BIND_ADDRESS = "0.0.0.0";
    public static final int DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES = 20;
    /**
     * 30 * 1000 = 30000; this is the initial value of clientServerPollDelay, which load keeps when
     * the poll-delay key is missing.
     */
    public static final int DEFAULT_CLIENT_SERVER_POLL_DELAY = 30 * 1000;
    /**
     * Six comma-separated entries, each a path and an HTTP method joined by a colon; save writes
     * the field back under maintenance.forbidden_paths in the same form.
     */
    public static final String DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS = "deployit/task:POST,deployit/tasks/v2:POST,deployit/control:POST,xldeploy/task:POST,xldeploy/tasks/v2:POST,xldeploy/control:POST";
    /**
     * The four retry defaults are the fallbacks load passes to PropertyUtil for the retry keys in
     * cloud mode, and the defaults saveCloudProperties hands to PropertyUtil when writing.
     */
    public static final long DEFAULT_SPRING_CLOUD_RETRY_INITIAL_INTERVAL = 5000L;
    public static final int DEFAULT_SPRING_CLOUD_RETRY_MAX_ATTEMPTS = 30;
    public static final long DEFAULT_SPRING_CLOUD_RETRY_MAX_INTERVAL = 120000L;
    public static final double DEFAULT_SPRING_CLOUD_RETRY_MULTIPLIER = 1.1;
    public static final int DEFAULT_UPGRADE_BATCH_SIZE = 100;
    public static final String DEFAULT_SPRING_CLOUD_ENCRYPTION_KEY = "EncryptKey";

    /**
     * Property keys shared by load and save. The password keys (keystore.password,
     * keystore.keypassword, truststore.password, repository.keystore.password, admin.password) are
     * written as literals in both methods instead, so renaming one means editing both places.
     */
    public static final String KEY_USE_SSL = "ssl";
    public static final String KEY_USE_MUTUAL_SSL = "ssl.mutual";
    public static final String KEY_SSL_PROTOCOL = "ssl.protocol";
    public static final String KEY_KEYSTORE_PATH = "keystore.path";
    public static final String KEY_KEYSTORE_TYPE = "keystore.type";
    public static final String KEY_TRUSTSTORE_PATH = "truststore.path";
    public static final String KEY_SECURE_COOKIE_ENABLED = "secure.cookie.enabled";
    public static final String KEY_HTTP_BIND_ADDRESS = "http.bind.address";
    public static final String KEY_HTTP_PORT = "http.port";
    public static final String KEY_HTTP_CONTEXT_ROOT = "http.context.root";
    public static final String KEY_WELCOME_PAGE = "http.welcome.page";
    public static final String KEY_IMPORTABLE_PACKAGES_PATH = "importable.packages.path";
    public static final String KEY_MINIMUM_THREADS = "threads.min";
    public static final String KEY_MAXIMUM_THREADS = "threads.max";
    public static final String KEY_CLIENT_SESSION_TIMEOUT_MINUTES = "client.session.timeout.minutes";
    public static final String KEY_CLIENT_SESSION_REMEMBER_ENABLED = "client.session.remember.enabled";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES = "client.automatically.map.all.deployables";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL = "client.automatically.map.all.deployables.on.initial";
    public static final String KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE = "client.automatically.map.all.deployables.on.update";
    public static final String KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES = "server.resolve.application.dependencies";
    public static final String KEY_CLIENT_SERVER_POLL_DELAY = "client.server_poll.delay";
    public static final String KEY_HIDE_INTERNALS = "hide.internals";
    public static final String KEY_SERVER_URL = "server.url";
    public static final String KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE = "server.mapping.override.deployed.fields.on.update";
    public static final String KEY_MAINTENANCE_FORBIDDEN_REQUESTS = "maintenance.forbidden_paths";
    public static final String KEY_UPLOAD_FILE_BUFFER_SIZE = "http.upload.buffer";
    public static final String KEY_HTTP_IDLE_SECONDS = "http.idle.seconds";
    /**
     * The four database keys are read in every mode, but saveDbProperties writes them only when
     * cloud mode is off.
     */
    public static final String KEY_JDBC_URL = "xl.repository.database.db-url";
    public static final String KEY_JDBC_DRIVER_CLASSNAME = "xl.repository.database.db-driver-classname";
    public static final String KEY_JDBC_USERNAME = "xl.repository.database.db-username";
    public static final String KEY_JDBC_PASSWORD = "xl.repository.database.db-password";
    public static final String KEY_TASK_IN_PROCESS_WORKER = "deploy.task.in-process-worker";
    public static final String KEY_UPGRADE_BATCH_SIZE = "upgrade.batch.size";
    public static final String KEY_SERVER_HOSTNAME = "server.hostname";
    public static final String KEY_SERVER_PORT = "server.port";
    public static final String KEY_CLUSTER_NODE_HOSTNAME = "deploy.cluster.node.hostname";
    public static final String KEY_CLUSTER_NODE_BIND_HOSTNAME = "deploy.cluster.node.bind-hostname";
    public static final String KEY_CLUSTER_NODE_PORT = "deploy.cluster.node.port";
    public static final String KEY_SPRING_CLOUD_ENABLED = "xl.spring.cloud.enabled";
    public static final String KEY_SPRING_CLOUD_ENCRYPT_KEY = "xl.spring.cloud.encrypt.key";
    public static final String KEY_SPRING_CLOUD_URI = "xl.spring.cloud.uri";
    public static final String KEY_SPRING_CLOUD_EXTERNAL_CONFIG = "xl.spring.cloud.external-config";
    public static final String KEY_SPRING_CLOUD_RETRY_INITIAL_INTERVAL = "xl.spring.cloud.config.retry.initial.interval";
    public static final String KEY_SPRING_CLOUD_RETRY_MAX_ATTEMPTS = "xl.spring.cloud.config.retry.max.attempts";
    public static final String KEY_SPRING_CLOUD_RETRY_MAX_INTERVAL = "xl.spring.cloud.config.retry.max.interval";
    public static final String KEY_SPRING_CLOUD_RETRY_MULTIPLIER = "xl.spring.cloud.config.retry.multiplier";
    public static final String KEY_EXTERNAL_PERMISSION_SERVICE_SWITCH = "xl.permission.external-service";
    public static final String KEY_EXTERNAL_PERMISSION_SERVICE_URI = "xl.permission.external-service.uri";
    public static final String KEY_JDK_PLUGIN_COMPATIBILITY_CHECK_ON_PLUGIN_INSTALL = "jdk-plugin-compatibility-check.on-plugin-install";
    public static final String KEY_JDK_PLUGIN_COMPATIBILITY_CHECK_ON_PRODUCT_UPGRADE = "jdk-plugin-compatibility-check.on-product-upgrade";

    // SSL and connector Configuration
    protected String keyStorePath;
    /**
     * Holds whatever load read or the setter was given; getKeyStorePassword passes it through
     * StringCoder.decode, while setKeyStorePassword stores its argument unchanged.
     */
    protected String keyStorePassword;
    protected String keyStoreKeyPassword;
    protected String keyStoreType;
    protected String trustStorePath;
    /**
     * setTrustStorePassword stores the StringCoder.encode form of its argument, and
     * getTrustStorePassword passes the field through decode.
     */
    protected String trustStorePassword;

    private String httpBindAddress = DEFAULT_HTTP_BIND_ADDRESS;
    /**
     * Has no initialiser and setDefaults does not set it, so it stays 0 until load finds http.port
     * or setHttpPort is called; isValid rejects 0.
     */
    protected int httpPort;
    private String webContextRoot = DEFAULT_WEB_CONTEXT_ROOT;
    private String webWelcomePage;
    protected String importablePackagesPath;

    protected boolean ssl;
    protected boolean mutualSsl;
    protected String sslProtocol;
    protected int minThreads;
    /**
     * load decrypts it only when encryptedPasswords is true; loadDefault leaves the plain default
     * in place.
     */
    protected String adminPassword;
    /**
     * Set to true when load meets a password that is not in encrypted form. Nothing in this class
     * clears it, so it tells the caller to save once to rewrite those values encrypted.
     */
    private boolean dirty;

    protected int maxThreads;
    private int clientSessionTimeoutMinutes;
    private boolean clientSessionRememberEnabled = true;
    private boolean hideInternals;
    private String serverUrl;
    // Encrypted storage Configuration
    private String repositoryKeyStorePassword;

    /**
     * Stored in seconds: 30000 / 1000 = 30, and getHttpIdleTimeoutMillis turns it back into 30000.
     */
    private Integer httpIdleSeconds = DEFAULT_IDLE_TIMEOUT / 1000;
    private String maintenanceForbiddenRequests = DEFAULT_MAINTENANCE_FORBIDDEN_REQUESTS; // by default, POST requests to the task and control endpoints are forbidden
    private int clientServerPollDelay = DEFAULT_CLIENT_SERVER_POLL_DELAY;
    /**
     * Maps each key that PasswordUtil.isCustomPassword accepts to its value. load adds to the map
     * without clearing it, so entries from an earlier load stay unless the same key replaces them.
     */
    private final Map<String, String> customPasswords = new HashMap<>();
    /**
     * True after init and false once load finishes, including the load that loadDefault runs with
     * empty properties.
     */
    private boolean newConfiguration;

    /**
     * Process-wide slot; setInstance fills it only while it is still null, so the first published
     * configuration stays.
     */
    private static final AtomicReference<ServerConfiguration> CONFIG = new AtomicReference<>();
    /**
     * configFile and configResource are only stored and returned here; nothing in this class reads
     * or writes through them.
     */
    private File configFile;
    private Resource configResource;

    /**
     * Built with a fixed key from DeployitKeys and used only for the repository keystore password;
     * every other password goes through PasswordEncrypter.getInstance().
     */
    private final PasswordEncrypter defaultEncrypter = new PasswordEncrypter(DeployitKeys.DEFAULT_PASSWORD_ENCRYPTION_KEY);

    /**
     * These initial values match the fallbacks load passes for the same keys, so a fresh instance
     * and one loaded from an empty non-cloud file agree on these flags.
     */
    private boolean clientAutomaticallyMapAllDeployables = true;
    private boolean clientAutomaticallyMapAllDeployablesOnInitial = false;
    private boolean clientAutomaticallyMapAllDeployablesOnUpdate = false;
    private boolean serverResolveApplicationDependencies = true;
    private boolean serverMappingOverrideDeployedFieldsOnUpdate = true;

    private boolean secureCookieEnabled = false;

    /**
     * Null until setDefaults or the local block of load sets it; save calls toString on it only in
     * non-cloud mode.
     */
    private Integer uploadFileBufferSize;

    private String jdbcUrl;
    private String jdbcDriverClassName;
    private String jdbcUsername;
    private String jdbcPassword;

    /**
     * Boxed flag that decides which branch of setDefaults, load and save runs; the boolean
     * constructor sets it before init so that setDefaults sees it.
     */
    private Boolean springCloudEnabled = false;
    private String springCloudEncryptKey;
    /**
     * The retry fields stay null unless load runs with cloud mode on.
     */
    private Long springCloudRetryInitialInterval;
    private Integer springCloudRetryMaxAttempts;
    private Long springCloudRetryMaxInterval;
    private Double springCloudRetryMultiplier;
    private String springCloudUri;
    private boolean springCloudExternalConfig = false;

    private boolean externalPermissionService = false;
    private String externalPermissionServiceUri;

    /**
     * These initial values are the fallbacks load uses when server.hostname or server.port is
     * absent.
     */
    private String serverHostname = "127.0.0.1";
    private int serverPort = 8180;

    private String clusterNodeHostname;
    private String clusterNodeBindHostname;
    /**
     * Kept across loads when deploy.cluster.node.port is absent, and always written back by save.
     */
    private int clusterNodePort = 25520;
    /**
     * Batch size that will be used during repository upgrade
     */
    private Integer upgradeBatchSize = ServerConfiguration.DEFAULT_UPGRADE_BATCH_SIZE;

    /**
     * Whether to perform JDK plugin compatibility check on plugin installation.
     */
    private boolean pluginJdkCompatibilityCheckOnPluginInstall = false;

    /**
     * Whether to perform JDK plugin compatibility check on product upgrade.
     */
    private boolean pluginJdkCompatibilityCheckOnProductUpgrade = false;

    /**
     * Runs init while springCloudEnabled is still false, so setDefaults applies the local
     * defaults.
     */
    public ServerConfiguration() {
        init();
    }

    /**
     * Assigns the flag before init because setDefaults reads it; with true, no local defaults are
     * set.
     */
    public ServerConfiguration(boolean springCloudEnabled) {
        this.springCloudEnabled = springCloudEnabled;
        init();
    }

    /**
     * Marks the instance as not yet loaded, then applies defaults. Calling it again after load
     * sets newConfiguration back to true and rewrites the defaulted fields.
     */
    public void init() {
        newConfiguration = true;
        setDefaults();
    }

    /**
     * Returns null until some caller has run setInstance.
     */
    public static ServerConfiguration getInstance() {
        return CONFIG.get();
    }

    /**
     * compareAndSet with null as the expected value means a second call is ignored, and nothing
     * tells the caller so.
     */
    public static void setInstance(ServerConfiguration deployitConfig){
        CONFIG.compareAndSet(null,deployitConfig);
    }

    /**
     * Cloud mode skips every default here, so fields such as minThreads, maxThreads and
     * uploadFileBufferSize keep their Java zero or null values.
     */
    public void setDefaults() {
        if(!springCloudEnabled) {
            setHttpBindAddress(ServerConfiguration.DEFAULT_HTTP_BIND_ADDRESS);
            setImportablePackagesPath(ServerConfiguration.DEFAULT_IMPORTABLE_PACKAGES_PATH);
            setMinThreads(ServerConfiguration.DEFAULT_MIN_THREADS);
            setMaxThreads(ServerConfiguration.DEFAULT_MAX_THREADS);
            setAdminPassword(ServerConfiguration.DEFAULT_ADMIN_PASSWORD);
            setUploadFileBufferSize(ServerConfiguration.DEFAULT_UPLOAD_FILE_BUFFER_SIZE);
            setClientSessionTimeoutMinutes(DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES);
        }
    }

    /**
     * Uses empty properties and skips password decryption. The admin password is left as
     * DEFAULT_ADMIN_PASSWORD, and the missing-key fallbacks fill the rest.
     */
    public void loadDefault() {
        load(new Properties(), false);
    }

    /**
     * Treats the passwords in the properties as possibly encrypted and runs loadEncryptedPasswords
     * after reading them.
     */
    public void load(Properties properties) {
        load(properties, true);
    }

    /**
     * Reads the keys into their fields in a fixed order: the common keys, then the cloud or local
     * block, then the permission and JDK-check switches, the custom passwords, the repository
     * password and finally the other passwords. Numeric keys go through PropertyUtil with a
     * fallback. Boolean keys count only the text true, in any case, as true, so yes or 1 read as
     * false.
     */
    public void load(Properties properties, boolean encryptedPasswords) {
        // For hostname, port, bind address, context root, threads, server URL and cluster port the
        // fallback is the current field, so missing keys leave earlier values in place.
        serverHostname = properties.getProperty(KEY_SERVER_HOSTNAME, serverHostname);
        serverPort = PropertyUtil.parseIntSilent(properties, KEY_SERVER_PORT, serverPort);
        // Any value other than true, ignoring case, gives false; for example ssl=TRUE is on and
        // ssl=yes is off.
        this.ssl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_SSL, "false"));
        this.mutualSsl = "true".equalsIgnoreCase(properties.getProperty(KEY_USE_MUTUAL_SSL, "false"));
        this.sslProtocol = properties.getProperty(KEY_SSL_PROTOCOL);
        this.keyStorePath = properties.getProperty(KEY_KEYSTORE_PATH);
        // These keys have no fallback, so a missing key sets the field to null and clears any
        // value an earlier load or setter left.
        this.keyStorePassword = properties.getProperty("keystore.password");
        this.keyStoreKeyPassword = properties.getProperty("keystore.keypassword");
        this.keyStoreType = properties.getProperty(KEY_KEYSTORE_TYPE);
        this.trustStorePath = properties.getProperty(KEY_TRUSTSTORE_PATH);
        this.trustStorePassword = properties.getProperty("truststore.password");
        this.repositoryKeyStorePassword = properties.getProperty("repository.keystore.password");
        this.httpBindAddress = properties.getProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        this.httpPort = PropertyUtil.parseIntSilent(properties, KEY_HTTP_PORT, httpPort);
        this.webContextRoot = properties.getProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        this.webWelcomePage = properties.getProperty(KEY_WELCOME_PAGE);
        this.minThreads = PropertyUtil.parseIntSilent(properties, KEY_MINIMUM_THREADS, minThreads);
        this.maxThreads = PropertyUtil.parseIntSilent(properties, KEY_MAXIMUM_THREADS, maxThreads);
        // Falls back to the constant, not the current field, so a file without admin.password
        // resets the password to the default even if a setter changed it.
        this.adminPassword = properties.getProperty("admin.password", DEFAULT_ADMIN_PASSWORD);
        this.serverUrl = properties.getProperty(KEY_SERVER_URL, serverUrl);
        // Also falls back to the constant: a missing http.idle.seconds gives 30, which is 30000 ms
        // from getHttpIdleTimeoutMillis.
        this.httpIdleSeconds = PropertyUtil.parseIntSilent(properties, KEY_HTTP_IDLE_SECONDS, DEFAULT_IDLE_TIMEOUT / 1000);
        //Database connection
        this.jdbcUrl = properties.getProperty(KEY_JDBC_URL);
        this.jdbcDriverClassName = properties.getProperty(KEY_JDBC_DRIVER_CLASSNAME);
        this.jdbcUsername = properties.getProperty(KEY_JDBC_USERNAME);
        this.jdbcPassword = properties.getProperty(KEY_JDBC_PASSWORD);
        // The cluster hostnames have no fallback, so a missing key clears them, while the cluster
        // port keeps its current value.
        this.clusterNodeHostname = properties.getProperty(KEY_CLUSTER_NODE_HOSTNAME);
        this.clusterNodeBindHostname = properties.getProperty(KEY_CLUSTER_NODE_BIND_HOSTNAME);
        this.clusterNodePort = PropertyUtil.parseIntSilent(properties, KEY_CLUSTER_NODE_PORT, clusterNodePort);

        if (springCloudEnabled) {
            //Cloud
            this.springCloudEncryptKey = properties.getProperty(KEY_SPRING_CLOUD_ENCRYPT_KEY);
            // Reassigns the flag from the file. When xl.spring.cloud.enabled is missing or not
            // true, cloud mode turns off here; the local block below then also runs, and from then
            // on this instance is treated as local, including in save.
            this.springCloudEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_SPRING_CLOUD_ENABLED));
            this.springCloudRetryInitialInterval = PropertyUtil.parseLongSilent(properties, KEY_SPRING_CLOUD_RETRY_INITIAL_INTERVAL, DEFAULT_SPRING_CLOUD_RETRY_INITIAL_INTERVAL);
            this.springCloudRetryMaxInterval = PropertyUtil.parseLongSilent(properties, KEY_SPRING_CLOUD_RETRY_MAX_INTERVAL, DEFAULT_SPRING_CLOUD_RETRY_MAX_INTERVAL);
            this.springCloudRetryMaxAttempts = PropertyUtil.parseIntSilent(properties, KEY_SPRING_CLOUD_RETRY_MAX_ATTEMPTS, DEFAULT_SPRING_CLOUD_RETRY_MAX_ATTEMPTS);
            this.springCloudRetryMultiplier = PropertyUtil.parseDoubleSilent(properties, KEY_SPRING_CLOUD_RETRY_MULTIPLIER, DEFAULT_SPRING_CLOUD_RETRY_MULTIPLIER);
            this.springCloudUri = properties.getProperty(KEY_SPRING_CLOUD_URI);
            this.springCloudExternalConfig = "true".equalsIgnoreCase(properties.getProperty(KEY_SPRING_CLOUD_EXTERNAL_CONFIG, "false"));
        }

        // Tested after the cloud block, so it sees the value that block may have changed.
        if(!springCloudEnabled) {

            // These keys fall back to constants, so missing session timeout, upgrade batch size or
            // upload buffer keys reset those fields to their defaults.
            this.clientSessionTimeoutMinutes = PropertyUtil.parseIntSilent(properties, KEY_CLIENT_SESSION_TIMEOUT_MINUTES, DEFAULT_CLIENT_SESSION_TIMEOUT_MINUTES);
            this.clientAutomaticallyMapAllDeployables = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, "true"));
            this.clientAutomaticallyMapAllDeployablesOnInitial = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL, "false"));
            this.clientAutomaticallyMapAllDeployablesOnUpdate = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE, "false"));
            this.clientSessionRememberEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, "true"));
            // Poll delay, importable packages path and forbidden requests keep the current field
            // when their keys are missing, unlike the constants used around them.
            this.clientServerPollDelay = PropertyUtil.parseIntSilent(properties, KEY_CLIENT_SERVER_POLL_DELAY, clientServerPollDelay);
            this.importablePackagesPath = properties.getProperty(KEY_IMPORTABLE_PACKAGES_PATH, importablePackagesPath);
            this.maintenanceForbiddenRequests = properties.getProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
            this.serverResolveApplicationDependencies = "true".equalsIgnoreCase(properties.getProperty(KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES, "true"));
            this.secureCookieEnabled = "true".equalsIgnoreCase(properties.getProperty(KEY_SECURE_COOKIE_ENABLED, "false"));
            this.serverMappingOverrideDeployedFieldsOnUpdate = "true".equalsIgnoreCase(properties.getProperty(KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, "true"));
            this.upgradeBatchSize = PropertyUtil.parseIntSilent(properties, KEY_UPGRADE_BATCH_SIZE, DEFAULT_UPGRADE_BATCH_SIZE);
            this.uploadFileBufferSize = PropertyUtil.parseIntSilent(properties, KEY_UPLOAD_FILE_BUFFER_SIZE, DEFAULT_UPLOAD_FILE_BUFFER_SIZE);
            this.hideInternals = "true".equalsIgnoreCase(properties.getProperty(KEY_HIDE_INTERNALS, "false"));
        }

        // The permission-service and JDK-check keys are read in both modes. The JDK-check switches
        // fall back to true here although their fields start as false, so any load turns them on
        // unless the file says otherwise.
        this.externalPermissionService = "true".equalsIgnoreCase(properties.getProperty(KEY_EXTERNAL_PERMISSION_SERVICE_SWITCH, "false"));
        this.externalPermissionServiceUri = properties.getProperty(KEY_EXTERNAL_PERMISSION_SERVICE_URI);

        this.pluginJdkCompatibilityCheckOnPluginInstall = "true".equalsIgnoreCase(properties.getProperty(KEY_JDK_PLUGIN_COMPATIBILITY_CHECK_ON_PLUGIN_INSTALL, "true"));
        this.pluginJdkCompatibilityCheckOnProductUpgrade = "true".equalsIgnoreCase(properties.getProperty(KEY_JDK_PLUGIN_COMPATIBILITY_CHECK_ON_PRODUCT_UPGRADE, "true"));

        //read custom passwords
        for (String key : properties.stringPropertyNames()) {
            // Scans every key, so passwords with names this class does not know are still captured
            // and later decrypted and saved.
            if (PasswordUtil.isCustomPassword(key)) {
                String password = properties.getProperty(key);
                this.customPasswords.put(key, password);
            }
        }

        // Handled before the encryptedPasswords check and with the fixed default encrypter, so
        // this password is decrypted even by loadDefault. An empty or missing value is skipped and
        // does not set dirty.
        if (Strings.isNotEmpty(this.repositoryKeyStorePassword)) {
            // An encrypted value is replaced by its plaintext; anything else is kept as read and
            // flagged, so a later save rewrites it encrypted.
            if (defaultEncrypter.isEncodedAndDecryptable(repositoryKeyStorePassword)) {
                this.repositoryKeyStorePassword = defaultEncrypter.decrypt(repositoryKeyStorePassword);
            } else {
                logger.info("Read plaintext repository keystore password from the file, marking as dirty to save encrypted.");
                dirty = true;
            }
        }

        if (encryptedPasswords) {
            loadEncryptedPasswords();
        }

        // Cleared last, so it stays true if any step above throws.
        this.newConfiguration = false;
    }

    /**
     * Replaces each encrypted password field with its decrypted text using the shared
     * PasswordEncrypter. A non-empty value that is not recognised as encrypted is kept and marks
     * the configuration dirty, while null or empty values are left alone.
     */
    public void loadEncryptedPasswords() {
        // The admin branch has no emptiness test, so any admin value that is not recognised as
        // encrypted sets dirty.
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(adminPassword)) {
            this.adminPassword = PasswordEncrypter.getInstance().decrypt(adminPassword);
        } else {
            logger.info("Read plaintext admin password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }

        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStoreKeyPassword)) {
            keyStoreKeyPassword = PasswordEncrypter.getInstance().decrypt(keyStoreKeyPassword);
        } else if (Strings.isNotEmpty(keyStoreKeyPassword)) {
            logger.info("Read plaintext keystore key password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(keyStorePassword)) {
            keyStorePassword = PasswordEncrypter.getInstance().decrypt(keyStorePassword);
        } else if (Strings.isNotEmpty(keyStorePassword)) {
            logger.info("Read plaintext keystore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(trustStorePassword)) {
            trustStorePassword = PasswordEncrypter.getInstance().decrypt(trustStorePassword);
        } else if (Strings.isNotEmpty(trustStorePassword)) {
            logger.info("Read plaintext truststore password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }

        // jdbcPassword is decrypted here even in cloud mode, although saveDbProperties writes it
        // back only in local mode.
        if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(jdbcPassword)) {
            jdbcPassword = PasswordEncrypter.getInstance().decrypt(jdbcPassword);
        } else if (Strings.isNotEmpty(jdbcPassword)) {
            logger.info("Read plaintext jdbc password from the file, marking as dirty to save encrypted.");
            dirty = true;
        }

        // Calling put on a key already in the map replaces its value without a structural change,
        // so the HashMap iteration is not disturbed.
        for (Map.Entry<String, String> entry : customPasswords.entrySet()) {
            if (PasswordEncrypter.getInstance().isEncodedAndDecryptable(entry.getValue())) {
                customPasswords.put(entry.getKey(), PasswordEncrypter.getInstance().decrypt(entry.getValue()));
            } else if (Strings.isNotEmpty(entry.getValue())) {
                logger.info("Read plaintext '" + entry.getKey() + "' from the file, marking as dirty to save encrypted.");
                dirty = true;
            }
        }
    }

    /**
     * Writes the fields into the given properties in roughly the reverse of load. Passwords pass
     * through ensureEncrypted, so plaintext read by load goes out encrypted and saving resolves
     * the dirty case. Optional values that are null are skipped, which leaves any existing entry
     * for that key in the properties untouched.
     */
    public void save(Properties properties) {
        properties.setProperty(KEY_SERVER_HOSTNAME, serverHostname);
        properties.setProperty(KEY_SERVER_PORT, Integer.toString(serverPort));

        if (repositoryKeyStorePassword != null) {
            // Uses defaultEncrypter to match how load decrypts this key.
            properties.setProperty("repository.keystore.password", defaultEncrypter.ensureEncrypted(getRepositoryKeyStorePassword()));
        }
        // Always written; a null field falls back to DEFAULT_ADMIN_PASSWORD before encryption.
        properties.setProperty("admin.password", PasswordEncrypter.getInstance().ensureEncrypted(adminPassword != null ? getAdminPassword() : DEFAULT_ADMIN_PASSWORD));

        if (serverUrl != null) {
            properties.setProperty(KEY_SERVER_URL, serverUrl);
        }
        for (Map.Entry<String, String> entry : customPasswords.entrySet()) {
            properties.setProperty(entry.getKey(), PasswordEncrypter.getInstance().ensureEncrypted(entry.getValue()));
        }

        // httpBindAddress and webContextRoot are passed without a null check, and
        // Properties.setProperty throws NullPointerException on a null value, so both must be set
        // before save.
        properties.setProperty(KEY_HTTP_BIND_ADDRESS, httpBindAddress);
        properties.setProperty(KEY_HTTP_CONTEXT_ROOT, webContextRoot);
        properties.setProperty(KEY_HTTP_PORT, Integer.toString(getHttpPort()));
        properties.setProperty(KEY_MAXIMUM_THREADS, Integer.toString(maxThreads));
        properties.setProperty(KEY_MINIMUM_THREADS, Integer.toString(minThreads));
        // The cluster hostnames are skipped when null, but the port is always written because it
        // is a primitive with initial value 25520.
        if(clusterNodeHostname != null) {
            properties.setProperty(KEY_CLUSTER_NODE_HOSTNAME, clusterNodeHostname);
        }
        if(clusterNodeBindHostname != null) {
            properties.setProperty(KEY_CLUSTER_NODE_BIND_HOSTNAME, clusterNodeBindHostname);
        }
        properties.setProperty(KEY_CLUSTER_NODE_PORT, Integer.toString(clusterNodePort));
        if (webWelcomePage != null) {
            properties.setProperty(KEY_WELCOME_PAGE, webWelcomePage);
        }
        saveSslProperties(properties);

        // In cloud mode the client, import, maintenance, upgrade, upload and database keys are not
        // written at all.
        if(!springCloudEnabled) {


            properties.setProperty(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, Integer.toString(clientSessionTimeoutMinutes));
            properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES, Boolean.toString(clientAutomaticallyMapAllDeployables));
            properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_INITIAL, Boolean.toString(clientAutomaticallyMapAllDeployablesOnInitial));
            properties.setProperty(KEY_CLIENT_AUTOMATICALLY_MAP_ALL_DEPLOYABLES_ON_UPDATE, Boolean.toString(clientAutomaticallyMapAllDeployablesOnUpdate));
            properties.setProperty(KEY_CLIENT_SERVER_POLL_DELAY, Integer.toString(clientServerPollDelay));
            properties.setProperty(KEY_CLIENT_SESSION_REMEMBER_ENABLED, Boolean.toString(clientSessionRememberEnabled));
            properties.setProperty(KEY_HIDE_INTERNALS, Boolean.toString(hideInternals));
            properties.setProperty(KEY_IMPORTABLE_PACKAGES_PATH, getImportablePackagesPath());
            properties.setProperty(KEY_MAINTENANCE_FORBIDDEN_REQUESTS, maintenanceForbiddenRequests);
            properties.setProperty(KEY_SERVER_MAPPING_OVERRIDE_DEPLOYED_FIELDS_ON_UPDATE, Boolean.toString(serverMappingOverrideDeployedFieldsOnUpdate));
            properties.setProperty(KEY_SERVER_RESOLVE_APPLICATION_DEPENDENCIES, Boolean.toString(serverResolveApplicationDependencies));
            // toString needs both Integer fields to be non-null; setDefaults or the local block of
            // load supplies them.
            properties.setProperty(KEY_UPGRADE_BATCH_SIZE, getUpgradeBatchSize().toString());
            properties.setProperty(KEY_UPLOAD_FILE_BUFFER_SIZE, getUploadFileBufferSize().toString());
            saveDbProperties(properties);

        }

        // Called in both modes; it writes nothing unless cloud mode is on.
        saveCloudProperties(properties);
    }

    /**
     * Passwords are read through their getters, which apply StringCoder.decode, before
     * ensureEncrypted. The ssl and ssl.mutual flags are always written.
     */
    private void saveSslProperties(Properties properties) {
        if (keyStoreKeyPassword != null) {
            properties.setProperty("keystore.keypassword", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStoreKeyPassword()));
        }
        if (keyStorePassword != null) {
            properties.setProperty("keystore.password", PasswordEncrypter.getInstance().ensureEncrypted(getKeyStorePassword()));
        }
        if (getKeyStorePath() != null) {
            properties.setProperty(KEY_KEYSTORE_PATH, getKeyStorePath());
        }
        if (keyStoreType != null) {
            properties.setProperty(KEY_KEYSTORE_TYPE, getKeyStoreType());
        }
        if (getSslProtocol() != null) {
            properties.setProperty(KEY_SSL_PROTOCOL, getSslProtocol());
        }
        if (getTrustStorePath() != null) {
            properties.setProperty(KEY_TRUSTSTORE_PATH, getTrustStorePath());
        }
        if (trustStorePassword != null) {
            properties.setProperty("truststore.password", PasswordEncrypter.getInstance().ensureEncrypted(getTrustStorePassword()));
        }

        properties.setProperty(KEY_USE_SSL, Boolean.toString(isSsl()));
        properties.setProperty(KEY_USE_MUTUAL_SSL, Boolean.toString(isMutualSsl()));
    }

    /**
     * Each key is written only when set. The password goes through ensureEncrypted, so saving
     * resolves the dirty flag that load sets for a plaintext jdbc password.
     */
    private void saveDbProperties(Properties properties) {
        if(jdbcUrl != null) {
            properties.setProperty(KEY_JDBC_URL, jdbcUrl);
        }
        if(jdbcDriverClassName != null) {
            properties.setProperty(KEY_JDBC_DRIVER_CLASSNAME, jdbcDriverClassName);
        }
        if(jdbcUsername != null) {
            properties.setProperty(KEY_JDBC_USERNAME, jdbcUsername);
        }
        if(jdbcPassword != null) {
            properties.setProperty(KEY_JDBC_PASSWORD, PasswordEncrypter.getInstance().ensureEncrypted(jdbcPassword));
        }
    }

    /**
     * Cloud keys are written only when cloud is enabled. Each update call gets the current value,
     * a default and a setter. The retry defaults are the DEFAULT_SPRING_CLOUD_RETRY_* constants.
     */
    private void saveCloudProperties(Properties properties) {
        if(springCloudEnabled) {
            PropertyUtil.updateProperty(properties, KEY_SPRING_CLOUD_URI, springCloudUri, this::setSpringCloudUri);
            PropertyUtil.updateBooleanProperty(properties, KEY_SPRING_CLOUD_EXTERNAL_CONFIG, springCloudExternalConfig, false, this::setSpringCloudExternalConfig);
            // Writes the enabled flag with true as its default, so the file records cloud mode for
            // the next load, whose cloud block reads it.
            PropertyUtil.updateBooleanProperty(properties, KEY_SPRING_CLOUD_ENABLED, springCloudEnabled, true,  this::setSpringCloudEnabled);
            PropertyUtil.updateLongProperty(properties, KEY_SPRING_CLOUD_RETRY_INITIAL_INTERVAL, springCloudRetryInitialInterval, DEFAULT_SPRING_CLOUD_RETRY_INITIAL_INTERVAL, this::setSpringCloudRetryInitialInterval);
            PropertyUtil.updateLongProperty(properties, KEY_SPRING_CLOUD_RETRY_MAX_INTERVAL, springCloudRetryMaxInterval, DEFAULT_SPRING_CLOUD_RETRY_MAX_INTERVAL, this::setSpringCloudRetryMaxInterval);
            PropertyUtil.updateIntProperty(properties, KEY_SPRING_CLOUD_RETRY_MAX_ATTEMPTS, springCloudRetryMaxAttempts, DEFAULT_SPRING_CLOUD_RETRY_MAX_ATTEMPTS, this::setSpringCloudRetryMaxAttempts);
            PropertyUtil.updateDoubleProperty(properties, KEY_SPRING_CLOUD_RETRY_MULTIPLIER, springCloudRetryMultiplier, DEFAULT_SPRING_CLOUD_RETRY_MULTIPLIER, this::setSpringCloudRetryMultiplier);
            // When the ENCRYPT_KEY environment variable is set, the encryption key is neither
            // re-encrypted nor written here.
            if (System.getenv("ENCRYPT_KEY") == null) {
                if (springCloudEncryptKey != null) {
                    // store through the setter so the key is kept encrypted
                    setSpringCloudEncryptKey(springCloudEncryptKey);
                }
                // The current value comes from a supplier and the default from generateCloudKey,
                // so the fallback is a freshly generated key rather than a constant.
                PropertyUtil.updateProperty(properties, KEY_SPRING_CLOUD_ENCRYPT_KEY, () -> springCloudEncryptKey, this::generateCloudKey, this::setSpringCloudEncryptKey);
            }
        }
    }

    /**
     * Asks PasswordGenerator for a strong password of length 15 and makes a new one on each call;
     * saveCloudProperties uses it only as a fallback.
     */
    public String generateCloudKey() {
        return PasswordGenerator.generateStrongPassword(15);
    }

    /**
     * Runs every check rather than stopping at the first failure: valid &= evaluates each
     * right-hand side, so standard error lists all the problems before false is returned.
     */
    public boolean isValid() {
        boolean valid = true;
        if (isSsl()) {
            // A blank path and a missing file give separate messages; the path is checked only for
            // existence, not that it holds a keystore.
            if (Strings.isBlank(getKeyStorePath())) {
                System.err.println(KEY_KEYSTORE_PATH + " must be set.");
                valid = false;
            } else if (!(new File(getKeyStorePath())).exists()) {
                System.err.println(KEY_KEYSTORE_PATH + " must point to an existing keystore.");
                valid = false;
            }
            // The truststore is required only when both ssl and mutual SSL are on; mutualSsl alone
            // has no effect here.
            if (isMutualSsl()) {
                if (Strings.isBlank(getTrustStorePath())) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must be set.");
                    valid = false;
                } else if (!(new File(getTrustStorePath())).exists()) {
                    System.err.println(KEY_TRUSTSTORE_PATH + " must point to an existing truststore.");
                    valid = false;
                }
            }
        }

        valid &= checkSet(getHttpBindAddress(), KEY_HTTP_BIND_ADDRESS);
        // Must be above 0, so the unset default of 0 fails.
        valid &= validateThatIntIsBiggerThen(KEY_HTTP_PORT, getHttpPort(), 0);
        valid &= checkSet(getWebContextRoot(), KEY_HTTP_CONTEXT_ROOT);
        // For example, /deployit passes and deployit fails.
        if (!getWebContextRoot().startsWith("/")) {
            System.err.println(KEY_HTTP_CONTEXT_ROOT + " should start with a '/'");
            valid = false;
        }
        valid &= checkSet(getImportablePackagesPath(), KEY_IMPORTABLE_PACKAGES_PATH);
        valid &= validateThatIntIsBiggerThen(KEY_MINIMUM_THREADS, getMinThreads(), 0);
        // The comparison is strict: minThreads 30 with maxThreads 30 fails, while maxThreads 31
        // passes.
        valid &= validateThatIntIsBiggerThen(KEY_MAXIMUM_THREADS, getMaxThreads(), getMinThreads());
        // Compared with -1, so 0 minutes is accepted and only negative values fail.
        valid &= validateThatIntIsBiggerThen(KEY_CLIENT_SESSION_TIMEOUT_MINUTES, getClientSessionTimeoutMinutes(), -1);

        return valid;
    }

    /**
     * Prints the key and returns false when Strings.isBlank rejects the value.
     */
    private static boolean checkSet(String value, String key) {
        if (Strings.isBlank(value)) {
            System.err.println(key + " must be set.");
            return false;
        }
        return true;
    }

    /**
     * The comparison is strict, so equal values fail; for example port 0 with bound 0.
     */
    private static boolean validateThatIntIsBiggerThen(String key, int intToValidate, int shouldBeBiggerThen) {
        if (intToValidate <= shouldBeBiggerThen) {
            System.err.println(key + " is not valid, must be a number larger then " + shouldBeBiggerThen);
            return false;
        }
        return true;
    }

    public String getServerHostname() {
        return serverHostname;
    }

    public void setServerHostname(String serverHostname) {
        this.serverHostname = serverHostname;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public boolean isNewConfiguration() {
        return newConfiguration;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setMutualSsl(boolean mutualSsl) {
        this.mutualSsl = mutualSsl;
    }

    public boolean isMutualSsl() {
        return mutualSsl;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public void setKeyStorePath(String keyStorePath) {
        this.keyStorePath = keyStorePath;
    }

    /**
     * Decodes on every read; a value set through setKeyStorePassword or read by load is passed to
     * StringCoder.decode as stored.
     */
    public String getKeyStorePassword() {
        return StringCoder.decode(keyStorePassword);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    /**
     * Uses the same decoding as getKeyStorePassword; setKeyStoreKeyPassword stores its argument
     * without encoding.
     */
    public String getKeyStoreKeyPassword() {
        return StringCoder.decode(keyStoreKeyPassword);
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public void setKeyStoreType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setKeyStoreKeyPassword(String keyStoreKeyPassword) {
        this.keyStoreKeyPassword = keyStoreKeyPassword;
    }

    public String getTrustStorePath() {
        return trustStorePath;
    }

    public void setTrustStorePath(String trustStorePath) {
        this.trustStorePath = trustStorePath;
    }

    public String getTrustStorePassword() {
        return StringCoder.decode(trustStorePassword);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        // Stores the StringCoder.encode form, which getTrustStorePassword passes back through
        // decode.
        this.trustStorePassword = StringCoder.encode(trustStorePassword);
    }

    public String getRepositoryKeyStorePassword() {
        return StringCoder.decode(repositoryKeyStorePassword);
    }

    public void setRepositoryKeyStorePassword(String repositoryKeyStorePassword) {
        // Stores the StringCoder.encode form; save then reads it through the decoding getter
        // before encrypting it with defaultEncrypter.
        this.repositoryKeyStorePassword = StringCoder.encode(repositoryKeyStorePassword);
    }

    public String getHttpBindAddress() {
        return httpBindAddress;
    }

    public void setHttpBindAddress(String httpBindAddress) {
        this.httpBindAddress = httpBindAddress;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getImportablePackagesPath() {
        return importablePackagesPath;
    }

    public void setImportablePackagesPath(String importablePackagesPath) {
        this.importablePackagesPath = importablePackagesPath;
    }

    public String getSslProtocol() {
        return sslProtocol;
    }

    public void setSslProtocol(String sslProtocol) {
        this.sslProtocol = sslProtocol;
    }

    public int getMinThreads() {
        return minThreads;
    }

    public void setMinThreads(int minThreads) {
        this.minThreads = minThreads;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public void setClientSessionTimeoutMinutes(int clientSessionTimeoutMinutes) {
        this.clientSessionTimeoutMinutes = clientSessionTimeoutMinutes;
    }

    public int getClientSessionTimeoutMinutes() {
        return clientSessionTimeoutMinutes;
    }

    public boolean isClientSessionRememberEnabled() {
        return clientSessionRememberEnabled;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Returns the decoded field; save passes this result to ensureEncrypted.
     */
    public String getAdminPassword() {
        return StringCoder.decode(adminPassword);
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getWebContextRoot() {
        return webContextRoot;
    }

    public void setWebContextRoot(String webContextRoot) {
        this.webContextRoot = webContextRoot;
    }

    public String getWebWelcomePage() {
        return webWelcomePage;
    }

    public void setWebWelcomePage(String webWelcomePage) {
        this.webWelcomePage = webWelcomePage;
    }

    public boolean isHideInternals() {
        return hideInternals;
    }

    public void setHideInternals(boolean hideInternals) {
        this.hideInternals = hideInternals;
    }

    public File getFile() {
        return configFile;
    }

    public void setFile(File configFile) {
        this.configFile = configFile;
    }

    public Resource getConfigResource() {
        return configResource;
    }

    public void setConfigResource(Resource configResource) {
        this.configResource = configResource;
    }

    public String getServerUrl() {
        String url = serverUrl;
        if (url == null) {
            url = getDerivedServerUrl();
        }
        // An explicit server.url comes back with a slash added but otherwise unchanged; the
        // derived URL with the default root / already ends in a slash.
        if (url.charAt(url.length() - 1) != '/') {
            url = url + '/';
        }
        return url;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getDerivedServerUrl() {
        String hostname;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // If the hostname can't be resolved, fall back to the loopback address
            logger.warn("Hostname could not be resolved from name service, server will use loopback address. Please make sure networking is properly configured (e.g. you can successfully ping your_hostname).", e);
            // Falls back to the loopback address in text form, so the URL then carries an IP
            // address instead of a name.
            hostname = InetAddress.getLoopbackAddress().getHostAddress();
        }

        return (ssl ? "https" : "http") + "://" + hostname + ':' + httpPort + webContextRoot;
    }

    /**
     * Returns null for keys load did not find; after loadEncryptedPasswords the value is
     * decrypted.
     */
    public String getCustomPassword(String propertyKey) {
        return customPasswords.get(propertyKey);
    }

    public boolean isClientAutomaticallyMapAllDeployables() {
        return clientAutomaticallyMapAllDeployables;
    }

    public void setClientAutomaticallyMapAllDeployables(boolean clientAutomaticallyMapAllDeployables) {
        this.clientAutomaticallyMapAllDeployables = clientAutomaticallyMapAllDeployables;
    }

    public boolean isClientAutomaticallyMapAllDeployablesOnInitial() {
        return clientAutomaticallyMapAllDeployablesOnInitial;
    }

    public void setClientAutomaticallyMapAllDeployablesOnInitial(boolean clientAutomaticallyMapAllDeployablesOnInitial) {
        this.clientAutomaticallyMapAllDeployablesOnInitial = clientAutomaticallyMapAllDeployablesOnInitial;
    }

    public boolean isClientAutomaticallyMapAllDeployablesOnUpdate() {
        return clientAutomaticallyMapAllDeployablesOnUpdate;
    }

    public void setClientAutomaticallyMapAllDeployablesOnUpdate(boolean clientAutomaticallyMapAllDeployablesOnUpdate) {
        this.clientAutomaticallyMapAllDeployablesOnUpdate = clientAutomaticallyMapAllDeployablesOnUpdate;
    }

    public boolean isServerMappingOverrideDeployedFieldsOnUpdate() {
        return serverMappingOverrideDeployedFieldsOnUpdate;
    }

    public void setServerMappingOverrideDeployedFieldsOnUpdate(boolean serverMappingOverrideDeployedFieldsOnUpdate) {
        this.serverMappingOverrideDeployedFieldsOnUpdate = serverMappingOverrideDeployedFieldsOnUpdate;
    }

    public boolean isServerResolveApplicationDependencies() {
        return serverResolveApplicationDependencies;
    }

    public void setServerResolveApplicationDependencies(boolean serverResolveApplicationDependencies) {
        this.serverResolveApplicationDependencies = serverResolveApplicationDependencies;
    }

    public String getMaintenanceForbiddenRequests() {
        return maintenanceForbiddenRequests;
    }

    public void setMaintenanceForbiddenRequests(String maintenanceForbiddenRequests) {
        this.maintenanceForbiddenRequests = maintenanceForbiddenRequests;
    }

    public void setClientServerPollDelay(int clientServerPollDelay) {
        this.clientServerPollDelay = clientServerPollDelay;
    }

    public int getClientServerPollDelay() {
        return clientServerPollDelay;
    }

    public Integer getUploadFileBufferSize() {
        return uploadFileBufferSize;
    }

    public void setUploadFileBufferSize(Integer uploadFileBufferSize) {
        this.uploadFileBufferSize = uploadFileBufferSize;
    }

    /**
     * Multiplies on each call: 30 seconds gives 30000.
     */
    public Integer getHttpIdleTimeoutMillis() {
        return httpIdleSeconds * 1000;
    }

    public boolean isSecureCookieEnabled() {
        return secureCookieEnabled;
    }

    public void setSecureCookieEnabled(boolean secureCookieEnabled) {
        this.secureCookieEnabled = secureCookieEnabled;
    }

    public void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public void setJdbcDriverClassName(String jdbcDriverClassName) {
        this.jdbcDriverClassName = jdbcDriverClassName;
    }

    public String getJdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    public void setJdbcUsername(String jdbcUsername) {
        this.jdbcUsername = jdbcUsername;
    }

    public String getJdbcUsername() {
        return jdbcUsername;
    }

    public void setJdbcPassword(String jdbcPassword) {
        this.jdbcPassword = jdbcPassword;
    }

    /**
     * Returned as stored, without the StringCoder.decode that the keystore getters apply.
     */
    public String getJdbcPassword() {
        return jdbcPassword;
    }

    public String getSpringCloudUri() {
        return springCloudUri;
    }

    public void setSpringCloudUri(String springCloudUri) {
        this.springCloudUri = springCloudUri;
    }

    public boolean getSpringCloudExternalConfig() {
        return springCloudExternalConfig;
    }

    public void setSpringCloudExternalConfig(boolean springCloudExternalConfig) {
        this.springCloudExternalConfig = springCloudExternalConfig;
    }

    public Long getSpringCloudRetryInitialInterval() {
        return springCloudRetryInitialInterval;
    }

    public void setSpringCloudRetryInitialInterval(Long springCloudRetryInitialInterval) {
        this.springCloudRetryInitialInterval = springCloudRetryInitialInterval;
    }

    public Integer getSpringCloudRetryMaxAttempts() {
        return springCloudRetryMaxAttempts;
    }

    public void setSpringCloudRetryMaxAttempts(Integer springCloudRetryMaxAttempts) {
        this.springCloudRetryMaxAttempts = springCloudRetryMaxAttempts;
    }

    public Long getSpringCloudRetryMaxInterval() {
        return springCloudRetryMaxInterval;
    }

    public void setSpringCloudRetryMaxInterval(Long springCloudRetryMaxInterval) {
        this.springCloudRetryMaxInterval = springCloudRetryMaxInterval;
    }

    public Double getSpringCloudRetryMultiplier() {
        return springCloudRetryMultiplier;
    }

    public void setSpringCloudRetryMultiplier(Double springCloudRetryMultiplier) {
        this.springCloudRetryMultiplier = springCloudRetryMultiplier;
    }

    /**
     * The field may hold the encrypted form set through the setter or the raw text read by load;
     * ensureDecrypted is applied either way, and null stays null.
     */
    public String getSpringCloudEncryptKey() {
        if (springCloudEncryptKey != null) {
            return PasswordEncrypter.getInstance().ensureDecrypted(springCloudEncryptKey);
        }
        return null;
    }

    /**
     * Stores the value after ensureEncrypted, so the field keeps the encrypted form and
     * saveCloudProperties can pass it back through this setter.
     */
    public void setSpringCloudEncryptKey(String springCloudEncryptKeyUnencrypted) {
        this.springCloudEncryptKey = PasswordEncrypter.getInstance().ensureEncrypted(springCloudEncryptKeyUnencrypted);
    }

    public Boolean isSpringCloudEnabled() {
        return springCloudEnabled;
    }

    /**
     * Callers should pass a non-null value, because setDefaults, load and save unbox this field in
     * their if tests.
     */
    public void setSpringCloudEnabled(Boolean springCloudEnabled) {
        this.springCloudEnabled = springCloudEnabled;
    }

    public Integer getUpgradeBatchSize() {
        return upgradeBatchSize;
    }

    public void setUpgradeBatchSize(Integer upgradeBatchSize) {
        this.upgradeBatchSize = upgradeBatchSize;
    }

    public boolean isExternalPermissionService() {
        return externalPermissionService;
    }

    public void setExternalPermissionService(boolean externalPermissionService) {
        this.externalPermissionService = externalPermissionService;
    }

    public String getExternalPermissionServiceUri() {
        return externalPermissionServiceUri;
    }

    public void setExternalPermissionServiceUri(String externalPermissionServiceUri) {
        this.externalPermissionServiceUri = externalPermissionServiceUri;
    }

    public int getClusterNodePort() {
        return clusterNodePort;
    }

    public void setClusterNodePort(int clusterNodePort) {
        this.clusterNodePort = clusterNodePort;
    }

    /**
     * Read-only here; only load changes these two flags.
     */
    public boolean isPluginJdkCompatibilityCheckOnPluginInstall() {
        return pluginJdkCompatibilityCheckOnPluginInstall;
    }

    public boolean isPluginJdkCompatibilityCheckOnProductUpgrade() {
        return pluginJdkCompatibilityCheckOnProductUpgrade;
    }
}
