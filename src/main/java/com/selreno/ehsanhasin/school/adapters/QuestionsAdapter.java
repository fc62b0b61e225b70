/*
 * Shows a paged list of questions for one page of a book section, where a null list entry stands
 * for a loading row with a spinner. The constructor attaches a scroll listener that calls the
 * ILoadMore callback once the last visible row comes within five rows of the end. It then blocks
 * further calls until setLoaded is called, so the owner must add its rows and then call setLoaded
 * to allow the next page. Each question row lists text, picture and voice tags from which of those
 * fields are non-empty, and fetches its like and answer counts over the network. Tapping a row
 * opens AnswersActivity.
 */
package com.selreno.ehsanhasin.school.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.AnswersActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "EHLOG";

    /**
     * The values returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;

    /**
     * Set when a load is requested and cleared only by setLoaded, so one scroll near the end
     * triggers a single request rather than one per scroll event.
     */
    private boolean isLoading;
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;

    Context context;

    QuestionApi questionApi;

    List<Question> questionList;

    private ILoadMore loadMore;

    /**
     * Sent with each count request and passed as extras to AnswersActivity.
     */
    private int pageId, sectionId, bookId;

    /**
     * The RecyclerView must already have a LinearLayoutManager set, since it is cast here and read
     * on every scroll; another manager type fails the cast.
     */
    public QuestionsAdapter(RecyclerView recyclerView, Context context, List<Question> questionList,int pageId , int secionId, int boodId) {
        this.context = context;
        this.questionList = questionList;

        this.pageId = pageId;
        this.sectionId = secionId;
        this.bookId = boodId;

        // Retrofit service used by every question row bind to fetch its counts.
        questionApi = ApiClient.getApiClient().create(QuestionApi.class);

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Both values are read fresh on each scroll event because the list grows as pages
                // are added.
                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Example: 20 items with the last visible at position 15 gives 20 <= 15 + 5, so a
                // load starts; at position 14 it gives 20 <= 19, which is false, so nothing
                // happens.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    if (loadMore != null) {
                        loadMore.onLoadMore();
                    }
                    // Set even when no listener is registered, so setLoaded is still needed before
                    // another trigger can happen.
                    isLoading = true;
                }
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_questions, parent, false);
            return new QuestionsViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuestionsViewHolder) {
            final QuestionsViewHolder viewHolder = (QuestionsViewHolder) holder;
            // Not null here, because null entries are bound as LoadingViewHolder.
            final Question question = questionList.get(position);
            viewHolder.tvTitle.setText(question.getTitle());
            // A null first or last name shows as the text "null", because Java string
            // concatenation writes it that way.
            viewHolder.tvAskerFullName.setText(question.getAskerName() + " " + question.getAskerLastName());

            viewHolder.tvDate.setText(question.getDate());

            List<String> tags = new ArrayList<>();
            // A tag is added only when its field is both non-null and non-empty; equalsIgnoreCase
            // against "" behaves the same as equals for the checks below.
            if (question.getText() != null && !question.getText().equals("")) {
                tags.add(context.getResources().getString(R.string.tag_text));
            }

            if (question.getPicture() != null && !question.getPicture().equalsIgnoreCase("")) {
                tags.add(context.getResources().getString(R.string.tag_picture));
            }

            if (question.getAudio() != null && !question.getAudio().equalsIgnoreCase("")) {
                tags.add(context.getResources().getString(R.string.tag_voice));
            }

            // The tag list is rebuilt on every bind, so a recycled row never keeps the tags of the
            // question it showed before.
            viewHolder.tagGroup.setTags(tags);

            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, AnswersActivity.class);
                    // Needed because context may not be an Activity, and starting an activity from
                    // a non-Activity context requires a new task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("pageId", pageId);
                    intent.putExtra("questionId", question.getId());
                    intent.putExtra("sectionId", sectionId);
                    intent.putExtra("bookId", bookId);
                    context.startActivity(intent);
                }
            });

            // Like and answer counts come from a separate request on every bind. Until it answers
            // the row shows none, and the callback writes into the holder only while it still
            // shows this position.
            viewHolder.tvNumberOfLikes.setText("");
            viewHolder.tvNumberOfAnswers.setText("");
            questionApi.getNoLikesAndAnswers(pageId, question.getId()).enqueue(new Callback<Question>() {
                @Override
                public void onResponse(Call<Question> call, Response<Question> response) {
                    // A non-success reply only shows the HTTP code in a toast, so the counts stay
                    // blank.
                    if (!response.isSuccessful()) {
                        Toasty.warning(context, "Code: " + response.code(), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // This shadows the outer question, and only the two counts are read from it. A
                    // null body leaves the row without counts.
                    Question question = response.body();

                    // The position check drops replies that arrive after the holder was recycled
                    // for another row.
                    if (question!=null && viewHolder.getAdapterPosition() == position) {
                        viewHolder.tvNumberOfLikes.setText(String.valueOf(question.getNumberOfLikes()));
                        viewHolder.tvNumberOfAnswers.setText(String.valueOf(question.getNumberOfAnswers()));
                    }
                }

                @Override
                public void onFailure(Call<Question> call, Throwable t) {
                    // On a network failure only a toast is shown, and the counts stay blank.
                    Toast.makeText(context, "error: \n" + t.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes null loading placeholders.
        return questionList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the loading row.
        return questionList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    public void setLoadMore(ILoadMore loadMore) {
        this.loadMore = loadMore;
    }

    /**
     * Must be called after each page is added, or the scroll listener never requests another one.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Holds the row views looked up once per inflation so binds can reuse them.
     */
    class QuestionsViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TagGroup tagGroup;
        TextView tvTitle, tvNumberOfLikes, tvNumberOfAnswers, tvAskerFullName, tvDate;

        QuestionsViewHolder(View itemView) {
            super(itemView);

            tagGroup = itemView.findViewById(R.id.item_questions_tag_group);
            cardView = itemView.findViewById(R.id.item_questions_Cardview_parentLyt);
            tvTitle = itemView.findViewById(R.id.item_questions_TextView_Title);
            tvNumberOfLikes = itemView.findViewById(R.id.item_questions_TextView_NumberOfLikes);
            tvNumberOfAnswers = itemView.findViewById(R.id.item_questions_TextView_NumberOfAnswers);
            tvAskerFullName = itemView.findViewById(R.id.item_questions_TextView_AskerFullName);
            tvDate = itemView.findViewById(R.id.item_questions_TextView_Date);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    public boolean addNewQuestion(Question question) {

        return false;
    }
}
