// Stand-in for FileDownloader's OkHttp3 connection add-on (filedownloader-okhttp3-connection), which no
// Maven registry serves. NovelApplication.initDownloader hands its Creator an OkHttpClient.Builder so that
// FileDownloader fetches through OkHttp (timeouts, NO_PROXY). Written from that call and FileDownloader's
// FileDownloadConnection interface.
package cn.dreamtobe.filedownloader;

import com.liulishuo.filedownloader.connection.FileDownloadConnection;
import com.liulishuo.filedownloader.util.FileDownloadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttp3Connection implements FileDownloadConnection {

    private final OkHttpClient client;
    private final Request.Builder requestBuilder;
    private Request request;
    private Response response;

    OkHttp3Connection(String url, OkHttpClient client) {
        this.client = client;
        this.requestBuilder = new Request.Builder().url(url);
    }

    @Override
    public void addHeader(String name, String value) {
        requestBuilder.addHeader(name, value);
    }

    @Override
    public boolean dispatchAddResumeOffset(String etag, long offset) {
        return false;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        ResponseBody body = requireResponse().body();
        if (body == null) {
            throw new IOException("no response body");
        }
        return body.byteStream();
    }

    @Override
    public Map<String, List<String>> getRequestHeaderFields() {
        if (request == null) {
            request = requestBuilder.build();
        }
        return request.headers().toMultimap();
    }

    @Override
    public Map<String, List<String>> getResponseHeaderFields() {
        return response == null ? null : response.headers().toMultimap();
    }

    @Override
    public String getResponseHeaderField(String name) {
        return response == null ? null : response.header(name);
    }

    @Override
    public boolean setRequestMethod(String method) throws ProtocolException {
        requestBuilder.method(method, null);
        return true;
    }

    @Override
    public void execute() throws IOException {
        if (request == null) {
            request = requestBuilder.build();
        }
        Call call = client.newCall(request);
        response = call.execute();
    }

    @Override
    public int getResponseCode() throws IOException {
        return requireResponse().code();
    }

    @Override
    public void ending() {
        if (response != null && response.body() != null) {
            response.body().close();
        }
        request = null;
        response = null;
    }

    private Response requireResponse() throws IOException {
        if (response == null) {
            throw new IllegalStateException("execute() was not called");
        }
        return response;
    }

    /** Builds one connection per download URL, all sharing one OkHttpClient. */
    public static class Creator implements FileDownloadHelper.ConnectionCreator {

        private final OkHttpClient.Builder builder;
        private volatile OkHttpClient client;

        public Creator(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        @Override
        public FileDownloadConnection create(String url) throws IOException {
            if (client == null) {
                synchronized (this) {
                    if (client == null) {
                        client = builder != null ? builder.build() : new OkHttpClient();
                    }
                }
            }
            return new OkHttp3Connection(url, client);
        }
    }
}
