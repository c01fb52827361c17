/*
 * Queries the call log for the calls that came in, shows each number and cached name in a two-line
 * list, and on a tap returns that row's number, time and name as the activity result before
 * closing. One cursor feeds both the list and the tap handler, and it stays open until onDestroy
 * closes it.
 */
package com.obdalio.headuckblocker.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obdalio.headuckblocker.BaseActivity;
import com.obdalio.headuckblocker.dev.R;

import importer.CallLogContract;

/**
 * Picks the number to report from the calls that came in, newest first. The result carries
 * extra_report_phone_num, extra_report_ts and, for a known caller, extra_report_name.
 */
public class PhonePickerActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Shared by the adapter and onItemClick, so it must stay open while the list is shown;
     * onDestroy closes it.
     */
    public Cursor cursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_picker);
        CallLogContract.QueryParams queryParams = new CallLogContract.QueryParams(getContentResolver());
        // Sorted by DATE descending, so list position 0 is the newest call.
        cursor = getContentResolver().query(CallLogContract.CONTENT_URI, queryParams.projection,
                queryParams.selection, null, CallLog.Calls.DATE + " DESC");
        ListView list = (ListView) findViewById(R.id.phone_picker_list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
                new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME},
                new int[] {android.R.id.text1, android.R.id.text2}, 0));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter shows the cursor's rows in order, so the tapped position is the cursor row
        // to read.
        cursor.moveToPosition(position);
        Intent result = new Intent();
        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
        // A hidden caller's row has an empty number: it gives no number.
        result.putExtra("extra_report_phone_num", number == null || number.length() == 0 ? null : number);
        // The time is passed on as the DATE column's string, not parsed.
        result.putExtra("extra_report_ts", cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
        result.putExtra("extra_report_name", cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
}
