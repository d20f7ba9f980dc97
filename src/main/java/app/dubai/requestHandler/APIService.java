/*
 * Retrofit declarations for four calls whose full address is passed per call through @Url. Each
 * returns the response body as an Observable of String. The Retrofit instance therefore needs an
 * RxJava call adapter and a converter that yields String.
 */
package app.dubai.requestHandler;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {
    @FormUrlEncoded
    @POST
    Observable<String> login(@Url String url,
                             @Field("username") String username,
                             @Field("pass") String password,
                             @Field("udid") String udid,
                             @Field("rId") String rId,
                             @Field("rLevel") String rLevel,
                             @Field("app_id") String app_id);

    @FormUrlEncoded
    @POST
    Observable<String> reset(@Url String url,
                             @Field("username") String username,
                             @Field("pass") String password);

    @FormUrlEncoded
    @POST
    Observable<String> setPush(@Url String url,
                             @Field("username") String username,
                             @Field("player_id") String player_id,
                             @Field("device_type") String device_type,
                             @Field("app_id") String app_id);

    /**
     * A plain GET whose only input is the URL itself.
     */
    @GET
    Observable<String> getCUrl(@Url String url);

}
