/*
 * Thin wrappers over platform calls: legacy-mode HTML parsing, closing a ContentProviderClient,
 * FileProvider content URIs, and the default locale.
 */
package co.nortevo.compatibility;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.LocaleList;
import android.text.Html;
import android.text.Spanned;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

class ApiTwentyFourPlus {
	static Spanned HtmlfromHtml(final String source) {
		return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
	}

	static void ContentProviderClientRelease(final ContentProviderClient contentProviderClient) {
		contentProviderClient.close();
	}

	static Uri UriFromFile(final Context context, final File file) {
		// The authority must match a FileProvider declared for the app, and the file must lie
		// under one of its configured paths, otherwise getUriForFile throws
		// IllegalArgumentException.
		return FileProvider.getUriForFile(context, "co.nortevo.fileprovider", file);
	}

	//  Getting the system default locale
	public static Locale getLocale() {
	    // Takes the first, most preferred locale of the system's default list.
	    return LocaleList.getDefault().get(0);
	}
}
