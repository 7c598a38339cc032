package com.zenvavan.glocomgo.api;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import retrofit2.Call;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * <p>
 * Provides network calls for up and down loading files
 * </p>
 */
public interface FileService {

    /**
     * <p>
     * Upload file
     * </p>
     * <p>
     * Method: POST
     * Output: {@link FileUploadResponse}
     * </p>
     * @param name  Name of the file to upload
     * @param body  Body of file
     * @return response
     */
    @POST("fss/file")
    Call<FileUploadResponse> uploadFile(@Query("name") String name, @Body RequestBody body);


    /**
     * <p>
     * Download file
     * </p>
     * <p>
     * Method: GET
     * </p>
     *
     * @param url The id of the file
     * @return responseBody response
     */
    @GET("fss/file")
    Call<ResponseBody> downloadFile(@Query("id") String url);

}
