/*
 * Retrofit declaration of one multipart POST: the caller supplies the encoded email header, the
 * subject part and an array of already built file parts, and gets the raw response body back.
 */
package app.attachment;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The feedback service that advanced feedback is uploaded to (api.ServiceProvider.feedbackService()):
 * one multipart request with the subject and the attached files, sent for the account's email
 * (Base64 of the UTF-8 address).
 */
public interface FeedbackApi {

    @Multipart
    @POST("feedback")
    Call<ResponseBody> uploadFeedback(@Header("X-Email") String base64Email,
                                      @Part("subject") RequestBody subject,
                                      @Part MultipartBody.Part[] files);
}
