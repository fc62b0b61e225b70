/*
 * Lists the sections of one book, numbering each row from one by its position, and opens
 * PagesActivity for the book and section when a row is tapped. Each bind sends two requests for
 * the section: one fills the page, question and description counts, the other returns the
 * section's page files. From that file list the row builds download URLs and local paths under
 * external storage at School/AllSubjects/category/book/section. It colours the download icon green
 * when every listed file is already on disk and wires the icon to a confirm dialog. Confirming
 * downloads all files with FileLoader, and a finished download turns the icon green and sets a
 * flag in the shared preferences.
 */
package com.selreno.ehsanhasin.school.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.book.section.pages.PagesActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.page.Page;
import com.selreno.ehsanhasin.school.api.page.PageApi;
import com.selreno.ehsanhasin.school.api.section.Section;
import com.selreno.ehsanhasin.school.api.section.SectionApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.MultiFileDownloadListener;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.SectionsViewHolder> {
    private Context context;

    private List<Section> sectionList;

    /**
     * Passed as extras to PagesActivity; bookCategory and bookName also form part of the local
     * download folder path.
     */
    private Integer bookId;

    private String bookName, bookCategory;

    /**
     * Supplies the student class name used in download URLs and stores the state once a download
     * completes.
     */
    private MySharedPreferences preferences;

    private SectionApi sectionApi;
    private PageApi pageApi;

    public SectionsAdapter(Context context, List<Section> sectionList, Integer bookId, String bookName, String bookCategory) {
        this.context = context;
        this.sectionList = sectionList;
        this.bookId = bookId;
        this.bookName = bookName;
        this.bookCategory = bookCategory;

        // Preferences are opened under the app's package name.
        preferences = MySharedPreferences.getInstance(context, context.getPackageName());

        sectionApi = ApiClient.getApiClient().create(SectionApi.class);
        pageApi = ApiClient.getApiClient().create(PageApi.class);
    }

    @Override
    public SectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the View Holder
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sections, parent, false);
        return new SectionsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SectionsViewHolder holder, final int position) {
        final Section section = sectionList.get(position);
        // The row number is position + 1, so the first row shows 1 after the fixed prefix.
        holder.tvSectionNumber.setText("\u062f\u0631\u0633 " + (position + 1));
        holder.tvSectionName.setText(sectionList.get(position).getName());
        holder.cvParentLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, PagesActivity.class);
                intent.putExtra("bookId", bookId);
                intent.putExtra("bookName", bookName);
                intent.putExtra("sectionId", section.getId());
                intent.putExtra("sectionName", section.getName());
                context.startActivity(intent);
            }
        });

        // Every bind issues two requests. Until they answer the row shows no counts, and their
        // replies write into the captured holder only while it still shows this position.
        holder.tvPagesNo.setText("");
        holder.tvQuestionsNo.setText("");
        holder.tvDescriptionNo.setText("");
        sectionApi.getSectionDetails(sectionList.get(position).getId()).enqueue(new Callback<Section>() {
            @Override
            public void onResponse(Call<Section> call, Response<Section> response) {
                // A non-success reply shows a toast and logs the code, leaving the three counts
                // blank.
                if (!response.isSuccessful()) {
                    Toasty.warning(context, context.getString(R.string.err_internet_problem), Toasty.LENGTH_SHORT).show();
                    Tools.eLog(context.getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                Section detailSection = response.body();
                // Writes only if the holder still shows this row, so a late reply cannot put one
                // section's counts on another.
                if (detailSection != null && holder.getAdapterPosition() == position) {
                    // Null counts leave the row without that count.
                    if (detailSection.getNumberOfPages() != null) {
                        holder.tvPagesNo.setText(String.valueOf(detailSection.getNumberOfPages()));
                    }

                    if (detailSection.getNumberOfQuestions() != null) {
                        holder.tvQuestionsNo.setText(String.valueOf(detailSection.getNumberOfQuestions()));
                    }

                    if (detailSection.getNumberOfDescriptions() != null) {
                        holder.tvDescriptionNo.setText(String.valueOf(detailSection.getNumberOfDescriptions()));
                    }
                }
            }

            @Override
            public void onFailure(Call<Section> call, Throwable t) {
                Toasty.error(context, context.getString(R.string.err_internet_problem), Toasty.LENGTH_SHORT).show();
                Tools.eLog(context.getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });

        pageApi.getPagesFiles(sectionList.get(position).getId()).enqueue(new Callback<List<Page>>() {
            @Override
            public void onResponse(Call<List<Page>> call, Response<List<Page>> response) {
                if (!response.isSuccessful()) {
                    Toasty.warning(context, context.getString(R.string.err_internet_problem), Toasty.LENGTH_SHORT).show();
                    Tools.eLog(context.getString(R.string.internet_problem_onResponse) + response.code());
                    return;
                }

                // Stale replies are dropped before anything is touched, so a recycled holder never
                // gets another section's icon state or click listener.
                if (holder.getAdapterPosition() != position) {
                    return;
                }

                List<Page> pageList = response.body();
                // Both arrays share index i with the page list: entry i is the URL and the file
                // name of page i.
                final String[] arrPagesUrl = new String[pageList.size()];
                final String[] arrPagesFileNmae = new String[pageList.size()];
                // A one-element array lets the anonymous dialog and download listeners read and
                // update the flag, since captured locals must be effectively final; the state is
                // shared by all callbacks created in this bind.
                final boolean[] isSectionDownloaded = new boolean[]{false};

                // Example: category "Math", book "B" and section "S" give
                // School/AllSubjects/Math/B/S, relative to external storage.
                String downloadSubjectPath = "School" + "/" + "AllSubjects" + "/" + bookCategory + "/" + bookName + "/" + section.getName();

                for (int i = 0; i < arrPagesUrl.length; i++) {
                    //هر خط این متغیر بیانگر یک صفحه از درس است. به این صورات پس از پردازش ها بعدی ذخیره خواهد شد.
                    arrPagesUrl[i] = MyConstant.BASE_URL + "pdf/" + preferences.getStudentClassName() + "/" + pageList.get(i).getPageFile();

                    //در این متد نام فایل به تنهایی دیده میشود.
                    arrPagesFileNmae[i] = pageList.get(i).getPageFile();
                }

                //این متد چک میکند که یا دروس به طور کامل دانلود شده اند یا خیر. اگر دانلود شده بار دیگر اگر کاربر دکمه ای برای دانلود زد بهتر است مجددا دانلود صورت نگیرد.
                for (int i = 0; i < arrPagesFileNmae.length; i++) {
                    // Each page is looked for under the same folder that the download writes to.
                    File file = new File(Environment.getExternalStorageDirectory() + "/" + downloadSubjectPath + "/" + arrPagesFileNmae[i]);

                    // The loop stops at the first missing file, leaving the flag false and the
                    // icon black. The flag ends true only if every file exists. With no pages the
                    // loop does not run and the flag stays false.
                    if (file.exists()) {
                        holder.ibDownload.setImageResource(R.drawable.ic_download_green);
                        isSectionDownloaded[0] = true;
                    } else {
                        holder.ibDownload.setImageResource(R.drawable.ic_download_black);
                        isSectionDownloaded[0] = false;
                        break;
                    }
                }


                // The listener is set again on each reply, so it always uses this bind's URLs and
                // flag.
                holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setTitle(context.getString(R.string.download));
                        builder.setMessage(context.getString(R.string.msg_do_u_make_offline));

                        builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A section already on disk is not downloaded again.
                                if (isSectionDownloaded[0]) {
                                    Toasty.info(context, context.getString(R.string.downloaded_before), Toasty.LENGTH_SHORT).show();
                                    return;
                                }

                                // A section with no page files has nothing to download.
                                if (arrPagesUrl.length == 0) {
                                    Toasty.info(context, context.getString(R.string.no_need_to_donwload), Toasty.LENGTH_SHORT).show();
                                    return;
                                }

                                //show downloading loading
                                holder.ibDownload.setVisibility(View.INVISIBLE);
                                holder.lytDownloading.setVisibility(View.VISIBLE);

                                // download all page files of the section into its directory
                                FileLoader.multiFileDownload(context)
                                        .fromDirectory("School" + "/" + "AllSubjects" + "/" + bookCategory + "/" + bookName + "/" + sectionList.get(position).getName(), 4)
                                        .progressListener(new MultiFileDownloadListener() {
                                            @Override
                                            public void onProgress(File downloadedFile, int progress, int totalFiles) {
                                                // Shows how many files are done and how many there
                                                // are in all, as reported by FileLoader.
                                                holder.tvTotalDownloads.setText(String.valueOf(totalFiles));
                                                holder.tvCurrentDownloads.setText(String.valueOf(progress));
                                                // Example: with 3 files, the call reporting progress
                                                // 3 restores the green icon and marks the section
                                                // downloaded.
                                                if (progress == totalFiles) {
                                                    holder.lytDownloading.setVisibility(View.INVISIBLE);
                                                    holder.ibDownload.setVisibility(View.VISIBLE);
                                                    holder.ibDownload.setImageResource(R.drawable.ic_download_green);
                                                    isSectionDownloaded[0] = true;

                                                    // Stores true through setFrgDownloadedNewUpdateState
                                                    // after every file has arrived.
                                                    preferences.setFrgDownloadedNewUpdateState(true);
                                                }
                                            }

                                            @Override
                                            public void onError(Exception e, int progress) {
                                                // On an error the icon returns black and the flag is
                                                // cleared, so confirming the dialog again starts a
                                                // new download.
                                                super.onError(e, progress);
                                                holder.lytDownloading.setVisibility(View.INVISIBLE);
                                                holder.ibDownload.setVisibility(View.VISIBLE);
                                                holder.ibDownload.setImageResource(R.drawable.ic_download_black);
                                                isSectionDownloaded[0] = false;
                                            }
                                        })
                                        .loadMultiple(arrPagesUrl); //multiple file url provider

                            }
                        });

                        // A null listener means "no" just closes the dialog.
                        builder.setNegativeButton(context.getString(R.string.no), null);

                        AlertDialog myAlertDialog = builder.create();
                        myAlertDialog.show();
                    }
                });
            }

            @Override
            public void onFailure(Call<List<Page>> call, Throwable t) {
                Toasty.error(context, context.getString(R.string.err_internet_problem), Toasty.LENGTH_SHORT).show();
                Tools.eLog(context.getString(R.string.internet_problem_onFailure) + t.getMessage());
            }
        });
    }

    @Override
    public int getItemCount() {
        return sectionList.size();
    }

    /**
     * Caches the row views once per inflation for reuse across binds.
     */
    class SectionsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvSectionNumber, tvSectionName, tvPagesNo, tvQuestionsNo, tvDescriptionNo, tvTotalDownloads, tvCurrentDownloads;
        private CardView cvParentLyt;
        private ImageView ibDownload;
        private LinearLayout lytDownloading;

        SectionsViewHolder(View view) {
            super(view);
            cvParentLyt = view.findViewById(R.id.item_season_CardView_parent);
            tvSectionNumber = view.findViewById(R.id.item_sections_TextView_section);
            tvSectionName = view.findViewById(R.id.item_sections_TextView_secationName);
            tvPagesNo = view.findViewById(R.id.item_sections_TextView_PagesNo);
            tvQuestionsNo = view.findViewById(R.id.item_sections_TextView_QuestionsNo);
            tvDescriptionNo = view.findViewById(R.id.item_sections_TextView_DescriptionsNo);
            ibDownload = view.findViewById(R.id.item_sections_ImageView_download);
            lytDownloading = view.findViewById(R.id.item_sections_LinearLayout_downloading);
            tvTotalDownloads = view.findViewById(R.id.item_sections_TextView_downloadingTotal);
            tvCurrentDownloads = view.findViewById(R.id.item_sections_TextView_downloadingCurrent);
        }
    }
}
