package share;

import android.content.Intent;
import android.net.Uri;

/**
 * Single instance that builds the intents handing a report file to another app. Both grant the
 * receiving app read access to the content URI.
 */
public final class IntentFactory {
    public static final IntentFactory instance = new IntentFactory();

    private IntentFactory() {}

    // Opens the PDF in a viewer.
    public final Intent createPdfIntent(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without this grant the receiving app cannot open a content URI from this app.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    // A mail with the file attached; the rfc822 type lets only mail apps match it.
    public final Intent createMailIntent(String subject, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // EXTRA_STREAM carries the attachment. It gets the same read grant as the viewer intent.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
