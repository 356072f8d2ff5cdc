/*
 * Shows the name and author of a purchased book, in one text view that fills the screen. The book
 * comes from the serializable extra Object.
 */
package com.obdatra.app.UI.BookDetail.PurchasedBooks;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;

/**
 * Shows a purchased book (extra "Object").
 */
public class PurchasedBooksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must put a PurchasedBookObject under this exact key, Object, because the cast
        // expects that type.
        PurchasedBookObject book = (PurchasedBookObject) getIntent().getSerializableExtra("Object");
        TextView text = new TextView(this);
        text.setText(book.getBookName() + "\nBy " + book.getAuthorName());
        setContentView(text);
    }
}
