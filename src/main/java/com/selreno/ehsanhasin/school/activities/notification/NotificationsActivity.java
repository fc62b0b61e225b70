package com.selreno.ehsanhasin.school.activities.notification;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.notification.MyNotification;
import com.selreno.ehsanhasin.school.api.notification.MyNotificationApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the student's notifications (who did what, on which question, book and section, and when)
 * and then stores the highest notification id as the latest one seen.
 */
public class NotificationsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    MyNotificationApi notificationApi;
    MySharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        findViews();

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.notifications));

        preferences = MySharedPreferences.getInstance(this, getPackageName());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        notificationApi = ApiClient.getApiClient().create(MyNotificationApi.class);
        notificationApi.getNotifications(preferences.getStudentId()).enqueue(new Callback<List<MyNotification>>() {
            @Override
            public void onResponse(Call<List<MyNotification>> call, Response<List<MyNotification>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                List<MyNotification> notificationList = response.body();
                recyclerView.setAdapter(new NotificationsAdapter(notificationList));

                // An empty list keeps the stored id.
                if (!notificationList.isEmpty()) {
                    int latestId = notificationList.get(0).getId();
                    for (MyNotification notification : notificationList) {
                        latestId = Math.max(latestId, notification.getId());
                    }
                    preferences.setNotificationLatestId(latestId);
                }
            }

            @Override
            public void onFailure(Call<List<MyNotification>> call, Throwable t) {
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }

    private void findViews() {
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only home, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * One row per notification, layout item_notification.
     */
    static class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

        private List<MyNotification> notificationList;

        NotificationsAdapter(List<MyNotification> notificationList) {
            this.notificationList = notificationList;
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            return new NotificationViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {
            MyNotification notification = notificationList.get(position);
            holder.tvWho.setText(notification.getStudentName() + " " + notification.getStudentLast());
            holder.tvType.setText(notification.getType());
            holder.tvTitle.setText(notification.getPageQuestionTitle());
            holder.tvText.setText(notification.getPageQuestionText());
            holder.tvBookName.setText(notification.getBookName());
            holder.tvSectionName.setText(notification.getSectionName());
            holder.tvDate.setText(notification.getDate());
        }

        @Override
        public int getItemCount() {
            return notificationList.size();
        }

        static class NotificationViewHolder extends RecyclerView.ViewHolder {
            TextView tvWho, tvType, tvTitle, tvText, tvBookName, tvSectionName, tvDate;

            NotificationViewHolder(@NonNull View itemView) {
                super(itemView);
                tvWho = itemView.findViewById(R.id.item_notification_TextView_Who);
                tvType = itemView.findViewById(R.id.item_notification_TextView_Type);
                tvTitle = itemView.findViewById(R.id.item_notification_TextView_Title);
                tvText = itemView.findViewById(R.id.item_notification_TextView_Text);
                tvBookName = itemView.findViewById(R.id.item_notification_TextView_BookName);
                tvSectionName = itemView.findViewById(R.id.item_notification_TextView_SectionName);
                tvDate = itemView.findViewById(R.id.item_notification_TextView_Date);
            }
        }
    }
}
