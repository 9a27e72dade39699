package androidx.base;

import okhttp3.HttpUrl;
import okhttp3.Request;

/** A GET request: the params go into the query string. */
public class GetRequest<T> extends ApiRequest<T> {
    public GetRequest(String url) {
        super(url);
    }

    @Override
    protected Request.Builder builder() {
        HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
        for (java.util.Map.Entry<String, String> e : params.entrySet()) query.addQueryParameter(e.getKey(), e.getValue());
        return new Request.Builder().url(query.build()).get();
    }
}
