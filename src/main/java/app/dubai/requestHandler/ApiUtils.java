/*
 * Builds one shared APIService on first use, through Retrofit with a converter for plain string
 * bodies and RxJava 2 return types, and hands that same instance to every caller, such as
 * Application.updatePushID.
 */
package app.dubai.requestHandler;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class ApiUtils {
    /** Retrofit requires a base URL, but every APIService call passes its full URL. */
    private static final String BASE_URL = "http://localhost/";
    private static APIService apiService;

    public static synchronized APIService getAPIService() {
        // The method is synchronized on the class, so concurrent first calls still build only one
        // service.
        if (apiService == null) {
            apiService = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(APIService.class);
        }
        return apiService;
    }
}
