/*
 * Stand-in for Android's keystore, which Robolectric lacks: a JCA provider named "AndroidKeyStore"
 * with a KeyStore (load, containsAlias, getKey) and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and keeps the key under its alias, in memory. Only the Robolectric runs
 * register it, as Android does on a device.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    /**
     * Keys live only in this static map and are lost when the JVM ends; Android keeps keystore
     * keys across app restarts.
     */
    static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Keys kept in memory under their alias");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void register() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider()); }

    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public int engineSize() { return keys.size(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias and the size are read from the spec; Android also enforces the spec's
            // purposes, block modes, padding and authentication rules, which this stub ignores.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) size = spec.getKeySize();
        }
        @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
        @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("KeyGenParameterSpec needed"); }
        @Override protected SecretKey engineGenerateKey() {
            try {
                // An ordinary SunJCE key, whose getEncoded gives its bytes; Android's keystore
                // keys give null there.
                KeyGenerator plain = KeyGenerator.getInstance("AES", "SunJCE");
                plain.init(size);
                SecretKey key = plain.generateKey();
                keys.put(alias, key);
                return key;
            } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }
}
