/*
 * Shows a page's questions in a RecyclerView and loads them from QuestionApi in batches of offset
 * rows, asking for the next batch whenever the adapter's load-more listener fires. The list from
 * the first batch becomes the adapter's backing list. Every later batch, placeholder row and
 * reload then changes that same list in place and notifies the adapter. The callbacks share
 * current and returnedRows: current is the start sent with each request, and returnedRows, the
 * size of the newest batch, stops load-more once a batch comes back empty. Asking a question opens
 * QuestionPageActivity, and a RESULT_OK return reloads the list from the first row.
 */
package com.selreno.ehsanhasin.school.activities.book.section.pages.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.QuestionsAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.question.Question;
import com.selreno.ehsanhasin.school.api.question.QuestionApi;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QuestionsActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    QuestionsAdapter adapter;
    private List<Question> questionList;
    QuestionApi questionApi;
    //this values will be passed from the previous activity
    private int bookId;
    private int sectionId;
    private int pageId;

    /**
     * Size of the newest batch received; the first load and a reload both set it, and a value of 0
     * makes the load-more listener do nothing.
     */
    private int returnedRows = 0;
    /**
     * Row index of the next batch to ask for; it grows by offset before each load-more request,
     * and a failed request takes it back.
     */
    private int current = 0;
    /**
     * Batch size sent as the third argument of every getQuestions call, and the step by which
     * current moves.
     */
    private int offset = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_questions);

        findView();

        // requireNonNull throws if the theme gives no action bar; the up arrow enabled here is
        // handled by onOptionsItemSelected.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.action_bar_questions));

        // The ids must be read before the request below, which sends pageId.
        getBundleValues();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);

        //loading the questions
        questionApi = ApiClient.getApiClient().create(QuestionApi.class);
        // The first request sends start 0 and size 6. The adapter and its load-more listener are
        // made only when this succeeds, so a failed first load leaves adapter null until a reload
        // fills it.
        questionApi.getQuestions(pageId, current, offset).enqueue(new Callback<List<Question>>() {
            @Override
            public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                if (!response.isSuccessful()){
                    Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                // The body list itself goes to the adapter, so the later add, remove, addAll and
                // clear calls on questionList change what the adapter shows.
                questionList = response.body();
                returnedRows = questionList.size();
                adapter = new QuestionsAdapter(recyclerView, getApplicationContext() ,questionList, pageId, sectionId, bookId);
                recyclerView.setAdapter(adapter);

                adapter.setLoadMore(new ILoadMore() {
                    @Override
                    public void onLoadMore() {
                        // With offset 6, successive load-mores send starts 6, 12, 18 and so on. If
                        // the one at 12 fails, current goes back to 6 and the next load-more sends
                        // 12 again.
                        if (returnedRows != 0) {//only do this if the server returned a valid result
                            // A null entry is appended as the last row while the batch loads;
                            // every callback below removes it by index size - 1 before it adds
                            // anything.
                            questionList.add(null);
                            adapter.notifyItemInserted(questionList.size() - 1);

                            // current is advanced before the call; a failed call steps it back,
                            // so the next load-more asks for the same batch again.
                            questionApi.getQuestions(pageId, current = current + offset, offset).enqueue(new Callback<List<Question>>() {
                                @Override
                                public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                                    if (!response.isSuccessful()){
                                        Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        questionList.remove(questionList.size() - 1);
                                        // After the removal, size() equals the placeholder's old
                                        // index, which is the position reported as removed.
                                        adapter.notifyItemRemoved(questionList.size());
                                        current -= offset;
                                        adapter.setLoaded();
                                        return;
                                    }

                                    questionList.remove(questionList.size() - 1);
                                    adapter.notifyItemRemoved(questionList.size());

                                    List<Question> tmpList = response.body();
                                    // An empty batch sets returnedRows to 0 here, which ends
                                    // load-more for this list until a reload sets it again.
                                    returnedRows = tmpList.size();

                                    questionList.addAll(tmpList);
                                    adapter.notifyDataSetChanged();
                                    // Lets the adapter fire load-more again; a failure or an
                                    // unsuccessful response also takes the placeholder off and
                                    // calls it.
                                    adapter.setLoaded();
                                }

                                @Override
                                public void onFailure(Call<List<Question>> call, Throwable t) {
                                    Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) +  t.getMessage());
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
                Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) +  t.getMessage());
            }
        });
    }

    /**
     * Must run before the layout manager is set in onCreate, which uses recyclerView.
     */
    private void findView(){
        recyclerView = findViewById(R.id.recyclerView);
    }

    private void getBundleValues(){
        Intent intent = getIntent();
        // -1 is the value used when an extra is missing; the ids are passed on unchanged to the
        // API, the adapter and QuestionPageActivity.
        bookId = intent.getIntExtra("bookId", -1);
        sectionId = intent.getIntExtra("sectionId", -1);
        pageId = intent.getIntExtra("pageId", -1);
    }

    /**
     * @param view the clicked view.
     */
    public void askQuestion(View view){
        Intent intent = new Intent(QuestionsActivity.this, QuestionPageActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("pageId", pageId);
        // 75 is the request code that onActivityResult checks before it reloads.
        startActivityForResult(intent, 75);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //just checking that if the questionPageActivity worked, then refilling the list

        if (requestCode == 75){
            if (resultCode == Activity.RESULT_OK){
                // Reloads the first batch into the list the adapter and its load-more listener
                // already use, and pages on from there.
                questionApi.getQuestions(pageId, 0, offset).enqueue(new Callback<List<Question>>() {
                    @Override
                    public void onResponse(Call<List<Question>> call, Response<List<Question>> response) {
                        if (!response.isSuccessful()){
                            Toasty.warning(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                            return;
                        }

                        List<Question> list = response.body();
                        // Resetting current to 0 makes the next load-more after a reload send
                        // offset as its start, which follows the batch just loaded.
                        current = 0;
                        returnedRows = list.size();
                        if (adapter == null) {
                            // The first load failed, so there is no list to refill yet.
                            questionList = list;
                            adapter = new QuestionsAdapter(recyclerView, getApplicationContext(), list, pageId, sectionId, bookId);
                            recyclerView.setAdapter(adapter);
                            return;
                        }
                        questionList.clear();
                        questionList.addAll(list);
                        adapter.notifyDataSetChanged();
                        // setLoaded lets the load-more listener fire again for the refilled list.
                        adapter.setLoaded();
                    }

                    @Override
                    public void onFailure(Call<List<Question>> call, Throwable t) {
                        Toasty.error(getApplicationContext(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) +  t.getMessage());
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
