/*
 * Lists the books of a category as cards and opens SectionActivity for the tapped one, passing its
 * id, name and category as separate extras. Rows are bound from the list by position. The adapter
 * holds the caller's list, so any change to it must be followed by a notify call.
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
import com.selreno.ehsanhasin.school.activities.book.section.SectionActivity;
import com.selreno.ehsanhasin.school.api.book.Book;

import java.util.List;

/**
 * One row of book cards of a category; a tap opens the sections of that book.
 */
public class AllSubjectsAdapters extends RecyclerView.Adapter<AllSubjectsAdapters.BookViewHolder> {
    /**
     * Context used to start SectionActivity.
     */
    private Context context;

    private List<Book> bookList;

    public AllSubjectsAdapters(Context context, List<Book> bookList) {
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
        // Captured at each bind, so a recycled card opens the book it shows now.
        final Book book = bookList.get(position);
        holder.tvName.setText(book.getName());
        holder.cvParentLyt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, SectionActivity.class);
                // The extra is always put as an int; the cast ensures this whatever numeric type
                // getId returns.
                intent.putExtra("bookId", (int) book.getId());
                intent.putExtra("bookName", book.getName());
                intent.putExtra("bookCategory", book.getCategory());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // One card per book.
        return bookList.size();
    }

    class BookViewHolder extends RecyclerView.ViewHolder {
        CardView cvParentLyt;
        TextView tvName;

        BookViewHolder(View itemView) {
            super(itemView);

            // Uses the same item layout and view ids as the downloaded-books adapter.
            cvParentLyt = itemView.findViewById(R.id.item_all_subjects_CardView_parent);
            tvName = itemView.findViewById(R.id.item_all_subjects_TextView_name);
        }
    }
}
