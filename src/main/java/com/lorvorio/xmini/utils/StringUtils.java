package com.lorvorio.xmini.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * String helpers: e-mail check, MD5 of passwords, random codes and reading a stream as text.
 */
public class StringUtils {

    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static boolean isEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String md5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5.
            throw new RuntimeException(e);
        }
    }

    /**
     * Four random digits, leading zeros kept, e.g. "0427".
     */
    public static String createCode() {
        return String.format("%04d", new Random().nextInt(10000));
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it. A read error ends the text early.
     */
    public static String inputStream2String(InputStream inputStream) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(out.toByteArray(), UTF_8);
    }
}
