/*
 * Encodes the stored user id, or "0" if none is stored, as a QR code, copies the bit matrix into a
 * black-and-white bitmap and shows it beside the id as text.
 */
package com.solrelor.app.activity.personal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrelor.app.AppConfig;
import com.solrelor.app.R;

/**
 * Shows the member's user id as a QR code.
 */
public class ActivityQRCode extends AppCompatActivity
{
    private static final String DEBUG_TAG = AppConfig.APP_TAG + "QRCode";
    private static final int QR_CODE_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        ImageView mImageViewQRCode = findViewById(R.id.ImageViewQRCode);
        TextView mTextViewQRCodeUserId = findViewById(R.id.TextViewQRCodeUserId);

        String UserId = getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
                .getString(getString(R.string.key_userid), "0");

        mTextViewQRCodeUserId.setText(UserId);
        try
        {
            // Width and height are read back from the matrix rather than assumed to be
            // QR_CODE_SIZE.
            BitMatrix bitMatrix = new QRCodeWriter().encode(UserId, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
            {
                for (int x = 0; x < width; x++)
                {
                    // Row-major index: with width 512, module (3, 2) lands at 2 * 512 + 3 = 1027.
                    pixels[y * width + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride is width because the array holds one full row per line.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            mImageViewQRCode.setImageBitmap(bitmap);
        }
        catch (WriterException e)
        {
            // On failure only the log records it; the image stays empty while the id text is
            // already set.
            Log.e(DEBUG_TAG, "ActivityQRCode --> WriterException: " + e.getMessage());
        }
    }
}
