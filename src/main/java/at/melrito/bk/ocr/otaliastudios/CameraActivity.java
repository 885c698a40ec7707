/*
 * Runs a camera preview that feeds each frame to text recognition until a VIN or driving licence
 * value is found, then returns the found values to the caller and finishes. onCreate reads the
 * scan type, make list, caller name and bearer from the intent. setup, which runs again on each
 * onResume, configures the CameraView and attaches a FrameProcessor that hands frames to ML Kit
 * through a TextRecognitionProcessor, which is given an IRecognitionListener for matches and
 * in-area text. Recognized lines, errors and in-area text collect in three debug lists, which
 * sendScanInfos posts with device details when the user accepts the problem prompt shown after 12
 * seconds. close, called from onPause, onDestroy and on a match, stops the processor and closes
 * the camera.
 */
package at.melrito.bk.ocr.otaliastudios;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.Image;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.melrito.bk.R;
import at.melrito.bk.beans.ScanInfoRequest;
import at.melrito.bk.helper.Connectivity;
import at.melrito.bk.helper.DebugHelper;
import at.melrito.bk.tasks.GenericPostTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Engine;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraActivity extends AppCompatActivity
{
    private static final String TAG = "CameraActivity";

    /**
     * Intent extra keys. The "String" key carries the found values back in the result intent, and
     * the rest are read in onCreate.
     */
    public static final String TextBlockObject = "String";
    public static final String Type = "Type";
    public static final String CallerActivity = "CallerActivity";
    public static final String VinMakeList = "VinMakeList";
    public static final String Bearer = "Bearer";

    private TextRecognitionProcessor mProcessor = null;
    private FrameProcessor mFrameProcessor = null;
    private CameraView mCamera = null;

    /**
     * Scan type from the intent. 0 selects a VIN scan and 1 a licence scan, while any other value
     * sets neither prompt text nor background.
     */
    private int mType = 0;
    private String mCallerActivity = null;
    /**
     * Only its size is read here, for the label and the report; the list itself is passed to
     * TextRecognitionProcessor.
     */
    private ArrayList mVinMakeList = null;
    private String mBearer = null;
    private TextView mInfoText = null;
    private TextView mNotInstalledText = null;
    private TextView mPlayServicesVersion = null;
    private ImageView mBackgroundImage = null;
    private ImageView mFlashLight = null;
    private View mScanProblemContainer = null;
    private View mScanInfoContainer = null;
    /**
     * Starts true, so the handleModalNotInstalled(false) call in onCreate differs from it and sets
     * the info text visible and the not-installed text hidden.
     */
    private boolean mNotInstalled = true;

    /**
     * Holds the delayed problem prompt; onDestroy drops its callbacks so the prompt can't run
     * after the activity is gone.
     */
    private Handler mHandler = null;

    /**
     * Debug lists filled from frame callbacks and sent by sendScanInfos; entries are added through
     * DebugHelper.addToDebugList.
     */
    private ArrayList<String> FOUND_TEXT_LIST_FOR_DEBUGGING = new ArrayList<>();
    private ArrayList<String> FOUND_ERROR_LIST_FOR_DEBUGGING = new ArrayList<>();
    private ArrayList<String> FOUND_TEXT_LIST_AREA_FOR_DEBUGGING = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Recreates the text and error lists, while the in-area list keeps its field initializer.
        FOUND_TEXT_LIST_FOR_DEBUGGING = new ArrayList<>();
        FOUND_ERROR_LIST_FOR_DEBUGGING = new ArrayList<>();

        mVinMakeList = (ArrayList) getIntent().getSerializableExtra(CameraActivity.VinMakeList);
        // Unboxing requires the Type extra to be present as an Integer; a missing extra makes this
        // line throw.
        mType = (Integer) getIntent().getSerializableExtra(CameraActivity.Type);
        mCallerActivity = getIntent().getStringExtra(CameraActivity.CallerActivity);
        mBearer = getIntent().getStringExtra(CameraActivity.Bearer);

        mInfoText = findViewById(R.id.info_text);
        mPlayServicesVersion = findViewById(R.id.play_services_version);
        mBackgroundImage = findViewById(R.id.background_image);
        mFlashLight = findViewById(R.id.flashLight);
        mNotInstalledText = findViewById(R.id.not_installed_error);
        mScanProblemContainer = findViewById(R.id.scan_problem_container);
        mScanInfoContainer = findViewById(R.id.scan_info_container);

        handleModalNotInstalled(false);

        // setup runs both from setupView here and from onResume, and starts with stopProcessing,
        // so the second run clears the frame processors and listeners added by the first.
        check();
        setupView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
           actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Offer to send a problem report after 12 seconds of scanning
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showAlert();
            }
        }, 12000);

        findViewById(R.id.scan_problem_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The only caller of sendScanInfos, so every report carries user_wants_to_send as
                // true.
                sendScanInfos(true);

                ((TextView)findViewById(R.id.scan_problem_title)).setText("Bericht gesendet");
                ((TextView)findViewById(R.id.scan_problem_text)).setText("Die Daten wurden an uns übermittelt. Wir sehen uns Ihr Problem genau an und suchen nach einer Lösung.");
                // Hiding both buttons keeps the report from being sent twice, and the panel stays
                // up showing the confirmation.
                findViewById(R.id.scan_problem_send).setVisibility(View.GONE);
                findViewById(R.id.scan_problem_cancel).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.scan_problem_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Restores the instruction panel; the delayed prompt has already run and is not
                // scheduled again.
                mScanProblemContainer.setVisibility(View.GONE);
                mScanInfoContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow finishes without setting a result, so the caller gets no found
                // values.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void showAlert()
    {
        // Swaps the instruction panel for the problem panel; only the cancel button swaps them
        // back.
        mScanProblemContainer.setVisibility(View.VISIBLE);
        mScanInfoContainer.setVisibility(View.GONE);
    }

    private void sendScanInfos(boolean userWantsToSend)
    {
        try
        {
            PackageManager pm = getPackageManager();
            // Only versionName is used from pInfo. A failure here abandons the whole report
            // through the outer catch, while a failed Play Services lookup just leaves
            // versionGooglePlay at 0.
            PackageInfo pInfo = pm.getPackageInfo(this.getPackageName(),PackageManager.GET_ACTIVITIES);

            int versionGooglePlay = 0;
            try
            {
                PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                versionGooglePlay = info.versionCode;
            }
            catch (Exception exc) { exc.printStackTrace(); }

            Map<String, Object> debugData = new HashMap<>();
            debugData.put("user_wants_to_send", userWantsToSend);
            debugData.put("debug_type", "scan");
            debugData.put("play_services_active", isGooglePlayServicesAvailable(this));
            debugData.put("play_services_version", versionGooglePlay);
            debugData.put("device_os", "ANDROID");
            debugData.put("device_version", Build.VERSION.SDK_INT);
            debugData.put("device_manufacturer", Build.MANUFACTURER);
            debugData.put("device_model", Build.MODEL);
            debugData.put("scan_type", isLicenseScan() ? "license" : "vin");
            debugData.put("scanned_values", FOUND_TEXT_LIST_FOR_DEBUGGING);
            debugData.put("scanned_errors", FOUND_ERROR_LIST_FOR_DEBUGGING);
            debugData.put("scanned_values_area", FOUND_TEXT_LIST_AREA_FOR_DEBUGGING);
            debugData.put("make_value_count", mVinMakeList != null ? mVinMakeList.size() : 0);
            debugData.put("device_orientation", getResources().getConfiguration().orientation);
            debugData.put("device_resolution", "Width: " + getWindowManager().getDefaultDisplay().getWidth() + " Height: " + getWindowManager().getDefaultDisplay().getHeight());
            debugData.put("app_version", pInfo.versionName);
            debugData.put("basic_activity", mCallerActivity);
            debugData.put("internet_type", Connectivity.getNetworkInfoName(this));
            // Both height readings are sent; only the Display.getSize value,
            // scan_screenheight_old, is passed to TextRecognitionProcessor in setup.
            debugData.put("scan_screenheight_old", getScreenHeight());
            debugData.put("scan_screenheight_new", getScreenHeightNew());
            // True when text was recognized but none was reported in the scan area. For example, 5
            // logged lines and 0 in-area entries give true, and no logged lines give false.
            debugData.put("no_values_in_area", FOUND_TEXT_LIST_FOR_DEBUGGING.size() > 0 && FOUND_TEXT_LIST_AREA_FOR_DEBUGGING.size() == 0);

            ScanInfoRequest req = new ScanInfoRequest(debugData, mBearer);
            // The response code is only logged; the outcome doesn't change the UI.
            GenericPostTask backgroundTask = new GenericPostTask(this.getApplication(), req, new GenericPostTask.ILoaderListener() {
                @Override
                public void onCreated(int code)
                {
                    Log.i(TAG, "Infos sent");
                }
            });
            backgroundTask.execute();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
    }

    private void setupView()
    {
        setup();

        mScanProblemContainer.setVisibility(View.GONE);
        mScanInfoContainer.setVisibility(View.VISIBLE);

        // Types 0 and 1 pick the prompt text and background; any other type keeps the layout's
        // own.
        if(isLicenseScan())
        {
            mInfoText.setText("Scanne den Führerschein. Diese Ansicht schließt sich automatisch nach Erfassen des Führerscheins. Das kann einige Sekunden dauern.");
            mBackgroundImage.setImageDrawable(getDrawable(R.drawable.scan_new_cut_soft));
        }
        else if(isVinScan())
        {
            mInfoText.setText("Scanne die FIN. Diese Ansicht schließt sich automatisch nach Erfassen der FIN. Das kann einige Sekunden dauern. Achte darauf dass die gesamte FIN in der Mitte des Bildschirm ist.");
            mBackgroundImage.setImageDrawable(getDrawable(R.drawable.scan_bg_vin));
        }

        mFlashLight.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mCamera != null)
                {
                    // Toggles between TORCH and OFF. Any other flash mode counts as not torch and
                    // switches to TORCH, and the icon follows the new mode.
                    if(mCamera.getFlash() == Flash.TORCH)
                    {
                        mFlashLight.setImageDrawable(getDrawable(R.drawable.light_off));
                        mCamera.setFlash(Flash.OFF);
                    }
                    else
                    {
                        mFlashLight.setImageDrawable(getDrawable(R.drawable.light_on));
                        mCamera.setFlash(Flash.TORCH);
                    }
                }
            }
        });
    }

    private boolean isLicenseScan()
    {
        return mType == 1;
    }

    private boolean isVinScan()
    {
        return mType == 0;
    }

    private void check()
    {
        // A version code of 0 stands for "not installed": getPackageInfo throws for a missing
        // package, and the catch leaves this at 0.
        int versionGooglePlay = 0;
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            versionGooglePlay = info.versionCode;
        }
        catch (Exception exc) { exc.printStackTrace(); }

        if(versionGooglePlay == 0)
        {
            showNotAvailableAlert();
        }
        else
        {
            try
            {
                // The package is looked up again for its versionName. For a VIN scan the label
                // adds the make count, so 42 makes show "(FIN: 42)" and a null list shows "(FIN:
                // 0)".
                PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gms", 0);
                String version = info.versionName;

                if(isVinScan())
                {
                    version += " (FIN: " + (mVinMakeList != null ? mVinMakeList.size() : "0") + ")";
                }
                mPlayServicesVersion.setText("Play Services: " + version);
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }
    }

    private void showNotAvailableAlert()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the button is the only way out; it closes the camera and finishes the
        // activity.
        builder.setTitle("Funktion nicht aktiv")
                .setMessage("Diese Funktion steht auf Ihrem Smartphone im Moment nicht zur Verfügung. Kontaktieren Sie bitte den Support von scanapp.example")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id)
                    {
                        close();
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Unlike close, this leaves the camera open but removes every frame processor and camera
     * listener, so repeated setup calls don't stack processors.
     */
    private void stopProcessing()
    {
        if(mProcessor != null)
        {
            mProcessor.stop();
        }

        if(mFrameProcessor != null)
        {
            mFrameProcessor = null;
        }

        if(mCamera != null)
        {
            mCamera.clearFrameProcessors();
            mCamera.clearCameraListeners();
        }
    }

    /**
     * Height from the resources' DisplayMetrics; used only in the debug report.
     */
    private int getScreenHeightNew()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    /**
     * Height from Display.getSize; passed to TextRecognitionProcessor and sent in the report.
     */
    private int getScreenHeight()
    {
        Display display = getWindowManager().getDefaultDisplay();
        android.graphics.Point size = new android.graphics.Point();
        display.getSize(size);
        return size.y;
    }

    private String getDebugLoggingText(Text.Line line, int width)
    {
        if(line != null)
        {
            // Builds "[width, centerY] - text". For example, width 640 and a line centred at y 312
            // reading ABC give "[640, 312] - ABC"; the width is the input image's, not the line's.
            return "[" + width + ", " + line.getBoundingBox().centerY() + "] - " +  line.getText();
        }
        return "Unbekannter Text";
    }

    private void logFoundText(Text text, int width)
    {
        if(text != null)
        {
            try
            {
                // Logs every line of every block; an exception ends logging for that frame only.
                for (int i = 0; i < text.getTextBlocks().size(); i++)
                {
                    List<Text.Line> list = text.getTextBlocks().get(i).getLines();

                    for (int v = 0; v < list.size(); v++)
                    {
                        Text.Line line = list.get(v);
                        DebugHelper.addToDebugList(FOUND_TEXT_LIST_FOR_DEBUGGING, getDebugLoggingText(line, width));
                    }
                }
            }
            catch(Exception exc)
            {
                exc.printStackTrace();
            }
        }
    }

    private void setup()
    {
        stopProcessing();
        mCamera = findViewById(R.id.camera);
        mCamera.setLifecycleOwner(this);
        // NV21 frames arrive as byte arrays and take the first branch of process; the Image branch
        // covers frames delivered as media images.
        mCamera.setFrameProcessingFormat(ImageFormat.NV21);
        // Up to 9 executors with a pool of 10 frames, so several process calls can run at once,
        // each blocking its own thread until its recognition ends.
        mCamera.setFrameProcessingExecutors(9);
        mCamera.setFrameProcessingPoolSize(10);
        mCamera.setEngine(Engine.CAMERA2);
        // Frames are kept to at most 640 by 640 for processing, which bounds the width passed to
        // onSuccess and to logging.
        mCamera.setFrameProcessingMaxHeight(640);
        mCamera.setFrameProcessingMaxWidth(640);
        mCamera.setAudio(Audio.OFF);

        // Gets the Display.getSize height along with the scan type and make list.
        mProcessor = new TextRecognitionProcessor(mType, mVinMakeList, getScreenHeight(), new IRecognitionListener()
        {
            @Override
            public void onFound(String... foundValues)
            {
                // Closing first removes the frame processor and stops recognition before the beep
                // and result.
                close();

                try
                {
                    // The tone is released after one second on the main looper; any failure
                    // creating it is ignored so the result is still returned.
                    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                    toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
                    new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 1000);
                }
                catch(Exception exc) { }

                Intent intent = new Intent();
                // foundValues is the varargs array from the processor, stored as a String array
                // extra.
                intent.putExtra(CameraActivity.TextBlockObject, foundValues);
                // Success is carried by the extra, not by the code.
                setResult(RESULT_CANCELED, intent);
                finish();
            }

            @Override
            public void inArea(String foundText)
            {
                // In-area text goes only to the debug list and has no effect on the result.
                DebugHelper.addToDebugList(FOUND_TEXT_LIST_AREA_FOR_DEBUGGING, foundText);
            }
        });

        mFrameProcessor = new FrameProcessor()
        {
            @Override
            public void process(@NonNull Frame pFrame)
            {
                Size fSize = pFrame.getSize();
                int rotation = pFrame.getRotationToView();

                if (pFrame.getDataClass() == byte[].class)
                {
                    // Both paths use the frame's rotation to the view. The frame is released when
                    // process returns, so each path waits for its recognition.
                    InputImage image = InputImage.fromByteArray(pFrame.getData(), fSize.getWidth(), fSize.getHeight(), rotation, ImageFormat.NV21);
                    try
                    {
                        // Tasks.await blocks this frame thread until the task ends. An exception
                        // from the await lands in the catch below, while the failure listener
                        // records the error message.
                        Tasks.await(mProcessor.detectInImage(image)
                        .addOnSuccessListener(text ->
                        {
                            // A successful recognition hides the not-installed text again;
                            // handleModalNotInstalled changes views only when the state flips.
                            handleModalNotInstalled(false);
                            mProcessor.onSuccess(text, image.getWidth());
                            logFoundText(text, image.getWidth());
                        })
                        .addOnFailureListener(e ->
                        {
                            DebugHelper.addToDebugList(FOUND_ERROR_LIST_FOR_DEBUGGING, e != null ? e.getMessage() : "Unbekannter Fehler");
                            // Only an error whose text contains this download message shows the
                            // not-installed text; other errors are just recorded.
                            if(e != null && e.toString().indexOf("Waiting for the text recognition model to be downloaded") > -1)
                            {
                                handleModalNotInstalled(true);
                            }
                        }));
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else if (pFrame.getDataClass() == Image.class)
                {
                    // Media images carry their own format, so only the rotation is passed;
                    // handling then matches the byte-array branch.
                    InputImage image = InputImage.fromMediaImage(pFrame.getData(), rotation);

                    try
                    {
                        Tasks.await(mProcessor.detectInImage(image)
                                .addOnSuccessListener(text ->
                                {
                                    handleModalNotInstalled(false);
                                    mProcessor.onSuccess(text, image.getWidth());
                                    logFoundText(text, image.getWidth());
                                })
                                .addOnFailureListener(e ->
                                {
                                    DebugHelper.addToDebugList(FOUND_ERROR_LIST_FOR_DEBUGGING, e != null ? e.getMessage() : "Unbekannter Fehler");
                                    if(e != null && e.toString().indexOf("Waiting for the text recognition model to be downloaded") > -1)
                                    {
                                        handleModalNotInstalled(true);
                                    }
                                }));
                    }
                    catch (Exception exc)
                    {
                        exc.printStackTrace();
                    }
                }
                else
                {
                    // Frames of any other data class are skipped and only logged.
                    Log.e(TAG, "Unsupported type");
                }
            }
        };

        mCamera.addFrameProcessor(mFrameProcessor);
    }

    /**
     * Removes only this activity's frame processor before closing the camera; onResume runs setup
     * again, which adds a fresh one.
     */
    private void close()
    {
        if(mProcessor != null)
        {
            mProcessor.stop();
        }

        if(mCamera != null)
        {
            if(mFrameProcessor != null)
            {
                mCamera.removeFrameProcessor(mFrameProcessor);
            }

            mCamera.close();
        }
    }

    private void handleModalNotInstalled(boolean notInstalled)
    {
        // Views change only when the state flips, so calls made on every frame cost little; the
        // flag is stored in either case.
        if(notInstalled != mNotInstalled)
        {
            if (notInstalled)
            {
                mInfoText.setVisibility(View.GONE);
                mNotInstalledText.setVisibility(View.VISIBLE);

                Log.e(TAG, "Play Services installed: " + isGooglePlayServicesAvailable(this));
            }
            else
            {
                mInfoText.setVisibility(View.VISIBLE);
                mNotInstalledText.setVisibility(View.GONE);
            }
        }

        mNotInstalled = notInstalled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, after onPause has closed the camera, giving a new
        // TextRecognitionProcessor and FrameProcessor each time.
        setup();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        close();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(mHandler != null)
        {
            // A null token removes every pending callback, including the 12-second prompt.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        close();
    }

    /**
     * Returns true only for SUCCESS; any other status gives false, whether it is resolvable by the
     * user or not.
     */
    public boolean isGooglePlayServicesAvailable(Activity activity)
    {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS)
        {
            if(googleApiAvailability.isUserResolvableError(status))
            {
                return false;
            }
            return false;
        }
        return true;
    }
}
