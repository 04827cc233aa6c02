/*
 * Reads every stored news record once in onCreate and lists their titles; a tap opens a dialog
 * with that record's title and body.
 */
package com.solrelor.app.activity.news;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;
import com.solrelor.app.storage.NotificationDBConnection;
import com.solrelor.app.storage.NotificationData;
import com.solrelor.app.utility.Alert;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the news kept in notify.db. A tap shows the title and body.
 */
public class ActivityNewsList extends AppCompatActivity
{
    /**
     * Kept after onCreate so the click handler can map a list position back to its record.
     */
    private List<NotificationData> mNewsList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_list);

        ListView mListViewNews = findViewById(R.id.ListViewNews);
        TextView mTextViewNewsEmpty = findViewById(R.id.TextViewNewsEmpty);

        // The connection is opened, read in full and closed at once; the screen then works only on
        // the returned list.
        NotificationDBConnection dbConnection = new NotificationDBConnection(this);
        dbConnection.open();
        mNewsList = dbConnection.GetAll();
        dbConnection.close();

        // Titles are added in list order, so adapter position n is mNewsList.get(n) in the click
        // handler.
        List<String> titles = new ArrayList<>();
        for (NotificationData data : mNewsList)
        {
            titles.add(data.getTitle());
        }
        mListViewNews.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // With no records, the empty-view text shows instead of the list.
        mListViewNews.setEmptyView(mTextViewNewsEmpty);

        mListViewNews.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                NotificationData data = mNewsList.get(position);
                Alert.ShowAlertDialog(ActivityNewsList.this, data.getTitle(), data.getBody());
            }
        });
    }
}
