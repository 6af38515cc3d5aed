/*
 * Stand-in for the device's package manager in the Robolectric host, which lacks
 * hasSigningCertificate: it answers from the certificates recorded on the installed package.
 */
package com.zentalor.preview;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) throws Exception {
        PackageInfo info;
        try {
            info = getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
        // Only the signatures read with GET_SIGNATURES are searched in this stub, whereas
        // Android's hasSigningCertificate also accepts certificates from the package's rotation
        // history.
        for (Signature signature : info.signatures) {
            byte[] recorded = signature.toByteArray();
            if (type == PackageManager.CERT_INPUT_SHA256) recorded = MessageDigest.getInstance("SHA-256").digest(recorded);
            if (Arrays.equals(recorded, certificate)) return true;
        }
        return false;
    }
}
