// Stands in for multiple-media-picker's picker screen (com.erikagtierrez.multiple_media_picker,
// JitPack): lists the device's photos and videos from MediaStore, newest first, and returns the
// chosen file paths as the String list extra "result". Extras read: "title" (screen title), "mode"
// (2 photos only, 3 videos only, anything else both) and "maxSelection" (the picker returns as soon
// as that many are chosen; OK returns fewer).
package com.erikagtierrez.multiple_media_picker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fills paths, with their DATE_ADDED values in dates, from the image and/or video MediaStore
 * tables that mode selects, reorders paths newest first, and shows them as a multiple-choice list
 * under an OK button. Both OK and a click that brings the checked count up to maxSelection call
 * returnSelection, which collects the checked positions in list order, sets RESULT_OK and
 * finishes. A maxSelection of zero or less turns off the automatic return.
 */
public class Gallery extends Activity {

    private final List<String> paths = new ArrayList<>();
    private final List<Long> dates = new ArrayList<>();
    private ListView listView;
    private int maxSelection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        int mode = getIntent().getIntExtra("mode", 1);
        maxSelection = getIntent().getIntExtra("maxSelection", 1);

        if (mode != 3) {
            load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        if (mode != 2) {
            load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        }
        sortNewestFirst();

        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnSelection();
            }
        });

        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_multiple_choice, paths));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (maxSelection > 0 && listView.getCheckedItemCount() >= maxSelection) {
                    returnSelection();
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(ok, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void load(Uri contentUri) {
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED};
        Cursor cursor = getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            int dateColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataColumn);
                if (path != null) {
                    paths.add(path);
                    dates.add(cursor.getLong(dateColumn));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void sortNewestFirst() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(dates.get(b), dates.get(a));
            }
        });
        List<String> sorted = new ArrayList<>();
        for (int i : order) {
            sorted.add(paths.get(i));
        }
        paths.clear();
        paths.addAll(sorted);
    }

    private void returnSelection() {
        ArrayList<String> result = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < paths.size(); i++) {
            if (checked.get(i)) {
                result.add(paths.get(i));
            }
        }
        Intent data = new Intent();
        data.putStringArrayListExtra("result", result);
        setResult(RESULT_OK, data);
        finish();
    }
}
