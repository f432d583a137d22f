// Stands in for RxHttp's SimpleParser (rxhttp.wrapper.parse.SimpleParser): parses a response into the subclass's type argument.
package rxhttp.wrapper.parse;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclass as SimpleParser<Model>; the body is parsed with Gson into Model. */
public class SimpleParser<T> {
    private final Type type;

    protected SimpleParser() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
