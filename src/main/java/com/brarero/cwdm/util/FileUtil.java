/*
 * Two independent static helpers: one streams a file through MD5 and returns its hex digest, the
 * other writes a string to a named file, creating its folders first.
 */
package com.brarero.cwdm.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * File helpers: the MD5 of a downloaded firmware file, and saving text (an OTDR curve) to a file.
 */
public class FileUtil {

    /**
     * 计算文件的MD5，小写十六进制；文件读不了时返回null
     */
    public static String getFileMD5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int len;
            // Reads 4096 bytes at a time and hashes only the len bytes read, so files of any size
            // use constant memory.
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Formatter treats a negative byte as unsigned, so -1 becomes "ff" and every byte
                // gives exactly two characters, 32 in all.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 保存文本到 dir/name，目录不存在时先创建
     */
    public static void saveDataToFile(Context context, String data, String dir, String name) throws IOException {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // An existing file of that name is truncated and overwritten.
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            out.write(data.getBytes());
        }
    }
}
