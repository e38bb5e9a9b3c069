/*
 * File helpers that read and write text in the charset Def.CHARSET_NAME and copy bytes.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.conf.Def;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO extends Static {

    public static String readString (File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // The buffer is sized from the file length once; the loop stops when it is full or at
            // end of stream, and only the n bytes read are decoded, so a file that shrank while
            // being read gives a shorter text.
            byte[] b = new byte[(int) f.length()];
            int n = 0;
            for (int read; n < b.length && (read = in.read(b, n, b.length - n)) >= 0; ) {
                n += read;
            }
            return new String(b, 0, n, Def.CHARSET_NAME);
        } finally {
            in.close();
        }
    }

    /**
     * Appends the strings to the file, creating it when needed.
     */
    public static void writeStrings (File f, String[] strings) throws IOException {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < strings.length; i++) {
            b.append(Str.str(strings[i]));
        }
        OutputStream out = new FileOutputStream(f, true);
        try {
            // one write, so that lines of several threads do not mix
            out.write(b.toString().getBytes(Def.CHARSET_NAME));
        } finally {
            out.close();
        }
    }

    public static void copyFile (File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            // The target is truncated, not appended to; both streams are closed even when a read
            // or write fails, the output first.
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] b = new byte[8192];
                for (int read; (read = in.read(b)) >= 0; ) {
                    out.write(b, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

}
