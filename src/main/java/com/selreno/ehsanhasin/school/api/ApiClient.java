package com.selreno.ehsanhasin.school.api;

import android.os.Handler;
import android.os.Looper;

import com.selreno.ehsanhasin.school.utils.MyConstant;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The one Retrofit instance of the app, pointed at MyConstant.BASE_URL with a Gson converter. Replies are handed to
 * the main thread, where the callers touch their views (Retrofit does that by itself only on a Dalvik VM).
 */
public class ApiClient {

    private static Retrofit retrofit;

    public static synchronized Retrofit getApiClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(MyConstant.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                    .build();
        }
        return retrofit;
    }
}
