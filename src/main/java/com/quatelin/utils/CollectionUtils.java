package com.quatelin.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CollectionUtils {

    /**
     * The method is looked up once on the first element's class. getDeclaredMethod sees only
     * methods declared by that class, not inherited ones. An empty list throws at get(0).
     */
    public static <T> T methodContains(List<T> list, String getMethodName, Object lookup, int startIdx) throws Exception {
        Method m = list.get(0).getClass().getDeclaredMethod(getMethodName);
        Object[] args = new Object[0];
        for (int i = startIdx; i < list.size(); i++) {
            T el = list.get(i);
            try {
                // Elements of another class, or that return null, throw here and are skipped.
                if (m.invoke(el, args).equals(lookup)) {
                    return el;
                } // end if
            } catch (Exception e) {
                // illegal method argument -- skip element
            } // end try/catch
        } // end for
        return null;
    } // end method

    public static <T> T fieldContains(List<T> list, String fieldName, Object lookup, int startIdx) throws Exception {
        // A null or empty list returns null before get(0) is reached.
        if (list == null || list.size() == 0) return null;
        Field f = list.get(0).getClass().getDeclaredField(fieldName);
        for (int i = startIdx; i < list.size(); i++) {
            T el = list.get(i);
            try {
                // A field not accessible from here, or a null field value, throws and that element
                // is skipped.
                if (f.get(el).equals(lookup)) {
                    return el;
                } // end if
            } catch (Exception e) {
                // inaccessible field or null value -- skip element
            } // end try/catch
        } // end for
        return null;
    } // end fieldContains
} // end class
