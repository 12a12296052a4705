package local.geely.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Test helper for the host's part: Robolectric cannot check APK signatures, so the package
 * manager is given the certificate read from the signed APK itself, as Android would read it.
 */
public final class Host {
    private Host() {}

    public static Signature signer(File apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().startsWith("META-INF/") || !entry.getName().endsWith(".RSA")) continue;
                try (InputStream block = zip.getInputStream(entry)) {
                    for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(block))
                        return new Signature(certificate.getEncoded());
                }
            }
        }
        throw new IllegalStateException("APK без подписи");
    }

    public static void sign(PackageInfo info, Signature signer) {
        info.signatures = new Signature[]{signer};
        info.signingInfo = new SigningInfo();
        shadowOf(info.signingInfo).setSignatures(info.signatures);
    }

    /** The APK parsed for real, with the signer read from it. */
    public static PackageInfo archive(Context context, File apk) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        sign(info, signer(apk));
        return info;
    }
}
