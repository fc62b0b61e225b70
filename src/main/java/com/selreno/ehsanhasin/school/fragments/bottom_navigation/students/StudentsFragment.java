/*
 * A list screen that fetches students from the server in pages and shows them in a RecyclerView,
 * with a spinner that picks one of three server queries and a swipe-to-refresh that reruns the
 * chosen one. Both the spinner and the refresh reset the paging fields and call one of the three
 * fetch methods. Each fetch method loads the first page, puts a new StudentAdapter on the list,
 * and gives it a load-more callback. That callback asks for the next page with the same filter
 * values and appends it, and pageFailed undoes the step when a page fails. All of the paging state
 * lives in fields shared by the listeners and every callback.
 */
package com.selreno.ehsanhasin.school.fragments.bottom_navigation.students;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.profile.ProfileViewActivity;
import com.selreno.ehsanhasin.school.adapters.StudentAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.student.Student;
import com.selreno.ehsanhasin.school.api.student.StudentApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StudentsFragment extends Fragment {

    /**
     * Rows the current adapter shows. It is replaced by each first page and grown by each later
     * page, and its last entry is null while a next page is loading.
     */
    private List<Student> studentList = null;
    private RecyclerView recyclerView;
    private StudentAdapter adapter;
    private StudentApi studentApi;
    private MySharedPreferences preferences;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Spinner position of the list now shown, so a refresh can rerun the same query. It stays at
     * -1 until the first selection arrives.
     */
    private int currentStudents = -1;
    /**
     * Row count of the last page received. A count of zero stops further load-more requests for
     * this list.
     */
    private int returnedRows = 0;
    /**
     * Row index the next request starts from, sent to the server with offset. It also marks which
     * page a reply belongs to, so late replies can be told apart.
     */
    private int current = 0;
    /**
     * Rows asked for per request and the step current moves by. Both listeners set it back to 10
     * before a first page.
     */
    private int offset = 10;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.students_layout, container, false);
        // One StudentApi proxy is built per view. Every request on this screen, first pages and
        // later pages alike, goes through it.
        studentApi = ApiClient.getApiClient().create(StudentApi.class);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // A fixed size lets RecyclerView skip a relayout of itself when items change. Each page
        // still goes through notify calls on the adapter.
        recyclerView.setHasFixedSize(true);

        // Province, school, class id and class type are read from here on every selection and
        // refresh. A change to them shows up on the next first page, while load-more keeps the
        // values its first page used.
        preferences = MySharedPreferences.getInstance(getContext(), getActivity().getPackageName());

        AppCompatSpinner spinner = view.findViewById(R.id.spinner);
        String[] items = getResources().getStringArray(R.array.student_types);
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, items));

        // A spinner also reports its initial selection, so this listener is what loads the first
        // list without any action from the user.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Shows the chosen position number as a short toast on each selection.
                Toast.makeText(getContext(), String.valueOf(position), Toast.LENGTH_SHORT).show();
                // A new query starts from row 0 with pages of 10. Moving current also makes any
                // page reply still in flight for the old list fail its current != start check.
                current = 0;
                offset = 10;
                // Positions 0 to 2 follow the order of R.array.student_types. Any extra entry in
                // that array would match no case and load nothing.
                switch (position) {

                    case 0:
                        getSameClassStudents(preferences.getStudentProvinceId(), preferences.getStudentSchoolId(),
                                preferences.getStudentClassId(), preferences.getStudentClassType());
                        // This is set after the call is queued, which is harmless because the
                        // reply is only handled later on the main thread. The refresh listener
                        // reads this value to pick the query.
                        currentStudents = 0;
                        break;
                    case 1:
                        getSameCourseStudents(preferences.getStudentProvinceId(), preferences.getStudentSchoolId(), preferences.getStudentClassId());
                        currentStudents = 1;
                        break;
                    case 2:
                        getAllStudents(preferences.getStudentClassId());
                        currentStudents = 2;
                        break;
                }
            }

            // Keeping the current list is the only behaviour when nothing is selected.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refreshLayout = view.findViewById(R.id.act_student_SwipeRefreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Rerunning the shown query from its first page needs the same reset as a spinner
                // change.
                current = 0;
                offset = 10;

                // While currentStudents is still -1, no case matches, so a refresh before the
                // first selection sends no request.
                switch (currentStudents) {

                    case 0:
                        getSameClassStudents(preferences.getStudentProvinceId(), preferences.getStudentSchoolId(),
                                preferences.getStudentClassId(), preferences.getStudentClassType());
                        break;
                    case 1:
                        getSameCourseStudents(preferences.getStudentProvinceId(), preferences.getStudentSchoolId(), preferences.getStudentClassId());
                        break;
                    case 2:
                        getAllStudents(preferences.getStudentClassId());
                        break;
                }

            }

        });

        return view;

    }

    /**
     * Loads the first page of students matching all four values. The parameters are final so the
     * load-more callback below reuses exactly these values for later pages.
     */
    private void getSameClassStudents(final Integer provinceId, final Integer schoolId, final Integer classId, final String classType) {

        // At this point current is 0 and offset is 10, because both listeners reset them before
        // calling here, so the request covers rows 0 to 9.
        Call<List<Student>> call = studentApi.getSameClassStudents(provinceId, schoolId, classId,
                classType, current, offset);
        call.enqueue(new Callback<List<Student>>() {

            @Override
            public void onResponse(@NonNull Call<List<Student>> call, @NonNull Response<List<Student>> response) {
                // Replies can arrive after the fragment has left its activity, and getResources or
                // getActivity would then fail. Returning here drops such a reply.
                if (!isAdded()) return;
                if (!response.isSuccessful()) {
                    Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } else {
                    // The reply body becomes the shown list as is. Later pages are appended to
                    // this same object, and onLoadMore adds null entries to it.
                    studentList = response.body();
                    returnedRows = studentList.size();
                    // A new adapter is built for every first page, so the previous adapter and its
                    // load-more callback stop receiving events. The third argument is 0, the same
                    // number as the spinner position that chose this query.
                    adapter = new StudentAdapter(recyclerView, getContext(), 0, studentList);
                    recyclerView.setAdapter(adapter);
                    // A tap opens ProfileViewActivity with the tapped Student passed under the
                    // "student" extra.
                    adapter.setOnItemClickListener(new StudentAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Student obj, int position) {
                            Intent intent = new Intent(getContext(), ProfileViewActivity.class);
                            intent.putExtra("student", obj);
                            startActivity(intent);
                        }
                    });
                    // The refresh spinner is stopped here and on an error or failure.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    // The adapter calls onLoadMore when the list needs another page. It is called
                    // again only after setLoaded ends the load, whether the page succeeded or
                    // failed.
                    adapter.setLoadMore(new ILoadMore() {
                        @Override
                        public void onLoadMore() {
                            // After a page with zero rows, scrolling to the end does nothing for
                            // this list. A short page, such as 4 rows, still lets one more request
                            // through.
                            if (returnedRows == 0) return;
                            // a null item shows the loading row
                            studentList.add(null);
                            // The null row is last, so its index is size minus 1. With 10 students
                            // it lands at index 10.
                            adapter.notifyItemInserted(studentList.size() - 1);
                            // current is moved before the request is built. The first load-more
                            // sends 10, 10; the next sends 20, 10.
                            Call<List<Student>> call = studentApi.getSameClassStudents(provinceId, schoolId, classId, classType, current += offset, offset);
                            // A refresh or a spinner change puts current back to 0, so a reply that
                            // comes after one is for a list no longer shown and is dropped.
                            final int start = current;
                            call.enqueue(new Callback<List<Student>>() {
                                @Override
                                public void onResponse(@NonNull Call<List<Student>> call, @NonNull Response<List<Student>> response) {
                                    // The captured start is compared with current, so only a reply
                                    // for the page this list is still waiting on is used.
                                    if (!isAdded() || current != start) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        pageFailed();
                                    } else {
                                        // The loading row is still last, since nothing else adds
                                        // rows while a page loads. Removing it from 11 entries
                                        // leaves 10, and 10 is also the index the row had.
                                        studentList.remove(studentList.size() - 1);
                                        adapter.notifyItemRemoved(studentList.size());
                                        List<Student> returnedList = response.body();
                                        // This count decides whether the next onLoadMore may fire
                                        // a request at all.
                                        returnedRows = returnedList.size();
                                        studentList.addAll(returnedList);
                                        // The whole list is redrawn because the new rows were
                                        // added without a range notification.
                                        adapter.notifyDataSetChanged();
                                        // On an error or failure the loading row is taken off,
                                        // current steps back so the next scroll asks for the same
                                        // page again, and the load is ended there too.
                                        adapter.setLoaded();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<Student>> call, Throwable t) {
                                    if (!isAdded() || current != start) return;
                                    Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    pageFailed();
                                }

                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<Student>> call, Throwable t) {
                // A failed first page leaves the earlier list and adapter in place and only stops
                // the refresh indicator.
                if (!isAdded()) return;
                Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * Works like getSameClassStudents but without a class type: first page, new adapter with 1 as
     * its third argument, and paging through the same shared fields.
     */
    private void getSameCourseStudents(final Integer provinceId, final Integer schoolId, final Integer classId) {

        // The call uses getSameCourceStudents as StudentApi spells it, with the same current and
        // offset pair as every other request.
        Call<List<Student>> call = studentApi.getSameCourceStudents(provinceId, schoolId, classId, current, offset);
        call.enqueue(new Callback<List<Student>>() {

            @Override
            public void onResponse(Call<List<Student>> call, Response<List<Student>> response) {
                if (!isAdded()) return;
                if (!response.isSuccessful()) {
                    Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } else {
                    studentList = response.body();
                    returnedRows = studentList.size();
                    // 1 matches the spinner position that selects this query.
                    adapter = new StudentAdapter(recyclerView, getContext(), 1, studentList);
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new StudentAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Student obj, int position) {
                            Intent intent = new Intent(getContext(), ProfileViewActivity.class);
                            intent.putExtra("student", obj);
                            startActivity(intent);
                        }
                    });

                    // The refresh indicator is cleared here and on an error or failure.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);


                    // Same paging as in getSameClassStudents, but each page goes to the course
                    // endpoint with the captured province, school and class ids.
                    adapter.setLoadMore(new ILoadMore() {
                        @Override
                        public void onLoadMore() {
                            if (returnedRows == 0) return;
                            // a null item shows the loading row
                            studentList.add(null);
                            adapter.notifyItemInserted(studentList.size() - 1);
                            // With a first page of rows 0 to 9, this asks for 10, 10, then 20, 10
                            // on the next scroll.
                            Call<List<Student>> call = studentApi.getSameCourceStudents(provinceId, schoolId, classId, current += offset, offset);
                            // A refresh or a spinner change puts current back to 0, so a reply that
                            // comes after one is for a list no longer shown and is dropped.
                            final int start = current;
                            call.enqueue(new Callback<List<Student>>() {
                                @Override
                                public void onResponse(@NonNull Call<List<Student>> call, @NonNull Response<List<Student>> response) {
                                    // The reply is dropped unless current still equals the start
                                    // value captured when the request was sent.
                                    if (!isAdded() || current != start) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        pageFailed();
                                    } else {
                                        // This depends on the null loading row still being last,
                                        // because the stale check above keeps replies for an old
                                        // list from reaching here.
                                        studentList.remove(studentList.size() - 1);
                                        adapter.notifyItemRemoved(studentList.size());
                                        List<Student> returnedList = response.body();
                                        // A page of zero rows stops further requests.
                                        returnedRows = returnedList.size();
                                        studentList.addAll(returnedList);
                                        adapter.notifyDataSetChanged();
                                        adapter.setLoaded();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<Student>> call, Throwable t) {
                                    if (!isAdded() || current != start) return;
                                    Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    pageFailed();
                                }

                            });
                        }
                    });


                }
            }

            @Override
            public void onFailure(Call<List<Student>> call, Throwable t) {
                // The earlier list stays on screen and the refresh indicator is turned off.
                if (!isAdded()) return;
                Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Loads every student of one class, filtered only by class id, with 2 as the adapter's third
     * argument to match its spinner position.
     */
    private void getAllStudents(final Integer classId) {

        // Uses the reset current of 0 and offset of 10, so the first page covers rows 0 to 9.
        Call<List<Student>> call = studentApi.getAllStudents(classId, current, offset);

        call.enqueue(new Callback<List<Student>>() {

            @Override
            public void onResponse(@NonNull Call<List<Student>> call, @NonNull Response<List<Student>> response) {
                if (!isAdded()) return;
                if (!response.isSuccessful()) {
                    Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                } else {
                    studentList = response.body();
                    returnedRows = studentList.size();
                    adapter = new StudentAdapter(recyclerView, getContext(), 2, studentList);
                    recyclerView.setAdapter(adapter);
                    adapter.setOnItemClickListener(new StudentAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, Student obj, int position) {
                            Intent intent = new Intent(getContext(), ProfileViewActivity.class);
                            intent.putExtra("student", obj);
                            startActivity(intent);
                        }
                    });

                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);


                    // Same paging as the other two queries, using the captured class id for each
                    // getAllStudents page.
                    adapter.setLoadMore(new ILoadMore() {
                        @Override
                        public void onLoadMore() {
                            if (returnedRows == 0) return;
                            // a null item shows the loading row
                            studentList.add(null);
                            adapter.notifyItemInserted(studentList.size() - 1);
                            // current moves before the request, so each call asks for the next 10
                            // rows after the ones already shown.
                            Call<List<Student>> call = studentApi.getAllStudents(classId, current += offset, offset);
                            // A refresh or a spinner change puts current back to 0, so a reply that
                            // comes after one is for a list no longer shown and is dropped.
                            final int start = current;
                            call.enqueue(new Callback<List<Student>>() {
                                @Override
                                public void onResponse(@NonNull Call<List<Student>> call, @NonNull Response<List<Student>> response) {
                                    // The reply is dropped if the fragment is detached or current
                                    // has changed since the request was sent.
                                    if (!isAdded() || current != start) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        pageFailed();
                                    } else {
                                        // Removes the null loading row that onLoadMore added. The
                                        // notify index equals the new size, which is the row's old
                                        // position.
                                        studentList.remove(studentList.size() - 1);
                                        adapter.notifyItemRemoved(studentList.size());
                                        List<Student> returnedList = response.body();
                                        // This count gates the next onLoadMore. Zero ends paging
                                        // for this list.
                                        returnedRows = returnedList.size();
                                        studentList.addAll(returnedList);
                                        adapter.notifyDataSetChanged();
                                        adapter.setLoaded();
                                    }
                                }

                                @Override
                                public void onFailure(Call<List<Student>> call, Throwable t) {
                                    if (!isAdded() || current != start) return;
                                    Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    pageFailed();
                                }

                            });
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<Student>> call, Throwable t) {
                // Only the refresh indicator is reset, and the list keeps showing what it had.
                if (!isAdded()) return;
                Toasty.error(getActivity(), getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            }
        });

    }

    /**
     * A next page that failed or came with an error: its loading row is taken off, current steps
     * back so the next scroll asks for the same page again, and the load is ended.
     */
    private void pageFailed() {
        // The null loading row is the last entry, so removing it and notifying at the new size
        // targets the same position.
        studentList.remove(studentList.size() - 1);
        adapter.notifyItemRemoved(studentList.size());
        // Undoes the step made in onLoadMore: with current at 20 after a failed request, it goes
        // back to 10. The next scroll then steps to 20 again and repeats the same request.
        current -= offset;
        adapter.setLoaded();
    }
}
