/*
 * Declares the cloud API as Retrofit calls that CubaConnection turns into a proxy. Every method
 * maps to the path template "/{api}" with encoding turned off, so the caller supplies the whole
 * target in api and the slash, query map and headers are added around it. Replies are parsed into
 * the declared type by the Gson converter with the lenient integer adapter. The two methods that
 * return Response hand back the raw reply instead. Most calls take the Authorization header value
 * exactly as the caller passes it; none of them builds it.
 */
package com.rennobex.parrotaudiosuite.service;

import com.rennobex.parrotaudiosuite.entity.AmazonS3Request;
import com.rennobex.parrotaudiosuite.entity.ArtistList;
import com.rennobex.parrotaudiosuite.entity.CheckUserName;
import com.rennobex.parrotaudiosuite.entity.LastConnected;
import com.rennobex.parrotaudiosuite.entity.LikeRequest;
import com.rennobex.parrotaudiosuite.entity.LikeStatus;
import com.rennobex.parrotaudiosuite.entity.LikesRating;
import com.rennobex.parrotaudiosuite.entity.NoisePoints;
import com.rennobex.parrotaudiosuite.entity.NoisePointsResponse;
import com.rennobex.parrotaudiosuite.entity.PiValidated;
import com.rennobex.parrotaudiosuite.entity.PresetCloudCounter;
import com.rennobex.parrotaudiosuite.entity.PresetList;
import com.rennobex.parrotaudiosuite.entity.PresetResponse;
import com.rennobex.parrotaudiosuite.entity.PresetVersions;
import com.rennobex.parrotaudiosuite.entity.ProfileInfo;
import com.rennobex.parrotaudiosuite.entity.ProfilePresets;
import com.rennobex.parrotaudiosuite.entity.SearchListTunedBy;
import com.rennobex.parrotaudiosuite.entity.SocialNewtworks;
import com.rennobex.parrotaudiosuite.entity.TunedByAlbumList;
import com.rennobex.parrotaudiosuite.entity.TunedByGenreList;
import com.rennobex.parrotaudiosuite.entity.UpdateProfile;
import com.rennobex.parrotaudiosuite.entity.User;
import com.rennobex.parrotaudiosuite.entity.UserAvatar;

import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

/**
 * Each call blocks until the reply arrives or fails, and a failure is thrown as a RetrofitError
 * after MyErrorHandler has seen it, so callers have to run these calls off the main thread and
 * catch that error.
 */
public interface CubaInterface {
    /**
     * Sends the five values as a URL-encoded form body in parameter order; the reply, including
     * any error list, is read into AcessToken.
     */
    @FormUrlEncoded
    @Headers({"Content-Type:  application/x-www-form-urlencoded", "Cache-Control: no-cache"})
    @POST("/{api}")
    AcessToken postAuth(@Path(value = "api", encode = false) String api,
                        @Field("grant_type") String grantType,
                        @Field("client_id") String clientId,
                        @Field("client_secret") String clientSecret,
                        @Field("username") String username,
                        @Field("password") String password);

    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("/{api}")
    AcessToken postDemoAuth(@Path(value = "api", encode = false) String api,
                            @Field("grant_type") String grantType,
                            @Field("client_id") String clientId,
                            @Field("client_secret") String clientSecret);

    /**
     * Multipart parts go out in parameter order, so the file comes after key, AWSAccessKeyId, acl,
     * policy and signature, the order an Amazon S3 browser POST needs; the raw Response is
     * returned because no body is parsed.
     */
    @Headers("Cache-Control: no-cache")
    @Multipart
    @POST("/{api}")
    Response postAmazonWSReport(@Path(value = "api", encode = false) String api,
                                @Part("key") TypedString key,
                                @Part("AWSAccessKeyId") TypedString awsAccessKeyId,
                                @Part("acl") TypedString acl,
                                @Part("policy") TypedString policy,
                                @Part("signature") TypedString signature,

                                @Part("file") TypedFile file);

    /**
     * Only the device field is posted; the reply shares AcessToken with the auth calls, so its
     * error list can be read the same way.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("/{api}")
    AcessToken postLastConnected(@Path(value = "api", encode = false) String api,
                                 @Header("Authorization") String auth,
                                 @Field("last_connected_device") String lastConnectedDevice);

    /**
     * Sends the serial as a single form field and, unlike most calls here, declares no cache
     * header.
     */
    @FormUrlEncoded
    @POST("/{api}")
    PiValidated postPiNumber(@Path(value = "api", encode = false) String api,
                             @Header("Authorization") String auth,
                             @Field("serial") String serial);


    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    PresetCloudCounter getPresetCounter(@Path(value = "api", encode = false) String api,
                                        @Header("Authorization") String auth);

    /**
     * The caller's language string is sent unchanged as Accept-Language, next to the Authorization
     * value.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    DownloadPresetRequest getPresetDownload(@Path(value = "api", encode = false) String api,
                                            @Header("Authorization") String auth,
                                            @Header("Accept-Language") String lang);


    /**
     * The User object is turned into JSON by the same Gson instance, so its int fields are written
     * as plain numbers; the reply is read back into User.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @POST("/{api}")
    User postNewUser(@Path(value = "api", encode = false) String api,
                     @Header("Authorization") String auth, @Body User postEm);

    /**
     * Same body and reply type as postNewUser; only the api path passed by the caller tells the
     * two apart.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @POST("/{api}")
    User postStayTuned(@Path(value = "api", encode = false) String api,
                       @Header("Authorization") String auth, @Body User postEm);

    /**
     * No body is sent, so the api path alone names what to delete.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @DELETE("/{api}")
    PresetResponse deletePreset(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth);

    /**
     * Deletes the signed-in user's account; the reply is parsed into User.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @DELETE("/{api}")
    User deleteUser(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth);

    /**
     * A POST with no body or form fields, so whatever identifies the account has to be carried in
     * api or auth.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @POST("/{api}")
    User restorePassword(@Path(value = "api", encode = false) String api,
                         @Header("Authorization") String auth);


    //PROFILE INFO REQUEST
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    ProfileInfo getProfileInfo(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth);

    /**
     * Sends the JSON form of the given UpdateProfile with PUT and reads the reply into the same
     * type.
     */
    @PUT("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    UpdateProfile postProfileInfo(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth, @Body UpdateProfile postEm);


    //PROFILE PRESETS REQUESTS


    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("/{api}")
    AcessToken postProductHistory(@Path(value = "api", encode = false) String api,
                                  @Field("product_type") String product_type,
                                  @Field("firmware") String firmware,
                                  @Field("serial") String serial,
                                  @Header("Authorization") String auth);


    /**
     * Only the api path carries the username; nothing else in the call identifies it.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    ProfilePresets getProfilePresetsByUsername(@Path(value = "api", encode = false) String api,
                                               @Header("Authorization") String auth);


    /**
     * The avatar is uploaded as a single multipart part named avatar, and its content type comes
     * from the TypedFile.
     */
    @Headers("Cache-Control: no-cache")
    @Multipart
    @POST("/{api}")
    UserAvatar postUserAvatar(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth, @Part("avatar") TypedFile avatar);

    //PRESET LIST REQUESTS
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    PresetList getPresetList(@Path(value = "api", encode = false) String api,
                             @Header("Authorization") String auth);


    /**
     * Returns the same PresetList type as getPresetList, so both lists go through the same
     * parsing.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    PresetList getFeaturedList(@Path(value = "api", encode = false) String api,
                               @Header("Authorization") String auth);


    /**
     * The NoisePoints body is serialized to JSON with the shared Gson instance, and the reply is
     * read into NoisePointsResponse.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @POST("/{api}")
    NoisePointsResponse postNoisePoint(@Path(value = "api", encode = false) String api,
                                       @Header("Authorization") String auth, @Body NoisePoints postMessage);

    /**
     * Posts the SocialNewtworks object as JSON and reads the reply back into the same type.
     */
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    @POST("/{api}")
    SocialNewtworks postSocialEMail(@Path(value = "api", encode = false) String api,
                                    @Header("Authorization") String auth, @Body SocialNewtworks postMessage);


    /**
     * The username to check travels inside api, and the reply is read into CheckUserName.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    CheckUserName getUsernameAvail(@Path(value = "api", encode = false) String api, @Header("Authorization") String auth);

    /**
     * Paths containing api/contact_parrot get a 120 s timeout in UrlInterceptor instead of 15 s;
     * the thirteen form fields are posted in parameter order, and the reply is read into
     * AmazonS3Request.
     */
    @FormUrlEncoded
    @Headers("Cache-Control: no-cache")
    @POST("/{api}")
    AmazonS3Request postContactParrot(@Path(value = "api", encode = false) String api,
                                      @Field("email") String email,
                                      @Field("firstname") String firstname,
                                      @Field("name") String name,
                                      @Field("country") String country,
                                      @Field("product_id") String id,
                                      @Field("pb_description") String pb_description,
                                      @Field("request_subject") String request_subject,
                                      @Field("phone_name") String phone_name,
                                      @Field("phone_os") String phone_os,
                                      @Field("product_version") String version,
                                      @Field("app_name") String appname,
                                      @Field("app_version") String appversion,
                                      @Field("product_serialnb") String serial,
                                      @Header("Authorization") String auth);

    //PRESET REQUESTS
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    PresetVersions getAvailZikVer(@Path(value = "api", encode = false) String api,
                                  @Header("Authorization") String auth);

    /**
     * Sent as a multipart POST with two parts, the cover image file and the preset parameters as a
     * string.
     */
    @Headers("Cache-Control: no-cache")
    @Multipart
    @POST("/{api}")
    PresetResponse putUpdatePreset(@Path(value = "api", encode = false) String api,
                                   @Header("Authorization") String auth,
                                   @Part("cover_img") TypedFile cover_img,
                                   @Part("preset_params") TypedString preset_params);

    /**
     * Each map entry is appended to the api path as a query parameter, so extra filters go in
     * params rather than in api.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    TunedByAlbumList getAlbumList(@Path(value = "api", encode = false) String api,
                                  @Header("Authorization") String auth,
                                  @QueryMap Map<String, String> params);


    /**
     * Uses the same query-map pattern as getAlbumList; the search reply is read into
     * SearchListTunedBy.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    SearchListTunedBy getSearchListTunedBy(@Path(value = "api", encode = false) String api,
                                           @Header("Authorization") String auth,
                                           @QueryMap Map<String, String> params);

    /**
     * Query parameters come from params, as in getAlbumList, and the reply is read into
     * TunedByGenreList.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    TunedByGenreList getGenreList(@Path(value = "api", encode = false) String api,
                                  @Header("Authorization") String auth,
                                  @QueryMap Map<String, String> params);

    /**
     * Uses the same query-map shape as getAlbumList, with the reply read into ArtistList.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    ArtistList getTunedByArtistList(@Path(value = "api", encode = false) String api,
                                    @Header("Authorization") String auth,
                                    @QueryMap Map<String, String> params);

    /**
     * Returns a PresetList like getPresetList, but with query parameters taken from params.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    PresetList getTunedByList(@Path(value = "api", encode = false) String api,
                              @Header("Authorization") String auth,
                              @QueryMap Map<String, String> params);


    //AMAZON WS REQUEST
    @GET("/{api}")
    Response getFile(@Path(value = "api", encode = false) String api);


    //MI LIST REQUESTS
    @POST("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    LikeRequest postLike(@Path(value = "api", encode = false) String api,
                         @Header("Authorization") String auth);

    /**
     * Any call in this group whose api contains "mylist" gets the 60 s timeout from UrlInterceptor
     * instead of 15 s.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    LikesRating getLikeRating(@Path(value = "api", encode = false) String api,
                              @Header("Authorization") String auth);

    /**
     * Reads the like status for whatever the api path names, using the caller's Authorization
     * value.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    LikeStatus getLikeStatus(@Path(value = "api", encode = false) String api,
                             @Header("Authorization") String auth);

    /**
     * A plain authorized GET whose reply is read into LastConnected; the matching post is
     * postLastConnected.
     */
    @GET("/{api}")
    @Headers({"Content-Type: application/json;charset=UTF-8", "Cache-Control: no-cache"})
    LastConnected getLastConnected(@Path(value = "api", encode = false) String api,
                                   @Header("Authorization") String auth);
}
