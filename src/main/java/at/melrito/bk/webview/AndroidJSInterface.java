/*
 * Bridges JavaScript running in an Android WebView to native code. Each method marked with
 * JavascriptInterface receives a JSON string from the page, parses it with org.json and forwards
 * the request to the IJSCallback supplied at construction. Null input is ignored, and malformed
 * JSON only prints a stack trace.
 */
package at.melrito.bk.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJSInterface {

    public static final String TAG = "AndroidJSInterface";
    /**
     * Every dispatched event goes to this callback. It is not null-checked, so a null callback
     * throws when an event arrives.
     */
    private final IJSCallback mCallback;

    public AndroidJSInterface (IJSCallback callback)
    {
        mCallback = callback;
    }

    /**
     * Ignores its argument and only prints a trace line.
     */
    @JavascriptInterface
    public void simpleClickHandler(String json) {

        System.out.println("Into simpleClickHandler");

    }

    /**
     * For example, {"url":"a.pdf"} calls onOpenPdf("a.pdf"). If the object has no "url" key,
     * nothing is called.
     */
    @JavascriptInterface
    public void genericPdfHandler(String json) {
        System.out.println("Into genericPdfHandler");
        if (json != null) {
            try {
                Log.i("AndroidJSInterface", "Json received: " + json);
                JSONObject jsonObj = new JSONObject(json);
                if (jsonObj.has("url")) {
                    mCallback.onOpenPdf(jsonObj.getString("url"));
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * The action is matched without regard to case, so "OCR" also calls onOcr. A missing "action"
     * key is silently ignored, and an unrecognised action is only logged as an error.
     */
    @JavascriptInterface
    public void genericEventHandler(String json) {
        if(json != null) {
            try {
                Log.i("AndroidJSInterface", "Json received: " + json);
                JSONObject jsonObj = new JSONObject(json);
                if(jsonObj.has("action")) {
                    if(jsonObj.getString("action").equalsIgnoreCase("ocr")) {
                        Log.i("AndroidJSInterface", "genericEventHandler received - ocr");
                        mCallback.onOcr();
                    } else if (jsonObj.getString("action").equalsIgnoreCase("ocrLicense")) {
                        Log.i("AndroidJSInterface", "genericEventHandler received - ocrLicense");
                        mCallback.onOcrLicense();
                    } else if(jsonObj.getString("action").equalsIgnoreCase("gotoNative")) {
                        mCallback.onGotoNative();
                    } else if(jsonObj.getString("action").equalsIgnoreCase("askForReview")) {
                        mCallback.askForReview();
                    } else {
                        Log.e("AndroidJSInterface", "Unknown event from webapp received");
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The host of this interface implements these callbacks to receive the parsed WebView
     * requests.
     */
    interface IJSCallback {
        void onOpenPdf(String url);

        void onOcr();
        void onOcrLicense();
        void onGotoNative();

        void askForReview();
    }
}
