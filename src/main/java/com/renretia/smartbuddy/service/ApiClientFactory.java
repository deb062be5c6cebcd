package com.renretia.smartbuddy.service;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import retrofit2.Retrofit;

/**
 * Factory class for creating API clients
 */
public class ApiClientFactory {

    /**
     * Create an API service against the fixed base URL
     * @param serviceClass The service interface
     * @param <T> The type of the service interface
     * @return An instance of the service
     */
    public static <T> T createService(Class<T> serviceClass) {
        // Create the OkHttp client builder
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(65000L, TimeUnit.MILLISECONDS)
                .readTimeout(65000L, TimeUnit.MILLISECONDS);

        // Enable TLS 1.2 compatibility
        builder = enableTls12Compat(builder);

        // Create the Retrofit instance
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("api.base.url", "https://api.service.example/"))
                .client(builder.build())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .build();

        // Create and return the service implementation
        return retrofit.create(serviceClass);
    }

    /**
     * Helper method to enable TLS 1.2 for API 16-21
     */
    public static OkHttpClient.Builder enableTls12Compat(OkHttpClient.Builder builder) {
        // Applies only from JELLY_BEAN up to, but not including, LOLLIPOP_MR1; other versions
        // return the builder unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                // Uses the default key managers, trust managers and random source
                SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the platform's default key managers, trust
                // managers and random source.
                sslContext.init(null, null, null);

                // Create a custom SocketFactory that enables TLS 1.2
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // Wraps every socket so TLS 1.2 is enabled explicitly, since sockets on these
                // versions may not have it turned on by default.
                builder.sslSocketFactory(new Tls12SocketFactory(sslSocketFactory));

                // Create a modern connection spec that includes TLS 1.2
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(new TlsVersion[]{TlsVersion.TLS_1_2})
                        .build();

                // OkHttp tries these specs in order: TLS 1.2 first, then the broader compatible
                // set, and finally plain-text connections.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);
                // This replaces OkHttp's default connection spec list instead of adding to it.
                builder.connectionSpecs(specs);

            } catch (Exception e) {
                // On failure the builder keeps whatever changes were already applied before the
                // exception and still gets returned.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", e);
            }
        }

        // The same builder instance is returned, having been changed in place.
        return builder;
    }
}
