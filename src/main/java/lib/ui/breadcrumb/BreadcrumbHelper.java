/*
 * Formats a title trail from string resources; the host's extra is read on each call, so a null
 * intent or a missing extra simply yields the current crumb.
 */
package lib.ui.breadcrumb;

import android.content.Context;
import android.content.Intent;

import app.locale.core.res.LocaleResources;

/**
 * Builds the edit screen's breadcrumb from the host's breadcrumb extra and the current crumb.
 */
public final class BreadcrumbHelper {

    private BreadcrumbHelper() {
    }

    /**
     * Returns the host's breadcrumb, the separator and the current crumb joined by the breadcrumb
     * format, or the current crumb alone when the host sent none.
     */
    public static String generateBreadcrumb(final Context context, final Intent intent,
                                            final String currentCrumb) {
        final String breadcrumb = null == intent ? null
                : intent.getStringExtra("com.twofortyfouram.locale.intent.extra.BREADCRUMB");
        if (null == breadcrumb) {
            return currentCrumb;
        }
        // The format resource receives three arguments in this order: host breadcrumb, separator
        // text, current crumb, so its placeholders must follow that order.
        return context.getString(LocaleResources.twofortyfouram_locale_breadcrumb_format, breadcrumb,
                context.getString(LocaleResources.twofortyfouram_locale_breadcrumb_separator),
                currentCrumb);
    }
}
