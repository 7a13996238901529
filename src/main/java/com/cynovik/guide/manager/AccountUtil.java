/*
 * Supplies a user identifier that is computed once and cached in a static field. With GET_ACCOUNTS
 * granted and at least one "com.google" account present, the id is a 16-character upper-case hex
 * slice of the MD5 of the first such account's name. Otherwise it is GuideApp.sDeviceId.
 */
package com.cynovik.guide.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cynovik.guide.GuideApp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AccountUtil {
    /**
     * Cached id. Null or empty means the next getAccountId call computes it again, which also
     * happens on every call while sDeviceId itself is empty.
     */
    private static String mAccountId;

    /**
     * checkCallingOrSelfPermission counts the permission as granted if either the calling process
     * or this app holds it.
     */
    private static boolean checkPermission(Context context, String permission) {
        int res = context.checkCallingOrSelfPermission(permission);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    public static String getAccountId(Context context) {
        if (TextUtils.isEmpty(mAccountId)) {
            if (!checkPermission(context, "android.permission.GET_ACCOUNTS")) {
                mAccountId = GuideApp.sDeviceId;
            } else {
                try {
                    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
                    if (accounts.length != 0) {
                        mAccountId = getMD5Str(accounts[0].name);
                    } else {
                        mAccountId = GuideApp.sDeviceId;
                    }
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    // A hashing failure returns null without caching anything, so a later call
                    // tries again.
                    return null;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }

        }
        return mAccountId;
    }


    /**
     * Hex-encodes the 16-byte digest into 32 lowercase characters, then keeps characters 8 to 23
     * and upper-cases them, so the result is always 16 characters long.
     */
    private static String getMD5Str(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(str.getBytes("UTF-8"));
        byte[] byteArray = messageDigest.digest();
        StringBuilder md5StrBuff = new StringBuilder();

        for (byte s : byteArray) {
            // Masking maps a signed byte into 0..255, e.g. -1 becomes 255, which is hex "ff". A
            // one-digit value such as 10 ("a") gets a leading zero and becomes "0a".
            int i = s & 255;
            if (Integer.toHexString(i).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(i));
            } else {
                md5StrBuff.append(Integer.toHexString(i));
            }
        }
        String s = md5StrBuff.substring(8, 24);
        return s.toUpperCase();
    }
}
