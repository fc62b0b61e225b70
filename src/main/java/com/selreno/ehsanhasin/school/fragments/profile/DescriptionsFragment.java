/*
 * Lists the stored student's descriptions and loads more as the user scrolls. The first request
 * asks for the page at position 0, and its response list becomes the adapter's data, shared with
 * the fragment. A load-more listener is then attached to the adapter. Each time it fires, it adds
 * a null row as a progress placeholder, asks for the next position, and replaces the placeholder
 * with the new page. A failed page removes the placeholder and steps the position back, so paging
 * can resume on the next scroll.
 */
package com.selreno.ehsanhasin.school.fragments.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.adapters.profile.DescriptionsProfileAdapter;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.description.Description;
import com.selreno.ehsanhasin.school.api.description.DescriptionApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.interfaces.ILoadMore;
import com.selreno.ehsanhasin.school.utils.Tools;

import es.dmoral.toasty.Toasty;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DescriptionsFragment extends Fragment {
    /**
     * Held as a field so the view created here is the one returned at the end of onCreateView.
     */
    View view;
    RecyclerView recyclerView;
    private int returnedRows = 0;
    private int current = 0;
    /**
     * Number of rows asked for per request; it stays 6, while current moves by this amount.
     */
    private int offset = 6;
    MySharedPreferences preferences;
    private List<Description> descriptionList;
    DescriptionApi apiInterface;
    DescriptionsProfileAdapter adapter;


    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so this
     * one must stay.
     */
    public DescriptionsFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_descriptions, container, false);

        recyclerView = view.findViewById(R.id.recyclerView) ;
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);


        //API
        apiInterface = ApiClient.getApiClient().create(DescriptionApi.class);
        preferences = MySharedPreferences.getInstance(getContext(), getContext().getPackageName());

        // The embedded assignment restarts paging at position 0 each time the view is created.
        apiInterface.getDescriptionsProfile(preferences.getStudentId(), current = 0, offset).enqueue(new Callback<List<Description>>() {
            @Override
            public void onResponse(Call<List<Description>> call, Response<List<Description>> response) {
                // Skips all work once the fragment has left its activity, since getResources() and
                // getActivity() are unusable then.
                if (!isAdded()) return;

                if(!response.isSuccessful()){
                    Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }
                descriptionList = response.body();
                // An empty first page sets returnedRows to 0, so the load-more listener attached
                // below never requests anything.
                returnedRows = descriptionList.size();
                adapter = new DescriptionsProfileAdapter(recyclerView, getContext(), descriptionList);

                recyclerView.setAdapter(adapter);

                // Load More
                adapter.setLoadMore(new ILoadMore() {
                    @Override
                    public void onLoadMore() {

                        // Paging continues only while the last successful page had rows; a page of
                        // zero rows stops any further request.
                        if (returnedRows != 0) {
                            // The null element marks the spinner row; it is appended before the
                            // request so the user sees loading at the bottom.
                            descriptionList.add(null);
                            adapter.notifyItemInserted(descriptionList.size() - 1);

                            apiInterface.getDescriptionsProfile(preferences.getStudentId(), current += offset, offset).enqueue(new Callback<List<Description>>() {
                                @Override
                                public void onResponse(Call<List<Description>> call, Response<List<Description>> response) {
                                    if (!isAdded()) return;
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(),getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        descriptionList.remove(descriptionList.size() - 1);
                                        adapter.notifyItemRemoved(descriptionList.size());
                                        current -= offset;
                                        adapter.setLoaded();
                                        return;
                                    }
                                    // Remove Process Bar Item
                                    descriptionList.remove(descriptionList.size() - 1);
                                    adapter.notifyItemRemoved(descriptionList.size());

                                    List<Description> descriptions = response.body();
                                    // Only this path updates returnedRows, so a zero-row page ends
                                    // paging while failures leave it unchanged.
                                    returnedRows = descriptions.size();

                                    descriptionList.addAll(descriptions);
                                    adapter.notifyDataSetChanged();
                                    // Re-arms load-more; a failed page also drops the placeholder,
                                    // steps the offset back and re-arms it.
                                    adapter.setLoaded();
                                }

                                @Override
                                public void onFailure(Call<List<Description>> call, Throwable t) {
                                    if (!isAdded()) return;
                                    Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                    descriptionList.remove(descriptionList.size() - 1);
                                    adapter.notifyItemRemoved(descriptionList.size());
                                    // Worked example: a request sent with current = 12 fails,
                                    // current falls back to 6, and the next load-more advances it
                                    // to 12 again.
                                    current -= offset;
                                    adapter.setLoaded();
                                }
                            });

                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Description>> call, Throwable t) {
                if (!isAdded()) return;
                Toasty.error(getActivity(),getResources().getString(R.string.err_internet_problem),Toast.LENGTH_SHORT).show();
                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        return view;
    }
}
