/*
 * Checks an Android app's license: a license file in the app's private files directory is verified
 * by native code from the "native-lib" library, and when the file is missing the device is
 * registered through native code and checked again. Registration sends the package name, the SHA-1
 * hex digest of the first signing certificate and either the manifest license id with Build.SERIAL
 * or a site name and key, plus the path where the license file is kept. The helpers turn signing
 * certificates into lowercase hex digests, and postData performs a plain HTTP POST.
 */
package com.jalmero.spirit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class License {
    /**
     * The file is always resolved as getFilesDir() + "/" + this name, so remove, register and
     * checkByFile all act on the same file.
     */
    static final String LICENSE_KEY_FILE = "license.txt";

    /**
     * Only a missing file, reported by checkByFile as SpiritException, triggers registration; an
     * existing file that fails verification returns false without re-registering, and if
     * registration leaves no file the second call throws.
     */
    public static boolean check(Context appContext) throws SpiritException, IOException {
        try {
            return checkByFile(appContext);
        } catch (SpiritException e) {
            // no license file yet: register this device and check the license it received
            register(appContext);
            return checkByFile(appContext);
        }
    }

    /**
     * Deleting the file makes the next check register again; the result of delete() is ignored.
     */
    public static void remove(Context appContext) {
        File f = new File(appContext.getFilesDir().getPath() + "/" + LICENSE_KEY_FILE);
        if(f.exists())
            f.delete();
    }

    public static boolean setUrl(String urlStr) {
        Uri url = Uri.parse(urlStr);

        String host = url.getHost();

        return License.doSetUrl(host);
    }

    public static String getAppHomeUrl(Context appContext) throws SpiritException {
        // Called only for its throw on a missing file; its boolean result is discarded, so the
        // home URL is returned even when verification fails.
        checkByFile(appContext);

        return License.doGetAppHomeUrl();
    }

    /**
     * Any RuntimeException while reading the package name or signature becomes a SpiritException
     * with the localized NO_LICENSE message; IOException from the native call passes through
     * unchanged.
     */
    public static void register(Context appContext, String siteName, String Key) throws SpiritException, IOException {
        String packageName = null;
        String sha1 = null;

        try {
            packageName = appContext.getPackageName();
            // An unknown package does not throw here; the digest comes back as an empty string and
            // is sent as is.
            sha1 = getAppSignatureSHA1(appContext, packageName);
        } catch(RuntimeException e) {
            e.printStackTrace();
            throw new SpiritException(SpiritException.Errors.NO_LICENSE,
                    appContext.getString(R.string.TPL_NO_LICENSE));
        }
        String filePath = appContext.getFilesDir().getPath() + "/" + LICENSE_KEY_FILE;
        License.doSiteRegister(packageName, sha1,
                siteName, Key, filePath);
    }

    public static void register(Context appContext) throws SpiritException, IOException {
        String packageName = null;
        try {
            packageName = appContext.getPackageName();
            // The license id comes from the manifest meta-data key cn.jalmero.LICENSE_ID; a
            // missing meta-data block fails here with a runtime exception, not
            // NameNotFoundException.
            String licId = appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData.getString("cn.jalmero.LICENSE_ID");
            String sha1 = getAppSignatureSHA1(appContext, packageName);
            String serial = Build.SERIAL;
            String filePath = appContext.getFilesDir().getPath() + "/" + LICENSE_KEY_FILE;
            // Both SpiritException and IOException thrown by the native registration propagate to
            // the caller, so check() fails with them too.
            License.doRegister(licId, packageName, sha1, serial, filePath);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new SpiritException(SpiritException.Errors.NO_LICENSE,
                    appContext.getString(R.string.TPL_NO_LICENSE));
        }
    }

    /**
     * The body is fully written and closed before the response is read, with a 5 s connect and 10
     * s read timeout; HttpURLConnection throws IOException from getInputStream on an error status.
     */
    private static byte[] postData(String urlStr, byte[] data) throws IOException {
        URL url = null;

        url = new URL(urlStr);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setConnectTimeout(5000);
        urlConn.setReadTimeout(10000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoOutput(true);

        OutputStream os = urlConn.getOutputStream();
        os.write(data);
        os.flush();
        os.close();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int tmpNum = 0;
        byte[] buffer = new byte[4096];
        InputStream is = urlConn.getInputStream();
        // Reads 4096-byte chunks until read() returns -1, so a response of any length is collected
        // whole.
        do {
            tmpNum = is.read(buffer);
            if (tmpNum == -1) {
                break;
            }
            baos.write(buffer, 0, tmpNum);
        } while (true);

        return baos.toByteArray();
    }

    private static boolean checkByFile(Context appContext) throws SpiritException {
        String filePath = appContext.getFilesDir().getPath() + "/" + LICENSE_KEY_FILE;
        File f = new File(filePath);

        if (!f.exists()) {
            throw new SpiritException(SpiritException.Errors.NO_LICENSE);
        }

        // Any exception from native verification, including a malformed file, is reported as an
        // invalid license rather than thrown.
        try {
            return License.doCheckLicense(filePath);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getAppSignatureMD5(Context appContext, String packageName) {
        String sig = getAppSignature(appContext, packageName, "MD5");

        return sig;
    }

    public static String getAppSignatureSHA1(Context appContext, String packageName) {
        String sig = getAppSignature(appContext, packageName, "SHA1");

        return sig;
    }

    public static String getAppSignatureSHA256(Context appContext, String packageName) {
        String sig = getAppSignature(appContext, packageName, "SHA256");

        return sig;
    }

    /**
     * Only signs[0], the first signing certificate, is hashed; an unknown package or an
     * unsupported algorithm name yields an empty string.
     */
    public static String getAppSignature(Context appContext, String packageName,
                                         String algorism) {
        PackageInfo packageInfo = null;
        String HexStr = "";
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);

            android.content.pm.Signature[] signs = packageInfo.signatures;
            android.content.pm.Signature sign = signs[0];

            HexStr = License.hexDigest(sign.toByteArray(), algorism);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return HexStr;
    }

    public static String hexDigest(byte[] arrayBytes, String algorism) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algorism);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        byte[] digest = md.digest(arrayBytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Masking maps the signed byte into 0..255, e.g. -1 becomes 255 and prints "ff", while
            // 10 prints "0a" after the padding below, so each byte always gives two digits and
            // SHA-1 gives 40 characters.
            int v = digest[i] & 0xff;
            if (v < 16) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(v));
        }

        return sb.toString();
    }

    private static native String doGetAppHomeUrl();

    private static native boolean doSetUrl(String url);

    private static native boolean doCheckLicense(String path);

    private static native void doRegister(String appCode, String packageName,
                                          String SHA1, String serial, String path)
            throws SpiritException, IOException;

    private static native void doSiteRegister(String packageName,
                                              String SHA1, String siteName, String Key,
                                              String path)
            throws SpiritException, IOException;

    static{
        // Runs once at class initialization, before any native method can be called; if the
        // library cannot be loaded, initializing the class fails with an UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
}
