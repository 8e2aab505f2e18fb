package com.quatelin.utils;

import com.quatelin.JSON.JSONArray;
import com.quatelin.JSON.JSONObject;
import com.quatelin.log.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The JSON property name is the getter name without "get", first letter lower-cased. For example,
 * getUserName becomes userName and maps back to setUserName.
 */
public class BeanUtils {
    /**
     * This is the layout Date.toString produces, so a Date written out as its string parses back
     * in getValueAs. Date.toString writes English names whatever the default locale. The instance is
     * shared by all calls, so each parse holds its lock.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    /**
     * Reflect through all methods and store as JSON object
     *
     * @param object Object to be converted to JSON
     * @return JSON representation of object
     */
    public static JSONObject beanToJSON(Object object) {
        return beanToJSON(object, null);
    } // end method

    /**
     * Reflect through all methods and store as JSON object
     *
     * @param object            Object to be converted to JSON
     * @param enumBlackListVect Vector of methods to exclude
     * @return JSON representation of object
     */
    public static JSONObject beanToJSON(Object object, Vector<String> enumBlackListVect) {
        JSONObject jsonObject = new JSONObject();
        String methodName;
        // getMethods includes public methods inherited from superclasses, so their getters are
        // mapped too.
        for (Method m : object.getClass().getMethods()) {
            if (m.getAnnotation(BeanTransient.class) == null) {
                methodName = m.getName();
                // Only names starting with "get" qualify, so boolean isX getters are never mapped.
                // A method named just "get" fails at charAt(3) and is only logged.
                if (methodName.equals("getClass") || !methodName.startsWith("get") || Modifier.isStatic(m.getModifiers()) || m.getParameterTypes().length > 0 || (enumBlackListVect != null && enumBlackListVect.contains(methodName))) {
                    // Ignored method - only non-static, parameterless getters that are not in the blacklist are mapped
                    continue;
                } // end if

                try {
                    // A getter returning null fails at getClass below, so that property is left
                    // out and only logged.
                    Object callValue = m.invoke(object);
                    // Nested values are converted recursively, so the object graph must not
                    // contain cycles. The blacklist is not passed down to these calls.
                    if (m.getAnnotation(AsJSONObject.class) != null) {
                        // contained object or collection
                        if (callValue instanceof Iterable) {
                            // handle Collections
                            Iterable data = (Iterable) callValue;
                            JSONArray childJSONArray = new JSONArray();
                            for (Object o : data) {
                                // Every element is treated as a bean and becomes an object of its
                                // own getters.
                                childJSONArray.put(beanToJSON(o));
                            } // end for
                            jsonObject.put((Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4)), childJSONArray);
                        } else if (callValue.getClass().isArray()) {
                            // handle arrays
                            JSONArray childJSONArray = new JSONArray(callValue);
                            jsonObject.put((Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4)), childJSONArray);
                        } else {
                            JSONObject childObject = beanToJSON(callValue);
                            jsonObject.put((Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4)), childObject);
                        } // end if/else
                    } else if (callValue.getClass().isArray()) {
                        // handle arrays
                        JSONArray childJSONArray = new JSONArray(callValue);
                        jsonObject.put((Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4)), childJSONArray);
                    } else {
                        // bean type property
                        jsonObject.put((Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4)), callValue);
                    } // end if/else
                } catch (Exception e) {
                    Log.globalLog(Log.LogLevel.DEBUG, "Could not map bean method" + methodName + " to json: " + e);
                } // end try/catch
            } // end if
        } // end for
        return jsonObject;
    } // end method

    /**
     * Map JSON object to bean
     *
     * @param jObj   JSON object to be mapped to bean
     * @param object Object to be populated with JSON mapping
     * @throws Exception
     */
    public static void jsonToBean(JSONObject jObj, Object object) throws Exception {
        jsonToBean(jObj, object, null);
    } // end method

    /**
     * Map JSON object to bean
     *
     * @param jObj    JSON object to be mapped to bean
     * @param object  Object to be populated with JSON mapping
     * @param exclude Vector of properties to exclude
     * @throws Exception
     */
    public static void jsonToBean(JSONObject jObj, Object object, Vector<String> exclude) throws Exception {
        // Null arguments throw, while a JSON object with no keys returns without touching the
        // bean.
        if (object == null || jObj == null) {
            throw new Exception("Null JSONObject or Object");
        } // end if
        String[] names = JSONObject.getNames(jObj);
        if (names == null || names.length == 0) {
            return;
        } // end if

        for (String field : names) {
            if (exclude != null && exclude.contains(field)) continue;
            try {
                // For example, key "userName" gives "setUserName". An empty key fails at charAt(0)
                // and is only logged.
                String methodName = "set" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
                boolean bret = false;
                Method m = null;
                Object callObj = jObj.get(field);

                try {
                    // The exact runtime type is tried first. JSON numbers arrive as wrappers such
                    // as Integer, so setX(Integer) matches here but setX(int) does not.
                    m = object.getClass().getMethod(methodName, callObj.getClass());

                    // load data if not transient
                    if (m.getAnnotation(BeanTransient.class) == null) {
                        m.invoke(object, callObj);
                    } // end if
                } catch (Exception e) {
                    // try setters taking a compatible parameter type
                    for (Class cls : getMethodSignatures(callObj.getClass())) {
                        try {
                            // get method signature
                            m = object.getClass().getMethod(methodName, cls);

                            // load data if not transient
                            if (m.getAnnotation(BeanTransient.class) == null) {
                                m.invoke(object, getValueAs(cls, callObj));
                                bret = true;
                                break;
                            } // end if
                        } catch (Exception e1) {
                            // nothing to do except test next signature
                        } // end try/catch
                    } // end for
                    // No setter accepted the value. The outer catch logs this and moves on to the
                    // next key, so one bad field never stops the rest.
                    if (!bret) throw new Exception();
                } // end try/catch
            } catch (Exception e) {
                // json key does not map directly to a setter -- this is not an issue, just log in debugging mode
                Log.globalLog(Log.LogLevel.DEBUG, "Could not map JSON field " + field + " to a valid setter method: " + e.getMessage());
            } // end try/catch
        } // end for
    } // end method

    /**
     * Get friendly string representation of bean
     *
     * @param object Bean object
     * @return friendly string representation of bean
     */
    public static String introspectBean(Object object) {
        String NL = System.getProperty("line.separator");
        StringBuilder builder = new StringBuilder();
        builder.append("Available Getters: ").append(NL);
        return builder.toString();
    } // end method

    /**
     * Get method signatures valid for receiver object
     *
     * @param preferredSignature reference object class
     * @return Method Signatures
     */
    private static Class[] getMethodSignatures(Class preferredSignature) {
        // Order matters because the first setter found is used. For an Integer, int and short are
        // preferred over long and BigDecimal.
        if (preferredSignature == Integer.class) {
            return new Class[]{int.class, short.class, Short.class, byte.class, Byte.class, Long.class, long.class, BigDecimal.class, double.class, Double.class, float.class, Float.class};
        } else if (preferredSignature == Boolean.class) {
            return new Class[]{boolean.class};
        } else if (preferredSignature == Double.class) {
            return new Class[]{double.class, float.class, Float.class, BigDecimal.class};
        } else if (preferredSignature == Long.class) {
            return new Class[]{long.class, BigDecimal.class, double.class, Double.class, float.class, Float.class};
        } else if (preferredSignature == String.class) {
            // A JSON string can fill a char, Character or Date setter.
            return new Class[]{char.class, Character.class, Date.class};
        } else {
            // Other types, such as nested JSON objects, get no fallback and need a setter taking
            // their exact type.
            return new Class[]{};
        } // end if/else
    } // end method

    /**
     * Get Value as
     *
     * @param dataType data type
     * @param data     data to convert
     * @return converted data as given type
     * @throws Exception upon conversion error
     */
    public static Object getValueAs(Class dataType, Object data) throws Exception {
        // Types not handled below come back unchanged, leaving Method.invoke to accept or reject
        // them.
        Class initType = data.getClass();

        if (dataType == Float.class || dataType == float.class) {
            data = (data instanceof Number) ? new Float(((Number) data).floatValue()) : data;
        } else if (dataType == Double.class || dataType == double.class) {
            data = (data instanceof Number) ? new Double(((Number) data).doubleValue()) : data;
        } else if (dataType == Long.class || dataType == long.class) {
            data = (initType == Integer.class) ? new Long(((Integer) data).longValue()) : data;
        } else if (dataType == Short.class || dataType == short.class) {
            // Narrowing keeps only the low bits. For example, Integer 300 becomes byte 44, and
            // 70000 becomes short 4464.
            data = (initType == Integer.class || initType == int.class) ? new Short(((Integer) data).shortValue()) : data;
        } else if (dataType == Byte.class || dataType == byte.class) {
            data = (initType == Integer.class || initType == int.class) ? new Byte(((Integer) data).byteValue()) : data;
        } else if (dataType == Character.class || dataType == char.class) {
            // An empty string becomes char 0.
            data = (initType == String.class) ? new Character((((String) data).length() > 0) ? ((String) data).charAt(0) : 0) : data;
        } else if (dataType == BigDecimal.class) {
            if (initType == Integer.class) {
                data = new BigDecimal(((Integer) data).intValue());
            } else if (initType == Long.class) {
                data = new BigDecimal(((Long) data).longValue());
            } else if (initType == Double.class) {
                // BigDecimal(double) holds the exact binary value, so 0.1 becomes
                // 0.1000000000000000055511151231257827...
                data = new BigDecimal(((Double) data).doubleValue());
            } else if (initType == Float.class) {
                data = new BigDecimal(((Float) data).floatValue());
            } // end if/else
        } else if (dataType == Date.class) {
            // A ParseException propagates, so the caller tries its next signature.
            synchronized (simpleDateFormat) {
                data = simpleDateFormat.parse(data.toString());
            } // end synchronized
        } // end if/else
        return data;
    } // end method

    // MARKER ANNOTATION FOR TRANSIENT METHODS //
    @Retention(RetentionPolicy.RUNTIME)
    public @interface BeanTransient {
    } // end annotation

    // MARKER ANNOTATION FOR JSON PERCEPTION AS JSONOBJECT //
    @Retention(RetentionPolicy.RUNTIME)
    public @interface AsJSONObject {
    } // end annotation

} // end class
