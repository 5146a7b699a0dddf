package com.solmevo.sdk.must.androidref;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the annotated static fields of a ref class with accessors over the members of its target
 * class. A member that can't be resolved leaves its field null.
 */
public class ClassRefDef {

    /**
     * The target is loaded with the ref class's own loader and not initialized. If it can't be
     * found the error is printed, null is returned and every field stays null.
     */
    public static Class init(Class ref, String targetName) {
        Class target = null;
        try {
            target = Class.forName(targetName, false, ref.getClassLoader());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return init(ref, target);
    }

    public static Class init(Class ref, Class target) {
        if (target == null) {
            return null;
        }
        // Only static fields are filled. Each field is resolved in its own try, so one missing
        // member doesn't stop the rest.
        for (Field field : ref.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                Object value = null;
                FieldInfo fieldInfo = field.getAnnotation(FieldInfo.class);
                MethodInfo methodInfo = field.getAnnotation(MethodInfo.class);
                MethodInfo2 methodInfo2 = field.getAnnotation(MethodInfo2.class);
                // A field with more than one annotation uses the first of FieldInfo, MethodInfo,
                // MethodInfo2.
                if (fieldInfo != null) {
                    Field f = target.getDeclaredField(fieldInfo.name());
                    f.setAccessible(true);
                    value = new FieldRefDef<Object>(f);
                } else if (methodInfo != null) {
                    value = methodRef(field, target, methodInfo.name(), methodInfo.value());
                } else if (methodInfo2 != null) {
                    value = methodRef(field, target, methodInfo2.name(), toTypes(ref, methodInfo2.value()));
                }
                if (value != null) {
                    field.setAccessible(true);
                    field.set(null, value);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // The target is returned even when some fields stayed null, so each ref has to be checked
        // for null before use.
        return target;
    }

    private static Object methodRef(Field field, Class target, String name, Class[] types) throws Exception {
        // An empty name selects the declared constructor with these parameter types.
        if (name.length() == 0) {
            Constructor ctor = target.getDeclaredConstructor(types);
            ctor.setAccessible(true);
            return new CtorRefDef<Object>(ctor);
        }
        Method method = target.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The field's declared type picks the static or the instance wrapper; the method's own
        // modifiers aren't checked.
        if (field.getType() == StaticMethodRefDef.class) {
            return new StaticMethodRefDef<Object>(method);
        }
        return new MethodRefDef<Object>(method);
    }

    /**
     * Types keep their order across items. Example: {classes = int.class} then {type = 1, strings
     * = "android.os.IBinder"} give (int, IBinder). A name that can't be loaded throws, and the
     * field stays null.
     */
    private static Class[] toTypes(Class ref, TypeItem[] items) throws ClassNotFoundException {
        List<Class> types = new ArrayList<Class>();
        for (TypeItem item : items) {
            if (item.type() == 1) {
                for (String name : item.strings()) {
                    types.add(Class.forName(name, false, ref.getClassLoader()));
                }
            } else {
                for (Class c : item.classes()) {
                    types.add(c);
                }
            }
        }
        return types.toArray(new Class[types.size()]);
    }
}
