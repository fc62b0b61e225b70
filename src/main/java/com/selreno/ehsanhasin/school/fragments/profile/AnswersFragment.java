/*
 * Shows the stored student's answers in a list that grows page by page. onCreateView sets up the
 * RecyclerView and requests the first page from position 0. On success, the returned list itself
 * becomes the adapter's backing list, and a load-more listener is attached. Each load-more appends
 * a null placeholder row and requests the next page; on success it swaps the placeholder for the
 * new rows, and on any failure it drops the placeholder and steps the position back. The fields
 * current, returnedRows and answerList are shared by these nested callbacks, which Retrofit
 * delivers on the main thread.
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
import com.selreno.ehsanhasin.school.adapters.profile.AnswersProfileAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.answer.Answer;
import com.selreno.ehsanhasin.school.api.answer.AnswerApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AnswersFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Size of the most recent successful page. Zero means the server had no more rows, and
     * load-more then stops.
     */
    private int returnedRows = 0;
    private int current = 0;
    /**
     * Page size sent with every request; it is never reassigned.
     */
    private int offset = 6;
    private List<Answer> answerList;
    private MySharedPreferences preferences;
    private AnswerApi answerApi;
    private AnswersProfileAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_answers,container,false);

        recyclerView = view.findViewById(R.id.post_layout_RecyclerView_id) ;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        //API
        answerApi = ApiClient.getApiClient().create(AnswerApi.class);

        preferences = MySharedPreferences.getInstance(getContext(), getContext().getPackageName());

        // Writing current = 0 inside the argument resets the position, so a recreated view starts
        // again from the first page.
        answerApi.getAnswersProfile(preferences.getStudentId(), current = 0, offset).enqueue(new Callback<List<Answer>>() {
            @Override
            public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                // Callbacks can land after the fragment is detached, when getResources() no longer
                // works, so every callback here returns first in that case.
                if (!isAdded()) return;

                if(!response.isSuccessful()){
                    Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                // The list object from Retrofit is handed to the adapter and later changed in
                // place, so the adapter and the fragment share the same rows.
                answerList = response.body();
                returnedRows = answerList.size();
                adapter = new AnswersProfileAdapter(recyclerView, getContext(), answerList);

                recyclerView.setAdapter(adapter);

                // Load More
                adapter.setLoadMore(new ILoadMore() {
                    @Override
                    public void onLoadMore() {

                        // A page of zero rows ends paging. For example, pages of 6, 6 and 0 rows
                        // stop after the third request, and no placeholder is added again while
                        // this view lives.
                        if (returnedRows != 0) {
                            // The null entry is the progress row shown at the end of the list; it
                            // has to be removed before the new rows are appended.
                            answerList.add(null);
                            adapter.notifyItemInserted(answerList.size() - 1);

                            // current is advanced before the call, so requests go 0, 6, 12; a
                            // failed page steps it back, so the next scroll retries that offset.
                            answerApi.getAnswersProfile(preferences.getStudentId(), current += offset, offset).enqueue(new Callback<List<Answer>>() {
                                @Override
                                public void onResponse(Call<List<Answer>> call, Response<List<Answer>> response) {
                                    if (!isAdded()) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        // Removing the last index and then notifying at the new
                                        // size refer to the same position. With 12 rows plus the
                                        // placeholder, index 12 is removed and the size becomes
                                        // 12.
                                        answerList.remove(answerList.size() - 1);
                                        adapter.notifyItemRemoved(answerList.size());
                                        current -= offset;
                                        adapter.setLoaded();
                                        return;
                                    }
                                    // Remove Process Bar Item
                                    answerList.remove(answerList.size() - 1);
                                    adapter.notifyItemRemoved(answerList.size());

                                    List<Answer> answer = response.body();
                                    // Only a successful page updates returnedRows, so a failed
                                    // request never ends paging.
                                    returnedRows = answer.size();

                                    answerList.addAll(answer);
                                    adapter.notifyDataSetChanged();
                                    // Clears the adapter's loading flag so the next scroll can
                                    // trigger another page; a failure clears it too.
                                    adapter.setLoaded();
                                }

                                @Override
                                public void onFailure(Call<List<Answer>> call, Throwable t) {
                                    if (!isAdded()) return;
                                    Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    answerList.remove(answerList.size() - 1);
                                    adapter.notifyItemRemoved(answerList.size());
                                    current -= offset;
                                    adapter.setLoaded();
                                }
                            });

                        }
                    }
                });
                // The list is made visible only once the first page has arrived; after a failure
                // it keeps the visibility the layout gives it.
                recyclerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFailure(Call<List<Answer>> call, Throwable t) {
                if (!isAdded()) return;
                Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        return view;
    }
}
