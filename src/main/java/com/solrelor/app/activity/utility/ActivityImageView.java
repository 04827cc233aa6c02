/*
 * Previews one image file and reports whether the user selected it. onCreate reads AbsolutePath,
 * Position and ProfileCode from the extras and loads the file into the ImageView with Picasso.
 * Select returns the Position it received, while Close and back return -1; all three use RESULT_OK
 * and echo the same ProfileCode and path, so the caller can tell them apart only by Position.
 */
package com.solrelor.app.activity.utility;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.solrelor.app.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ActivityImageView extends AppCompatActivity {

    /**
     * Defaults that apply when the starting intent has no extras: Position -1 means "no selection"
     * to the picker, and a null path skips loading the image.
     */
    private int mPosition = -1;
    private int mProfileCode = 0;
    private String mAbsolutePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Button mButtonClose = findViewById(R.id.ButtonClose);
        Button mButtonSelectImage = findViewById(R.id.ButtonSelectImage);
        ImageView mImageViewContent = findViewById(R.id.ImageViewContent);

        Bundle mes_extras = getIntent().getExtras();
        if(mes_extras != null) {
            mAbsolutePath = mes_extras.getString("AbsolutePath", null);
            mPosition = mes_extras.getInt("Position", -1);
            mProfileCode = mes_extras.getInt("ProfileCode", 0);

            if(mAbsolutePath != null){
                File f = new File(mAbsolutePath);
                Picasso.get().load(f).into(mImageViewContent);
            }
        }

        mButtonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent new_intent = new Intent();
                new_intent.putExtra("Position", -1);
                new_intent.putExtra("ProfileCode", mProfileCode);
                new_intent.putExtra("AbsolutePath", mAbsolutePath);

                setResult(RESULT_OK, new_intent);
                finish();
            }
        });

        // Only this button returns the original index, which is 0 or more when the picker set it,
        // so only this button makes the picker finish with a selection.
        mButtonSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent new_intent = new Intent();
                new_intent.putExtra("Position", mPosition);
                new_intent.putExtra("ProfileCode", mProfileCode);
                new_intent.putExtra("AbsolutePath", mAbsolutePath);

                setResult(RESULT_OK, new_intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent new_intent = new Intent();
        new_intent.putExtra("Position", -1);
        new_intent.putExtra("ProfileCode", mProfileCode);
        new_intent.putExtra("AbsolutePath", mAbsolutePath);

        setResult(RESULT_OK, new_intent);
        finish();
    }
}
