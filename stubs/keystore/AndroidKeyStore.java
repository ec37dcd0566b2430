/*
 * Stand-in for the device's Android keystore, which Robolectric lacks: a java.security.Provider
 * named "AndroidKeyStore" with a KeyStore kept in memory and an AES KeyGenerator that takes a
 * KeyGenParameterSpec and stores the new key under the spec's alias. Only what MasterKey,
 * androidx.security-crypto and Tink call; they do the encryption. Tests install it once with
 * Security.addProvider(new AndroidKeyStore()).
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android keystore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    private static UnsupportedOperationException unused() {
        return new UnsupportedOperationException("not called by MasterKey or Tink");
    }

    /** The keys by alias. The members MasterKey and Tink never call throw. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}   // nothing to read
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

        @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
        @Override public void engineDeleteEntry(String alias) { throw unused(); }
        @Override public Enumeration<String> engineAliases() { throw unused(); }
        @Override public int engineSize() { throw unused(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] pw, Certificate[] c) { throw unused(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unused(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unused(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
        @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
        @Override public Date engineGetCreationDate(String alias) { throw unused(); }
        @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
        @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw unused(); }
    }

    /** AES keys of the spec's size, kept under the spec's alias. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            spec = (KeyGenParameterSpec) params;
        }
        @Override protected void engineInit(SecureRandom r) { throw unused(); }
        @Override protected void engineInit(int keySize, SecureRandom r) { throw unused(); }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
