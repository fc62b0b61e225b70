/*
 * Shows the signed-in student's questions in a RecyclerView, where each non-null entry becomes a
 * question row and each null entry a progress row. The constructor adds a scroll listener that
 * calls the host's ILoadMore once the last visible row comes within five rows of the end. It then
 * makes no further calls until the host calls setLoaded. Tapping a row opens the answers screen.
 * Each row's menu either deletes the question on the server and removes it from the shared list,
 * or opens the edit screen.
 */
package com.selreno.ehsanhasin.school.adapters.profile;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;
import com.selreno.ehsanhasin.school.activities.profile.UpdateQuestionActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists a student's own questions with their book and section, like and answer counts, and a
 * delete or edit menu. It pages through a scroll listener and uses null list entries as loading
 * rows.
 */
public class QuestionsProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "EHLOG";
    /**
     * Used to inflate rows, show toasts and start activities, so it must be able to start
     * activities.
     */
    Context context;
    /**
     * The host's list, not a copy, so removals here and pages the host appends change the same
     * object.
     */
    List<Question> questionList;
    /**
     * Built per adapter from the shared Retrofit instance; here it serves only the delete call.
     */
    QuestionApi questionApi;
    /**
     * Refreshed on every scroll event from the layout manager and read only by the listener's
     * check.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * Set by the listener when a page is requested and cleared only by setLoaded, so one approach
     * to the end triggers one request.
     */
    private boolean isLoading;
    /**
     * How many rows before the end loading begins. Example: with 20 items and the last visible
     * position 15, 20 <= 15 + 5 holds and a page is requested; at position 14, 20 <= 19 fails.
     */
    private int visibleThreshold = 5;
    private ILoadMore loadMore;
    /**
     * getItemViewType returns one of these and onCreateViewHolder branches on them.
     */
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;

    public QuestionsProfileAdapter(RecyclerView recyclerView, Context context, List<Question> questionList) {
        this.context = context;
        this.questionList = questionList;
        this.questionApi = ApiClient.getApiClient().create(QuestionApi.class);
        // The cast requires a LinearLayoutManager to be set before the adapter is built; with none
        // set, the first scroll event throws inside the listener.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Runs on any scroll direction, so scrolling up near the end can also request a
                // page while isLoading is false.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    // isLoading is set even when no ILoadMore is set, so the check stays off until
                    // setLoaded is called.
                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    // Stays true until the host calls setLoaded after appending the page.
                    isLoading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Question rows and the progress row use separate layouts and holders.
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_questions_profile, parent, false);
            return new QuestionsProfileViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else {
            // Not reached while getItemViewType returns only the two types above.
            return null;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionsProfileViewHolder) {
            final QuestionsProfileViewHolder viewHolder = (QuestionsProfileViewHolder) holder;
            // Non-null here, since a null entry maps to the loading type and so to
            // LoadingViewHolder.
            final Question question = questionList.get(position);

            viewHolder.tvTitle.setText(question.getTitle());
            viewHolder.tvText.setText(question.getText());
            viewHolder.tvDate.setText(question.getDate());
            // Counts go through String.valueOf because setText(int) would treat the number as a
            // resource id.
            viewHolder.tvLikes.setText(String.valueOf(question.getNumberOfLikes()));
            viewHolder.tvAnswers.setText(String.valueOf(question.getNumberOfAnswers()));
            viewHolder.tvBookName.setText(": " + question.getBookNameForProfile());
            viewHolder.tvSectionName.setText(question.getSectionNameForProfile());

            // Opens the question with its answers.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // AnswersActivity receives the page, question, section and book ids under
                    // these extra keys, which must match the keys it reads.
                    Intent intent = new Intent(context, AnswersActivity.class);
                    intent.putExtra("pageId", question.getPageidForProfile());
                    intent.putExtra("questionId", question.getId());
                    intent.putExtra("sectionId", question.getSectionIdForProfile());
                    intent.putExtra("bookId", question.getBookIdForProfile());
                    context.startActivity(intent);
                }
            });

            // PopUp Menu
            viewHolder.ibPopupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Anchored to the row's menu button, so the menu opens beside the row that was
                    // tapped.
                    PopupMenu popupMenu = new PopupMenu(context, viewHolder.ibPopupMenu);
                    popupMenu.getMenuInflater().inflate(R.menu.profile_questions_item, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            switch (menuItem.getItemId()) {
                                case R.id.profile_question_item_delete:
                                    // Uses the question captured when the row was bound, not an
                                    // adapter position, so the request names the question the user
                                    // saw.
                                    questionApi.deleteQuestion(question.getId()).enqueue(new Callback<Void>() {
                                        @Override
                                        public void onResponse(Call<Void> call, Response<Void> response) {
                                            // A non-2xx reply leaves the list as it is and shows
                                            // only the status code.
                                            if (!response.isSuccessful()) {
                                                Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            Toasty.success(context, "Delete Done!", Toast.LENGTH_SHORT).show();

                                            // Removed by object, so a shifted position does not matter.
                                            questionList.remove(question);
                                            // Redraws everything, because the index of the removed
                                            // entry is not kept for a targeted notify.
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void onFailure(Call<Void> call, Throwable t) {
                                            // A network failure also leaves the list unchanged.
                                            Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    break;
                                case R.id.profile_question_item_edit:
                                    // The edit screen gets only the question id.
                                    Intent intent = new Intent(context, UpdateQuestionActivity.class);
                                    intent.putExtra("questionId", question.getId());
                                    context.startActivity(intent);
                                    break;
                            }
                            // Returning true marks every menu click as handled, including ids
                            // matched by no case.
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            });

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The loading row only shows an endless spinner and has no data to bind.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry stands for the loading row.
        return questionList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Includes any null loading entries, and the scroll listener's count comes from this value
        // through the layout manager.
        return questionList.size();
    }

    /**
     * Can be set at any time after construction; scrolls before that only set isLoading.
     */
    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * The host must call this after each page has been added; without it no further page is ever
     * requested.
     */
    public void setLoaded() {
        isLoading = false;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public LoadingViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    class QuestionsProfileViewHolder extends RecyclerView.ViewHolder {

        private ImageButton ibPopupMenu;
        private TextView tvTitle, tvText, tvDate, tvLikes, tvAnswers, tvBookName, tvSectionName;

        QuestionsProfileViewHolder(View view) {
            super(view);

            ibPopupMenu = view.findViewById(R.id.item_questions_profile_ImageButton_PopupMenu);
            tvTitle = view.findViewById(R.id.item_questions_profile_TextView_Title);
            tvText = view.findViewById(R.id.item_questions_profile_TextView_Text);
            tvDate = view.findViewById(R.id.item_questions_profile_TextView_Date);
            tvLikes = view.findViewById(R.id.item_questions_profile_TextView_Likes);
            tvAnswers = view.findViewById(R.id.item_questions_profile_TextView_Answers);
            tvBookName = view.findViewById(R.id.item_questions_profile_TextView_BookName);
            tvSectionName = view.findViewById(R.id.item_questions_profile_TextView_SectionName);
        }
    }
}
