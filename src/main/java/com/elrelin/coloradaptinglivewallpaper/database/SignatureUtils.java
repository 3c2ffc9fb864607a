/*
 * Computes a fingerprint of an installed package's signing certificate by reading its signatures
 * from the PackageManager, digesting the first one with SHA-1 and writing the digest as hex.
 */
package com.elrelin.coloradaptinglivewallpaper.database;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Signing-certificate helpers.
 */
public final class SignatureUtils {

    private SignatureUtils() {
    }

    /**
     * The SHA-1 of the package's first signing certificate as lower-case hex (40 characters), or
     * null when the package or its signature cannot be read.
     */
    public static String getCertificateHash(PackageManager pm, String packageName) {
        try {
            // Throws NameNotFoundException for a package that is not installed; the catch below
            // turns that into null.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info == null ? null : info.signatures;
            if (signatures == null || signatures.length == 0 || signatures[0] == null) {
                return null;
            }
            // Only the first certificate counts, so a package with several signers is identified
            // by its first alone.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0 to 255, and %02x pads it to two digits.
                // Byte -1 becomes "ff" and byte 10 becomes "0a", so 20 digest bytes always give 40
                // characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            // Only these two exceptions are caught; any runtime exception reaches the caller.
            e.printStackTrace();
            return null;
        }
    }
}
