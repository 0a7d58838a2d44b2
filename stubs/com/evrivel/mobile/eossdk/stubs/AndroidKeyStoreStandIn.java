// Stand-in for the device keystore, which Robolectric lacks.
package com.evrivel.mobile.eossdk.stubs;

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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" holding AES keys in memory. A KeyStore over a map, and an AES KeyGenerator that
 * takes a KeyGenParameterSpec and stores the key it makes under the spec's alias. The JVM's own
 * AES/GCM then encrypts with those keys.
 */
public final class AndroidKeyStoreStandIn extends Provider
{
	public static final String NAME = "AndroidKeyStore";

	static final Map<String, Key> Keys = new ConcurrentHashMap<>();

	private AndroidKeyStoreStandIn()
	{
		super(NAME, "1.0", "In-memory stand-in for the device keystore");
		put("KeyStore." + NAME, Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/**
	 * Providers are global to the JVM, while each Robolectric sandbox loads its own classes:
	 * the one an earlier sandbox installed is replaced.
	 */
	public static void install()
	{
		Security.removeProvider(NAME);
		Security.addProvider(new AndroidKeyStoreStandIn());
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String alias, char[] password)
		{
			return Keys.get(alias);
		}

		@Override
		public boolean engineContainsAlias(String alias)
		{
			return Keys.containsKey(alias);
		}

		@Override
		public boolean engineIsKeyEntry(String alias)
		{
			return Keys.containsKey(alias);
		}

		@Override
		public void engineDeleteEntry(String alias)
		{
			Keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(Keys.keySet());
		}

		@Override
		public int engineSize()
		{
			return Keys.size();
		}

		@Override
		public void engineLoad(InputStream stream, char[] password)
		{
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
		{
			Keys.put(alias, key);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias)
		{
			return null;
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password)
		{
			throw new UnsupportedOperationException();
		}
	}

	public static final class Generator extends KeyGeneratorSpi
	{
		private KeyGenParameterSpec Spec;
		private SecureRandom Random = new SecureRandom();

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
		{
			Spec = (KeyGenParameterSpec)params;
			if (random != null)
			{
				Random = random;
			}
		}

		@Override
		protected void engineInit(SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected void engineInit(int keySize, SecureRandom random)
		{
			throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			byte[] bytes = new byte[Spec.getKeySize() / 8];
			Random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			Keys.put(Spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
