/*
 * Checks CredentialVault's round trip through the app's single Profile. Values set through the
 * vault read back unchanged, while the profile fields themselves hold something different. A plain
 * value whose IV is empty is re-stored encrypted on its first read. Both tests share App's one
 * profile, so each test sets the values it reads.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The sign-in credentials that LoginFragment stores and the password screens read back: kept in the profile only
 * encrypted under the device key store (TestApp's stand-in), plain values of older versions moved into it on read.
 */
@RunWith(RobolectricTestRunner.class)
public class CredentialVaultTest {

    @Test
    public void credentialsAreStoredEncryptedAndReadBackUntilSignOut() {
        Profile profile = App.getInstance().profile;
        CredentialVault.INSTANCE.setEmail("alice@example.com");
        CredentialVault.INSTANCE.setPassword("älice-secret");
        assertEquals("alice@example.com", CredentialVault.INSTANCE.getEmail());
        assertEquals("älice-secret", CredentialVault.INSTANCE.getPassword());
        // The profile must contain neither the plain email nor the plain password; checking
        // substrings catches any stored form that keeps the text intact.
        assertFalse(profile.getEmail().contains("alice"));
        assertFalse(profile.getPassword().contains("secret"));
        // A fresh Profile built from the App reads what was persisted, so the encrypted password
        // must have been written out, not only held in memory.
        assertEquals("stored for the next start", profile.getPassword(), new Profile(App.getInstance()).getPassword());
        // After reset the vault yields an empty password while the email survives.
        profile.reset();
        assertEquals("signed out", "", CredentialVault.INSTANCE.getPassword());
        assertEquals("alice@example.com", CredentialVault.INSTANCE.getEmail());
    }

    @Test
    public void plainValueOfAnOlderVersionIsEncryptedOnFirstRead() {
        Profile profile = App.getInstance().profile;
        // An empty IV marks a value written before encryption. The vault must still return it as
        // is, then encrypt it in place, as the changed email and the non-empty IV then show.
        profile.setEmail("bob@example.com").setEmailIv("");
        assertEquals("bob@example.com", CredentialVault.INSTANCE.getEmail());
        assertNotEquals("bob@example.com", profile.getEmail());
        assertNotEquals("", profile.getEmailIv());
        // A second read must decrypt the migrated value, which only works if the migration stored
        // a matching IV.
        assertEquals("bob@example.com", CredentialVault.INSTANCE.getEmail());
    }
}
