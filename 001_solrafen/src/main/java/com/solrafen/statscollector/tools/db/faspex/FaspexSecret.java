package com.solrafen.statscollector.tools.db.faspex;

import com.solrafen.common.yaml.YamlHelper;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.config.ConfigProps;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public interface FaspexSecret {

    String getSecret();

    /**
     * Reads the file on every call and returns null on any failure, which decrypt turns into an
     * IllegalArgumentException.
     */
    class Default implements FaspexSecret {

        private static final Logger LOG = LoggerFactory.getLogger(Default.class);
        private final File m_SecretFile;

        public Default(ApplicationPaths p_AppPaths) {
            // The system property overrides the default location, and a relative path is resolved
            // against the installation path rather than the working directory.
            File f = new File(System.getProperty(ConfigProps.PROP_STATSCOLLECTOR_FASPEX_SECRET, "../../../config/secret.yml"));
            m_SecretFile = (f.isAbsolute()) ? f : new File(p_AppPaths.getInstallationPath(), f.getPath());
        }

        @Override
        public String getSecret() {
            Yaml parser = YamlHelper.createStringParser();
            FileInputStream fis = null;
            try  {
                fis = new FileInputStream(m_SecretFile);
                // Content that is not a top-level mapping fails this cast; the exception is caught
                // below and null is returned.
                HashMap<String, String> map = (HashMap<String, String>) parser.load(fis);
                // A file without a "secret" key yields null.
                return map.get("secret");
            }
            catch (Exception ex) {
                LOG.warn("Cannot load faspex secret from [" + m_SecretFile + "]:" + ex);
                LOG.debug("Stacktrace", ex);
            }
            finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (IOException e) { }
                }
            }
            return null;
        }
    }

    /**
     * Returns the value it was built with and never touches the file system.
     */
    class Predefined implements FaspexSecret {

        private final String m_Secret;

        @Inject
        public Predefined(String p_Secret) {
            m_Secret = p_Secret;
        }

        @Override
        public String getSecret() {
            return m_Secret;
        }
    }

}
