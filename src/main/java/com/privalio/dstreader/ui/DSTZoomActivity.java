/*
 * Shows, in a zoomable TouchImageView, the bitmap file whose path DSTActivity passes under
 * ICommonConstants.FILE_PATH when its image is clicked.
 */
package com.privalio.dstreader.ui;

import android.os.Bundle;

import butterknife.Bind;

import com.privalio.dstreader.R;
import com.privalio.dstreader.Utils.Utils;
import com.privalio.dstreader.baseclass.BaseActivity;
import com.privalio.dstreader.constants.ICommonConstants;
import com.privalio.dstreader.customclasses.TouchImageView;

public class DSTZoomActivity extends BaseActivity {


    public String filePath = "";
    @Bind(R.id.imageView)
    TouchImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dstzoom);
        initialzeBaseProperty();

        setCustomActionBar(false);

        setData();

    }

    /**
     * With no extras nothing is shown, and filePath stays empty. Otherwise the saved file is
     * decoded into a bitmap for the view.
     */
    private void setData() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            filePath = b.getString(ICommonConstants.FILE_PATH);
            imageView.setImageBitmap(Utils.getfileToBitmap(filePath));
        }


    }
}
