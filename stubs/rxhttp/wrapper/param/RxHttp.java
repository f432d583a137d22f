// Stands in for RxHttp (rxhttp.wrapper.param.RxHttp): form POSTs over OkHttp, parsed with Gson, as RxJava Observables.
package rxhttp.wrapper.param;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Type;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rxhttp.wrapper.parse.SimpleParser;

public class RxHttp {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Gson GSON = new Gson();
    private static String baseUrl = "";

    private final String url;
    private final FormBody.Builder form = new FormBody.Builder();

    private RxHttp(String url) {
        this.url = url;
    }

    /** Prefix of every relative path; the app sets it once from the base_url setting. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** A form POST to baseUrl + path (or to path when it is absolute). */
    public static RxHttp postForm(String path) {
        return new RxHttp(path.startsWith("http://") || path.startsWith("https://") ? path : baseUrl + path);
    }

    /** Adds a form field; the value is sent as its string form, a null value is left out. */
    public RxHttp u(String key, Object value) {
        if (value != null) form.add(key, String.valueOf(value));
        return this;
    }

    /** Sends the request on Schedulers.io() and parses the body into type. */
    public <T> Observable<T> c(Class<T> type) {
        return call(type);
    }

    public <T> Observable<T> asParser(SimpleParser<T> parser) {
        return call(parser.getType());
    }

    private <T> Observable<T> call(Type type) {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(url).post(form.build()).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + url);
                T result = GSON.fromJson(response.body().string(), type);
                return result;
            }
        }).subscribeOn(Schedulers.io());
    }
}
