/*
 * List and array helpers. str renders the elements inside braces, separated by commas, with each
 * element passed through Str.str. map applies an Eval to every element in index order and collects
 * the results in a new ArrayList. Null inputs are checked through Fix.require first.
 */
package de.cyvaren.inv.tool;

import de.cyvaren.inv.tool.fun.Eval;

import java.util.ArrayList;
import java.util.List;

public class Arr extends Static {

    public static String str (List list) {
        Fix.require(list != null, "Null list");
        StringBuffer b = new StringBuffer();
        b.append("{");
        // n is the last index, so the loop writes every element but the last followed by a comma,
        // and the last is added alone. For [a,b,c] this gives {a,b,c}; for an empty list n is -1
        // and only {} results.
        int n = list.size() - 1;
        for (int i = 0; i < n; i++) {
            b.append(Str.str(list.get(i)));
            b.append(",");
        }
        if (n >= 0) {
            b.append(Str.str(list.get(n)));
        }
        b.append("}");
        return b.toString();
    }

    public static String str (Object[] arr) {
        Fix.require(arr != null, "Null list");
        StringBuffer b = new StringBuffer();
        b.append("{");
        // Same scheme as the list form: an empty array gives {}.
        int n = arr.length - 1;
        for (int i = 0; i < n; i++) {
            b.append(Str.str(arr[i]));
            b.append(",");
        }
        if (n >= 0) {
            b.append(Str.str(arr[n]));
        }
        b.append("}");
        return b.toString();
    }

    public static List map (List list, Eval eval) {
        Fix.require(list != null, eval != null, "Null list", "Null eval function");
        // The result keeps the input's size and order, and null elements are passed to eval as
        // they are.
        List ret = new ArrayList();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            ret.add(eval.eval(list.get(i)));
        }
        return ret;
    }

    public static List map (Object[] array, Eval eval) {
        Fix.require(array != null, eval != null, "Null array", "Null eval function");
        List ret = new ArrayList();
        int n = array.length;
        for (int i = 0; i < n; i++) {
            ret.add(eval.eval(array[i]));
        }
        return ret;
    }

}
