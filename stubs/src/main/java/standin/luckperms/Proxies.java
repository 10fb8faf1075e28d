// Part of the in-memory stand-in for the LuckPerms plug-in (used because only its API is served).
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Serves an API interface from a plain object that has only the methods the plug-in uses. */
final class Proxies {

    private static final Map<List<Object>, Optional<Method>> TARGET_METHODS = new ConcurrentHashMap<>();

    private Proxies() {
    }

    /**
     * An instance of {@code type} whose methods call the public method of {@code target} with the
     * same name and parameter types. Default methods the target lacks run as the API defines them;
     * equals, hashCode and toString the target doesn't override work by identity; any other
     * method throws {@link UnsupportedOperationException}.
     */
    static <T> T of(Class<T> type, Object target) {
        InvocationHandler handler = (proxy, method, args) -> {
            Optional<Method> own = TARGET_METHODS.computeIfAbsent(List.of(target.getClass(), method),
                    k -> find(target.getClass(), method));
            if (own.isPresent()) {
                try {
                    return own.get().invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> type.getSimpleName() + " stand-in";
                };
            }
            throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName());
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Optional<Method> find(Class<?> targetClass, Method method) {
        try {
            Method own = targetClass.getMethod(method.getName(), method.getParameterTypes());
            return own.getDeclaringClass() == Object.class ? Optional.empty() : Optional.of(own);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }
}
