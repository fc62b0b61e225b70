/*
 * Shows students in pages, with a loading row at the bottom, and lets the user report any of them.
 * The constructor replaces the RecyclerView's scroll listeners with one that calls
 * loadMore.onLoadMore when the end comes near and then sets isLoading. The owner must call
 * setLoaded after each page, or no further page is requested. getItemViewType chooses the row type
 * by whether the entry is null. onBindViewHolder fills each student row with the name, score,
 * avatar and a report menu. Reports go through ReportApi with the signed-in student's id taken
 * from the preferences.
 */
package com.selreno.ehsanhasin.school.adapters;

import agency.tango.android.avatarview.loader.PicassoLoader;
import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.report.ReportApi;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Adapter for a paged list of students. A null entry in the list stands for the loading row shown
 * at the bottom while the next page is fetched. Each row's menu reports the student.
 */
public class StudentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row types returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Starts false, so the first scroll that meets the condition asks for a page.
     */
    private boolean isLoading;
    /**
     * With 20 rows, the next page is requested once position 15 is visible, because 20 <= 15 + 5.
     */
    private int visibleThreshold = 5;
    /**
     * Refreshed on every scroll event by the listener and read only by its check.
     */
    private int lastVisibleItem, totalItemCount;

    private Context context;

    /**
     * Which list is shown: 0 same class, 1 same course, 2 all students.
     */
    private int mode;

    private List<Student> studentList;

    /**
     * Scrolling near the end before setLoadMore is called still sets isLoading, so no page is
     * asked for until setLoaded runs.
     */
    private ILoadMore loadMore;

    /**
     * Created once per adapter and used for every report.
     */
    private ReportApi reportApi;

    private MySharedPreferences preferences;

    public StudentAdapter(RecyclerView recyclerView, Context context, int mode, List<Student> studentList) {
        this.context = context;
        this.mode = mode;
        this.studentList = studentList;

        reportApi = ApiClient.getApiClient().create(ReportApi.class);
        // Read only for the reporter's id in reportStudent.
        preferences = MySharedPreferences.getInstance(context, context.getPackageName());

        // The RecyclerView must already have its LinearLayoutManager when this adapter is built.
        // The host builds a new adapter per mode and refresh: the listener of the one before goes,
        // else it would go on paging its own mode into the new list.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This removes every scroll listener on the view, including any the host added itself.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The layout manager's count includes the loading row while its null entry is in
                // the list.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Fires once per page when the last visible row is within five rows of the end;
                // isLoading blocks further calls until the owner calls setLoaded.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    isLoading = true;
                }
            }
        });
    }

    /**
     * Row click callback. It receives the clicked view, the Student and the position captured at
     * bind time.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Student obj, int position);
    }

    private OnItemClickListener mOnItemClickListener;

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType yields only these two values.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_students_same_class, parent, false);
            return new StudentViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof StudentViewHolder) {
            final StudentViewHolder viewHolder = (StudentViewHolder) holder;
            // Never null here, because getItemViewType sends null entries to the loading row.
            final Student student = studentList.get(position);

            viewHolder.studentName.setText(student.getFirstName() + " " + student.getLastName());
            viewHolder.studentScore.setText("Score: " + student.getScore());

            viewHolder.lytParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(view, student, position);
                    }
                }
            });

            viewHolder.studentMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup is anchored to the row's more button, and R.id.report is the only
                    // entry it handles.
                    PopupMenu popup = new PopupMenu(context, viewHolder.studentMore);
                    popup.getMenuInflater().inflate(R.menu.menu_report, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.report) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(context.getResources().getString(R.string.report_reason))
                                        .setItems(R.array.report_answer_options, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // which is the index of the chosen reason and is
                                                // sent as the report type.
                                                reportStudent(student, which);
                                            }
                                        });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            // The click is consumed for every menu item, whether handled or not.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // The first name is what AvatarView shows when the picture cannot be loaded.
            PicassoLoader loader = new PicassoLoader();
            // For a picture named "12.jpg" the URL is BASE_URL + "Pictures/Students/12.jpg".
            loader.loadImage(viewHolder.avatarView,
                    MyConstant.BASE_URL + "Pictures/Students/" + student.getPicture(),
                    student.getFirstName());
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only spins; it has no data to bind.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Sends the reporter's id from the preferences, the reported student's id and the reason
     * index. The response has no body, so success is judged by the HTTP status alone.
     */
    private void reportStudent(Student student, int reportType) {
        reportApi.reportStudent(preferences.getStudentId(), student.getId(), reportType).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(context, context.getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(context.getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                Toasty.success(context, "Report Done!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Toasty.error(context, context.getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(context.getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts null loading entries too, so the loading row takes a position.
        return studentList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element selects the loading row; the owner adds and removes it around each page.
        return studentList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    /**
     * Paging requests reach the owner only after this is set, and the callback can be replaced at
     * any time.
     */
    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * Call after each page has been added; otherwise the scroll listener never asks again.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Holds the views of one student row inflated from item_students_same_class.
     */
    class StudentViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout lytParent;
        private TextView studentName, studentScore;
        private ImageButton studentMore;
        private AvatarView avatarView;

        StudentViewHolder(View view) {
            super(view);

            lytParent = view.findViewById(R.id.lyt_parent);
            studentName = view.findViewById(R.id.student_name);
            studentScore = view.findViewById(R.id.student_score);
            studentMore = view.findViewById(R.id.student_more);
            avatarView = view.findViewById(R.id.circleImageView);
        }
    }

    /**
     * The row shown for a null entry; only its progress bar is kept.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }
}
