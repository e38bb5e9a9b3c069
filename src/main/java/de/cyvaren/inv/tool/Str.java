package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.exception.RtException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class Str extends Static {

    /** Line separator for the current platform. */
    public static final String LN = System.getProperty("line.separator");

    /** Pattern matching any line separator. */
    public static final String LN_PAT = "\r?\n|\r";

    /** String representation of <code>null</code> value. */
    public static final String NULL = "NuLL";


    // ====================================== Java Core =================================================================


    /**
     * Returns string representation of specified object. If object's <code>toString</code>
     * returs <code>null</code>, empty string is returned.
     * @param o object to represent
     * @return string representation of <code>o</code>; <code>""</code> for <code>null</code> values
     */
    public static String str (Object o) {
        return str(o, "");
    }

    /**
     * Returns string representation of specified object. If <code>o</code> is <code>null</code> value
     * or if its <code>toString</code> returs <code>null</code>, a substitutional string <code>v</code>
     * is returned.
     * @param o object to represent
     * @param v value to return for <code>null</code> values
     * @return string representation of <code>o</code>
     */
    public static String str (Object o, String v) {
        String s;
        if (o != null) {
            s = null;
            try {
                s = o.toString();
            } catch (Throwable t) {
                // If Throw.withLog returns, s is still null and the fallback v is used.
                Throw.withLog(t);
            }
            // A toString that returns null is treated like a null object.
            if (s == null) s = v;
        } else {
            s = v;
        }
        return s;
    }

    /**
     * Returns nil-represented string of specified object:
     * the trimmed string representation of <code>o</code>,
     * or <code>null</code> if it is <code>null</code> or blank.
     * @param o object to represent
     * @return string representation of <code>o</code>; <code>null</code> for <code>null</code> values
     */
    public static String nil (Object o) {
        // Trims and maps blank to null: "  x " gives "x", "   " gives null.
        String s;
        if (o != null) {
            s = str(o, null);
            if (s != null) {
                s = s.trim();
                s = (s.length() > 0)? s : null;
            } else {
                s = null;
            }
        } else {
            s = null;
        }
        return s;
    }

    /**
     * Returns <code>nil</code>-represented string of specified object.
     * @param o object to represent
     * @param v value to return for <code>null</code> values
     * @return string representation of <code>o</code>
     * @see Str.nil(Object o)
     */
    public static String nil (Object o, String v) {
        String s = nil(o);
        // Blank input also yields v, because nil maps it to null.
        return s != null? s : v;
    }

    /**
     * Opens XML tag.
     * @param tag tag name
     * @return opening tag
     */
    public static String open (String tag) {
        return new StringBuffer().append("<").append(tag).append(">").toString();
    }

    /**
     * Closes XML tag.
     * @param tag tag name
     * @return closing tag
     */
    public static String close (String tag) {
        return new StringBuffer().append("</").append(tag).append(">").toString();
    }

    /**
     * Converts a byte array into a string.
     * @param b binary data to convert
     * @return string representation of <code>b</code>
     */
    public static String getString (byte[] b) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            s.append((char) b[i]);
        }
        return s.toString();
    }

    /**
     * Returns value of specified attribute in specified XML node.
     * @param map node map to search in
     * @param attrName name of attribute to search
     * @return value of specified attribute in specified XML node
     */
    public static String getAttribute (NamedNodeMap map, String attrName) {
        Node n = map.getNamedItem(attrName);
        if (n != null) {
            return n.getNodeValue();
        }
        throw new RuntimeException("Attribute " + attrName + " is missing in node ");
    }

    /**
     * Sets value to the specified attribute in specified XML node.
     * @param map node map to set in
     * @param attrName name of attribute to set value
     * @param attrValue value to set
     * @return previous value of specified attribute in specified XML node
     */
    public static String setAttribute (NamedNodeMap map, String attrName, String attrValue) {
        Node n = map.getNamedItem(attrName);
        if (n != null) {
            String result = n.getNodeValue();
            // The new value is trimmed first; a null or blank value is rejected and the attribute
            // keeps its old value.
            if ((attrValue = Str.nil(attrValue)) != null) {
                n.setNodeValue(attrValue);
            } else {
                throw new RtException("Value of attribute " + attrName + " cannot be set to empty.");
            }
            return result;
        }
        throw new RtException("Attribute " + attrName + " is missing.");
    }

    /**
     * Like getAttribute, but returns null instead of throwing when the attribute is absent.
     */
    public static String getAttributeOpt (NamedNodeMap map, String attrName) {
        Node n = map.getNamedItem(attrName);
        String result = null;
        if (n != null) {
            result = n.getNodeValue();
        }
        return result;
    }

    /**
     * Returns substring of given string of strict subset of positions
     * without throwing StringIndexOutOfBounds.
     * @param s string to cut
     * @param i0 starting substring position
     * @return substring of given string of strict subset of positions
     */
    public static String safeSubString (String s, int i0) {
        // Null counts as empty; a negative i0 returns the whole string, and an i0 past the end
        // returns "".
        if (s == null) s = "";
        int sLength = s.length();
        if (i0 < 0) {
            return s;
        } else {
            if (i0 > sLength) {
                return "";
            } else {
                return s.substring(i0, sLength);
            }
        }
    }

    /**
     * Returns substring of given string of strict subset of positions
     * without throwing StringIndexOutOfBounds.
     * @param s string to cut
     * @param i0 starting substring position
     * @param i1 ending substring position (exclusive)
     * @return substring of given string of strict subset of positions
     */
    public static String safeSubString (String s, int i0, int i1) {
        // Both bounds are clamped to [0, length], and an empty or inverted range gives "": ("abc",
        // -2, 10) gives "abc", ("abc", 2, 1) gives "".
        if (s == null) return "";
        int sLength = s.length();
        if (i0 < 0) {
            i0 = 0;
        } else {
            if (i0 > sLength) {
                return "";
            }
        }
        if (i1 < 0) {
            i1 = 0;
        } else {
            if (i1 > sLength) i1 = sLength;
        }
        return (i0 < i1)? s.substring(i0, i1) : "";
    }

    /**
     * Appends a given tail at the given string
     * only if it doesn't end with this tail.
     * @param s string to append to
     * @param tail tail to append if yet no
     * @return string ending with tail just once
     */
    public static String withTail (String s, String tail) {
        // The result ends with exactly one tail: ("a", "/") and ("a/", "/") give "a/", and ("a//",
        // "/") strips both tails, then appends one, giving "a/".
        if (s == null) s = "";
        if (tail == null) return s;
        int tailLength = tail.length();
        int sLength = s.length();
        if (s.endsWith(tail)) {
            if (safeSubString(s, 0, sLength - tailLength).endsWith(tail)) {
                if (sLength < (tailLength << 1)) {
                    return s;
                } else {
                    // strip all repeated tails; one is appended below
                    do {
                        // The check tailLength > 0 ends the loop for an empty tail, which every
                        // string ends with.
                        s = s.substring(0, s.length() - tailLength);
                        sLength = s.length();
                    } while (tailLength > 0 && s.endsWith(tail) && sLength >= tailLength);
                }
            } else {
                return s;
            }
        }
        return new StringBuffer().append(s).append(tail).toString();
    }

    public static String withoutTail (String s, String trailing) {
        // Removes at most one trailing occurrence; a null s or trailing returns s unchanged.
        if (s == null || trailing == null || s.length() < trailing.length()) return s;
        if (s.endsWith(trailing)) {
            return s.substring(0, s.length() - trailing.length());
        } else {
            return s;
        }
    }

    /**
     * Pads the string to the right with repeats of another string.
     * @param s string to pad
     * @param paddingLength desired length of padded string
     * @param paddingString pattern to pad string with
     * @return padded string
     */
    public static String padRight (String s, int paddingLength, String paddingString) {
        Fix.require(s != null, paddingString != null, paddingString.length() > 0,
                "s", "paddingString", "paddingString.length()=" + paddingString.length());
        int sLength = s.length();
        // s is never truncated, so it may not be longer than paddingLength.
        Fix.require(sLength <= paddingLength,
                "String must be no longer than its desirible padding length:" +
                " s.length()=" + sLength + ";paddingLength=" + paddingLength);
        // Each pass appends at most the missing length: ("ab", 5, "xy") gives "abxy", then
        // "abxyx".
        while (sLength < paddingLength) {
            s += Str.safeSubString(paddingString, 0, paddingLength - sLength);
            sLength = s.length();
        }
        return s;
    }

    /**
     * Pads the string to the left with repeats of another string.
     * @param s string to pad
     * @param paddingLength desired length of padded string
     * @param paddingString pattern to pad string with
     * @return padded string
     */
    public static String padLeft (String s, int paddingLength, String paddingString) {
        Fix.require(s != null, paddingString != null, paddingString.length() > 0,
                "s", "paddingString", "paddingString.length()=" + paddingString.length());
        int sLength = s.length();
        Fix.require(sLength <= paddingLength,
                "String must be no longer than its desirible padding length:" +
                " s.length()=" + sLength + ";paddingLength=" + paddingLength);
        int pLength = paddingString.length();
        // Each pass prepends the last part of paddingString that fits: ("ab", 5, "xy") gives
        // "xyab", then "yxyab".
        while (sLength < paddingLength) {
            s = new StringBuffer()
                .append(Str.safeSubString(paddingString, pLength - (paddingLength - sLength), pLength))
                .append(s).toString();
            sLength = s.length();
        }
        return s;
    }

    /**
     * Null-safe; two nulls are equal.
     */
    public static boolean eq (String s0, String s1) {
        return s0 == s1 || (s0 != null && s0.equals(s1));
    }

    /**
     * Exact negation of eq: false for two nulls, true when only one is null.
     */
    public static boolean ne (String s0, String s1) {
        return (s0 != null && !s0.equals(s1)) || (s1 != null && !s1.equals(s0));
    }

    /**
     * Maps JVM type descriptor letters to primitive names, for array class names such as "[I".
     */
    private static final Map primitivesMap = new HashMap(10, 0.9f);

    static {
        primitivesMap.put("I", "int");
        primitivesMap.put("Z", "boolean");
        primitivesMap.put("F", "float");
        primitivesMap.put("J", "long");
        primitivesMap.put("S", "short");
        primitivesMap.put("B", "byte");
        primitivesMap.put("D", "double");
        primitivesMap.put("C", "char");
    }

    public static String shortName (Class clazz) {
        return clazz != null ? shortName(clazz.getName()) : "(Class)null";
    }

    public static String shortName (String className) {

        className = nil(className);
        if (className == null) return null;

        StringBuffer arrayPrefix = new StringBuffer();
        // Each leading '[' adds one "[]" suffix, and the L...; wrapper of an object type is
        // dropped: "[Ljava.lang.String;" gives "String[]", "[[I" gives "int[][]".
        if (className.startsWith("[")) {
            while (className.charAt(0) == '[') {
                className = className.substring(1);
                arrayPrefix.append("[]");
            }
            if (className.charAt(0) == 'L' && className.charAt(className.length() - 1) == ';') {
                className = className.substring(1, className.length() - 1);
            }
        }
        // A bare descriptor letter is also converted, so "I" alone gives "int".
        if (primitivesMap.containsKey(className)) {
            className = (String) primitivesMap.get(className);
        }

        int lastDotIdx = className.lastIndexOf('.');
        int innerIdx = className.lastIndexOf('$', lastDotIdx == -1 ? 0 : lastDotIdx + 1);
        String out = className.substring(lastDotIdx + 1);
        if (innerIdx != -1) {
            out = out.replaceAll("$", ".");
        }

        return out + arrayPrefix;

    }

    /**
     * Array prefixes are stripped first: "[Ljava.util.List;" gives "java.util".
     */
    public static String packageName (String className) {

        className = nil(className);
        if (className == null) return null;

        if (className.startsWith("[")) {
            while (className.charAt(0) == '[') {
                className = className.substring(1);
            }
            if (className.charAt(0) == 'L' && className.charAt(className.length() - 1) == ';') {
                className = className.substring(1, className.length() - 1);
            }
        }
        // Descriptor letters and primitive names both count as java.lang, so "I" and "int" give
        // "java.lang".
        if (primitivesMap.containsKey(className) || primitivesMap.containsValue(className)) {
            return "java.lang";
        }
        int lastDotIdx = className.lastIndexOf('.');
        int innerIdx = className.lastIndexOf('$', lastDotIdx == -1 ? 0 : lastDotIdx + 1);

        // the default package is ""
        return className.substring(0, Math.max(0, innerIdx > lastDotIdx ? innerIdx : lastDotIdx));

    }

    /**
     * Returns null for invalid syntax instead of throwing PatternSyntaxException.
     */
    public static Pattern toPattern (String str) {
        Pattern ret = null;
        try {
            ret = Pattern.compile(str);
        } catch (PatternSyntaxException e) {
        }
        return ret;
    }

    /**
     * Regex metacharacters that mark a string as a pattern; dot and backslash are not listed, so
     * "a.b" counts as plain.
     */
    private static final String[] patternSymbols = {
        "?", "*", "+",
        "^", "$",
        "{", "}", "(", ")",
        ",", "|",
        ":", "=", "<", ">", "!",
        "[", "]",
    };

    public static boolean hasPatternSymbols (String s) {
        final int l = patternSymbols.length;
        for (int i = 0; i < l; i++) {
            if (s.indexOf(patternSymbols[i]) >= 0) return true;
        }
        return false;
    }

    /**
     * Uppercases the first lowercase letter wherever it is, not the first character: "abc" gives
     * "Abc", "Abc" gives "ABc", and a word without lowercase letters is returned as is.
     */
    public static String cap (String word) {
        Fix.require(word != null, "word");
        int l = word.length();
        for (int i = 0; i < l; i++) {
            char ch = word.charAt(i);
            if (Character.isLetter(ch) && Character.isLowerCase(ch)) {
                ch = Character.toUpperCase(ch);
                return new StringBuffer().append(word.substring(0, i)).append(String.valueOf(ch)).append(Str.safeSubString(word, i + 1)).toString();
            }
        }
        return word;
    }

    /**
     * Blank strings count as empty, as in nil.
     */
    public static boolean isEmpty (String str) {
        return str == null || str.trim().length() == 0;
    }

    public static int countOccurrences (final String str, final char needle) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == needle) count++;
        }
        return count;
    }    

}
