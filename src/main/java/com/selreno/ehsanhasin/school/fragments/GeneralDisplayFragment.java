/*
 * Downloads one book page as a PDF from the server, shows it in a PDF viewer, and lets the student
 * favorite it, tag it, or open its descriptions and questions. onCreateView inflates and binds the
 * views, reads the fragment arguments, and starts the download; only after the viewer reports the
 * PDF loaded is the page API client created and used to fetch the counters and the student's tag
 * state. Tapping the PDF shows or hides the options card that holds these controls. A page counts
 * as a favorite exactly when a file named from its book, section, page number and id exists in the
 * favorites directory, so the favorite button creates or deletes that file. The tag button uses
 * pageApi, which is assigned only inside the load callback, so tagging depends on the PDF having
 * finished loading.
 */
package com.selreno.ehsanhasin.school.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.DescriptionsActivity;
import com.selreno.ehsanhasin.school.activities.book.section.pages.controller.QuestionsActivity;
import com.selreno.ehsanhasin.school.api.ApiClient;
import com.selreno.ehsanhasin.school.api.page.Page;
import com.selreno.ehsanhasin.school.api.page.PageApi;
import com.selreno.ehsanhasin.school.data.sharedpreferences.MySharedPreferences;
import com.selreno.ehsanhasin.school.utils.MyFileHelper;
import com.selreno.ehsanhasin.school.utils.MyPermission;
import com.selreno.ehsanhasin.school.utils.MyConstant;
import com.selreno.ehsanhasin.school.utils.Tools;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.krishna.fileloader.FileLoader;
import com.krishna.fileloader.listener.FileRequestListener;
import com.krishna.fileloader.pojo.FileResponse;
import com.krishna.fileloader.request.FileLoadRequest;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for a single page; all state below lives for the lifetime of its view and is shared by
 * the download, viewer and network callbacks.
 */
public class GeneralDisplayFragment extends Fragment {
    private PDFView pdfView;
    private View rootView;
    /**
     * Filled from the fragment arguments; bookId and sectionId become -1 when their keys are
     * absent.
     */
    private int pageId, bookId, sectionId;
    /**
     * Mirrors whether the options card is visible, so each tap can flip it.
     */
    private boolean isOptionsShown = false;
    private CardView cvPageOptions;
    private PageApi pageApi;
    /**
     * Decides whether a tag click sends a tag or an untag request; set from the isTagged reply and
     * after each successful toggle.
     */
    private boolean isPageTagged = false;
    private LinearLayout llDescription, llQuestionTag, llQuestions;
    private TextView tvDescriptionsNo, tvTagNo, tvQuestionNO;
    private ImageView ivQuestionTag;
    /**
     * Last segment of the download URL, taken from the arguments.
     */
    private String pageFile;
    private ProgressBar progressBar;
    ImageButton ibArrowLeft,ibArrowRight;
    private ImageButton ibFavorite;
    /**
     * Set when the download finishes and used as the source of the favorite copy, so it is null
     * until then.
     */
    private File downloadedPdfFile;
    MySharedPreferences preferences;

    /**
     * Base name, without extension, of this page's file in the favorites directory; it is the key
     * for the whole favorite state.
     */
    private String downloadableFileName;

    /* Favorite Function Var Area */
    private File newFileForSaving;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.frg_general_displaying, container, false);
        // Preferences are opened under the app's package name and supply the student id, class id
        // and class name used by the requests and the URL.
        preferences = MySharedPreferences.getInstance(getContext(),getContext().getPackageName());
        findView();
        // Asks for external storage write access, which the favorites directory on disk relies on;
        // the answer arrives in onRequestPermissionsResult.
        if (!MyPermission.checkWriteExternalStoragePermission(getContext())) {
            MyPermission.requestWriteExternalStoragePermission(getContext(), getActivity());
        }
        // Must run before downloadAndDisplay and the listeners, because it sets pageFile for the
        // URL and downloadableFileName for the favorite checks.
        getBundleValues();

        downloadAndDisplay();

        actionForFavoriteButton();
        actionForPageTag();
        actionForQuestionButton();
        actionForDescriptionButton();

        return rootView;
    }

    private void actionForDescriptionButton() {
        llDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The description screen gets the three ids, so a page opened without book or
                // section arguments passes -1 for those.
                Intent intent = new Intent(getContext(), DescriptionsActivity.class);
                intent.putExtra("bookId", bookId);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("pageId", pageId);
                startActivity(intent);
            }
        });
    }

    private void actionForQuestionButton() {
        llQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three extras as the description screen, here for the question list of this
                // page.
                Intent intent = new Intent(getContext(), QuestionsActivity.class);
                intent.putExtra("bookId", bookId);
                intent.putExtra("sectionId", sectionId);
                intent.putExtra("pageId", pageId);
                startActivity(intent);
            }
        });


    }

    private void actionForPageTag() {
        llQuestionTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored tag state picks the request: untagged pages get tagPage, tagged ones
                // get distagPage.
                if (!isPageTagged) {
                    // Tagging sends the page, the student, the book and the student's class, all
                    // read at click time.
                    pageApi.tagPage(pageId, preferences.getStudentId(), bookId
                            , preferences.getStudentClassId()).enqueue(new Callback<Page>() {
                        @Override
                        public void onResponse(Call<Page> call, Response<Page> response) {
                            // On a non-success status the icon, flag and counter stay as they
                            // were; only a warning and a log line come out.
                            if (!response.isSuccessful()) {
                                Toasty.warning(getActivity(),
                                        getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                return;
                            }
                            ivQuestionTag.setImageResource(R.drawable.ic_page_question_tag_fill);
                            isPageTagged = true;

                            // The counter is adjusted locally instead of refetched: for example
                            // "3" becomes "4". This relies on the text being an integer, as set by
                            // the page info reply.
                            int pTagNo = Integer.parseInt(tvTagNo.getText().toString());
                            tvTagNo.setText(String.valueOf(pTagNo+1));
                        }

                        @Override
                        public void onFailure(Call<Page> call, Throwable t) {
                            Toasty.error(getActivity(),
                                    getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                            Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                        }
                    });

                } else {
                    // Untagging needs only the student and the page, unlike the tag request.
                    pageApi.distagPage(preferences.getStudentId(), pageId)
                            .enqueue(new Callback<Page>() {
                                @Override
                                public void onResponse(Call<Page> call, Response<Page> response) {
                                    if (!response.isSuccessful()) {
                                        Toasty.warning(getActivity(),
                                                getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                        Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                        return;
                                    }
                                    // Only a successful reply flips the icon and flag back,
                                    // keeping the UI in step with the server.
                                    ivQuestionTag.setImageResource(R.drawable.ic_page_question_tag);
                                    isPageTagged = false;

                                    int pTagNo = Integer.parseInt(tvTagNo.getText().toString());
                                    // Mirror of the tag case: "4" goes back to "3".
                                    tvTagNo.setText(String.valueOf(pTagNo-1));
                                }

                                @Override
                                public void onFailure(Call<Page> call, Throwable t) {
                                    Toasty.error(getActivity(),
                                            getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                    Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                }
                            });
                }

            }
        });
    }

    private void actionForFavoriteButton() {
        ibFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Favorite state is read from disk, not from a field, so each click toggles based
                // on whether the file exists now.
                if (!isFileExistInFavoriteDir()) {
                    // The directory is created on first use; if mkdirs fails nothing is saved and
                    // the icon stays unchanged.
                    if (!MyFileHelper.DIR_FAVORITE_PAGES.exists()) {
                        if (!MyFileHelper.DIR_FAVORITE_PAGES.mkdirs()) {
                            Log.i("EHLOG", "could not create directory!");
                            return;
                        } else {
                            Log.i("EHLOG", "directories have been created successfully!");
                        }
                    }

                    // For example book "Math", section "Algebra", page number 5 and id 42 give
                    // Math_Algebra_5_42.pdf.
                    newFileForSaving = new File(MyFileHelper.DIR_FAVORITE_PAGES, downloadableFileName + ".pdf");

                    // Creating the empty file first makes isFileExistInFavoriteDir report true at
                    // once, even before the copy fills it.
                    if (!newFileForSaving.exists()) {
                        try {
                            if (!newFileForSaving.createNewFile()) {
                                Log.i("EHLOG", "could not create new file!");
                                return;
                            } else {
                                Log.i("EHLOG", "new File has been created successfully!");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                    // The copy runs on the timer's background thread, so the click handler returns
                    // without waiting for file I/O.
                    final Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            MyFileHelper.copyOrMoveFile(downloadedPdfFile, newFileForSaving, MyFileHelper.MODE_COPY);
                            // This sets a flag in preferences after the copy returns, through the
                            // instance read in onCreateView, so it needs no activity when it runs.
                            preferences.setFrgDownloadedNewUpdateState(true);
                            // The one task is done: the timer's thread ends.
                            timer.cancel();
                        }
                    };
                    // Delay 0 starts the single task right away.
                    timer.schedule(task, 0);
                    // The icon turns filled as soon as the task is scheduled, not when the copy
                    // completes.
                    ibFavorite.setImageResource(R.drawable.ic_page_favorite_fill);

                } else {
                    // The path is rebuilt the same way as when saving, so it matches the file
                    // created by the branch above.
                    File favoriteFile = new File(MyFileHelper.DIR_FAVORITE_PAGES, downloadableFileName + ".pdf");
                    if (favoriteFile.exists()) {
                        // Removing the file is what un-favorites the page; the icon resets inside
                        // this check.
                        favoriteFile.delete();
                        ibFavorite.setImageResource(R.drawable.ic_page_favorite);

                        Log.i("EHLOG", "file has been deleted successfully!");
                    }
                }

            }
        });

    }

    /* Start Downloading book files */
    private void downloadAndDisplay() {
        // Stays visible until the loader reports either onLoad or onError.
        progressBar.setVisibility(View.VISIBLE);
        // The URL is BASE_URL + "pdf/" + class name + "/" + pageFile; for class "7A" and pageFile
        // "p12.pdf" that is BASE_URL + "pdf/7A/p12.pdf". The file is kept under a directory named
        // TempFileDir.
        FileLoader.with(getContext())
                .load(MyConstant.BASE_URL + "pdf/" + preferences.getStudentClassName() + "/" + pageFile)
                .fromDirectory("TempFileDir", 1)
                .asFile(new FileRequestListener<File>() {
                    @Override
                    public void onLoad(FileLoadRequest requests, FileResponse<File> response) {
                        progressBar.setVisibility(View.GONE);
                        // Kept in a field because the favorite button later copies this same file.
                        downloadedPdfFile = response.getBody();
                        /* reading files from storage*/
                        pdfView.fromFile(downloadedPdfFile)
                                .password(null)//pdf files use passwords for various reasons, not all files,you need to set this to null;
                        .pages(0)//if you don't want to show all pages
                                .defaultPage(0)//set the pfd start in x order, default is 0
                                .enableSwipe(true)//set pfd's swipe scroll, default is true
                                .swipeHorizontal(false)//set pfd's orientation, default is vertical, if true, swipe horizontal.
                                .enableDoubletap(true)
                                .onLoad(new OnLoadCompleteListener() {
                                    // Page data is requested only here, so counters, favorite icon
                                    // and tag state appear after the PDF has loaded, and pageApi
                                    // is null before then.
                                    @Override
                                    public void loadComplete(int nbPages) {
                                        /*Get page info*/
                                        pageApi = ApiClient.getApiClient().create(PageApi.class);

                                        // Fills the three counters and refreshes the favorite icon
                                        // from disk; the tag counter text set here is what the tag
                                        // handler later parses.
                                        pageApi.getPageInfo(pageId).enqueue(new Callback<Page>() {
                                            @Override
                                            public void onResponse(Call<Page> call, Response<Page> response) {
                                                if (!response.isSuccessful()) {
                                                    Toasty.warning(getActivity(),
                                                            getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                    Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                                    return;
                                                }
                                                Page page = response.body();
                                                // The counters are written as plain decimal strings
                                                // so Integer.parseInt can read them back.
                                                tvTagNo.setText(String.valueOf(page.getNumberOfTags()));
                                                tvDescriptionsNo.setText(String.valueOf(page.getNumberOfDescriptions()));
                                                tvQuestionNO.setText(String.valueOf(page.getNumberOfQuestions()));

                                                // Rechecked here so that a page saved earlier shows
                                                // the filled icon on opening.
                                                if (isFileExistInFavoriteDir()) {
                                                    ibFavorite.setImageResource(R.drawable.ic_page_favorite_fill);
                                                } else {
                                                    ibFavorite.setImageResource(R.drawable.ic_page_favorite);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Page> call, Throwable t) {
                                                Toasty.error(getActivity(),
                                                        getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                            }
                                        });
                                        // Sent right after getPageInfo without waiting for it; the
                                        // two replies can arrive in either order since they touch
                                        // different views.
                                        pageApi.isTagged(preferences.getStudentId(), pageId)
                                                .enqueue(new Callback<Page>() {
                                                    @Override
                                                    public void onResponse(Call<Page> call, Response<Page> response) {
                                                        if (!response.isSuccessful()) {
                                                            Toasty.warning(getActivity(),
                                                                    getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                            Tools.eLog(getResources().getString(R.string.internet_problem_onResponse) + response.code());
                                                            return;
                                                        }
                                                        Page page = response.body();
                                                        if (page != null) {
                                                            // Only a value equal to "true" ignoring case marks
                                                            // the page tagged; any other string leaves it
                                                            // untagged.
                                                            if (page.getIsTagged().equalsIgnoreCase("true")) {
                                                                ivQuestionTag.setImageResource(R.drawable.ic_page_question_tag_fill);
                                                                isPageTagged = true;
                                                            } else {
                                                                ivQuestionTag.setImageResource(R.drawable.ic_page_question_tag);
                                                                isPageTagged = false;
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(Call<Page> call, Throwable t) {
                                                        Toasty.error(getActivity(),
                                                                getResources().getString(R.string.err_internet_problem), Toast.LENGTH_SHORT).show();
                                                        Tools.eLog(getResources().getString(R.string.internet_problem_onFailure) + t.getMessage());
                                                    }
                                                });

                                    }
                                })
                                .onTap(new OnTapListener() {
                                    @Override
                                    public boolean onTap(MotionEvent e) {
                                        // Each tap flips both the card visibility and the flag, so
                                        // they stay in step.
                                        if (isOptionsShown) {
                                            cvPageOptions.setVisibility(View.GONE);
                                            isOptionsShown = false;
                                        } else {
                                            cvPageOptions.setVisibility(View.VISIBLE);
                                            isOptionsShown = true;
                                        }
                                        // Returning true tells the viewer the tap was handled.
                                        return true;
                                    }
                                })
                                .onRender(new OnRenderListener() {
                                    @Override
                                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                                        // Runs once after the first render so the page fills the
                                        // view's width.
                                        pdfView.fitToWidth();
                                    }
                                })
                                .enableAnnotationRendering(true)
                                .invalidPageColor(Color.WHITE)
                                .load();
                    }

                    @Override
                    public void onError(FileLoadRequest requests, Throwable t) {
                        // On a failed download only the spinner is hidden; no page info is fetched
                        // and tagging stays unavailable.
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Reads the fragment arguments; the page id is stored under the key "id", and the page number,
     * book name and section name are used only for the favorite file name.
     */
    private void getBundleValues() {
        Bundle bundle = getArguments();
        pageId = bundle.getInt("id");
        pageFile = bundle.getString("pageFile");
        int pageNo = bundle.getInt("pageNo");
        bookId = bundle.getInt("bookId", -1);
        String bookName = bundle.getString("bookName");
        sectionId = bundle.getInt("sectionId", -1);
        String sectionName = bundle.getString("sectionName");

        // Joins the parts with underscores; a missing name becomes the text "null" in the file
        // name.
        downloadableFileName = bookName + "_" + sectionName + "_" + pageNo + "_" + pageId;

    }

    /* this function is checking the file that is that page  is exist in the favorite section of not */

    private boolean isFileExistInFavoriteDir() {
        // Same directory and name pattern as the save and delete paths, so all three refer to one
        // file.
        File favoriteFile = new File(MyFileHelper.DIR_FAVORITE_PAGES, downloadableFileName + ".pdf");
        return favoriteFile.exists();
    }

    /**
     * Must run after rootView is inflated, since every lookup goes through it.
     */
    public void findView() {
        pdfView = rootView.findViewById(R.id.pdf_viewer);
        progressBar = rootView.findViewById(R.id.progress_bar);
        cvPageOptions = rootView.findViewById(R.id.act_pages_CardView_options);
        ibFavorite = rootView.findViewById(R.id.act_pages_ImageButton_favorite);
        llQuestionTag = rootView.findViewById(R.id.act_pages_LinearLayout_question_tag);
        ivQuestionTag = rootView.findViewById(R.id.frg_general_displaying_ImageView_tags);
        tvTagNo = rootView.findViewById(R.id.frg_general_displaying_TextView_tagsNo);
        tvQuestionNO = rootView.findViewById(R.id.frg_general_displaying_TextView_questionNo);
        tvDescriptionsNo = rootView.findViewById(R.id.frg_general_displaying_TextView_commentsNo);
        llDescription = rootView.findViewById(R.id.act_pages_LinearLayout_comment);
        llQuestions = rootView.findViewById(R.id.act_pages_LinearLayout_questions);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the write storage request is handled, and only its first result decides which
        // message appears.
        if (requestCode == MyPermission.REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getContext(), "Permission Granted, Now you can use local drive.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getContext(), "Permission Denied, if you want to use local drive you grant permission!.", Toast.LENGTH_LONG).show();
            }
        }

    }

}
