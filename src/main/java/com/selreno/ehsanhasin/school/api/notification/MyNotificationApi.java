/*
 * Retrofit call that lists the notifications for one student id; the path keeps a trailing slash.
 */
package com.selreno.ehsanhasin.school.api.notification;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface MyNotificationApi {

    @GET("Notifications/my_notifications/{studentId}/")
    Call<List<MyNotification>> getNotifications(@Path("studentId") int studentId);

}
