/*
 * Filters ML Kit text recognition results to find vehicle identification numbers or
 * registration-document fields, and reports them through IRecognitionListener. detectInImage
 * starts recognition. onSuccess takes the resulting Text and the image height and, depending on
 * the mode set at construction, runs both VIN passes (per word element, then per whole line) or
 * the licence pass. Only text inside a band around the middle third of the image is considered.
 * Each candidate must be seen more than once before it is reported, and the counts live in maps
 * that last as long as the processor. VIN candidates are normalized, corrected, trimmed to 17
 * characters and checked against the manufacturer prefixes (WMIs) in the supplied VinMake list.
 */
package at.melrito.bk.ocr.otaliastudios;

import android.graphics.Rect;
import android.util.Log;

import androidx.annotation.NonNull;

import at.melrito.bk.beans.api.VinMake;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextRecognitionProcessor {
    private static final String TAG = "TextRecProcessor";

    private int mType;
    /**
     * Counts how often each normalized VIN candidate, each 14-character candidate and the label
     * string have been seen; entries build up across frames and nothing in this class removes
     * them.
     */
    private Map<String, Integer> VIN_HOLDER_MAP = new HashMap<>();
    /**
     * Counts each raw licence line text across frames, keyed by the exact unnormalized string.
     */
    private Map<String, Integer> LICENSE_HOLDER_MAP = new HashMap<>();
    /**
     * Holds the latest accepted value for licence fields 1, 2 and 5, keyed by field number; later
     * readings overwrite earlier ones.
     */
    private Map<Integer, String> LICENCE_FINAL_MAP = new HashMap<>();
    /**
     * A candidate is accepted once its count exceeds this value, so with 1 the second sighting is
     * the first one reported.
     */
    private int MIN_VIN_OCCURRENCES = 1;
    private int MIN_LICENSE_OCCURENCES = 1;

    private final TextRecognizer textRecognizer;


    private IRecognitionListener mCallback;

    /**
     * Supplies the manufacturer prefixes used both to locate a VIN inside a longer string and to
     * accept it; when the list is null or empty, no 17-character VIN is ever reported.
     */
    private List<VinMake> VIN_LIST;

    public TextRecognitionProcessor(int type, List<VinMake> vinList, float dimension, IRecognitionListener callback) {
        // The recognizer client is created here with Latin-script default options, so each
        // processor owns one client until stop is called.
        textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        mCallback = callback;
        mType = type;

        VIN_LIST = vinList;
    }

    /**
     * Releases the ML Kit recognizer; detectInImage should not be used afterwards.
     */
    public void stop() {
        textRecognizer.close();
    }

    /**
     * Returns ML Kit's asynchronous task; the recognized Text it yields is what onSuccess expects.
     */
    public Task<Text> detectInImage(InputImage image) {
        return textRecognizer.process(image);
    }

    /**
     * bildHeight must use the same coordinates as the bounding boxes, since the band limits are
     * derived from it; any mode other than 0 or 1 does nothing.
     */
    protected void onSuccess(@NonNull Text text, int bildHeight) {
        // 0 = VIN scan, 1 = licence scan
        if (mType == 0) {
            // Both passes feed the same counter map, so a VIN that appears as a single element and
            // also as the whole line reaches a count of 2 within one frame and is reported at
            // once.
            extractVinWithElements(text, bildHeight);
            extractVinWithLines(text, bildHeight);

        } else if (mType == 1) {
            extractLicense(text, bildHeight);

        }
    }

    /**
     * Checks whole line texts, which catches VINs the recognizer split into several elements,
     * because spaces are removed during normalization.
     */
    private void extractVinWithLines(@NonNull Text text, int bildHeight) {
        if (text != null) {
            for (int i = 0; i < text.getTextBlocks().size(); i++) {
                List<Text.Line> lines = text.getTextBlocks().get(i).getLines();
                for (int j = 0; j < lines.size(); j++) {
                    Text.Line line = lines.get(j);

                    // The band test uses the line's vertical centre: for a height of 900,
                    // getKonstante gives 100, so the centre must lie strictly between 200 and 500.
                    if (checkArea(line.getBoundingBox().centerY(), bildHeight, getKonstante(bildHeight), -1*getKonstante(bildHeight))) {
                        if (mCallback != null) {
                            mCallback.inArea(line.getText());
                        }
                        this.checkVinText(line.getText());
                    }
                }
            }
        }
    }



    /**
     * Normalizes one candidate and routes it by length. Strings of 17 or more characters go
     * through WMI-based trimming, format validation and the WMI list check. Strings of exactly 14
     * characters, and the label itself, take the label-gated path. All other lengths are ignored.
     */
    private void checkVinText(String line) {
        line = removeSpecialCharacters(line);
        if (line != null) {
            line = line.toUpperCase();
        }

        // correct common OCR misreads of manufacturer prefixes
        if (line != null && line.startsWith("WWZZZ")) {
            line = line.replace("WWZZZ", "WVWZZZ");
        }

        if (line != null && line.startsWith("WWWZZZ")) {
            line = line.replace("WWWZZZ", "WVWZZZ");
        }

        if (line != null && line.startsWith("UR3")) {
            line = line.replace("UR3", "VR3");
        }

        // The label is 17 letters long, so it is excluded here and handled by the branch below
        // instead.
        if (line != null && line.length() >=17 && !line.equalsIgnoreCase("FAHRGESTELLNUMMER")) {


            // For example, a 19-character string with two stray characters before a known WMI is
            // cut to the 17 characters starting at that WMI.
            line = removePreAndSufix(line);
            if (line != null && validateVin(line)) {
                if (checkIfTextInList(line)) {
                    try {
                        // addToMap increments on every call, so onFound fires on the second
                        // sighting and again on every later one.
                        if (addToMap(line)) {
                            if (mCallback != null) {
                                mCallback.onFound(line);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } else if (line != null && (line.length() ==14 || line.equalsIgnoreCase("FAHRGESTELLNUMMER"))) {
            // short chassis numbers are only accepted after the label has been seen more than once
            try {
                // Requires at least one digit, which keeps the label and other all-letter words
                // out of this path; 14-character strings made only of letters match neither branch
                // and are dropped.
                if (line.matches(".*\\d.*")) {

                    if (addToMap(line)) {
                        // The 14-character candidate must itself have been seen twice, and the
                        // label more than once, before it is reported.
                        if (getFromMap("FAHRGESTELLNUMMER") > 1) {
                            if (mCallback != null) {
                                mCallback.onFound(line);
                            }
                        }
                    }
                } else if (line.equalsIgnoreCase("FAHRGESTELLNUMMER")) {
                    addToMap("FAHRGESTELLNUMMER");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Returns one ninth of the height, used as the margin that widens or narrows the middle-third
     * band; for 900 it returns 100.
     */
    public static float getKonstante(float height) {
        return (height/3)/3;
    }

    private void extractVinWithElements(@NonNull Text text, int bildHeight) {
        if (text != null) {
            for (int i = 0; i < text.getTextBlocks().size(); i++) {
                List<Text.Line> lines = text.getTextBlocks().get(i).getLines();
                for (int j = 0; j < lines.size(); j++) {
                    Text.Line line = lines.get(j);

                    if (checkArea(line.getBoundingBox().centerY(), bildHeight, getKonstante(bildHeight), -1*getKonstante(bildHeight))) {
                        if (mCallback != null) {
                            mCallback.inArea(line.getText());
                        }
                        List<Text.Element> elements = line.getElements();
                        for (int k = 0; k < elements.size(); k++) {
                            String text_e = elements.get(k).getText();
                            checkVinText(text_e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Requires the whole box to lie in the band: top above h/3 minus plusAbsolute, and bottom
     * below 2h/3 plus minusAbsolute. bildH / 3 is integer division, so a height of 1000 gives 333.
     */
    private boolean checkArea(Rect bbox, int bildH, float plusAbsolute, float minusAbsolute) {
        if ((bbox.top > (bildH  / 3)  - plusAbsolute)  &&
           (bbox.bottom < ((bildH / 3) * 2) + minusAbsolute)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Applies the same band test to a single y coordinate, exclusive at both ends.
     */
    private boolean checkArea(float bboxY, int bildH, float plusAbsolute, float minusAbsolute) {
        if (( bboxY > (bildH  / 3)  - plusAbsolute) &&
                (bboxY < ((bildH / 3) * 2) + minusAbsolute)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works per text block rather than per line, and passes a positive margin on both sides, so
     * the band is wider: for a height of 900, the top must exceed 200 and the bottom stay below
     * 700.
     */
    private void extractLicense(@NonNull Text text, int bildHeight) {

        if (text!=null) {


            for (int i = 0; i < text.getTextBlocks().size(); i++) {
                Rect bbox = text.getTextBlocks().get(i).getBoundingBox();

                if (checkArea(bbox, bildHeight, getKonstante(bildHeight), getKonstante(bildHeight))) {
                    List<Text.Line> lines = text.getTextBlocks().get(i).getLines();
                    for (int j = 0; j < lines.size(); j++) {
                        Text.Line line = lines.get(j);
                        String text_copy = line.getText();

                        if (mCallback != null) {
                            mCallback.inArea(text_copy);
                        }

                        // The raw line text is counted, not a normalized one, so only exact
                        // repeats count towards the second sighting.
                        if (addToLicenseMap(text_copy)) {
                            String fieldValue = removePrefixLicense(text_copy);

                            // The prefix check runs first, so fieldValue, which is null for other
                            // prefixes, is only read when it is non-null; for example, "2.ABC" is
                            // stored under key 2 as "ABC".
                            if (text_copy.startsWith("1.") && fieldValue.length() > 0) {
                                LICENCE_FINAL_MAP.put(1, fieldValue);


                            } else if (text_copy.startsWith("2.") && fieldValue.length() > 0) {
                                LICENCE_FINAL_MAP.put(2, fieldValue);

                            } else if (text_copy.startsWith("5.") && fieldValue.length() > 0) {
                                LICENCE_FINAL_MAP.put(5, fieldValue);

                            }

                            // Once all three fields are present, every further accepted line
                            // triggers onFound again with the current values.
                            if (LICENCE_FINAL_MAP.containsKey(1) && LICENCE_FINAL_MAP.containsKey(2) && LICENCE_FINAL_MAP.containsKey(5)) {
                                mCallback.onFound(LICENCE_FINAL_MAP.get(1), LICENCE_FINAL_MAP.get(2), LICENCE_FINAL_MAP.get(5));
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true only when the string starts with the WMI of some non-null entry; the list is
     * searched in order and the first match wins.
     */
    private boolean checkIfTextInList(String line) {
        if (line == null) {
            return false;
        }

        if (VIN_LIST == null || VIN_LIST.size() == 0) {
            return false;
        }

        for (VinMake m : VIN_LIST) {
            if (m != null ) {
                if (m.getWmi() != null) {
                    if (line.startsWith(m.getWmi())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Finds the first WMI, in list order, that occurs anywhere in the string, and cuts exactly 17
     * characters from that index when enough remain; otherwise it returns the string unchanged.
     * For example, index 2 in a 20-character string gives substring(2, 19).
     */
    private String removePreAndSufix(String line) {
        if (line ==null) {
            return null;
        }
        int indexOf = -1;
        String subString = null;
        if (VIN_LIST != null) {
            for (VinMake m : VIN_LIST) {
                if (m != null) {
                    if (m.getWmi() != null) {
                        if (line.indexOf(m.getWmi()) >= 0) {
                            indexOf = line.indexOf(m.getWmi());
                            break;
                        }
                    }
                }
            }
        }
        try {
            if (indexOf > -1 && line.length() > indexOf + 16) {
                subString = line.substring(indexOf, indexOf + 17);
            }
        } catch (Exception ex) {
            System.err.println("Some exception occured: " + ex.getMessage());
        }
        return subString!=null? subString: line;
    }

    /**
     * Removes spaces first, then anything that is neither a word character nor whitespace, then
     * underscores, which \w keeps; "WV-W ZZZ" becomes "WVWZZZ".
     */
    private String removeSpecialCharacters(String string) {
        if (string == null) {
            return null;
        }
        return string.replaceAll(" ", "").replaceAll("[^\\w\\s]", "").replaceAll("_", "").replaceAll("-", "");
    }

    /**
     * Strips the two-character field prefix; returns null for lines without one of the three
     * prefixes.
     */
    private String removePrefixLicense(String string) {
        if (string != null && (string.startsWith("1.") || string.startsWith("2.") || string.startsWith("5."))) {
            return string.substring(2);
        } else {
            return null;
        }
    }

    /**
     * Applies the same counting rule as addToMap to the licence counter map.
     */
    private boolean addToLicenseMap(String string) {
        if (LICENSE_HOLDER_MAP.containsKey(string)) {
            int counter = LICENSE_HOLDER_MAP.get(string);
            counter++;
            LICENSE_HOLDER_MAP.put(string, counter);
        } else {
            LICENSE_HOLDER_MAP.put(string, 1);
        }

        if (LICENSE_HOLDER_MAP.get(string) > MIN_LICENSE_OCCURENCES) {
            return true;
        }
        return false;
    }

    /**
     * Returns 0 for strings that were never counted.
     */
    private int getFromMap(String string) {
        if (VIN_HOLDER_MAP.containsKey(string)) {
            return VIN_HOLDER_MAP.get(string);
        }
        return 0;
    }

    private boolean addToMap(String string) {

        if (VIN_HOLDER_MAP.containsKey(string)) {
            int counter = VIN_HOLDER_MAP.get(string);
            counter++;
            VIN_HOLDER_MAP.put(string, counter);
        } else {
            VIN_HOLDER_MAP.put(string, 1);
        }

        if (VIN_HOLDER_MAP.get(string) > MIN_VIN_OCCURRENCES) {
            return true;
        }
        return false;
    }

    /**
     * Accepts exactly 17 characters containing at least three digits; only the length and the
     * digit count are checked.
     */
    private boolean validateVin(String vin) {

        if (vin != null && vin.length() == 17 && vin.replaceAll("\\D", "").length() > 2) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only logs the error; no listener method is called on failure.
     */
    protected void onFailure(@NonNull Exception e) {
        Log.w(TAG, "Text detection failed." + e);
    }
}
