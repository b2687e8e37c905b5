// Stand-in for the "Crypto" security provider that older Android hosts carried (this host lacks it):
// its SHA1PRNG hands on to the JDK's own SHA1PRNG ("SUN"), which is deterministic once seeded before
// first use, so DeviceKey's seeded key comes out the same every time. The host setup (start and
// tests) calls register().
package stubs.crypto;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.Security;

public final class CryptoProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public CryptoProvider() {
		super("Crypto", "1.0", "SHA1PRNG of the JDK under the name Crypto");
		putService(new Service(this, "SecureRandom", "SHA1PRNG", Sha1Prng.class.getName(), null, null));
	}

	public static synchronized void register() {
		if (Security.getProvider("Crypto") == null) {
			Security.addProvider(new CryptoProvider());
		}
	}

	public static final class Sha1Prng extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;
		private final SecureRandom mJdk;

		public Sha1Prng() throws NoSuchAlgorithmException {
			try {
				mJdk = SecureRandom.getInstance("SHA1PRNG", "SUN");
			} catch (java.security.NoSuchProviderException e) {
				throw new NoSuchAlgorithmException(e);
			}
		}

		@Override
		protected void engineSetSeed(byte[] seed) {
			mJdk.setSeed(seed);
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			mJdk.nextBytes(bytes);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return mJdk.generateSeed(numBytes);
		}
	}
}
