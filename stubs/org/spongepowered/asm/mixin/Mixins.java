/*
 * Stand-in for Mixin's Mixins. No bytecode is woven: addConfiguration reads a mixin config and
 * registers its client mixins, and the stand-in game's classes call their handlers by reflection
 * at the points the handlers' annotations name.
 */
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private static final Set<Class<?>> MIXINS = new LinkedHashSet<Class<?>>();

    private Mixins() {
    }

    public static void addConfiguration(String configFile) {
        InputStream stream = Mixins.class.getClassLoader().getResourceAsStream(configFile);
        if (stream == null) {
            throw new IllegalArgumentException("Mixin config not found: " + configFile);
        }
        try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject config = JsonParser.parseReader(reader).getAsJsonObject();
            String mixinPackage = config.get("package").getAsString();
            for (JsonElement name : config.getAsJsonArray("client")) {
                // Only the client array is read, so classes listed under mixins or server in a
                // config are never registered.
                MIXINS.add(Class.forName(mixinPackage + "." + name.getAsString()));
            }
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not apply mixin config " + configFile, exception);
        }
    }

    /**
     * Called by a game method where it stores a local: each @ModifyVariable handler at STORE gets
     * the value and the method's arguments, and what it returns is kept.
     */
    @SuppressWarnings("unchecked")
    public static <T> T modifyVariable(Class<?> target, String method, T value, Object... arguments) {
        for (Method handler : handlers(target, method, "STORE")) {
            Object[] handlerArguments = new Object[arguments.length + 1];
            handlerArguments[0] = value;
            System.arraycopy(arguments, 0, handlerArguments, 1, arguments.length);
            value = (T) call(handler, handlerArguments);
        }
        return value;
    }

    /** Called by a game method first: runs each @Inject handler at its HEAD. */
    public static void injectHead(Class<?> target, String method) {
        for (Method handler : handlers(target, method, "HEAD")) {
            // Each handler receives only a CallbackInfo and none of the target method's arguments.
            call(handler, new CallbackInfo());
        }
    }

    private static List<Method> handlers(Class<?> target, String method, String point) {
        List<Method> found = new ArrayList<Method>();
        for (Class<?> mixin : MIXINS) {
            // Targets match by method name alone; the ordinal of @ModifyVariable is not checked,
            // so a handler gets every STORE call its method name makes.
            if (!Arrays.asList(mixin.getAnnotation(Mixin.class).value()).contains(target)) {
                continue;
            }
            for (Method handler : mixin.getDeclaredMethods()) {
                ModifyVariable modify = handler.getAnnotation(ModifyVariable.class);
                Inject inject = handler.getAnnotation(Inject.class);
                if (modify != null && matches(modify.method(), new At[] {modify.at()}, method, point)
                        || inject != null && matches(inject.method(), inject.at(), method, point)) {
                    found.add(handler);
                }
            }
        }
        return found;
    }

    private static boolean matches(String[] methods, At[] points, String method, String point) {
        return Arrays.asList(methods).contains(method)
                && Arrays.stream(points).anyMatch(at -> at.value().equals(point));
    }

    private static Object call(Method handler, Object... arguments) {
        try {
            handler.setAccessible(true);
            Object owner = null;
            // A non-static handler runs on a new instance of the mixin class from its no-argument
            // constructor, not on the target object as woven Mixin does, so it cannot reach the
            // target's fields.
            if (!Modifier.isStatic(handler.getModifiers())) {
                Constructor<?> constructor = handler.getDeclaringClass().getDeclaredConstructor();
                constructor.setAccessible(true);
                owner = constructor.newInstance();
            }
            return handler.invoke(owner, arguments);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException) {
                throw (RuntimeException) exception.getCause();
            }
            throw new IllegalStateException("Mixin handler failed: " + handler, exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not call mixin handler " + handler, exception);
        }
    }
}
