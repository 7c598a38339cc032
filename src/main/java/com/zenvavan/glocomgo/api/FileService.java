package com.zenvavan.glocomgo.api;

import ml.a_2;
import ml.f_2;
import ml.o_2;
import ml.t_2;

import jl.b_2;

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
    @o_2("fss/file")
    b_2<FileUploadResponse> uploadFile(@t_2("name") String name, @a_2 RequestBody body);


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
    @f_2("fss/file")
    b_2<ResponseBody> downloadFile(@t_2("id") String url);

}
