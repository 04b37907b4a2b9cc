/*
 * Supplies the RSA key pair through the SecurityConfig interface. FromKeystore reads the pair from
 * a JKS file at the path ApplicationPaths gives. On first run it instead generates a 2048-bit
 * pair, wraps the public half in a self-signed certificate and writes both to a new file. Both
 * keys are fixed in the constructor, so the getters only return fields and never read the file
 * again.
 */
package com.solrafen.statscollector.security;

import com.solrafen.statscollector.ApplicationPaths;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RSA key pair that encrypts the target nodes' passwords. Its public key is published in the
 * datastore so that API clients can encrypt passwords.
 */
public interface SecurityConfig
{
    PublicKey getPublicKey();

    PrivateKey getPrivateKey();

    /**
     * The key pair kept in the keystore file of ApplicationPaths. Made and saved on first use,
     * loaded on every later one.
     */
    public static class FromKeystore implements SecurityConfig
    {
        private static final Logger LOG = LoggerFactory.getLogger(FromKeystore.class);
        /**
         * The same alias and password are used to load, write and read the entry. An existing file
         * whose entry has another alias makes getCertificate return null below.
         */
        private static final String ALIAS = "statscollector";
        private static final char[] PASSWORD = "statscollector".toCharArray();

        private final PublicKey m_PublicKey;
        private final PrivateKey m_PrivateKey;

        @Inject
        public FromKeystore(ApplicationPaths p_ApplicationPaths) throws Exception
        {
            File file = p_ApplicationPaths.getKeystorePath();
            KeyStore ks = KeyStore.getInstance("JKS");
            if(file.exists())
            {
                try(InputStream in = new FileInputStream(file))
                {
                    ks.load(in, PASSWORD);
                }
            }
            else
            {
                LOG.warn("Creating keystore [" + file.getAbsolutePath() + "]");
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                // load with a null stream starts an empty keystore; setKeyEntry throws on a
                // keystore that was never loaded.
                ks.load(null, PASSWORD);
                // A private key entry needs a certificate chain. The one-element chain holds the
                // public key that is read back at the end of the constructor.
                ks.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD, new Certificate[] {selfSigned(pair)});
                // getAbsoluteFile is needed because getParentFile of a bare relative name is null.
                // The directories must exist before FileOutputStream can create the file.
                file.getAbsoluteFile().getParentFile().mkdirs();
                try(OutputStream out = new FileOutputStream(file))
                {
                    ks.store(out, PASSWORD);
                }
            }
            // Both keys are taken from the keystore object in either branch, so a new store and a
            // loaded one give the same result.
            m_PrivateKey = (PrivateKey)ks.getKey(ALIAS, PASSWORD);
            // A key entry stores only the private key, so the public key comes from its
            // certificate.
            m_PublicKey = ks.getCertificate(ALIAS).getPublicKey();
        }

        /** A keystore key entry needs a certificate: one signed by the key itself. */
        private static Certificate selfSigned(KeyPair p_Pair) throws Exception
        {
            X500Name name = new X500Name("CN=Solrafen Stats Collector");
            long now = System.currentTimeMillis();
            // Issuer and subject are the same name. The current time in ms serves as both serial
            // and start of validity, and the end adds 100 * 365 * 86400000 = 3153600000000 ms,
            // kept in long arithmetic.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                    new Date(now + 100L * 365 * 86400000L), name, p_Pair.getPublic());
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(p_Pair.getPrivate())));
        }

        @Override
        public PublicKey getPublicKey()
        {
            return m_PublicKey;
        }

        @Override
        public PrivateKey getPrivateKey()
        {
            return m_PrivateKey;
        }
    }
}
