/*
 * Lets the user share one of the app's PDF files, either through a PDF intent or attached to mail.
 * Both public entry points call showPdfChooser, which lists matching files in a dialog. Tapping a
 * name calls sendSelectedFile, which turns the file into a FileProvider content URI, builds the
 * intent through IntentFactory, sets the MIME type from the content resolver and starts the
 * activity. The shared singleton holds no state, and isIntentResolvable separately checks whether
 * any activity can handle an intent.
 */
package share;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.co.dorsazo.KEW3127.BaseActivity;
import jp.co.dorsazo.KEW3127.R;

import storage.ExtensionFilter;
import storage.PdfFinder;

import kotlin.collections.CollectionsKt;

import kotlin.comparisons.ComparisonsKt;

public final class ShareHelper {
    public static final ShareHelper instance = new ShareHelper();

    /**
     * Selects which IntentFactory method sendSelectedFile uses.
     */
    enum ShareType{
        INTENT_TYPE_PDF,
        INTENT_TYPE_MAIL
    }

    private ShareHelper() {}

    // Lets the user pick one of the app's PDF files and hands it to another app.
    private void showPdfChooser(final BaseActivity c, final ShareType type) {
        String app_name = c.getString(R.string.app_name);

        // Only files matched by an ExtensionFilter built from the app name and ".pdf" are listed.
        // A null or empty result shows no dialog.
        final File[] files = PdfFinder.findFiles(c, new ExtensionFilter(app_name, ".pdf"));
        if (files == null || 0 == files.length) {
            return;
        }

        // Sorted like the names below, so the picked position is the picked file.
        Arrays.sort(files);
        List<String> names = new ArrayList<>();
        for (File f : files) {
            names.add(f.getName());
        }

        CollectionsKt.sortWith(names, new NameComparator<String>());

        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        // Back presses and outside taps do not close the dialog; only Cancel or choosing a file
        // does.
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, (dialog, i) -> ShareHelper.dismissDialog(dialog, i));
        // The click position i indexes the captured files array, so that array must stay in the
        // same order as names.
        builder.setAdapter(new ArrayAdapter<String>(c, android.R.layout.simple_list_item_1, names), (dialog, i) -> ShareHelper.sendSelectedFile(files, c, type, dialog, i));

        AlertDialog dialog = builder.create();
        // Fast scroll adds a scroll thumb for long file lists.
        if (dialog.getListView() != null) {
            dialog.getListView().setFastScrollEnabled(true);
        }
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    private static void sendSelectedFile(File[] list, BaseActivity c, ShareType type, DialogInterface dialog, int i) {
        Intrinsics.checkNotNullParameter(list, "$list");
        Intrinsics.checkNotNullParameter(c, "$c");
        Intrinsics.checkNotNullParameter(type, "$type");

        String authority = "jp.co.dorsazo.KEW3127.FileProvider";
        File file = list[i];
        Intrinsics.checkNotNull(file);
        // The authority must match a FileProvider declared for this app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri p = FileProvider.getUriForFile(c, authority, file);
        Intent intent;

        // Any other type, which here means INTENT_TYPE_MAIL, builds a mail intent with the app
        // name as its subject.
        if (type == ShareType.INTENT_TYPE_PDF) {
            intent = IntentFactory.instance.createPdfIntent(p);
        } else {
            String subject = c.getString(R.string.app_name);
            intent = IntentFactory.instance.createMailIntent(subject, p);
        }

        // Data and MIME type are set together because Intent.setData and setType each clear the
        // other; the type comes from the provider for this URI.
        intent.setDataAndType(p, c.getContentResolver().getType(p));

        c.startActivity(intent);

        // Dismiss runs only after startActivity returns, so if starting the activity throws, the
        // dialog stays open.
        dialog.dismiss();
    }

    public final boolean isIntentResolvable(Context c, Intent intent) {
        if (c == null || intent == null) {
            return false;
        }

        PackageManager pm = c.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for an implicit intent.
        List<ResolveInfo> l = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return l.size() > 0;
    }

    public final void shareByMail(BaseActivity c) {
        Intrinsics.checkNotNullParameter(c, "c");

        showPdfChooser(c, ShareType.INTENT_TYPE_MAIL);
    }

    public final void sharePdf(BaseActivity c) {
        Intrinsics.checkNotNullParameter(c, "c");

        showPdfChooser(c, ShareType.INTENT_TYPE_PDF);
    }

    /**
     * Orders file names with ComparisonsKt.compareValues. Both arguments must be Strings, or the
     * cast throws ClassCastException.
     */
    public static final class NameComparator<T> implements Comparator {
        @Override
        public final int compare(Object a, Object b) {
            // compareValues puts null before any name and otherwise uses String.compareTo, so the
            // order is case-sensitive by UTF-16 code unit.
            return ComparisonsKt.compareValues((String)a, (String)b);
        }
    }
}
