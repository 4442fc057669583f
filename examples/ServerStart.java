/*
 * Runs the configuration steps of a server start against conf/deployit.conf under the working
 * directory. It loads the properties when the file exists and feeds them to a ServerConfiguration.
 * It then loads or creates the repository keystore, and only after that calls
 * loadEncryptedPasswords, so the keystore step must stay first. It writes the properties back only
 * for a new file or a dirty configuration.
 */
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.util.DeployitKeyStore;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Reads conf/deployit.conf the way a server start does, opens the repository keystore and writes
 * the file back with every password encrypted when it is new or holds plain passwords.
 */
public class ServerStart {

    public static void main(String[] args) throws IOException {
        File confDir = new File("conf");
        File confFile = new File(confDir, "deployit.conf");
        Properties properties = new Properties();
        // A missing file leaves the properties empty, and this flag later sets the default HTTP
        // port and forces a write.
        boolean newFile = !confFile.exists();
        if (!newFile) {
            try (Reader in = new FileReader(confFile)) {
                properties.load(in);
            }
        }

        ServerConfiguration config = new ServerConfiguration();
        config.load(properties, false);
        if (newFile) {
            config.setHttpPort(ServerConfiguration.DEFAULT_HTTP_PORT);
        }

        // With no password in the configuration the default is used; the same password opens an
        // existing keystore or protects a newly generated one.
        String keystorePassword = config.getRepositoryKeyStorePassword() != null
                ? config.getRepositoryKeyStorePassword() : ServerConfiguration.DEFAULT_DEPLOYIT_KEYS_KEYSTORE_PASSWORD;
        if (new File(confDir, "repository-keystore.jceks").exists()) {
            DeployitKeyStore.load(keystorePassword.toCharArray());
        } else {
            // Creates conf when it is missing, so the generated keystore and the later written
            // file have a directory.
            confDir.mkdirs();
            DeployitKeyStore.generateRandomKeyStore(confDir, keystorePassword);
        }
        config.loadEncryptedPasswords();

        System.out.println("Configuration valid: " + config.isValid());
        System.out.println("Server URL: " + config.getServerUrl());

        // An existing file whose configuration is not dirty is left untouched.
        if (newFile || config.isDirty()) {
            config.save(properties);
            try (Writer out = new FileWriter(confFile)) {
                properties.store(out, "Server configuration");
            }
            System.out.println("Wrote " + confFile.getAbsolutePath() + " with encrypted passwords");
        } else {
            System.out.println(confFile.getAbsolutePath() + " is up to date");
        }
    }
}
