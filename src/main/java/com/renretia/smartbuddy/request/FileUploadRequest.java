package com.renretia.smartbuddy.request;

import android.content.Context;

import com.renretia.smartbuddy.service.BaseApiRequest;
import com.renretia.smartbuddy.service.ResultCallback;

import io.reactivex.g_2;

import java.io.File;

import okhttp3.ab;
import okhttp3.ad;
import okhttp3.v;

/**
 * Uploads a file as a zip body; setFile starts it, so attach the callback first.
 */
public class FileUploadRequest extends BaseApiRequest<retrofit2.l<ad>>{

    private String fileName;
    private File file;

    public FileUploadRequest(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected g_2<retrofit2.l<ad>> createObservable() {
        // The content type is always application/zip, whatever the file actually holds.
        ab requestBody = ab.a(v.a("application/zip"), file);
        // No token is sent with this upload.
        return getApi().uploadFile(fileName, requestBody);
    }

    public FileUploadRequest setFile(String fileName, File file){
        this.fileName = fileName;
        this.file = file;
        execute();

        return this;
    }

    public FileUploadRequest withCallback(ResultCallback<ad> resultCallback) {
        setCallback(resultCallback);
        return this;
    }
}
