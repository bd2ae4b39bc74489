package filter;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/** Hand-written servlet fakes: a method answers from the map by "name:argument", else by "name". */
final class Fakes {
	@SuppressWarnings("unchecked")
	public static <T> T fake(Class<T> type, Map<String, ?> answers) {
		return type.cast(Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Only one-argument calls get a "name:argument" key, e.g.
			// getParameter:EncryptQueryString.
			String key = method.getName() + (args != null && args.length == 1 ? ":" + args[0] : "");
			// A method not in the map returns null, which throws for a primitive return such as
			// getContentLength, so those must be listed.
			Object answer = answers.containsKey(key) ? answers.get(key) : answers.get(method.getName());
			// A Function answer is called with the call's arguments.
			return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
		}));
	}
}
