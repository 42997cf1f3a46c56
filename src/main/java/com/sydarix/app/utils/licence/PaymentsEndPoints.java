/*
 * Retrofit declaration of a form-encoded POST to licence/activate, sending the key as a field and
 * the token in the Authorization header.
 */
package com.sydarix.app.utils.licence;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface PaymentsEndPoints {

  @FormUrlEncoded
  @POST("licence/activate")
  Call<String> activateLicence(
      @Header("Authorization") String token, @Field("key") String activeKey);
}
