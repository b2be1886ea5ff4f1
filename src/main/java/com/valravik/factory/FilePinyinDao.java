/*
 * Converts Chinese characters to pinyin by reading fixed-width records from a lookup file kept in
 * the app's files directory. On first class load, the static block copies the raw resource
 * tn_pinyin into that file if it is missing. Both toPinyin methods then open the file read-only
 * and seek to each character's record. ASCII letters are lowercased without touching the file, and
 * 〇 is mapped directly to ling.
 */
package com.valravik.factory;

import com.valravik.R;
import com.valravik.ui.ActivityGlobal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class FilePinyinDao {
    /**
     * Path of the lookup table. It is resolved when the class loads, so ActivityGlobal must
     * already hold a Context.
     */
    static File file = new File(ActivityGlobal.getContext().getFilesDir().getAbsolutePath()+"/tn_pinyin");
    static {
        // The copy happens only when the file is absent. An existing file is reused as it stands,
        // even a partial one left by an earlier failed copy.
        if(!file.exists()) {
            InputStream is = null;
            OutputStream os = null;
            try {
                file.createNewFile();
                is = ActivityGlobal.getContext().getResources().openRawResource(R.raw.tn_pinyin);
                // Copies the resource in chunks until end of stream. A failure is only printed,
                // which can leave an empty or partial file for later lookups.
                byte[] bytes = new byte[8192];
                int n;
                os = new FileOutputStream(file);
                while((n = is.read(bytes)) != -1)
                    os.write(bytes, 0, n);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if(is != null)
                        is.close();
                    if(os != null)
                        os.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /**
     * 获取单个汉字的拼音.
     * @param c 待转换的汉字.
     * @return null 转换失败.
     */
    public static String toPinyin(char c) {
        String str = null;

        // Uppercase ASCII is lowercased by adding 32; for example, 'B' (66) becomes 'b' (98).
        if(c >= 'A' && c <= 'Z')
            str = String.valueOf((char)(c+32));
        else if(c >= 'a' && c <= 'z')
            str = String.valueOf(c);
        else if(c == '〇')
            str = "ling";
        else if(c < 4 || c > '龥')
            return str;
        else {
            RandomAccessFile raf = null;
            try {
                raf = new RandomAccessFile(file, "r");
                // Each character from U+4E00 up owns a 6-byte record, so its offset is (c -
                // 0x4E00) * 6. For c = 0x4E01, the read starts at byte 6.
                long sp = (c - 0x4e00)*6;
                raf.seek(sp);
                byte[] buf = new byte[6];
                raf.read(buf);
                // The record is decoded with the platform default charset and trimmed of
                // surrounding whitespace. Any I/O failure is swallowed and leaves str null.
                str = new String(buf).trim();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if(raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return str;
    }

    /**
     * 获取字符串的拼音.
     * @param hanzi 需要取拼音的字符串
     * @return 拼音
     */
    public static String toPinyin(String hanzi) {
        // Unlike the single-character method, one file handle is opened for the whole string.
        StringBuffer sb = new StringBuffer("");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, "r");
            for(int i=0; i<hanzi.length(); i++) {
                char ch = hanzi.charAt(i);
                // Letters are appended with no separator, so "Ab" yields "ab". Each looked-up
                // syllable is followed by a space, and any other character, such as a digit or
                // punctuation, is dropped.
                if(ch >= 'A' && ch <= 'Z')
                    sb.append((char)(ch+32));
                else if(ch >= 'a' && ch <= 'z')
                    sb.append(ch);
                else if(ch == '〇')
                    sb.append("ling").append(' ');
                else if(ch >= 0x4e00 && ch <= '龥') {
                    long sp = (ch - 0x4e00)*6;
                    raf.seek(sp);
                    byte[] buf = new byte[6];
                    raf.read(buf);
                    sb.append(new String(buf).trim()).append(' ');
                }
            }
        } catch (IOException e) {
        } finally {
            if(raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                }
            }
        }
        // The final trim removes the space after the last syllable.
        return sb.toString().trim();
    }
}
