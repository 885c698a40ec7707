/*
 * Callbacks from text recognition for found values and text inside the scan area.
 */
package at.melrito.bk.ocr.otaliastudios;

public interface IRecognitionListener
{
    void onFound(String... foundValues);
    void inArea(String foundText);
}
