/*
 * Builds one Retrofit service over OkHttp for the cloud API and exposes it together with the Gson
 * instance it uses. Each call first passes through the request interceptor, which adds the app and
 * device version headers. It then goes through the connectivity check, which refuses to send when
 * no network is active, and then through UrlInterceptor, which trims the URL and sends it on a
 * fresh client whose timeouts depend on the path. Failed calls reach MyErrorHandler, which may
 * broadcast an app-version warning before the original error is rethrown. JSON integers are read
 * through a lenient adapter that turns null, empty or unparseable values into 0.
 */
package com.rennobex.parrotaudiosuite.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.rennobex.parrotaudiosuite.entity.ZikOptions;
import com.rennobex.parrotaudiosuite.util.AppConfig;
import com.rennobex.parrotaudiosuite.util.DLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.renrinix.zik2.R;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import retrofit.Endpoint;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class CubaConnection {

    private static final String TAG = CubaConnection.class.getSimpleName();
    public static final String REQUEST_FAILED = "REQUEST_FAILED";
    /**
     * Header names added to every request by the request interceptor set up in the constructor.
     */
    public static final String HEADER_APP_VERSION = "x-version-mobile";
    public static final String HEADER_ZIK_VERSION = "zik_version";
    private OkHttpClient okHttpClient;
    private CubaInterface service;
    private Context mContext;
    CloudOptions cloudOptions;
    ZikOptions zikOptions;

    Gson gson;
    String appVersion;
    /**
     * Registered for both int and Integer, so every integer field in every reply goes through
     * parseJsonInteger, while writing passes the number through unchanged.
     */
    TypeAdapter<Number> integerTypeAdapter = new TypeAdapter<Number>() {
        //parse null as zero value
        @Override
        public void write(JsonWriter out, Number value) throws IOException {
            out.value(value);
        }

        @Override
        public Number read(JsonReader in) throws IOException {
            return parseJsonInteger(in);


        }
    };

    public CubaConnection(final Context context) {
        mContext = context;
        cloudOptions = CloudOptions.getInstance(mContext);

        zikOptions = ZikOptions.getInstance(mContext);
        // All spaces are removed before the version name is sent as a header, so a value such as
        // "2 1" is sent as "21".
        appVersion = mContext.getResources().getString(R.string.app_version_name).replace(" ", "");
        gson = new GsonBuilder()
                .registerTypeAdapter(int.class, integerTypeAdapter)
                .registerTypeAdapter(Integer.class, integerTypeAdapter).create();

        okHttpClient = new OkHttpClient();
        okHttpClient.interceptors().add(new UrlInterceptor());

        ChangeableEndpoint endPoint = new ChangeableEndpoint();

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(endPoint)
                .setClient(new ConnectivityAwareUrlClient(new OkClient(okHttpClient), context))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // Runs before every call, and the device version is looked up each time,
                        // so the header follows whatever device type ZikOptions holds at that
                        // moment.
                        request.addHeader(HEADER_APP_VERSION, appVersion);
                        request.addHeader(HEADER_ZIK_VERSION, getZikVersion());
                    }
                })
                .setErrorHandler(new MyErrorHandler())
                .setConverter(new GsonConverter(gson))
                .setLogLevel(AppConfig.isLogs() ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).build();
        // The proxy's methods run synchronously on the calling thread, because CubaInterface
        // declares no callbacks.
        service = restAdapter.create(CubaInterface.class);
    }

    /* Parses an integer out of a Json string value, and returns 0 if it wasn't parseable for any reason*/
    private static int parseJsonInteger(JsonReader in) throws IOException {
        /* if it's null skip to the next value, otherwise parse it */
        if (in.peek() == JsonToken.NULL) {
            // A JSON null has to be consumed explicitly; otherwise the reader stays on it and the
            // next read fails.
            in.nextNull();
        } else {
            try {
                // nextString also accepts a numeric token and returns its text, so both 12 and
                // "12" parse to 12; a boolean, array or object makes it throw
                // IllegalStateException, which is not caught here.
                String result = in.nextString();

                if (!TextUtils.isEmpty(result)) {
                    // An empty string skips parsing and returns 0; non-integers and out-of-range
                    // values such as "1.5" or "3000000000" throw, are logged, and also end in 0.
                    return Integer.parseInt(result);
                }

            } catch (NumberFormatException e) {
                DLog.e(TAG, e.getMessage(), e);
            }

        }

        return 0;
    }


    private String getZikVersion() {
        return zikOptions.getDeviceType().toString();
    }

    class UrlInterceptor implements Interceptor {

        @Override
        public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
            // Retrofit builds the URL as the endpoint plus the path template's "/" plus the
            // unencoded api argument; with the endpoint left empty this gives "/" followed by the
            // api value, and the substring below turns it back into the api value alone.
            com.squareup.okhttp.Request request = chain.request();

            /* drop the first character of the request url before sending it on */

            String newUrl = request.urlString().substring(1);

            // The timeout is picked by path: a URL containing "api/contact_parrot" gets 120 s, one
            // containing "getsynccounter" or "mylist" gets 60 s, and anything else 15 s; for
            // example ".../mylist/3" gives 60000 ms for read, write and connect.
            int secs;
            if (newUrl.contains("api/contact_parrot")) {
                secs = 120;
            } else if (newUrl.contains("getsynccounter") || newUrl.contains("mylist")) {
                secs = 60;
            } else {
                secs = 15;
            }

            com.squareup.okhttp.Request requestNew = request.newBuilder()
                    .url(newUrl)
                    .build();

            // A client of this call's own, without this interceptor, carries its timeouts.
            OkHttpClient callClient = new OkHttpClient();
            callClient.setReadTimeout(secs * 1000, TimeUnit.MILLISECONDS);
            callClient.setWriteTimeout(secs * 1000, TimeUnit.MILLISECONDS);
            callClient.setConnectTimeout(secs * 1000, TimeUnit.MILLISECONDS);
            // The chain is never continued, so this response, fetched under the per-path timeouts,
            // is what Retrofit receives.
            return callClient.newCall(requestNew).execute();
        }
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * The intent carries only an action, so it reaches whichever receivers registered for that
     * action string.
     */
    private void sendBroadcast(String action) {
        DLog.w("Cuba Service", action);
        Intent intent = new Intent();
        intent.setAction(action);
        mContext.sendBroadcast(intent);
    }

    /**
     * Retrofit calls this for every failed call; returning cause unchanged means callers still get
     * the original RetrofitError.
     */
    class MyErrorHandler implements ErrorHandler {
        @Override
        public Throwable handleError(RetrofitError cause) {
            Response r = cause.getResponse();

            // Network failures, such as the UnknownHostException from ConnectivityAwareUrlClient,
            // carry no response and go straight to the return.
            if (r != null) {

                DLog.e("com.rennobex.parrotaudiosuite.service_JSONManager.java", "status " + r.getStatus());
                DLog.e("com.rennobex.parrotaudiosuite.service_JSONManager.java", "handleError " + r.getReason());


                try {

                    // The error body is read as an AcessToken only to inspect its error list; an
                    // unreadable body, or a non-null but empty list that makes get(0) throw, is
                    // caught below and only logged.
                    AcessToken acessToken = (AcessToken) cause.getBodyAs(AcessToken.class);
                    if (acessToken.getErrors() != null) {
                        // Only the first error is checked, and only the pair of status 400 and
                        // code 21000 sends the app_version_not_found broadcast.
                        if (acessToken.getErrors().get(0).getCubaErrorCode() == 21000 &&
                                r.getStatus() == 400) {
                            sendBroadcast("app_version_not_found");
                        }
                    }
                } catch (Exception e) {

                    DLog.e(TAG, TAG, e);
                }
            }

            return cause;
        }
    }

    /* This class is needed so that we can replace the URL at runtime */
    public final class ChangeableEndpoint implements Endpoint {

        private String url;

        /**
         * The URL starts empty, which is the case UrlInterceptor's one-character trim produces the
         * api value for.
         */
        public ChangeableEndpoint() {
            this.url = "";
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return "default";
        }

        @Override
        public String getUrl() {
            return url;
        }
    }


    /**
     * Wraps the OkClient so that no request is sent without an active network.
     */
    public class ConnectivityAwareUrlClient implements Client {
        Client httpClient;
        ConnectivityManager cm;

        public ConnectivityAwareUrlClient(Client httpClient, Context mContext) {
            this.httpClient = httpClient;
            this.cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        @Override
        public Response execute(Request request) throws IOException {
            if (isNetworkConnected()) {
                return httpClient.execute(request);
            }
            // Thrown before any response exists, so Retrofit reports it as a network error and
            // MyErrorHandler sees a null response.
            throw new UnknownHostException();
        }

        public boolean isNetworkConnected() {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            // All three conditions must hold; a network that exists but is not connected or not
            // available counts as offline.
            return (ni != null && ni.isConnected() && ni.isAvailable());
        }
    }

    /**
     * @return the okHttpClient
     */
    public OkHttpClient getOkHttpClient() {
        // This client carries UrlInterceptor, so requests made with it directly also get the
        // trimmed URL and the per-path timeouts.
        return okHttpClient;
    }

    /**
     * @return the service
     */
    public CubaInterface getService() {
        return service;
    }

}
