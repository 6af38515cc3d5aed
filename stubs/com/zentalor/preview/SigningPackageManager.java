/*
 * Stand-in for the device's package manager in the Robolectric host, which does not implement
 * hasSigningCertificate. Registered in robolectric.properties; it answers from the certificates
 * recorded on the installed package's PackageInfo, and false for a package that isn't installed.
 */
package com.zentalor.preview;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type)
            throws NoSuchAlgorithmException {
        PackageInfo info;
        try {
            info = getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException missing) {
            return false;
        }
        if (info.signatures == null) return false;
        for (Signature signature : info.signatures) {
            byte[] recorded = signature.toByteArray();
            if (type == PackageManager.CERT_INPUT_SHA256) {
                recorded = MessageDigest.getInstance("SHA-256").digest(recorded);
            }
            if (Arrays.equals(recorded, certificate)) return true;
        }
        return false;
    }
}
