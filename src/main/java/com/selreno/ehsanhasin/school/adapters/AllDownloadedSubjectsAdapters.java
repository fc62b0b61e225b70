/*
 * Lists downloaded books in the item_all_subjects card layout, binding only the book name and a
 * click handler for each row. The click hands the whole Book to SectionsDownloadedActivity as the
 * "book" extra, while AllSubjectsAdapters passes separate id, name and category extras. The
 * adapter holds the caller's list by reference, so after the caller changes that list it must
 * notify the adapter.
 */
package com.selreno.ehsanhasin.school.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selreno.ehsanhasin.school.R;
import com.selreno.ehsanhasin.school.activities.downloaded.SectionsDownloadedActivity;
import com.selreno.ehsanhasin.school.api.book.Book;

import java.util.List;

/**
 * One row of the books found on the device for a category; a tap opens the downloaded sections of
 * that book.
 */
public class AllDownloadedSubjectsAdapters extends RecyclerView.Adapter<AllDownloadedSubjectsAdapters.BookViewHolder> {
    /**
     * Used to start SectionsDownloadedActivity. An Activity context lets that start work without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;

    private List<Book> bookList;

    public AllDownloadedSubjectsAdapters(Context context, List<Book> bookList) {
        this.context = context;
        this.bookList = bookList;
    }

    @NonNull
    @Override
    public BookViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_all_subjects, parent, false);
        return new BookViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BookViewHolder holder, int position) {
        // A new listener is set at every bind, so a recycled card always opens the book it
        // currently shows.
        final Book book = bookList.get(position);
        holder.tvName.setText(book.getName());
        holder.cvParentLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The book carries the folder name and the category, which make up the book's
                // folder on the device.
                Intent intent = new Intent(context, SectionsDownloadedActivity.class);
                // Putting a Book into an extra only compiles because Book is Serializable or
                // Parcelable.
                intent.putExtra("book", book);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per book; an empty list shows nothing.
        return bookList.size();
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        CardView cvParentLyt;
        TextView tvName;

        BookViewHolder(View itemView) {
            super(itemView);

            cvParentLyt = itemView.findViewById(R.id.item_all_subjects_CardView_parent);
            tvName = itemView.findViewById(R.id.item_all_subjects_TextView_name);
        }
    }
}
