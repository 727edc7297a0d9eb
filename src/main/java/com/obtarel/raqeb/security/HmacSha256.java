/*
 * Produces request signatures and a password digest. Both getHashCode overloads reject null or
 * empty input, then pass one message to calculateHmacSha256, which keys HMAC-SHA256 with the UTF-8
 * bytes of the key and returns the result as hex from Helper.bytesToHex. The second overload and
 * calculateHashCode build that message by joining fields with '+'. calculateHashForPassword
 * instead takes a plain SHA-256 of a derived prefix plus the password, cut to 16 bytes and
 * Base64-encoded.
 */
package com.obtarel.raqeb.security;

import android.util.Base64;
import android.util.Log;

import com.obtarel.raqeb.misc.Helper;
import com.obtarel.raqeb.randomizer.Generator;
import com.obtarel.raqeb.randomizer.ObfuscationLogic;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha256 {
	private static final String TAG = "HmacSha256";
	
    public static enum HttpMethod {
    	Get,
		Post
    }

    public static String getHashCode(String message, String key) throws Exception {
        if (isNullOrEmpty(message) || isNullOrEmpty(key))
            throw new Exception("Invalid data.");

        return calculateHmacSha256(message, key);
    }

    public static String getHashCode(HttpMethod method, String resourceUri, String serializedContent, String timeStamp, String key) throws Exception {
        if (isNullOrEmpty(resourceUri) || isNullOrEmpty(serializedContent) || isNullOrEmpty(timeStamp) || isNullOrEmpty(key))
            throw new Exception("Invalid credentials.");

		// The timestamp comes before the content. For example, Post, "/api/x", "ts" and "{}" give
		// "POST+/api/x+ts+{}". Any method other than Post, null included, is written as GET.
		String message = (method == HttpMethod.Post ? "POST" : "GET") + '+' + resourceUri + '+' + timeStamp + '+' + serializedContent;
        return calculateHmacSha256(message, key);
    }

    private static String calculateHmacSha256(String message, String key) throws Exception {
        // A fresh Mac is created on every call, so no state is shared between callers.
        Mac sha256Hmac = Mac.getInstance("HMACSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes("UTF-8"), "HMACSHA256");
        sha256Hmac.init(secretKey);

        return Helper.bytesToHex(sha256Hmac.doFinal(message.getBytes("UTF-8")));
    }
    
    public static String calculateHashCode(String aeid, String[] encodedPhoneList, String key) throws Exception {
    	// Joins the parts with '+' and no trailing separator. For example, aeid "id" with
    	// ["a","b"] gives "id+a+b". An empty array gives "id+", which still passes the
    	// empty-string check.
    	String phoneList="";
    	for(int i=0;i<encodedPhoneList.length;i++){
    		if(i==encodedPhoneList.length-1)
    			phoneList+=encodedPhoneList[i];
    		else
    			phoneList+=encodedPhoneList[i]+"+";
    	}
		Log.d(TAG, "HMAC Format: " + aeid+"+"+phoneList);
    	return HmacSha256.getHashCode(aeid+"+"+phoneList, key);
    }
    public static String calculateHashForPassword(String password) throws Exception {
    	Generator generator =  new Generator();
		String keyText = "gXfT9EF8Eic6YEJOa3CGtPY6Utpwp6tHM8MEvox6czj8aMCs1xwOmonJFf8yTrq8";
		String keyIV = generator.generateForPassword(keyText, ObfuscationLogic.arrShiftCount, ObfuscationLogic.arrShiftType);
    	// The prefix goes first and the password after it, and the digest covers both as one UTF-8
    	// string.
    	String textForCryptHashForPassword = keyIV + password;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = messageDigest.digest(textForCryptHashForPassword.getBytes("UTF-8"));
        // Keeps the first 16 of the 32 digest bytes.
        byte[] truncatedHashedValue = Arrays.copyOf(bytes, 16);
        // NO_WRAP leaves out line breaks, so the 16 bytes always encode to 24 characters, ending
        // in "==".
        return Base64.encodeToString(truncatedHashedValue ,Base64.NO_WRAP);
    }
    private static boolean isNullOrEmpty(String str) {
        // A string of only spaces counts as present.
        return (str == null || str.equals(""));
    }
}
