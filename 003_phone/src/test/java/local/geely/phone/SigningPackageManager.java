package local.geely.phone;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import local.geely.start.Host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.File;

/**
 * Test helper for the host's part: Robolectric parses an APK but cannot read its signers, so the
 * certificate is read from the signed APK itself, as Android would give it. Unsigned files stay
 * without signers.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        int signing = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~signing);
        if (info != null && (flags & signing) != 0) {
            try {
                Host.sign(info, Host.signer(new File(path)));
            } catch (Exception unsigned) {
                info.signatures = null;
            }
        }
        return info;
    }
}
