/*
 * Uploads a local file to a named target through uploadToUrl; setFile stores the name and file and
 * calls execute, and createObservable wraps the file in a request body.
 */
package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;

import io.reactivex.Observable;

import java.io.File;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.MediaType;

public class FileUploadRequest extends BaseApiRequest<retrofit2.Response<ResponseBody>>{

    private String fileName;
    private File file;

    public FileUploadRequest(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected Observable<retrofit2.Response<ResponseBody>> createObservable() {
        // Unlike the sibling requests, no token is read here; the body is always typed
        // application/zip, whatever the file holds, and is built from the file field, so setFile
        // has to run first.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/zip"), file);
        return getApi().uploadToUrl(fileName, requestBody);
    }

    /**
     * Both fields are set before execute, because createObservable reads them.
     */
    public FileUploadRequest setFile(String fileName, File file){
        this.fileName = fileName;
        this.file = file;
        execute();

        return this;
    }

    public FileUploadRequest withCallback(ResultCallback<ResponseBody> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
