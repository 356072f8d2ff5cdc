/*
 * Shows the name and author of a store book that is not purchased, in one text view that fills the
 * screen. The book comes from the serializable extra bookObject.
 */
package com.obdatra.app.UI.BookDetail.NotPurchased;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.obdatra.app.Model.CustomObjects.BookObject;

/**
 * Shows a book of the store that is not purchased (extra "bookObject").
 */
public class BookActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must put a BookObject under this key, because the cast and the next lines
        // expect one.
        BookObject book = (BookObject) getIntent().getSerializableExtra("bookObject");
        TextView text = new TextView(this);
        text.setText(book.getBookName() + "\nBy " + book.getAuthorName());
        setContentView(text);
    }
}
