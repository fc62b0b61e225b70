/*
 * Shows the stored student's questions in a RecyclerView that fetches six rows at a time. The
 * first page is requested when the view is created, and its list becomes both the fragment's
 * questionList and the adapter's data. After that, a load-more callback from the adapter appends a
 * null progress row and requests the next position. The callback then either merges the returned
 * rows or, on failure, removes the row and rolls current back. Every Retrofit callback first
 * checks that the fragment is still attached.
 */
package com.selreno.ehsanhasin.school.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.profile.QuestionsProfileAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionsFragment extends Fragment {
    private RecyclerView recyclerView;
    private int returnedRows = 0;
    /**
     * Position of the last page requested: 0 for the first, then 6, 12 and so on.
     */
    private int current = 0;
    private int offset = 6;
    /**
     * Backing list shared with the adapter; a null at its end marks a page still loading.
     */
    private List<Question> questionList;
    private MySharedPreferences preferences;
    private QuestionApi questionApi;
    private QuestionsProfileAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_questions,container,false);

        recyclerView = view.findViewById(R.id.followers_layout_RecyclerView) ;
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);


        //API
        questionApi = ApiClient.getApiClient().create(QuestionApi.class);
        preferences = MySharedPreferences.getInstance(getContext(), getContext().getPackageName());

        // Assigning current = 0 inside the call restarts paging whenever the view is created
        // again.
        questionApi.getQuestionsProfile(preferences.getStudentId(), current = 0, offset).enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                // A reply arriving after the fragment is detached would make getResources() throw,
                // so such replies are ignored.
                if (!isAdded()) return;

                if(!response.isSuccessful()){
                    Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                questionList = response.body();
                // With zero questions in the first page, returnedRows is 0 and load-more never
                // sends a request.
                returnedRows = questionList.size();
                adapter = new QuestionsProfileAdapter(recyclerView, getContext(), questionList);

                recyclerView.setAdapter(adapter);

                // Load More
                adapter.setLoadMore(new ILoadMore() {
                    @Override
                    public void onLoadMore() {

                        // Stops fetching once a successful page came back with no rows; a failed
                        // page leaves the previous size in place.
                        if (returnedRows != 0) {
                            // Adds the progress row; it is removed again on success or failure
                            // before anything else changes the list.
                            questionList.add(null);
                            adapter.notifyItemInserted(questionList.size() - 1);

                            // The offset is incremented before the call; a failed page steps it
                            // back, so the next scroll retries it.
                            questionApi.getQuestionsProfile(preferences.getStudentId(), current += offset, offset).enqueue(new Callback<List<Question>>() {
                                @Override
                                public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                                    if (!isAdded()) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        // After the removal the list size equals the placeholder's
                                        // old index. With 6 questions plus the placeholder, index
                                        // 6 is removed and position 6 is notified.
                                        questionList.remove(questionList.size() - 1);
                                        adapter.notifyItemRemoved(questionList.size());
                                        current -= offset;
                                        adapter.setLoaded();
                                        return;
                                    }
                                    // Remove Process Bar Item
                                    questionList.remove(questionList.size() - 1);
                                    adapter.notifyItemRemoved(questionList.size());

                                    List<Question> questions = response.body();
                                    // Records this page's size; a page of 4 rows still allows
                                    // another request, and only a page of 0 ends paging.
                                    returnedRows = questions.size();

                                    questionList.addAll(questions);
                                    // A full refresh is used after the batch append, so no item
                                    // positions need to be calculated.
                                    adapter.notifyDataSetChanged();
                                    // Allows the next load-more; on failure the spinner row goes
                                    // and the flag is reset too.
                                    adapter.setLoaded();
                                }

                                @Override
                                public void onFailure(Call<List<Question>> call, Throwable t) {
                                    if (!isAdded()) return;
                                    Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    // The failure path mirrors the unsuccessful response above:
                                    // the placeholder goes, current steps back one page, and the
                                    // adapter is re-armed.
                                    questionList.remove(questionList.size() - 1);
                                    adapter.notifyItemRemoved(questionList.size());
                                    current -= offset;
                                    adapter.setLoaded();
                                }
                            });

                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Question>> call, Throwable t) {
                if (!isAdded()) return;
                Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        return view;
    }
}
