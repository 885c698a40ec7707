package at.melrito.bk.helper;

import androidx.core.content.FileProvider;

/**
 * PDFViewer requests URIs from authority at.melrito.bk.helper.GenericFileProvider.
 */
public class GenericFileProvider extends FileProvider {
}
