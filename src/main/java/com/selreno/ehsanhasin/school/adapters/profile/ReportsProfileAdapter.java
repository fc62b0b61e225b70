/*
 * Shows a list of reports in a RecyclerView. Each row displays the reported student's name, score
 * and an avatar, and has a popup menu that asks the report API to delete that report. On a
 * successful response the report is removed from the list and every row is rebound. The adapter
 * keeps the list it was given by reference, so deletions change the caller's list object too. One
 * API proxy is built in the constructor and reused for every delete.
 */
package com.selreno.ehsanhasin.school.adapters.profile;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.report.Report;
import com.selreno.ehsanhasin.school.api.report.ReportApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.utils.MyConstant;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ReportsProfileAdapter extends RecyclerView.Adapter<ReportsProfileAdapter.BadgeViewHolder> {

    private Context context;
    /**
     * The caller's list object, not a copy; getItemCount and binding read it directly, so removals
     * here change what is shown and what the caller sees.
     */
    private List<Report> reportList;
    /**
     * Built once per adapter from the shared client and reused by every delete request.
     */
    private ReportApi reportApi;

    public ReportsProfileAdapter(Context context, List<Report> reportList) {
        this.context = context;
        this.reportList = reportList;
        reportApi = ApiClient.getApiClient().create(ReportApi.class);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Student obj, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    /**
     * The stored listener is only null-checked by the row click handler in onBindViewHolder; null
     * means no listener is set.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public BadgeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with the parent but attachToRoot false, so the row gets the parent's layout
        // params while RecyclerView does the attaching itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_students_same_class, parent, false);
        return new BadgeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final BadgeViewHolder holder, final int position) {

        // Captured as final so the popup callbacks act on this report object even if the row's
        // position changes before the menu is used.
        final Report report = reportList.get(position);

        holder.studentName.setText(report.getReportedFirstName() + " " + report.getReportedLastName());
        holder.studentScore.setText("Score: " + report.getReportedScore());

        holder.lytParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                }
            }
        });

        holder.studentMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new popup is built on each tap, anchored to the row's more button.
                PopupMenu popup = new PopupMenu(context, holder.studentMore);
                // Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.profile_reports_item, popup.getMenu());

                // registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.report) {
                            // Runs asynchronously; on Android, Retrofit delivers the callback on
                            // the main thread, so the toasts and list updates below may touch the
                            // UI.
                            reportApi.deleteReportedStudent(report.getId()).enqueue(new Callback<Void>() {
                                @Override
                                public void onResponse(Call<Void> call, Response<Void> response) {
                                    // A non-2xx response shows the HTTP status code, for example
                                    // "Code: 404", and leaves the list as it is.
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    Toasty.success(context, "Deleted from reports list.", Toast.LENGTH_SHORT).show();
                                    // Removes by object with List.remove(Object), not by the bound
                                    // position, so a shifted position cannot remove the wrong
                                    // entry; notifyDataSetChanged then rebinds every row.
                                    reportList.remove(report);
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onFailure(Call<Void> call, Throwable t) {
                                    // Network or conversion failures only show the message; the
                                    // report stays in the list.
                                    Toast.makeText(context, "error: " + "\n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        // True is returned for any menu item, so every click counts as handled,
                        // even one other than the delete item.
                        return true;
                    }
                });

                popup.show();
            }
        });

        // A new loader is made on each bind; every row requests the same image path under the base
        // URL, with the report's first name passed as the third argument.
        PicassoLoader loader = new PicassoLoader();

        loader.loadImage(holder.avatarView,
                MyConstant.BASE_URL + "Pictures/Students/pic2.jpg",
                report.getReportedFirstName());

    }

    @Override
    public int getItemCount() {
        return reportList.size();
    }

    /**
     * Looks up the row's child views once per holder, so binding does not repeat findViewById.
     */
    class BadgeViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout lytParent;
        private TextView studentName, studentScore;
        private ImageButton studentMore;
        private AvatarView avatarView;

        BadgeViewHolder(View view) {
            super(view);

            lytParent = view.findViewById(R.id.lyt_parent);
            studentName = view.findViewById(R.id.student_name);
            studentScore = view.findViewById(R.id.student_score);
            studentMore = view.findViewById(R.id.student_more);
            // If the inflated layout lacks any of these ids, findViewById returns null and the
            // first bind that uses that view throws.
            avatarView = view.findViewById(R.id.circleImageView);

        }
    }
}
