/*
 * Turns text into the Base64 form of its AES cipher text and back, and parses XML that is given
 * either plain or encrypted. decrypt maps bad input to EncryptionException, so the same text can
 * first be tried with ensureXmlNotEncrypted and, on EncryptionException, with ensureXmlEncrypted.
 * Each call builds its own Cipher from the one fixed KEY, so text encrypted in one run decrypts in
 * a later one. encryptQueryIfTrue reads query.xml, writes its encrypted form to query.xml.enc and
 * then deletes the plain file.
 */
package de.cyvaren.inv.encryption;

import de.cyvaren.inv.format.FormatQuery;
import de.cyvaren.inv.tool.IO;
import de.cyvaren.inv.tool.Static;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.conf.Def;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** AES encryption of auth.xml passwords and of query.xml, under a key the program holds,
 * since it reads them unattended. Encrypted text is the Base64 form of the cipher text.
 */
public class Encryption extends Static {

    /**
     * Serves both as the start of the transformation string and as the algorithm of the key spec.
     */
    private static final String ALGORITHM = "AES";

    /**
     * Sixteen bytes, which SecretKeySpec takes as a 128-bit AES key; the same array serves both
     * directions.
     */
    private static final byte[] KEY = {
        0x11, 0x5A, 0x7B, 0x5A, 0x1C, 0x2E, 0x62, 0x46,
        0x7f, 0x48, 0x49, 0x29, 0x0E, 0x64, 0x68, 0x40
    };

    /**
     * A fresh Cipher per call, so no cipher state carries over between calls; with ECB and PKCS5
     * padding the output is the input rounded up to the next 16-byte block, e.g. 7 bytes give 16
     * and 16 bytes give 32.
     */
    private static Cipher cipher (int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITHM + "/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, ALGORITHM));
        return cipher;
    }

    public static String encrypt (String text) {
        try {
            // The charset matches the one decrypt uses to rebuild the string; any failure goes out
            // through Throw.it, as encrypt declares no checked exception.
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(Def.CHARSET_NAME)));
        } catch (Exception e) {
            throw Throw.it(e);
        }
    }

    public static String decrypt (String text) throws EncryptionException, UnsupportedEncodingException {
        byte[] plain;
        try {
            // trim drops surrounding whitespace such as a trailing newline from the file; a
            // character outside Base64, e.g. the '<' of plain XML, raises
            // IllegalArgumentException, while a wrong length or padding raises a
            // GeneralSecurityException.
            plain = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(text.trim()));
        } catch (IllegalArgumentException e) {
            throw new EncryptionException("Text is not in Base64 form", e);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Text is not encrypted", e);
        }
        return new String(plain, Def.CHARSET_NAME);
    }

    public static Document ensureXmlNotEncrypted (String text) throws EncryptionException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, any document carrying one fails to parse and
            // is reported as not plain XML.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(Def.CHARSET_NAME)));
        } catch (Exception e) {
            throw new EncryptionException("Text is not plain XML", e);
        }
    }

    public static Document ensureXmlEncrypted (String text) throws EncryptionException {
        try {
            // A decrypt failure comes out of decrypt as EncryptionException; text that decrypts
            // but is not XML fails in the parse.
            return ensureXmlNotEncrypted(decrypt(text));
        } catch (UnsupportedEncodingException e) {
            throw new EncryptionException("Text is not encrypted XML", e);
        }
    }

    /**
     * Replaces query.xml by its encrypted form, query.xml.enc, when asked to.
     */
    public static void encryptQueryIfTrue (Boolean encrypt) {
        // Boolean.TRUE.equals makes null count as false.
        if (!Boolean.TRUE.equals(encrypt)) {
            return;
        }
        File f = new File(FormatQuery.FILE_NAME);
        try {
            String text = IO.readString(f);
            File enc = new File(FormatQuery.FILE_NAME_ENCRYPTED);
            // Clears any earlier query.xml.enc; the result of delete is ignored, so an absent file
            // is fine.
            enc.delete();
            // The whole encrypted text is written as a single line.
            IO.writeStrings(enc, new String[] {encrypt(text)});
        } catch (IOException e) {
            Handle.exit(e);
        }
        // The plain file goes only after the encrypted one was written.
        f.delete();
        Log.log("Encrypted " + FormatQuery.FILE_NAME + " into " + FormatQuery.FILE_NAME_ENCRYPTED);
    }

}
