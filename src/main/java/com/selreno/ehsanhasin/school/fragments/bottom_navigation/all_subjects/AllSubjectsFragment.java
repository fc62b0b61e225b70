package com.selreno.ehsanhasin.school.fragments.bottom_navigation.all_subjects;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.AllSubjectsAdapters;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.book.Book;
import com.selreno.ehsanhasin.school.api.book.BookApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows four book rows for the student's class, one per category (language, mathematics, social
 * science, natural science), each loaded by its own request and refreshed together on pull-down.
 */
public class AllSubjectsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private BookApi bookApi;
    private View view;
    private SwipeRefreshLayout refreshLayout;
    private ContentLoadingProgressBar progressBarLanguage;
    private ContentLoadingProgressBar progressMathematics;
    private ContentLoadingProgressBar progressSocialKnowledge;
    private ContentLoadingProgressBar progressNaturalKnowledge;
    private RecyclerView rvLanguageCategory;
    private RecyclerView rvMathematicsCategory;
    private RecyclerView rvSocialScienceCategory;
    private RecyclerView rvNaturalScienceCategory;
    /**
     * Worked out once in onCreateView from the saved class name and reused by onRefresh, so a
     * class change made later is not picked up until the view is rebuilt.
     */
    private int classNumber;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.all_subjects_layout, container, false);

        findView();

        bookApi = ApiClient.getApiClient().create(BookApi.class);

        // Uses getActivity() without a null check, so this must run only while the fragment is
        // attached.
        MySharedPreferences preferences = MySharedPreferences.getInstance(getContext(), getActivity().getPackageName());

        //تبدیل عبارت کلاس دانش آموز به عدد کلاس
        classNumber = MyConstant.convertClassNameToClassNumber(preferences.getStudentClassName());

        //ثبت درخواست اول برای دسته بندی زبان
        getBooks(classNumber, "language", rvLanguageCategory);

        //ثبت درخواست دوم برای دسته ریاضی
        getBooks(classNumber, "mathematics", rvMathematicsCategory);

        //ثبت درخواست سوم برای دسته علوم اجتماعی
        getBooks(classNumber, "socialScience", rvSocialScienceCategory);

        //ثبت درخواست چهارم برای دسته علوم طبیعی
        getBooks(classNumber, "naturalScience", rvNaturalScienceCategory);

        refreshLayout.setOnRefreshListener(this);

        return view;
    }

    //متد گرفتن لیست کتاب‌هایی با توجه به شماره کلاس دانش آموز و دسته بندی به سرور
    private void getBooks(int classNumber, String category,final RecyclerView recyclerView) {
        // Runs asynchronously; the callbacks come back on the main thread and may arrive after the
        // view is gone, where getActivity() and getResources() are no longer usable, so a reply
        // to a detached fragment is dropped.
        bookApi.getBooks(classNumber, category).enqueue(new Callback<List<Book>>() {
            @Override
            public void onResponse(Call<List<Book>> call, Response<List<Book>> response) {
                if (!isAdded()) return;
                // An HTTP error status still reaches onResponse; it stops the refresh spinner but
                // leaves this category's progress bar visible.
                if (!response.isSuccessful()) {
                    Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    hideRefreshView();
                    return;
                }

                // Each of the four requests calls this, so the spinner stops on whichever answer
                // arrives first, not after all four.
                hideRefreshView();

                List<Book> books = response.body();

                // A successful response with an empty body leaves the category's progress bar
                // showing.
                if (books != null) {
                    //اجرای تابع برای ساخت Adapter و نشان دادن محتوا در صفحه
                    config(recyclerView, books);

                    // The category strings here must match the ones passed to getBooks, otherwise
                    // no progress bar is hidden.
                    switch (category) {
                        case "language":
                            progressBarLanguage.hide();
                            break;
                        case "mathematics":
                            progressMathematics.hide();
                            break;
                        case "socialScience":
                            progressSocialKnowledge.hide();
                            break;
                        case "naturalScience":
                            progressNaturalKnowledge.hide();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Book>> call, Throwable t) {
                if (!isAdded()) return;
                Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                hideRefreshView();

                // A single failed request hides every category's progress bar, including those
                // whose requests are still in flight.
                progressBarLanguage.hide();
                progressMathematics.hide();
                progressSocialKnowledge.hide();
                progressNaturalKnowledge.hide();

            }
        });
    }

    //متدی برای حذف افکت چرخیدنی لودینگ
    private void hideRefreshView() {
        // The check keeps setRefreshing(false) from being called when the first load, not a
        // pull-down, triggered the request.
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    //متدی برای ساخت لیست
    private void config(RecyclerView recyclerView, List<Book> books) {
        // A single-row horizontal grid: span count 1 laid out horizontally gives one scrolling row
        // of books.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1, RecyclerView.HORIZONTAL, false));
        recyclerView.setHasFixedSize(true);
        // A new adapter is created on every load, so a refresh replaces the list rather than
        // appending to it.
        recyclerView.setAdapter(new AllSubjectsAdapters(getContext(), books));
    }

    //گخت و گو با ویوهایی که توسط رابظ کاربری تعریف شده
    public void findView() {
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        rvLanguageCategory = view.findViewById(R.id.item_book_RecyclerView_languageCat);
        rvMathematicsCategory = view.findViewById(R.id.item_book_RecyclerView_MathematicsCat);
        rvNaturalScienceCategory = view.findViewById(R.id.item_book_RecyclerView_NaturalScineceCat);
        rvSocialScienceCategory = view.findViewById(R.id.item_book_RecyclerView_SocialScienceCat);

        //progress Bar
        progressBarLanguage = view.findViewById(R.id.item_book_ProgressBar_language);
        progressMathematics = view.findViewById(R.id.item_book_ProgressBar_mathematics);
        progressSocialKnowledge = view.findViewById(R.id.item_book_ProgressBar_socialKnowledge);
        progressNaturalKnowledge = view.findViewById(R.id.item_book_ProgressBar_naturalKnowledge);
    }

    //متد از رابط SwipeRefreshLayout.OnRefreshListener که حتما باید اورید شود
    //این تابع مربوط به زمانی است که کاربر یکبار صفحه را پایین کشیده و حالا می‌خواهد که رفرش شود.
    @Override
    public void onRefresh() {
        // Does not show the category progress bars again; the refresh spinner alone marks the
        // reload.
        getBooks(classNumber, "language", rvLanguageCategory);
        getBooks(classNumber, "mathematics", rvMathematicsCategory);
        getBooks(classNumber, "socialScience", rvSocialScienceCategory);
        getBooks(classNumber, "naturalScience", rvNaturalScienceCategory);
    }
}
