/*
 * Loads DST file bytes and shows them in a DSTViewer placed inside relDstViewer, with the file's
 * name, stitch count, size and color list beside it. The bytes come from a viewing intent's data
 * URI, from a file path returned in onActivityResult, or from a bundled asset. All three sources
 * pass through renderDSTFile, which replaces the viewer on each call. When the viewer reports that
 * rendering is done, its bitmap is saved to a file whose path is handed to DSTZoomActivity when
 * the image is clicked. Picking a new color for a list entry renders the same bytes again with the
 * edited color list.
 */
package com.privalio.dstreader.ui;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;

import com.privalio.dstreader.R;
import com.privalio.dstreader.Utils.Utils;
import com.privalio.dstreader.adapter.StitchColorAdapter;
import com.privalio.dstreader.baseclass.BaseActivity;
import com.privalio.dstreader.constants.ICommonConstants;
import com.privalio.dstreader.customclasses.dst.DSTColors;
import com.privalio.dstreader.customclasses.dst.DSTRenderingListener;
import com.privalio.dstreader.customclasses.dst.DSTViewer;
import com.privalio.dstreader.customclasses.dst.FileInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

public class DSTActivity extends BaseActivity {


    private FileInfo fileInfo;
    /**
     * Holds the bytes most recently passed to renderDSTFile. The loaders assign it before the
     * call, and renderDSTFile assigns it again.
     */
    public byte[] dstDataGlobal;
    /**
     * Stays null until the first rendering completes. After that it refers to the same list that
     * the adapter and the color editor modify.
     */
    public ArrayList<DSTColors> colorsGlobal;
    private StitchColorAdapter stitchColorAdapter;
    private DSTViewer dstFileReadView;


    /**
     * Path of the saved bitmap. It is reassigned in renderingCompleted after every render and read
     * when the image is clicked.
     */
    public String filePath = "";
    private AmbilWarnaDialog ambilWarnaDialog;


    @Bind(R.id.imageView)
    ImageView imageView;

    @Bind(R.id.txtName)
    TextView txtName;
    @Bind(R.id.txtStitch)
    TextView txtStitch;
    @Bind(R.id.txtColors)
    TextView txtColors;
    @Bind(R.id.txtLogoSize)
    TextView txtLogoSize;
    @Bind(R.id.listViewColors)
    ListView listViewColors;

    /**
     * Container for the viewer. renderDSTFile removes all existing children before adding a new
     * viewer, so it holds at most one.
     */
    @Bind(R.id.relDstViewer)
    RelativeLayout relDstViewer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dstviewer);
        initialzeBaseProperty();

        setCustomActionBar(true);
    }

    /**
     * Loading starts here rather than in onCreate, so the layout and bound views already exist
     * when renderDSTFile uses them.
     */
    public void onAttachedToWindow() // called when activity appears on screen
    {
        super.onAttachedToWindow();

        getBundleValue();

    }

    private void getBundleValue() {
        Intent intent = getIntent();
        Bundle b = intent.getExtras();

        // An intent with neither a type nor a scheme, such as the plain one SplashActivity sends,
        // loads the bundled sample. One with both reads its data URI. If only one of the two is
        // set, nothing is loaded.
        if (intent.getType() == null && intent.getScheme() == null) {
            loadDefaultDSTFile();
        } else if (intent.getType() != null && intent.getScheme() != null) {
            System.out.println("TRACK 3" + getIntent().getData().getScheme());
            try {
                System.out.println("TRACK 4");
                InputStream input = getContentResolver().openInputStream(getIntent().getData());
                // The finally block closes the stream even when reading fails. Any failure in
                // reading or rendering shows a toast and falls back to the sample.
                try {
                    dstDataGlobal = IOUtils.toByteArray(input);
                } finally {
                    input.close();
                }
                renderDSTFile(dstDataGlobal, null, false);
            } catch (Exception ex) {
                System.out.println("TRACK err 3 " + ex.getMessage());
                ex.printStackTrace();
                Utils.showToast(currentActivity, "Invalid DST file");
                loadDefaultDSTFile();
            }
        }
    }


    /**
     * Reads the asset bundled as FAYA_Logo.dst. Errors are only logged, so the viewer area and
     * text fields stay empty.
     */
    private void loadDefaultDSTFile() {
        System.out.println("TRACK 1");
        AssetManager am = getApplicationContext().getAssets();
        try {
            System.out.println("TRACK 2");
            InputStream sample = am.open("FAYA_Logo.dst");
            try {
                dstDataGlobal = IOUtils.toByteArray(sample);
            } finally {
                sample.close();
            }
            renderDSTFile(dstDataGlobal, null, false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("TRACK err 1 " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("TRACK err 2 " + e.getMessage());
        }

    }

    /**
     * When isPreColors is true, the viewer is built with the given color list. Otherwise the
     * two-argument constructor is used and the colors argument is ignored. Each call creates a new
     * viewer and a new rendering listener.
     */
    private void renderDSTFile(final byte[] dstData, final ArrayList<DSTColors> colors, boolean isPreColors) {
        dstDataGlobal = dstData;
        if (isPreColors) {
            dstFileReadView = new DSTViewer(currentActivity, dstData, colors);
        } else {
            dstFileReadView = new DSTViewer(currentActivity, dstData);
        }

        dstFileReadView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        relDstViewer.setDrawingCacheEnabled(true);
        if (relDstViewer.getChildCount() > 0) {
            relDstViewer.removeAllViews();
        }
        relDstViewer.addView(dstFileReadView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(currentActivity, DSTZoomActivity.class);
                intent.putExtra(ICommonConstants.FILE_PATH, filePath);
                startActivity(intent);
            }
        });

        fileInfo = dstFileReadView.getfileinfo();
        txtName.setText(fileInfo.Name.trim());
        txtStitch.setText(fileInfo.Stiches.trim());
        // Example: a Length of 2540 gives 2540/100*0.39 = 9.906, and a Width of 5000 gives 19.5.
        // The label shows width first, as "19.50 x 9.91 ", rounded to two decimals with grouping
        // separators.
        double imgl = ((double) fileInfo.Length / 100) * 0.39;
        double imgw = ((double) fileInfo.Width / 100) * 0.39;
        System.out.println(imgl + " " + imgw);
        txtLogoSize.setText(String.format("%1$,.2f", imgw) + " x "
                + String.format("%1$,.2f ", imgl));


        // Runs when the viewer finishes drawing. It saves and shows the bitmap, stores the color
        // list back on the viewer, and rebuilds the adapter and click handler for that list.
        dstFileReadView.setDSTRenderingListener(new DSTRenderingListener() {
            @Override
            public void renderingCompleted(final ArrayList<DSTColors> dstColors) {

                filePath = Utils.saveBitmap(currentActivity, dstFileReadView.getBitmap(), "Temp");
                imageView.setImageBitmap(dstFileReadView.getBitmap());

                dstFileReadView.setColorList(dstColors);
                colorsGlobal = dstColors;
                txtColors.setText("" + dstColors.size());
                stitchColorAdapter = new StitchColorAdapter(currentActivity, dstColors);
                listViewColors.setAdapter(stitchColorAdapter);
                listViewColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // Opens the color picker seeded with the entry's current color. The r, g
                        // and b values are passed to Color.rgb in that order, even though they are
                        // read as red, blue, green.
                        DSTColors clr = dstColors.get(position);
                        int r = clr.getRed();
                        int b = clr.getBlue();
                        int g = clr.getGreen();
                        ambilWarnaDialog = new AmbilWarnaDialog(currentActivity, Color.rgb(r, g, b), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                            @Override
                            public void onCancel(AmbilWarnaDialog dialog) {

                            }

                            @Override
                            public void onOk(AmbilWarnaDialog dialog, int color) {
                                // The replacement keeps the stitch count of the entry it replaces.
                                // It is set into the same list in place, and the file is rendered
                                // again with isPreColors true so the edited list is used.
                                // Cancelling leaves the list unchanged.
                                DSTColors dstcolor = new DSTColors(Color.red(color), Color.green(color), Color.blue(color));
                                dstcolor.setStitchcount(dstColors.get(position).getStitchcount());
                                dstColors.set(position, dstcolor);
                                renderDSTFile(dstData, dstColors, true);
                            }
                        });
                        ambilWarnaDialog.show();

                    }
                });

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 101 with RESULT_OK is handled; the file is accepted only if it ends in
        // ".dst" or ".DST", so mixed-case endings are rejected. A file that can't be read or
        // decoded is reported with a toast.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            String fileSelected = data.getStringExtra("FILE_SELECTED");
            if (fileSelected.endsWith(".dst") || fileSelected.endsWith(".DST")) {
                try {
                    byte[] fileData = Utils.readFile(fileSelected);
                    // Rendering a newly picked file with isPreColors false makes the viewer use
                    // its own colors, so earlier color edits are not carried over.
                    renderDSTFile(fileData, null, false);

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.showToast(currentActivity, "Invalid DST file");
                }
            } else {
                Utils.showToast(currentActivity, "Invalid File");
            }
        }
    }

}
