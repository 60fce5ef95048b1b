/*
 * Stand-in for the outside account service (com.aws.account.service), the device's account app that
 * activity/Initial binds and control/MyCloudInterface calls, which can't be had here. It keeps the
 * account signed in there and hands it over as "id\npassword\nhash" (hash = MD5 of the password),
 * AES-encrypted under the key and mode that util/SimpleAES decodes with; nobody signed in gives an
 * empty text. fireLogin / fireLogout sign an account in and out, as the app tells it to.
 */
package host;

import android.content.ComponentName;
import android.content.Intent;

import com.aws.account.service.AccountServiceInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AccountService extends AccountServiceInterface.Stub {
	/** The key and mode of util/SimpleAES: the protocol both sides share. */
	private static final String KEY = "acc-service-key1";
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private volatile String userId;
	private volatile String password;

	/**
	 * Binds a new service, with userId / password signed in (null: nobody), for the intent that
	 * activity/Initial binds, and returns it.
	 */
	public static AccountService bind(String userId, String password) {
		AccountService service = new AccountService();
		service.fireLogin(userId, password);
		String pkg = AccountServiceInterface.class.getPackage().getName();
		Intent intent = new Intent(AccountServiceInterface.class.getName()).setPackage(pkg);
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(pkg, AccountService.class.getName()), service);
		return service;
	}

	/** The account signed in, or null. */
	public String signedIn() {
		return userId;
	}

	@Override
	public byte[] GetUserAuthData() {
		try {
			String text = userId == null ? "" : userId + "\n" + password + "\n"
					+ String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
							.digest(password.getBytes(StandardCharsets.UTF_8))));
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void fireLogin(String userId, String password) {
		this.password = password;
		this.userId = userId;
	}

	@Override
	public void fireLogout(String userId) {
		if (userId != null && userId.equalsIgnoreCase(this.userId)) {
			this.userId = null;
			this.password = null;
		}
	}
}
