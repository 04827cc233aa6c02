/*
 * Lets the user browse images listed by the device's MediaStore, pick one, and return that choice
 * to the activity that started this one. onCreate connects two RecyclerViews and a GridView to
 * adapters that share this class's model lists, then fills the file list for the "Download"
 * bucket. Each Generate method queries the MediaStore, rebuilds one list, notifies its adapter and
 * switches which container is visible. Tapping a file opens ActivityImageView for a preview, and
 * onActivityResult passes a confirmed selection back through setResult and finishes. The
 * ProfileCode received in the starting intent travels unchanged through both activities and back.
 */
package com.solrelor.app.activity.utility;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelor.app.R;
import com.solrelor.app.components.ClickListener;
import com.solrelor.app.components.RecyclerTouchListener;
import com.solrelor.app.components.imagepicker.ImagePickerFileAdapter;
import com.solrelor.app.components.imagepicker.ImagePickerFolderAdapter;
import com.solrelor.app.components.imagepicker.ImagePickerItemAdapter;
import com.solrelor.app.components.imagepicker.ImagePickerModel;

import java.util.ArrayList;
import java.util.List;

public class ActivityImagePicker extends AppCompatActivity {

    private static final String DEBUG_TAG = "ImagePickerTesto";

    /**
     * Values that the list builders write into mListType; the initial 0 means no builder has run
     * yet.
     */
    private static final int LIST_TYPE_FOLDERS = 1;
    private static final int LIST_TYPE_FILES = 2;

    /**
     * Request code for the preview activity; onActivityResult forwards a selection only for
     * results that carry this code.
     */
    private static final int REQUEST_ACTIVITY_FROM_IMAGE_VIEW = 1;

    /**
     * These lists are shared by reference with the adapters created in onCreate, so the builders
     * must change them in place and then call notifyDataSetChanged for the views to update.
     * mImagePickerItemList is the exception: GenerateItemThumbnails replaces both it and its
     * adapter together.
     */
    private List<ImagePickerModel> mImagePickerFolderList = new ArrayList<>();
    private List<ImagePickerModel> mImagePickerItemList = new ArrayList<>();
    private List<ImagePickerModel> mImagePickerFileList = new ArrayList<>();

    private ImagePickerFolderAdapter mImagePickerFolderAdapter;
    private ImagePickerFileAdapter mImagePickerFileAdapter;
    private ImagePickerItemAdapter mImagePickerItemAdapter;

    private LinearLayout mImagePickerFoldersContainer;
    private LinearLayout mImagePickerFilesContainer;
    private RecyclerView mImagePickerRecyclerViewFolder;
    private RecyclerView mImagePickerRecyclerViewFile;
    private GridView mGridViewImagePickerFile;

    private int mListType = 0;

    /**
     * Read from the starting intent's extras, with 0 when absent, and copied unchanged into every
     * intent this activity sends or returns.
     */
    private int mProfileCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Toolbar toolbar = findViewById(R.id.toolbarImagePicker);
        toolbar.setLogo(R.drawable.logosmartcv);
        setSupportActionBar(toolbar);

        Bundle mes_extras = getIntent().getExtras();
        if(mes_extras != null){
            mProfileCode = mes_extras.getInt("ProfileCode", 0);
        }

        mImagePickerFoldersContainer = findViewById(R.id.ImagePickerFoldersContainer);
        mImagePickerFilesContainer = findViewById(R.id.ImagePickerFilesContainer);
        mImagePickerRecyclerViewFolder = findViewById(R.id.RecyclerViewImagePickerFolder);
        mImagePickerRecyclerViewFile = findViewById(R.id.RecyclerViewImagePickerFile);
        mGridViewImagePickerFile = findViewById(R.id.GridViewImagePickerFile);

        // Both containers start hidden, and whichever Generate method runs next makes one of them
        // visible.
        mImagePickerFoldersContainer.setVisibility(View.GONE);
        mImagePickerFilesContainer.setVisibility(View.GONE);

        mImagePickerFolderAdapter = new ImagePickerFolderAdapter(mImagePickerFolderList);
        mImagePickerFileAdapter = new ImagePickerFileAdapter(mImagePickerFileList);
        mImagePickerItemAdapter = new ImagePickerItemAdapter(this, mImagePickerItemList);

        // The grid gets an adapter over the still-empty item list; GenerateItemThumbnails later
        // replaces that adapter with a new one.
        mGridViewImagePickerFile.setAdapter(mImagePickerItemAdapter);

        // layout managers
        RecyclerView.LayoutManager mLayoutManagerImagePickerListFolder = new LinearLayoutManager(this);
        mImagePickerRecyclerViewFolder.setLayoutManager(mLayoutManagerImagePickerListFolder);
        mImagePickerRecyclerViewFolder.setItemAnimator(new DefaultItemAnimator());
        mImagePickerRecyclerViewFolder.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mImagePickerRecyclerViewFolder.setAdapter(mImagePickerFolderAdapter);

        RecyclerView.LayoutManager mLayoutManagerImagePickerListFile = new LinearLayoutManager(this);
        mImagePickerRecyclerViewFile.setLayoutManager(mLayoutManagerImagePickerListFile);
        mImagePickerRecyclerViewFile.setItemAnimator(new DefaultItemAnimator());
        mImagePickerRecyclerViewFile.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        mImagePickerRecyclerViewFile.setAdapter(mImagePickerFileAdapter);

        // The tapped position indexes mImagePickerFolderList directly, which lines up with the
        // rows because the folder adapter holds this same list object.
        mImagePickerRecyclerViewFolder.addOnItemTouchListener(new RecyclerTouchListener(this, mImagePickerRecyclerViewFolder, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                String FolderName = mImagePickerFolderList.get(position).getFolderName();
                if(FolderName != null){
                    GenerateFileThumbnails(FolderName);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A file tap opens the preview with the tapped index, the ProfileCode and the image path,
        // and the preview sends these back so that onActivityResult can forward them.
        mImagePickerRecyclerViewFile.addOnItemTouchListener(new RecyclerTouchListener(this, mImagePickerRecyclerViewFile, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                String AbsolutePath = mImagePickerFileList.get(position).getAbsolutePath();
                Log.d(DEBUG_TAG, "onClick --> AbsolutePath: " + AbsolutePath);
                if(AbsolutePath != null){
                    Bundle mes_extras = new Bundle();
                    mes_extras.putInt("Position", position);
                    mes_extras.putInt("ProfileCode", mProfileCode);
                    mes_extras.putString("AbsolutePath", AbsolutePath);

                    Intent mes_intent = new Intent(getApplicationContext(), ActivityImageView.class);
                    mes_intent.putExtras(mes_extras);
                    startActivityForResult(mes_intent, REQUEST_ACTIVITY_FROM_IMAGE_VIEW);
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // The item is read from the grid's current adapter rather than from the
        // mImagePickerItemAdapter field, so it still matches after a fresh adapter is installed.
        // Any exception is caught and logged, and in that case no preview opens.
        mGridViewImagePickerFile.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                try{
                    String AbsolutePath = ((ImagePickerItemAdapter) adapterView.getAdapter()).getItem(position).getAbsolutePath();
                    if(AbsolutePath != null){
                        Bundle mes_extras = new Bundle();
                        mes_extras.putInt("Position", position);
                        mes_extras.putInt("ProfileCode", mProfileCode);
                        mes_extras.putString("AbsolutePath", AbsolutePath);

                        Intent mes_intent = new Intent(getApplicationContext(), ActivityImageView.class);
                        mes_intent.putExtras(mes_extras);
                        startActivityForResult(mes_intent, REQUEST_ACTIVITY_FROM_IMAGE_VIEW);
                    }
                }catch (Exception e){
                    Log.d(DEBUG_TAG, "mImageListActivityFiles onItemClick Exception");
                    Log.d(DEBUG_TAG, e.getMessage());
                }
            }
        });

        // The picker opens directly on the file list of the "Download" bucket, without showing the
        // folder list first.
        String FolderName = "Download";
        GenerateFileThumbnails(FolderName);

    }

    @Override
    public void onBackPressed() {
        Intent new_intent = new Intent();
        new_intent.putExtra("Position", -1);
        new_intent.putExtra("ProfileCode", mProfileCode);
        new_intent.putExtra("AbsolutePath", "");

        setResult(RESULT_OK, new_intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK and RESULT_CANCELED are examined; any other result code gets no handling
        // here at all.
        if ((resultCode == RESULT_CANCELED) || (resultCode == RESULT_OK)) {
            if (requestCode == REQUEST_ACTIVITY_FROM_IMAGE_VIEW) {
                if(data != null){
                    int Position = data.getIntExtra("Position", -1);
                    int ProfileCode = data.getIntExtra("ProfileCode", 0);
                    String AbsolutePath = data.getStringExtra("AbsolutePath");
                    Log.d(DEBUG_TAG, "Position: " + Position + ", ProfileCode: " + ProfileCode + ", AbsolutePath: " + AbsolutePath);
                    // Only the preview's Select button returns an index of 0 or more, and in that
                    // case this picker forwards the three values and finishes. Close and back
                    // return -1, so the picker stays open for another choice. For example, Select
                    // on the third row returns 2 and passes this check, while Close returns -1 and
                    // does not.
                    if(Position >= 0){
                        Intent new_intent = new Intent();
                        new_intent.putExtra("Position", Position);
                        new_intent.putExtra("ProfileCode", ProfileCode);
                        new_intent.putExtra("AbsolutePath", AbsolutePath);

                        setResult(RESULT_OK, new_intent);
                        finish();
                    }
                }else{
                    super.onActivityResult(requestCode, resultCode, data);
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Reads every image's bucket name, newest first, but keeps only the bucket named "Download",
     * with duplicates skipped through contains. The list therefore always ends with exactly one
     * entry named "Download": either the matched name or the fallback added below when no image is
     * in that bucket.
     */
    private void GenerateFolders(){
        mListType = LIST_TYPE_FOLDERS;
        Uri uri;
        Cursor cursor;
        int column_index_folder_name;
        List<String> listOfFolderNames = new ArrayList<String>();
        String mFolderName = null;

        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        cursor = this.getApplicationContext().getContentResolver().query(uri, projection, null, null, orderBy);
        column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            mFolderName = cursor.getString(column_index_folder_name);
            if(mFolderName.equals("Download")){
                // With an empty list contains would also be false, so both branches add the first
                // match; each later match is skipped by contains.
                if(listOfFolderNames.size() > 0){
                    if(!listOfFolderNames.contains(mFolderName)){
                        listOfFolderNames.add(mFolderName);
                    }
                }else{
                    listOfFolderNames.add(mFolderName);
                }
            }
        }
        cursor.close();

        mImagePickerFolderList.clear();
        if(listOfFolderNames.size() > 0){
            for(int i=0; i<listOfFolderNames.size(); i++){
                mFolderName = listOfFolderNames.get(i);
                ImagePickerModel s = new ImagePickerModel(mFolderName, "");
                mImagePickerFolderList.add(s);
            }
        }else{
            // This fallback keeps the folder list from being empty when the MediaStore reports no
            // image in that bucket.
            ImagePickerModel s = new ImagePickerModel("Download", "");
            mImagePickerFolderList.add(s);
        }
        mImagePickerFolderAdapter.notifyDataSetChanged();

        mImagePickerFilesContainer.setVisibility(View.GONE);
        mImagePickerFoldersContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Scans every image row and collects the DATA path of each row whose bucket display name
     * equals FolderName, keeping the newest-first order from the query. That order becomes the
     * adapter order and therefore the Position sent to the preview. For example, three images in
     * the folder, taken newest to oldest, become rows 0, 1 and 2 in that order.
     */
    private void GenerateFileThumbnails(String FolderName){
        String mFolderName;
        String mAbsolutePath;

        mListType = LIST_TYPE_FOLDERS;
        Uri uri;
        Cursor cursor;
        int column_index_folder_name;
        int column_index_folder_abs_path;
        List<String> listOfAllImages = new ArrayList<String>();

        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        cursor = this.getApplicationContext().getContentResolver().query(uri, projection, null, null, orderBy);
        column_index_folder_abs_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            mFolderName = cursor.getString(column_index_folder_name);
            // A row with a null bucket name makes equals throw; the catch logs the exception and
            // the scan continues with the next row.
            try{
                if(mFolderName.equals(FolderName)){
                    listOfAllImages.add(cursor.getString(column_index_folder_abs_path));
                }
            }catch (Exception e){
                Log.d(DEBUG_TAG, e.getMessage());
            }

        }
        cursor.close();

        // The list is cleared and refilled in place because mImagePickerFileAdapter holds this
        // same list. An empty result leaves it empty and shows a toast, but the files container is
        // still made visible below.
        mImagePickerFileList.clear();
        if(listOfAllImages.size() > 0){
            for(int i=0; i<listOfAllImages.size(); i++){
                mAbsolutePath = listOfAllImages.get(i);

                ImagePickerModel s = new ImagePickerModel(FolderName, mAbsolutePath);

                mImagePickerFileList.add(s);
            }
        }else{
            Toast.makeText(this, "You do not have any images in this folder.",Toast.LENGTH_SHORT).show();
        }
        mImagePickerFileAdapter.notifyDataSetChanged();

        mImagePickerFoldersContainer.setVisibility(View.GONE);
        mImagePickerFilesContainer.setVisibility(View.VISIBLE);
        mImagePickerRecyclerViewFile.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the same query and filter as GenerateFileThumbnails but feeds the GridView. Instead of
     * clearing a shared list, it builds a new list and a new adapter and sets that adapter on the
     * grid, so the field and the grid's adapter stay paired.
     */
    private void GenerateItemThumbnails(String FolderName){
        String mFolderName;
        String mAbsolutePath;

        Uri uri;
        Cursor cursor;
        int column_index_folder_name;
        int column_index_folder_abs_path;
        List<String> listOfAllImages = new ArrayList<String>();

        uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String[] projection = { MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME };

        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        cursor = this.getApplicationContext().getContentResolver().query(uri, projection, null, null, orderBy);
        column_index_folder_abs_path = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (cursor.moveToNext()) {
            mFolderName = cursor.getString(column_index_folder_name);
            try{
                if(mFolderName.equals(FolderName)){
                    listOfAllImages.add(cursor.getString(column_index_folder_abs_path));
                }
            }catch (Exception e){
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }
        cursor.close();

        mImagePickerItemList = new ArrayList<ImagePickerModel>();
        for(int i=0; i<listOfAllImages.size(); i++){
            mAbsolutePath = listOfAllImages.get(i);
            ImagePickerModel s = new ImagePickerModel(FolderName, mAbsolutePath);
            mImagePickerItemList.add(s);
        }

        // notifyDataSetChanged on an adapter not yet attached reaches no view; the setAdapter call
        // that follows is what makes the grid read the new list.
        mImagePickerItemAdapter = new ImagePickerItemAdapter(this, mImagePickerItemList);
        mImagePickerItemAdapter.notifyDataSetChanged();
        mGridViewImagePickerFile.setAdapter(mImagePickerItemAdapter);

        // Writes one log line per collected path, prefixed with its index.
        for(int i=0; i<mImagePickerItemList.size(); i++){
            try{
                Log.d(DEBUG_TAG, i + ") " + mImagePickerItemList.get(i).getAbsolutePath());
            }catch (Exception e){
                Log.d(DEBUG_TAG, e.getMessage());
            }
        }

        // The grid is made visible inside the files container, and the file RecyclerView's
        // visibility is left as it was.
        mImagePickerFoldersContainer.setVisibility(View.GONE);
        mImagePickerFilesContainer.setVisibility(View.VISIBLE);
        mGridViewImagePickerFile.setVisibility(View.VISIBLE);
    }
}
